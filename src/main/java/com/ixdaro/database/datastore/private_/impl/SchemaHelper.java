package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaMetadata;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaQueryMetadata;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.dictionary.ISchemaDictionaryProvider;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.internal.structure.impl.DatastoreStructureUtil;
import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.internal.impl.RecordFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility class to query datastore schema partially resolved in queries.
 *
 */
public class SchemaHelper {

  /**
   * Only static methods; no instances.
   */
  private SchemaHelper() {
    // Nothing to do in constructor
  }

  /**
   * Returns a message indicating that a given store does not exist.
   *
   * @param schemaMetadata schema metadata
   * @param unknownStore the name of the unknown store
   * @return the error message
   */
  public static String unknownStoreMessage(
      final IDatastoreSchemaMetadata schemaMetadata,
      final String unknownStore
  ) {
    return "There is no store named '"
        + unknownStore
        + "' in the schema, available stores are: '"
        + schemaMetadata.getStoreNames()
        + ".";
  }

  /**
   * Returns the dictionary of a field involved in querySchema.
   *
   * @param queryMetadata schema query metadata
   * @param field a field in the datastore schema
   * @return the dictionary of the field
   */
  public static final IDictionary<?> getDictionary(
      final IDatastoreSchemaQueryMetadata queryMetadata,
      final ReachableField field
  ) {
    // Throws if the field cannot be resolved. The dictionary comes from the store at the end of
    // the path, not from the base store.
    final StoreField storeField = SchemaHelper.resolve(queryMetadata.getMetadata(), field);
    final ISchemaDictionaryProvider dictionaries = queryMetadata.getDictionaries();
    return dictionaries.getDictionary(storeField.getStore(), storeField.getName());
  }

  /**
   * Returns the writable dictionary of a field of the given store.
   *
   * @param queryMetadata
   *            schema query metadata
   * @param storeId
   *            id of the store containing the field
   * @param fieldIndex
   *            index of the field
   *
   * @return the writable dictionary of the field
   */
  public static IWritableDictionary<Object> getWritableDictionary(
      final IDatastoreSchemaQueryMetadata queryMetadata, final int storeId, final int fieldIndex) {
    // Looked up by store id and field index rather than by names; the result is cast without a
    // check.
    return (IWritableDictionary<Object>) queryMetadata.getDictionaries().getDictionary(storeId, fieldIndex);
  }

  /**
   * Describes output of a query as a RecordFormat.
   * <p>
   * It maximizes the "format capacity" of the result.
   *
   * @param queryMetadata the schema
   * @param selection the query
   * @return the format of the query result
   */
  public static IRecordFormat getFormat(
      final IDatastoreSchemaQueryMetadata queryMetadata,
      final ISelection selection
  ) {
    final IStoreMetadata storeMetadata = queryMetadata.getMetadata().getStoreMetadata(selection.getBaseStore());
    if (storeMetadata == null) {
      throw new IllegalArgumentException(SchemaHelper.unknownStoreMessage(
          queryMetadata.getMetadata(),
          selection.getBaseStore()
      ));
    } else {
      // Field paths in the selection are resolved from its base store.
      return getFormat(selection.getFields(), storeMetadata);
    }
  }

  /**
   * Describes a list of fields as a format for intermediate results.
   *
   * @param fields
   *            the field list
   * @param baseStoreMetadata
   *            store the fields in fieldnames are relative to
   *
   * @return the format
   *
   * @throws IllegalArgumentException
   *             if a field cannot be resolved from the base store
   */
  public static IRecordFormat getFormat(
      final List<AliasedField> fields,
      final IStoreMetadata baseStoreMetadata
  ) throws IllegalArgumentException {
    // All three arrays are filled in field order; any field that fails to resolve throws, so no
    // slot is left empty.
    final int[] typesArray = new int[fields.size()];
    final Object[] defaultValues = new Object[fields.size()];
    final Class<?>[] contentClasses = new Class<?>[fields.size()];
    int fieldId = 0;
    for (final AliasedField field : fields) {
      final ReachableField reachableField = new ReachableField(
          baseStoreMetadata.getName(),
          field.getFieldPath()
      );
      final IStoreMetadata storeMetadata = SchemaHelper.getStoreMetadata(baseStoreMetadata, reachableField);
      if (storeMetadata == null) {
        throw (new IllegalArgumentException(SchemaHelper.explainPathError(
            baseStoreMetadata,
            reachableField
        )));
      } else {
        final String fieldName = reachableField.getFieldName();
        final int fieldIndex = storeMetadata.getFieldIndex(fieldName);
        if (fieldIndex == -1) {
          throw new IllegalArgumentException("There is no field named '"
              + fieldName
              + "' in store "
              + storeMetadata.getName());
        }
        // Content class, type and default come from the store reached through the path.
        contentClasses[fieldId] = storeMetadata.getStoreFormat()
            .getRecordFormat()
            .getContentClass(fieldIndex);
        typesArray[fieldId] = storeMetadata.getStoreFormat().getRecordFormat().getType(fieldIndex);
        defaultValues[fieldId] = storeMetadata.getStoreFormat()
            .getRecordFormat()
            .getDefault(fieldIndex);
        fieldId++;
      }
    }
    // Columns are named by alias, not by field name. A path through one reference, aliased "p",
    // gives a column "p" typed as the field in the target store.
    final String[] fieldNames = fields.stream()
        .map(AliasedField::getAlias)
        .toArray(String[]::new);
    return new RecordFormat(fieldNames, defaultValues, contentClasses, typesArray);
  }

