package com.ixdaro.database.datastore.private_.structure.impl;

import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.types.ILiteralType;
import com.ixdaro.database.datastore.api.description.IFieldDescription;
import com.ixdaro.database.datastore.api.description.IReferenceDescription;
import com.ixdaro.database.datastore.api.description.IStoreDescription;
import com.ixdaro.database.datastore.private_.structure.graph.FieldKey;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.graph.impl.DirectedMultiGraph;
import com.ixdaro.tech.core.internal.util.StringUtil;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Mix of private functions responsible for validating the structural transactions.
 */
public class StructureValidator {

	protected static final Logger LOGGER = Logger.getLogger(StructureValidator.class.getName());

	private StructureValidator() {}

	/**
	 * Validates that the content of a {@link IStoreDescription} to add is valid, i.e. the fields, key field and indexes are valid.
	 *
	 * @param storeDescription the store to validate
	 * @throws ConfigurationException if the store content is invalid
	 */
	static void validate(final IStoreDescription storeDescription) throws ConfigurationException {
		// Field names must be unique before anything else is checked, so that the per-field checks
		// and the key and index lookups below see each name once.
		checkUniqueness(
				storeDescription.getFields()
						.stream()
						.map(IDataTableField::getName)
						.toList(),
				duplicates ->
						new IllegalArgumentException(
								"Some fields of store "
										+ storeDescription.getName()
										+ " are listed multiple times: "
										+ duplicates
										+ "."));
		storeDescription.getFields()
				.forEach(fieldDescription -> validate(storeDescription.getName(), fieldDescription));

		// Key fields may not repeat either: ["id", "id"] fails here before the existence check.
		checkUniqueness(
				storeDescription.getKeyFieldNames(),
				duplicates ->
						new IllegalArgumentException(
								"Some of the key fields of the store "
										+ storeDescription.getName()
										+ " are listed many times: "
										+ duplicates
										+ "."));
		final Collection<String> storeFieldNames = storeDescription.getFields()
				.stream()
				.map(IDataTableField::getName)
				.toList();
		// Key fields are matched against the description's own fields because the store is not yet
		// part of any structure.
		storeDescription.getKeyFieldNames()
				.forEach(fieldName ->
						StructureValidator.checkFieldExistence(
								storeFieldNames,
								storeDescription.getName(),
								fieldName));

		storeDescription.getOptimizationDescriptions()
				.forEach(optimization -> {
					// Only the two index kinds are known here. Any other optimization type fails
					// the whole store instead of being skipped.
					switch (optimization.getType()) {
						case UNIQUE_INDEX:
						case SECONDARY_INDEX:
							// Checked against the description rather than a structure, because the
							// new store is not registered yet.
							validateIndexOnNewStore(storeDescription, optimization.getFieldsNames());
							break;
						default:
							throw new UnsupportedOperationException(
									"No validation for " + optimization
											+ " of store " + storeDescription.getName() + ".");
					}
				});

	}

	/**
	 * Validates the names and field mappings of a new reference.
	 *
	 * @param reference the reference to create
	 * @throws ConfigurationException if the reference is illegal
	 */
	static void validate(final IReferenceDescription reference) {
		if (isInvalidName(reference.getName())) {
			throw new IllegalArgumentException(reference + " has a null or empty name.");
		}
		if (isInvalidName(reference.getSourceTableName())) {
			throw new IllegalArgumentException(
					"Null or empty owner store provided for reference "
							+ reference.getName() + ".");
		}
		if (isInvalidName(reference.getTargetTableName())) {
			throw new IllegalArgumentException(
					"Null or empty target store provided for reference "
							+ reference.getName() + ".");
		}
		if (reference.getFieldMappings().isEmpty()) {
			throw new ConfigurationException(
					"Reference " + reference.getName() + " defines no field mapping.",
					"Define a non empty field mapping for this reference.");
		}

		reference.getFieldMappings()
				.forEach(pair -> {
					if (pair == null) {
						throw new NullPointerException(
								"Null pair of fields provided in the mapping of " + reference.getName() + ".");
					}
					if (isInvalidName(pair.getSourceField()) || isInvalidName(pair.getTargetField())) {
						throw new IllegalArgumentException(
								"Empty or null field provided in the mapping of " + reference.getName()
										+ ". Got " + pair + ".");
					}
				});
	}

