package com.ixdaro.database.api.schema;

import com.ixdaro.tech.chunks.api.types.IFieldType;

/**
 * A field (column) of a table of a database.
 */
public interface IDataTableField {

	/** @return the name of the field */
	String getName();

	/** @return the type of the field */
	IFieldType getType();

	/**
	 * Tells whether the values of this field are stored through a dictionary.
	 *
	 * @return {@code false} unless the implementation says otherwise
	 */
	default boolean isDictionarized() {
		return false;
	}
}
