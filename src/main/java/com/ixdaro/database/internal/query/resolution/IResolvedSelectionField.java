package com.ixdaro.database.internal.query.resolution;

import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

/**
 * A selected (group-by) field of a query, resolved against the schema of a database.
 */
public interface IResolvedSelectionField {

	/** @return the alias of the field in the result */
	String getFieldAlias();

	/** @return the type of the field */
	IFieldType getType();

	/** @return the dictionary the values of the field are mapped through in the result */
	IWritableDictionary<Object> getDictionary();
}