	/**
	 * Validates a new reference, i.e. that all stores and fields referred to by the reference exist,
	 * that the source fields are unique, and that the corresponding stores and fields are compatible together.
	 *
	 * @param structure the datastore structure to validate the reference against
	 * @param reference the reference to be validated.
	 * @throws ConfigurationException if the reference is illegal
	 */
	static void validate(final DatastoreStructure structure, final IReferenceDescription reference) {
		// Name and mapping checks run first, so the cycle check and the existence lookups below
		// never see null or empty store names.
		validate(reference);
		// This runs before store existence. The graph is built from the current stores plus the
		// new edge.
		checkIsAcyclic(structure, reference);
		checkStoreExistence(structure, reference.getSourceTableName());
		checkStoreExistence(structure, reference.getTargetTableName());

		final List<String> ownerFields = reference.getFieldMappings().stream().map(ITableJoin.FieldMapping::getSourceField).toList();
		checkUniqueness(
				ownerFields,
				duplicates ->
						new IllegalArgumentException(
								"Some owner fields of reference " + reference.getName()
										+ " appear multiple times in the mapping: " + duplicates + "."));
		// Every owner field must exist before checkFieldCompatibility looks up its definition at
		// the end.
		ownerFields.forEach(ownerFieldName -> checkFieldExistence(structure, reference.getSourceTableName(), ownerFieldName));

		final List<String> targetFields = reference.getFieldMappings().stream().map(ITableJoin.FieldMapping::getTargetField).toList();
		// Target fields must also be distinct. Mapping a→x and b→x is rejected even though the
		// owner fields differ.
		checkUniqueness(
				targetFields,
				duplicates ->
						new IllegalArgumentException(
								"Some target fields of reference " + reference.getName()
										+ " appear multiple times in the mapping: " + duplicates + "."));
		targetFields.forEach(targetFieldName -> checkFieldExistence(structure, reference.getTargetTableName(), targetFieldName));

		// Only content types are compared for each pair. Nullability and default values are not
		// compared.
		reference.getFieldMappings()
				.forEach(pair -> checkFieldCompatibility(
						structure,
						reference,
						new FieldKey(reference.getSourceTableName(), pair.getSourceField()),
						new FieldKey(reference.getTargetTableName(), pair.getTargetField())));
	}

	/**
	 * Validates that an {@link IFieldDescription} and that the content of its default value
	 * is consistent with its data type (which may or may not be an array).
	 *
	 * @param fieldDescription the field description to validate
	 * @throws ConfigurationException if the field description is illegal
	 */
	public static void validate(final String storeName, final IFieldDescription fieldDescription) {
		final String name = fieldDescription.getName();
		// Null and empty names are both rejected, although the message mentions only null.
		if (isInvalidName(name)) {
			throw new ConfigurationException(
					"A field of the store " + storeName + " has a null name",
					"Define a non null field name for all fields of this store.");
		}
		final String errorMessagePrefix = "Field " + name + " of store " + storeName;

		final String dataType =
				Objects.requireNonNull(
						fieldDescription.getDataType(),
						() -> errorMessagePrefix + " has a null data type.");

		// A data type string that is not registered yields null here. That is reported below with
		// the list of registered keys.
		final ILiteralType type = Registry.getPlugin(ILiteralType.class).valueOf(dataType);

		if (type == null) {
			throw new ConfigurationException(
					errorMessagePrefix + " has an incorrect data type '" + dataType + "'.",
					"Use one of " + Registry.getPlugin(ILiteralType.class).keys() + ".");
		}

		final Object defaultValue = DatastoreStructure.getDefaultValue(fieldDescription, type);

		// A field is nullable exactly when its default is null. A non-nullable field needs a
		// non-null default, and a nullable field with default 0 is rejected.
		if (!fieldDescription.getType().isNullable() && defaultValue == null) {
			throw new ConfigurationException(
					errorMessagePrefix + " has a null default value but is non-nullable.",
					"Choose a non-null default value for this field.");
		}
		if (fieldDescription.getType().isNullable() && defaultValue != null) {
			throw new ConfigurationException(
					errorMessagePrefix + " has a non-null default value but is nullable.",
					"Choose a null default value for this field or make it non-nullable.");
		}

		// The type check runs only on a non-null default, because validateValueType calls getClass
		// on the value.
		if (defaultValue != null) {
			validateDefaultValueType(errorMessagePrefix, defaultValue, type.getType());
		}

		final ILiteralType type2 = Registry.getPlugin(ILiteralType.class).valueOf(dataType);
		if (type2.getContentType() != type.getContentType()) {
			throw new ConfigurationException(
					errorMessagePrefix + " has a incorrect type.",
					"You have registered multiple literal types that can handle '" + dataType + ": " + type + " and " + type2 + ", remove one of them.");
		}
	}

