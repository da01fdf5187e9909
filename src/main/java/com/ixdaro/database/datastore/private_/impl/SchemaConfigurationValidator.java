/*
 * Checks a datastore schema description and throws a ConfigurationException at the first problem
 * it finds. validate drives the whole pass. It checks each store and records it by name in
 * storesByName, then checks each join against that map. It then rejects cyclic joins, repeated
 * join names within one owner store and dictionary groups with fewer than two members, and logs a
 * warning when a join targets only part of a target store's key. The join checks look stores up by
 * name, so they run only after every store has been registered. The static validateValueType
 * checks a value against a type code and does not depend on any schema.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.IFieldDescription;
import com.ixdaro.database.datastore.api.description.IOptimizationDescription;
import com.ixdaro.database.datastore.api.description.IReferenceDescription;
import com.ixdaro.database.datastore.api.description.IStoreDescription;
import com.ixdaro.database.datastore.private_.structure.impl.StorePartitioningFormat;
import com.ixdaro.database.datastore.private_.structure.impl.StructureValidator;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.core.internal.graph.impl.DirectedMultiGraph;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.partitioning.internal.description.PartitioningValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Cf. {@link #SchemaConfigurationValidator(IDatastoreSchemaDescription)}
 */
public class SchemaConfigurationValidator {

	protected static final Logger LOGGER = Logger
			.getLogger(SchemaConfigurationValidator.class.getName());
	/**
	 * Schema under validation; every check reads its stores and joins from here.
	 */
	protected final IDatastoreSchemaDescription schema;
	/**
	 * Empty until validate runs, then filled one store at a time as each store passes its checks;
	 * checkStoreExists and checkFields find only stores already put here.
	 */
	protected final Map<String, IStoreDescription> storesByName;

	/**
	 * Constructor
	 *
	 * @param schemaDescription the schema to validate
	 */
	public SchemaConfigurationValidator(final IDatastoreSchemaDescription schemaDescription) {
		this.schema = schemaDescription;
		this.storesByName = new HashMap<>();
	}

	/**
	 * Validate a schema.
	 *
	 * @throws ConfigurationException The exception detailing which error has been encountered.
	 */
	public void validate() throws ConfigurationException {
		// The store is put into the map only after validateStoreDescription succeeds, and that
		// method rejects a name already in the map, so the second of two stores sharing a name
		// fails.
		for (final IStoreDescription storeDescription : this.schema.getTables()) {
			this.validateStoreDescription(storeDescription);
			this.storesByName.put(storeDescription.getName(), storeDescription);
		}

		// Joins are checked only once every store is in the map, so a join may target a store
		// declared after its source store.
		for (final IReferenceDescription referenceDescription : this.schema.getJoins()) {
			this.validateReferenceDescription(referenceDescription);
		}

		// Only reached when every join's source and target stores exist, so every edge connects
		// known nodes.
		this.checkIsAcyclic(storesByName.keySet(), this.schema.getJoins());

		// Ensure there are no 2 references with the same owner
		final Map<String, Set<String>> referencesByStore = new HashMap<>();
		for (final String storeName : this.schema.getTableNames()) {
			referencesByStore.put(storeName, new HashSet<>());
		}
		for (final IReferenceDescription referenceDescription : this.schema.getJoins()) {
			final String ownerStore = referenceDescription.getSourceTableName();
			final String name = referenceDescription.getName();
			// Set.add returns false for a name already present; for example, two joins named toB
			// owned by store A make the second add fail. The same join name under two different
			// owner stores is allowed.
			final boolean isNew = referencesByStore.get(ownerStore).add(name);
			if (!isNew) {
				throw new ConfigurationException("There are two references named '" + name
						+ "' owned by store '" + ownerStore + "'.", "Rename one of these references.");
			}
		}

		// Runs after the per-join checks, so every target store exists and every mapped target
		// field is real.
		this.validateKeyFieldsReference();

		// findAny yields an empty Optional when every group has at least two members, and then
		// nothing happens; otherwise the mapping lambda runs on the first group found and throws.
		this.schema.getDictionaryGroups()
			.stream()
			.filter(group -> group.size() < 2)
			.findAny()
			.map(
				group -> {
					throw new ConfigurationException("Dictionary group should at least have 2 elements: " + group + ".", "Review your dictionary groups.");
				});
	}

