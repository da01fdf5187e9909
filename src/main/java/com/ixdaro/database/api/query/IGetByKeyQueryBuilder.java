package com.ixdaro.database.api.query;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;
import java.util.Map;

/**
 * Builder of {@link GetByKeyQuery get-by-key queries}: table, then fields, then options.
 *
 * @param <T> the last stage
 */
public interface IGetByKeyQueryBuilder<T> {

	/**
	 * Chooses the table to query; it must have key fields.
	 *
	 * @param tableName the table
	 * @return the next stage
	 */
	IGetByKeyQueryBuilderWithTable<T> forTable(String tableName);

	/**
	 * The stage choosing the fields.
	 *
	 * @param <T> the stage that follows
	 */
	interface IGetByKeyQueryBuilderWithTable<T> {

		/**
		 * @param fields the fields to select, with their aliases
		 * @return the next stage
		 */
		T withAliasedFields(List<AliasedField> fields);

		/** @return the next stage, selecting every field of the table */
		T selectingAllTableFields();

		/**
		 * @param fields the fields to select; each gets a positional alias
		 * @return the next stage
		 */
		T withFieldsWithoutAlias(List<FieldPath> fields);
	}

	/**
	 * The last stage: options, then the query or its prepared form.
	 */
	interface IGetByKeyCompiler {

		/**
		 * @param tags the tags of the query
		 * @return this stage
		 */
		IGetByKeyCompiler withQueryTags(Map<String, String> tags);

		/** @return the query */
		GetByKeyQuery toQuery();

		/** @return the prepared query */
		IPreparedGetByKeyQuery compile();
	}

	/**
	 * Takes the key of the row to get.
	 */
	interface INeedDictionarizedValues {

		/**
		 * @param key the values of the key fields, in the order of the table's key
		 * @return the runner
		 */
		IGetByKeyQueryRunner withKey(Object... key);

		/**
		 * @param key the values of the key fields, in the order of the table's key
		 * @return the runner
		 */
		IGetByKeyQueryRunner withKey(List<Object> key);

		/**
		 * @param key the dictionary positions of the key values
		 * @return the runner
		 */
		IGetByKeyQueryRunner withDictionarizedKey(int[] key);
	}

	/**
	 * Runs a get-by-key query.
	 */
	interface IGetByKeyQueryRunner {

		/** @return the row with the key, or {@code null} when there is none */
		IRecordReader run();
	}
}