  /**
   * Retrieves a store in a Database schema from a field path.
   *
   * @param schemaMetadata The schema
   * @param field The field
   * @return Corresponding store, null if store is not contained in the base store
   * @throws ConfigurationException if there is no such base store
   */
  public static IStoreMetadata getStoreMetadata(
      final IDatastoreSchemaMetadata schemaMetadata,
      final ReachableField field
  ) {
    // A missing base store throws. A path that does not resolve returns null instead.
    final IStoreMetadata baseStoreMetadata = schemaMetadata.getStoreMetadata(field.getBaseStore());
    if (baseStoreMetadata == null) {
      throw new ConfigurationException("There is no store named '"
          + field.getBaseStore()
          + "' in the schema.", "Check spelling, available stores are: '" + schemaMetadata.getStoreNames());
    } else {
      return getStoreMetadata(baseStoreMetadata, field);
    }
  }

  /**
   * Retrieves a store in a Database schema from a field path.
   *
   * @param baseStoreMetadata The base store
   * @param field The field
   * @return Corresponding store, null if there is no field with this fieldPath in the base store
   * @throws IllegalArgumentException if the base store is not the base store of the field
   */
  public static IStoreMetadata getStoreMetadata(
      final IStoreMetadata baseStoreMetadata,
      final ReachableField field
  ) {
    // The field's path must start from this store.
    if (!baseStoreMetadata.getName().equals(field.getBaseStore())) {
      throw new IllegalArgumentException(baseStoreMetadata.getName()
          + " != "
          + field.getBaseStore());
    }
    return getStoreMetadata(
        baseStoreMetadata,
        DatastoreStructureUtil.toPathArray(field.toFieldPath())
    );
  }

  private static final IStoreMetadata getStoreMetadata(
      final IStoreMetadata baseStoreMetadata,
      final String[] path
  ) {
    return getStoreMetadata(baseStoreMetadata, path, 0);
  }

  /**
   * Every path element before the last is a reference name; the last one is a field name. For [r1,
   * r2, f] this follows r1, then r2, then looks up f. Recursion depth equals the path length.
   */
  private static final IStoreMetadata getStoreMetadata(
      final IStoreMetadata currentStoreMetadata,
      final String[] path,
      final int position
  ) {
    if (position == path.length - 1) {
      final String fieldName = path[path.length - 1];
      // We have finished processing the reference
      if (currentStoreMetadata.getStoreFormat().getFieldIndex(fieldName) > -1) {
        return currentStoreMetadata;
      } else {
        return null;
      }
    } else {
      final String referenceName = path[position];

      // Only the first reference with a matching name is followed.
      for (final IReferenceMetadata reference : currentStoreMetadata.getReferencesMetadata()) {
        if (reference.getName().equals(referenceName)) {
          return getStoreMetadata(
              reference.getTargetStoreMetadata(),
              path,
              position + 1
          );
        }
      }

      // We did not find reference
      return null;
    }
  }

  /**
   * Resolves a field in a database schema.
   *
   * @param schemaMetadata The schema
   * @param field The field
   * @return The fully resolved field
   * @throws IllegalArgumentException if the field can't be resolved
   */
  public static StoreField resolve(
      final IDatastoreSchemaMetadata schemaMetadata,
      final ReachableField field
  ) {
    // A missing base store gives a ConfigurationException before any IllegalArgumentException.
    final IStoreMetadata storeMetadata = SchemaHelper.getStoreMetadata(schemaMetadata, field);
    final StoreField storeField = doResolve(storeMetadata, field);
    if (storeField != null) {
      return storeField;
    } else {
      throw new IllegalArgumentException(field + ": " + explainPathError(schemaMetadata, field));
    }
  }

  /**
   * Resolves a field in a database schema.
   *
   * @param baseStoreMetadata The base store
   * @param field The field
   * @return The fully resolved field
   * @throws IllegalArgumentException if the field can't be resolved
   */
  public static StoreField resolve(
      final IStoreMetadata baseStoreMetadata,
      final ReachableField field
  ) {
    final IStoreMetadata storeMetadata = SchemaHelper.getStoreMetadata(baseStoreMetadata, field);
    final StoreField storeField = doResolve(storeMetadata, field);
    if (storeField != null) {
      return storeField;
    } else {
      throw new IllegalArgumentException(field + ": " + explainPathError(baseStoreMetadata, field));
    }
  }