	/**
	 * Only warns and never fails. For each join that targets a store with key fields, it collects
	 * the join's mapped target fields and compares them with that store's key fields.
	 */
	protected void validateKeyFieldsReference() {
		final Map<String, List<String>> keyFieldsByStore = new HashMap<>();
		for (final IStoreDescription storeDescription : this.schema.getTables()) {
			keyFieldsByStore.put(storeDescription.getName(), storeDescription.getKeyFieldNames());
		}

		for (final IReferenceDescription referenceDescription : this.schema.getJoins()) {
			final String targetStore = referenceDescription.getTargetTableName();
			// The target store was checked to exist, so this lookup finds its key list.
			final Set<String> targetStoreKeyFields = new HashSet<>(keyFieldsByStore.get(targetStore));

			// A target store without key fields has no unique key that a partial match could
			// narrow.
			if (targetStoreKeyFields.isEmpty()) {
				// no check to do
				continue;
			}
			final Set<String> referencedFields = new HashSet<>(targetStoreKeyFields.size());
			for (final ITableJoin.FieldMapping map : referenceDescription.getFieldMappings()) {
				referencedFields.add(map.getTargetField());
			}

			// The warning fires only for a strict subset. Keys {a, b} with targets {a} warn.
			// Targets {a, b} pass silently, and so do targets {a, c}, because c is not a key field
			// and containsAll fails.
			if (targetStoreKeyFields.containsAll(referencedFields)
					&& targetStoreKeyFields.size() != referencedFields.size()) {
				LOGGER.warning(
						() ->
								"The reference "
										+ referenceDescription.getName()
										+ " from store "
										+ referenceDescription.getSourceTableName()
										+ " references a set of fields "
										+ referencedFields
										+ " of the store "
										+ targetStore
										+ " which is only a subset of its key fields "
										+ targetStoreKeyFields
										+ ". This is likely to be a configuration mistake: "
										+ "doing this will effectively add a unique index on "
										+ referencedFields
										+ ", adding a unique key constraint on those fields. You might either want to "
										+ "reduce the size of the unique index of the store " + targetStore + " or add the missing "
										+ "fields to the reference " + referenceDescription.getName() + ". If this configuration is "
										+ "intentional and you are already aware of this, you can ignore this warning.");
			}
		}
	}

	/**
	 * Rejects a null or empty name first, then any name not registered in storesByName. The error
	 * lists the registered names.
	 */
	protected void checkStoreExists(final String storeName, final String errorMessageSubject)
			throws ConfigurationException {
		if (storeName == null || storeName.isEmpty()) {
			throw new ConfigurationException(errorMessageSubject + " is on a invalid store name.",
					"Give a non empty store name.");
		}
		final IStoreDescription existingStore = this.storesByName.get(storeName);
		if (existingStore == null) {
			throw new ConfigurationException(errorMessageSubject + " refers to the store " + storeName
					+ " which does not exist.", "Refer to one of the existing stores: " + this.storesByName.keySet() + ".");
		}
	}

	/**
	 * getField returning null is taken to mean the field is not declared in the store.
	 */
	protected void checkFieldExists(
			final IStoreDescription storeDescription,
			final String fieldName,
			final String errorMessageSubject)
			throws ConfigurationException {
		if (storeDescription.getField(fieldName) == null) {
			throw new ConfigurationException(errorMessageSubject + " refers to the field " + fieldName
					+ " of the store " + storeDescription.getName() + " which does not exist.",
					"Refer to one of the existing fields of this store: " + storeDescription.getFields()
					+ ".");
		}
	}

	protected void checkFields(
			final String storeName, final List<String> fieldsNames, final String errorMessageSubject)
			throws ConfigurationException {
		final IStoreDescription store = this.storesByName.get(storeName);
		// Callers check the store name with checkStoreExists first, so the lookup is expected to
		// succeed; the assert is evaluated only when assertions are enabled.
		assert null != store : storeName;
		this.checkFields(store, fieldsNames, errorMessageSubject);
	}