	/**
	 * Validates that the given fields can form an index.
	 *
	 * @param structure the datastore structure to validate the references against
	 * @param storeName name of the store from which the index is made
	 * @param fieldNames names of the indexed fields
	 * @throws IllegalArgumentException if an indexed field is duplicated
	 * @throws ConfigurationException if the store has no field with given names (several suggestions are provided)
	 */
	static void validateIndex(final DatastoreStructure structure, final String storeName, final Collection<String> fieldNames) {
		// An empty index is rejected here. validateIndexOnNewStore does not apply this check.
		if (fieldNames.isEmpty()) {
			throw new IllegalArgumentException("The index for store " + storeName + " contains no fields.");
		}
		checkUniqueness(
				fieldNames,
				duplicates ->
						new IllegalArgumentException(
								"The index for store " + storeName
										+ " mentions the following fields many times: " + duplicates + "."));
		fieldNames.forEach(fieldName -> checkFieldExistence(structure, storeName, fieldName));
	}


	/**
	 * Validates that the given fields can form an index on a new store.
	 *
	 * @param storeDescription the store on which the index is created
	 * @param fieldNames names of the indexed fields
	 * @throws IllegalArgumentException if an indexed field is duplicated
	 * @throws ConfigurationException if the store has no field with given names (several suggestions are provided)
	 */
	static void validateIndexOnNewStore(final IStoreDescription storeDescription, final Collection<String> fieldNames) {
		checkUniqueness(
				fieldNames,
				duplicates ->
						new IllegalArgumentException(
								"The index for store " + storeDescription.getName()
										+ " mentions the following fields many times: " + duplicates + "."));
		final Collection<String> storeFieldNames = storeDescription.getFields()
				.stream()
				.map(IDataTableField::getName)
				.toList();
		fieldNames.forEach(fieldName -> checkFieldExistence(storeFieldNames, storeDescription.getName(), fieldName));
	}

	/**
	 * Check that a store exists in a datastore structure.
	 *
	 * @param structure the datastore structure to check the store name against
	 * @param storeName the store name to check
	 * @throws ConfigurationException thrown if the store does not exist
	 */
	static void checkStoreExistence(final DatastoreStructure structure, final String storeName)
			throws ConfigurationException {
		final Collection<String> storeNames = structure.getStoreNames();
		final boolean exists = storeNames.contains(storeName);

		if (!exists) {
			// The closest names by Levenshtein distance come first, capped at 10. With 12 stores,
			// 10 names are listed followed by "...". With 3 stores, all 3 are listed followed by
			// ".".
			final List<String> sortedNames = storeNames
					.stream()
					.sorted(Comparator.comparingInt(name -> StringUtil.distanceLevenshtein(name, storeName)))
					.limit(10)
					.toList();
			throw new ConfigurationException(
					"Store " + storeName + " does not exist.",
					"Refer to one of the existing stores: " + sortedNames
							+ (storeNames.size() > sortedNames.size() ? "..." : "."));
		}
	}

	/**
	 * Check that some values do not appear many times in a collection.
	 *
	 * @param values the values to check
	 * @throws RuntimeException given by the lambda whenever there is at least one duplicate. This lambda receives the duplicated values (values possibly mapped to their number of occurrences).
	 */
	static void checkUniqueness(final Collection<String> values, final Function<Map<String, Long>, RuntimeException> errorSupplier) {
		// Each value is counted. For ["a", "b", "a", "a"] this gives {a=3, b=1}, and {a=3} remains
		// after the singles are removed.
		final Map<String, Long> duplicates =
				values.stream()
						.collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

		// The map from groupingBy is mutable here and is filtered in place so that only repeated
		// values reach the error supplier.
		duplicates.entrySet().removeIf(entry -> entry.getValue() == 1);
		if (!duplicates.isEmpty()) {
			throw errorSupplier.apply(duplicates);
		}
	}