  private static StoreField doResolve(
      final IStoreMetadata storeMetadata,
      final ReachableField field
  ) {
    // A null store means a reference in the path was not found. The field index is checked again
    // so that both cases return null.
    if (storeMetadata != null && storeMetadata.getFieldIndex(field.getFieldName()) > -1) {
      return new StoreField(
          storeMetadata.getName(),
          field.getFieldName()
      );
    } else {
      return null;
    }
  }

  /**
   * Gets the stores involved in the path of a field.
   *
   * @param schemaMetadata The schema
   * @param field The field
   * @return Stores involved in the field path
   * @throws IllegalArgumentException if the field can't be resolved
   */
  public static IStoreMetadata[] getStoresInFieldPath(
      final IDatastoreSchemaMetadata schemaMetadata,
      final ReachableField field
  ) {
    // The result starts with the base store and adds one store for each reference followed. For
    // [r1, f] it is [base, target of r1].
    final String[] path = DatastoreStructureUtil.toPathArray(field.toFieldPath());
    //path[i] = reference name for i < (length-1), path.last = field name
    IStoreMetadata currentStoreMetadata = schemaMetadata.getStoreMetadata(field.getBaseStore());
    final List<IStoreMetadata> storeMetadatas = new ArrayList<>();
    storeMetadatas.add(currentStoreMetadata);

    if (path.length == 0) {
      return storeMetadatas.toArray(new IStoreMetadata[0]);
    }

    // Follows all references
    for (int i = 0; i < path.length - 1; i++) {
      for (final IReferenceMetadata referenceMetadata : currentStoreMetadata.getReferencesMetadata()) {
        if (referenceMetadata.getName().equals(path[i])) {
          currentStoreMetadata = referenceMetadata.getTargetStoreMetadata();
          storeMetadatas.add(currentStoreMetadata);
          break;
        }
      }
    }

    // Check if the field is present in the target store
    if (currentStoreMetadata.getFieldIndex(path[path.length - 1]) < 0) {
      throw new IllegalArgumentException("The given fieldPath "
          + Arrays.toString(path)
          + " ends with a field that does not exist in the target store."
          + currentStoreMetadata);
    } else if (storeMetadatas.size() != path.length) {
      throw new IllegalArgumentException("The given fieldPath "
          + Arrays.toString(path)
          + " contains a reference that does not exist.");
    }

    return storeMetadatas.toArray(new IStoreMetadata[0]);
  }

  /**
   * Explains why a field cannot be resolved.
   * <p>
   * The routine assumes the field cannot be resolved and returns a message describing the first missing
   * store, reference or field, or null if none is missing.
   *
   * @param schemaMetadata
   *            The schema
   * @param field
   *            The field
   *
   * @return Explanation of the resolution error
   */
  public static final String explainPathError(
      final IDatastoreSchemaMetadata schemaMetadata,
      final ReachableField field
  ) {
    // Returns null when nothing is missing, so callers must not assume a message.
    final IStoreMetadata storeMetadata = schemaMetadata.getStoreMetadata(field.getBaseStore());
    if (storeMetadata != null) {
      return explainPathError(storeMetadata, field);
    } else {
      return "Store " + field.getBaseStore() + " does not exist";
    }
  }

  private static final String explainPathError(
      final IStoreMetadata baseStoreMetadata,
      final ReachableField field
  ) {
    if (!baseStoreMetadata.getName().equals(field.getBaseStore())) {
      throw new IllegalArgumentException(baseStoreMetadata.getName()
          + " != "
          + field.getBaseStore());
    }

    IStoreMetadata currentStoreMetadata = baseStoreMetadata;

    // Stops at the first missing reference. The list is rebuilt for each step; when no name
    // matches, it holds every reference of the current store.
    for (final String refName : field.getJoinPath()) {
      final List<String> availableReferences = new LinkedList<>();
      boolean found = false;
      for (final IReferenceMetadata ref : currentStoreMetadata.getReferencesMetadata()) {
        if (ref.getName().equals(refName)) {
          found = true;
          currentStoreMetadata = ref.getTargetStoreMetadata();
          break;
        }
        availableReferences.add(ref.getName());
      }
      if (!found) {
        return "Store "
            + currentStoreMetadata.getName()
            + " has no reference named "
            + refName
            + ", its references are "
            + availableReferences;
      }
    }

    // Reached only when every reference was found; checks the field in the last store.
    final IRecordFormat recordFormat = currentStoreMetadata.getStoreFormat().getRecordFormat();
    if (recordFormat.getFieldIndex(field.getFieldName()) < 0) {
      return "Store "
          + currentStoreMetadata.getName()
          + " has no field named "
          + field.getFieldName()
          + ", its fields are "
          + recordFormat.getFieldNames();
    }

    return null;
  }
}