	protected void checkFields(
			final IStoreDescription store,
			final List<String> fieldsNames,
			final String errorMessageSubject)
			throws ConfigurationException {
		// Three checks run in order: the list is non-empty, every name is a field of the store,
		// and no name repeats. For example, [a, a] gives a set of size 1, which is less than 2, so
		// it throws.
		if (fieldsNames == null || fieldsNames.isEmpty()) {
			throw new ConfigurationException(errorMessageSubject + " is referring an invalid list of " + "fields.", "Give a non empty list of fields.");
		}
		for (final String fieldName : fieldsNames) {
			this.checkFieldExists(store, fieldName, errorMessageSubject);
		}

		final Set<String> unicityTester = new HashSet<>(fieldsNames);
		if (unicityTester.size() < fieldsNames.size()) {
			throw new ConfigurationException(errorMessageSubject
					+ " refers twice to the same fields on " + "the store " + store.getName() + ".",
					"Remove duplicate fields from " + fieldsNames + ".");
		}
	}

	/**
	 * Validate a join.
	 *
	 * @param reference the join to validate
	 */
	protected void validateReferenceDescription(final IReferenceDescription reference) {
		// The join's toString is the subject of every error message raised for this join.
		this.checkStoreExists(reference.getSourceTableName(), reference.toString());
		this.checkStoreExists(reference.getTargetTableName(), reference.toString());
		if (reference.getName().isEmpty()) {
			throw new ConfigurationException(reference + " has no reference name.", "Define a non " + "empty reference name.");
		}

		if (reference.getFieldMappings().isEmpty()) {
			throw new ConfigurationException("Reference " + reference.getName() + " defines no field mapping.", "Define a non empty field mapping for this reference.");
		}

		// The mappings are split into source-side and target-side lists so that checkFields also
		// rejects repeats on either side. Two mappings may therefore not share a source field, nor
		// share a target field.
		final List<String> ownerFields = new ArrayList<>(reference.getFieldMappings().size());
		final List<String> targetFields = new ArrayList<>(reference.getFieldMappings().size());

		for (final ITableJoin.FieldMapping mapping : reference.getFieldMappings()) {
			ownerFields.add(mapping.getSourceField());
			targetFields.add(mapping.getTargetField());
		}

		this.checkFields(reference.getSourceTableName(), ownerFields, reference.toString());
		this.checkFields(reference.getTargetTableName(), targetFields, reference.toString());

		// Both getField calls find their fields because the checkFields calls above passed.
		for (final ITableJoin.FieldMapping mapping : reference.getFieldMappings()) {
			final IFieldDescription ownerField = this.storesByName.get(reference.getSourceTableName())
					.getField(mapping.getSourceField());
			final IFieldDescription targetField = this.storesByName.get(reference.getTargetTableName())
					.getField(mapping.getTargetField());
			this.checkSameType(ownerField, targetField, reference);
		}
	}

	/** Check that the graph whose nodes are the given stores and edges the given references is acyclic. */
	protected void checkIsAcyclic(
			final Collection<String> storeNames,
			final Collection<? extends IReferenceDescription> references) {
		final DirectedMultiGraph<String, String, IReferenceDescription> graph = new DirectedMultiGraph<>();
		for (final String store : storeNames) {
			graph.addNode(store, store);
		}
		for (final IReferenceDescription ref : references) {
			graph.addEdge(ref.getSourceTableName(), ref.getTargetTableName(), ref);
		}
		if (!graph.isAcyclic()) {
			throw new ConfigurationException("Cyclic references are forbidden, and the following cycles" + " have been found: " + graph.getCycles() + ".", " Remove the " + "cyclic references.");
		}
	}