	/**
	 * Check the existence of a field in a structure.
	 *
	 * @param structure the store hierarchy to check the field name against
	 * @param storeName the store name to check
	 * @param fieldName the field name to check
	 * @throws ConfigurationException thrown if the field does not exist
	 */
	static void checkFieldExistence(final DatastoreStructure structure, final String storeName, final String fieldName) {
		final Collection<String> existingFields =
				structure
						.getUnorderedFields(storeName);
		checkFieldExistence(existingFields, storeName, fieldName);
	}

	/**
	 * Check the existence of a field in a structure.
	 *
	 * @param existingFields the list of fields to check the field name against
	 * @param storeName the store name to check
	 * @param fieldName the field name to check
	 * @throws ConfigurationException thrown if the field does not exist
	 */
	protected static void checkFieldExistence(final Collection<String> existingFields, final String storeName, final String fieldName) {
		// The comparison is exact and case-sensitive. A null fieldName would throw when the method
		// reference is created.
		final boolean exists = existingFields.stream().anyMatch(fieldName::equals);

		if (!exists) {
			throw new ConfigurationException(
					"Field " + fieldName + " does not exist in store " + storeName + ".",
					"Use one of the following fields: " + existingFields + ".");
		}
	}

	/**
	 * Checks that the types of the fields at the ends of a reference are equal.
	 *
	 * @param structure      the graph of stores holding the fields
	 * @param ownerFieldKey  the Id of the field for one end of the reference
	 * @param targetFieldKey the Id of the field for other end of the reference
	 */
	protected static void checkFieldCompatibility(
			final DatastoreStructure structure,
			final IReferenceDescription reference,
			final FieldKey ownerFieldKey,
			final FieldKey targetFieldKey) {
		final FieldDefinition ownerFieldDef =
				structure.getFieldDefinition(ownerFieldKey);
		final FieldDefinition targetFieldDef =
				structure.getFieldDefinition(targetFieldKey);
		// Only the content types must match. Field definitions are looked up directly, so both
		// fields must already exist.
		if (ownerFieldDef.getContentType() != targetFieldDef.getContentType()) {
			throw new ConfigurationException(
					"The reference " + reference.getName()
							+ " is between two fields of different type. Field '" + ownerFieldKey
							+ "' is '" + ownerFieldDef.getDescription().getType().getContentType() + "' whereas field '" + targetFieldKey
							+ "' is of type '" + targetFieldDef.getDescription().getType().getContentType() + "'.",
					"Use the same type for both fields.");
		}
	}

	/**
	 * Checks that the directed graph formed by stores and their references is acyclic.
	 *
	 * @param structure the graph of stores holding references between them
	 * @param newReference the new reference to add to the graph
	 */
	protected static void checkIsAcyclic(final DatastoreStructure structure, final IReferenceDescription newReference) {
		// Nodes are store names and edges are references from owner to target. The multigraph
		// keeps several references between the same two stores as separate edges.
		final DirectedMultiGraph<String, String, String> graph = new DirectedMultiGraph<>();
		final Collection<String> storeNames = structure.getStoreNames();
		storeNames.forEach(storeName -> graph.addNode(storeName, storeName));
		storeNames
				.stream()
				.map(structure::getStoreReferences)
				.flatMap(Collection::stream)
				.forEach(reference -> graph.addEdge(
						reference.getOwnerStoreName(),
						reference.getTargetStoreName(),
						reference.getName()));
		// The new reference is added only to this temporary graph, so a failure here leaves the
		// structure unchanged.
		graph.addEdge(
				newReference.getSourceTableName(),
				newReference.getTargetTableName(),
				newReference.getName());
		if (!graph.isAcyclic()) {
			throw new ConfigurationException(
					"Cyclic references are forbidden, and the following cycles have been found: " + graph.getCycles() + ".",
					" Remove the cyclic references.");
		}
	}

