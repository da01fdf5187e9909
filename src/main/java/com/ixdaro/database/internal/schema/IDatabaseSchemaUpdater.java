package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;

import java.util.Optional;

/**
 * Changes the schema of a database, inside a structural transaction.
 */
public interface IDatabaseSchemaUpdater {

	/**
	 * @param storeName a table to remove
	 */
	void removeTable(String storeName);

	/**
	 * @param field a field to remove
	 */
	void removeField(StoreField field);

	/**
	 * @param sourceTable the table the join starts from
	 * @param joinName the join to remove
	 */
	void removeJoin(String sourceTable, String joinName);

	/**
	 * @param join a join to add
	 */
	void addJoin(TableJoin join);

	/**
	 * @param field a field whose values get a dictionary
	 */
	void dictionarizeField(StoreField field);

	/**
	 * @param field a field whose values get a dictionary
	 */
	void dictionarizeField(ReachableField field);

	/**
	 * @param field a field that no longer accepts the empty string
	 */
	void rejectEmptyString(StoreField field);

	/**
	 * @param field a field that no longer accepts null
	 * @param defaultValue the value replacing null, if any
	 */
	void makeFieldNonNullable(StoreField field, Optional<Object> defaultValue);

	/**
	 * @param storeField a field
	 * @param newDefaultValue its new default value
	 */
	void changeDefaultValue(StoreField storeField, Object newDefaultValue);

	/**
	 * @param field1 a field
	 * @param field2 a field to share the dictionary of the first
	 */
	void useSameDictionary(StoreField field1, StoreField field2);

	/**
	 * @param field1 a field
	 * @param field2 a field to share the dictionary of the first
	 */
	void useSameDictionary(StoreField field1, ReachableField field2);

	/**
	 * @param field1 a field
	 * @param field2 a field to share the dictionary of the first
	 */
	void useSameDictionary(ReachableField field1, ReachableField field2);

	/**
	 * @param storeField a dictionarized field
	 * @return the key of its dictionary in the application dictionary provider
	 */
	IApplicationDictionaryProvider.GlobalDictionaryKey getDictionaryKey(StoreField storeField);
}