	/**
	 * Check that the owner field and target field of the reference have the same type.
	 *
	 * @param owner The owner field description
	 * @param target The target field description
	 * @param reference The reference between the fields
	 */
	protected void checkSameType(
			final IFieldDescription owner,
			final IFieldDescription target,
			final IReferenceDescription reference) {
		// Only the content-type part returned by getContentType is compared, so other parts of the
		// two type codes may differ.
		if (owner.getType().getContentType() != target.getType().getContentType()) {
			throw new ConfigurationException(
					"The reference " + reference.getName()
							+ " is between two fields of different type. Field '" + owner.getName() + "' of store '"
							+ reference.getSourceTableName() + "' is '" + owner.getType().getContentType()
							+ "' whereas field '" + target.getName() + "' of store '"
							+ reference.getTargetTableName() + "' is of type '" + target.getType()
							.getContentType() + "'.", "Use the same type for both fields.");
		}
	}

	protected void validateOptimizationDescription(
			final IOptimizationDescription optimization,
			final IStoreDescription store) {
		// The optimization's field list follows the same rules as join fields: non-empty, declared
		// in the store and without repeats.
		this.checkFields(store, optimization.getFieldsNames(), optimization.toString());
	}

	protected void validatePartitioning(final IStoreDescription store) throws ConfigurationException {
		final IPartitioningDescription partitioning = store.getPartitioning();
		// A store without partitioning has nothing to check here.
		if (partitioning == null) {
			return;
		}
		PartitioningValidator.validate(partitioning, new StorePartitioningFormat(store));
	}

	/**
	 * Validate a store.
	 *
	 * @param store the store to validate
	 */
	protected void validateStoreDescription(final IStoreDescription store) {
		// Checks run in order: non-empty name, at least one field, key fields declared as fields,
		// name not already registered, each field, each optimization, then partitioning. The first
		// failure stops the pass.
		if (store.getName().isEmpty()) {
			throw new ConfigurationException("Store descriptions has illegal store name.", "Give a non " + "empty name for this store.");
		}

		if (store.getFields().isEmpty()) {
			throw new ConfigurationException("No field defined in description of store "
					+ "'" + store.getName() + "'.", "Add fields descriptions to this store.");
		}
		for (final String keyField : store.getKeyFieldNames()) {
			if (store.getField(keyField) == null) {
				throw new ConfigurationException("Store " + store.getName() + " uses " + "field " + keyField + " as key although it is not declared as field " + "of this store.", "Use only fields from (" + this.getFieldNames(store) + ") " + "in your key fields.");
			}
		}
		// storesByName holds only stores registered earlier in the same validate loop, so this
		// catches a repeat of an earlier store's name.
		if (this.storesByName.get(store.getName()) != null) {
			throw new ConfigurationException("There are at least two stores with the name " + store.getName()
					+ " in this schema.", "Rename one of them.");
		}
		for (final IFieldDescription fieldDescription : store.getFields()) {
			this.validateFieldDescription(fieldDescription, store.getName());
		}

		for (final IOptimizationDescription optimizationDescription : store.getOptimizationDescriptions()) {
			this.validateOptimizationDescription(optimizationDescription, store);
		}

		this.validatePartitioning(store);
	}

	/**
	 * Utility method listing the names of the given store fields.
	 *
	 * @param s the store
	 *
	 * @return the store fields names, comma separated
	 */
	protected String getFieldNames(final IStoreDescription s) {
		// Fields a, b and c give "a, b, c"; a store with no fields gives an empty string.
		final StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (final IFieldDescription fd : s.getFields()) {
			if (first) {
				first = false;
			} else {
				sb.append(", ");
			}
			sb.append(fd.getName());
		}
		final String storeFieldNames = sb.toString();
		return storeFieldNames;
	}

	/**
	 * Validate a field.
	 *
	 * @param fieldDescription  the field description to validate
	 * @param storeDescription the name of the store containing the field
	 */
	protected void validateFieldDescription(
			final IFieldDescription fieldDescription,
			final String storeDescription) {
		// The second parameter holds the store name, which is passed on together with the field.
		StructureValidator.validate(storeDescription, fieldDescription);
	}

