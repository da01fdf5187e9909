package com.ixdaro.database.api.query;

import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.Optional;

/**
 * The format of the rows a prepared query returns.
 */
public interface IQueryResultFormat {

	/** @return the format of the rows whose dictionarized fields hold dictionary positions */
	IRecordFormat getDictionarizedRecordFormat();

	/** @return the format of the rows holding the plain values */
	IRecordFormat getPlainRecordFormat();

	/**
	 * Returns the dictionary of a selected field.
	 *
	 * @param selectedField the alias of the field
	 * @return the dictionary, empty when the field is not dictionarized
	 */
	Optional<IDictionary<Object>> getDictionary(String selectedField);
}