	/**
	 * Checks that the type of a default value is consistent with that of a field.
	 *
	 * @param errorMessagePrefix an error message prefix to add in case of exception
	 * @param defaultValue the non null default value
	 * @param type the type of the field declared
	 * @throws ConfigurationException if the value is not correct
	 */
	protected static void validateDefaultValueType(final String errorMessagePrefix, final Object defaultValue, final int type)
			throws ConfigurationException {
		validateValueType(errorMessagePrefix, "default value", defaultValue, type);
	}

	/**
	 * Check that the value has the correct type.
	 *
	 * @param errorMessagePrefix an error message prefix to add in case of exception
	 * @param valueRole the role of the value. Used for the error messages.
	 * @param value the object to serve as value for a field. Can be an array, a vector, or anything else.
	 * @param type the type of the field
	 * @throws ConfigurationException if the type of the value is wrong, for instance is not an appropriate array type.
	 */
	public static void validateValueType(final String errorMessagePrefix, final String valueRole, final Object value, final int type)
			throws ConfigurationException {
		// Array types accept either a Java array or an IVector. Anything else is rejected.
		if (Types.isArray(type)) {
			if (value.getClass().isArray()) {
				final Class<?> componentType = value.getClass().getComponentType();

				if (componentType == null) {
					throw new ConfigurationException(
							errorMessagePrefix + " has an array data type but the "
									+ valueRole + " is not an array.",
							"Use a " + valueRole + " of type array.");
				}
				// Components are checked against primitive classes: double[] passes for a double
				// array type, while Double[] does not.
				if (!isConsistent(type, componentType, true)) {
					throw new ConfigurationException(
							errorMessagePrefix + " is of type " + type + " but the "
									+ valueRole + " is not of the correct type.",
							"Use an array " + valueRole + " of the correct array component type. Only primitive types are allowed for numeric arrays.");
				}
			} else if (value instanceof final IVector vector) {
				final int componentType = vector.getComponentType();
				// For vectors only the content types are compared, so vectors from any
				// implementation pass if their component content matches.
				if (Types.getContentType(type) != Types.getContentType(componentType)) {
					throw new ConfigurationException(
							errorMessagePrefix + " is of type " + type + " but the "
									+ valueRole + " is not of the correct type.",
							"Use a vector " + valueRole + " of the correct vector component type.");
				}
			} else {
				throw new ConfigurationException(
						errorMessagePrefix + " has the " + valueRole + " of the wrong type.",
						"Use a " + valueRole + " with a type compatible with " + type + ".");
			}
		} else if (!isConsistent(type, value.getClass(), false)) {
			throw new ConfigurationException(
					errorMessagePrefix + " has a " + valueRole + " of the wrong type.",
					"Use a " + valueRole + " with a type compatible with " + Types.getContentTypeString(type) + ".");
		}
	}

	/**
	 * Checks the consistency between a type constant and a java class.
	 *
	 * @param type the type of a field
	 * @param clazz the class of a default value
	 * @param primitive whether or not to use primitive types
	 * @return <code>true</code> if and only if the type is associated to a boxed class (or corresponding primitive) which is assignable from <code>clazz</code>.
	 */
	protected static boolean isConsistent(final int type, final Class<?> clazz, boolean primitive) {
		final Class<?> target;
		// Content type codes: boolean, int, long, float, double, object, string
		switch (Types.getContentType(type)) {
			// The primitive flag is ignored for the object and string cases, which always use
			// their class.
			case 0 -> target = primitive ? Boolean.TYPE : Boolean.class;
			case 48 -> target = primitive ? Integer.TYPE : Integer.class;
			case 64 -> target = primitive ? Long.TYPE : Long.class;
			case 80 -> target = primitive ? Float.TYPE : Float.class;
			case 96 -> target = primitive ? Double.TYPE : Double.class;
			case 128 -> target = Object.class;
			case 144 -> target = String.class;
			// An unknown content type has no target class, so the value is reported as
			// inconsistent rather than accepted.
			default -> target = null;
		}

		// Boxed classes and String are final, so assignability here amounts to an exact class
		// match.
		return target != null && target.isAssignableFrom(clazz);
	}

	/**
	 * Checks if the given name is null or empty.
	 *
	 * @param name name to check
	 * @return true if the name is invalid, false otherwise
	 */
	protected static boolean isInvalidName(final String name) {
		return name == null || name.isEmpty();
	}

}