	protected void validateDefaultValueType(
			final String errorMessagePrefix,
			final Object defaultValue,
			final int type)
			throws ConfigurationException {
		// Supplies the fixed role text "default value" for the error messages.
		validateValueType(errorMessagePrefix, "default value", defaultValue, type);
	}

	public static void validateValueType(
			final String errorMessagePrefix,
			final String valueRole,
			final Object value,
			final int type)
			throws ConfigurationException {
		// The value must be non-null, since getClass is called on it. Array types accept either a
		// Java array or an IVector, and reject anything else.
		if (Types.isArray(type)) {
			// Array components are compared with primitive set to true. A long type with a long[]
			// value passes, while a Long[] value fails because long.class is not assignable from
			// Long.class.
			if (value.getClass().isArray()) {
				final Class<?> componentType = value.getClass().getComponentType();
				if (componentType == null) {
					throw new ConfigurationException(errorMessagePrefix + " has an array data type but the " + valueRole + " is not " + "an array.", "Use a " + valueRole + " " + "of type array.");
				}
				if (!isConsistent(type, componentType, true)) {
					throw new ConfigurationException(errorMessagePrefix
							+ " is of type " + type + " but the " + valueRole + " is not of the " + "correct type.", "Use an array " + valueRole + " of the correct " + "array component type. Only primitive types are allowed for numeric arrays.");
				}
			} else if (value instanceof IVector) {
				// For a vector, only the content types of the field type and the vector's
				// component type must match.
				final int componentType = ((IVector) value).getComponentType();
				if (Types.getContentType(type) !=  Types.getContentType(componentType)) {
					throw new ConfigurationException(errorMessagePrefix
							+ " is of type " + type + " but the " +  valueRole + " is not of the " + "correct type.", "Use a vector " + valueRole + " of the correct " + "vector component type.");
				}

			} else {
				// Reached when the type is an array type but the value is neither a Java array nor
				// an IVector.
				throw new ConfigurationException(errorMessagePrefix + " has the " + valueRole + " of the " + "wrong type.", "Use a " + valueRole + " " + "with a type compatible with " + type + ".");
			}
		} else if (!isConsistent(type, value.getClass(), false)) {
			// Scalar values are compared with the boxed classes. For example, with content type
			// 144, the String "x" passes and the Integer 5 fails.
			throw new ConfigurationException(errorMessagePrefix + " has a " + valueRole + " of the wrong " + "type.", "Use a " + valueRole + " " + "with a type compatible with " + type + " (" + Types.toString(type) + ").");
		}
	}

	/**
	 * Check if a type for a DB field is indeed consistent with a Java class.
	 *
	 * @param type
	 *            DB field type
	 * @param clazz
	 *            Java class corresponding to the object to be added in the field
	 * @param primitive
	 *            whether we compare with the primitive type class (<code>int.class</code>) or with the boxing type
	 *            (<code>Integer.class</code>)
	 *
	 * @return whether it is indeed consistent
	 */
	protected static boolean isConsistent(
			final int type, final Class<?> clazz, final boolean primitive) {
		// The content type of the code picks one expected class. Numeric and boolean types pick
		// the primitive or boxed class depending on primitive; object and string types pick the
		// same class either way.
		final Class<?> target;
		// Content type codes: 0 boolean, 48 int, 64 long, 80 float, 96 double, 128 object, 144 string
		switch (Types.getContentType(type)) {
			case 0:
				target = primitive ? boolean.class : Boolean.class;
				break;
			case 48:
				target = primitive ? int.class : Integer.class;
				break;
			case 64:
				target = primitive ? long.class : Long.class;
				break;
			case 80:
				target = primitive ? float.class : Float.class;
				break;
			case 96:
				target = primitive ? double.class : Double.class;
				break;
			case 128:
				target = Object.class;
				break;
			case 144:
				target = String.class;
				break;
			default:
				target = null;
				break;
		}
		// An unlisted content type leaves target null, which makes the result false.
		// isAssignableFrom also accepts subclasses, so content type 128 accepts any non-primitive
		// class, but not a primitive such as int.class.
		return target != null && target.isAssignableFrom(clazz);
	}
}
