package com.ixdaro.database.internal.query.resolution;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.CoordinatesFormat;
import com.ixdaro.tech.dictionaries.api.IDictionary;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

/**
 * Gives the dictionary of a field of a database.
 */
@FunctionalInterface
public interface IDictionaryResolver {

	/**
	 * @param field a field reached from a base table
	 * @return its dictionary
	 */
	IDictionary<Object> getDictionary(ReachableField field);

	/**
	 * Gives the dictionaries of the group-by fields of an aggregate query.
	 *
	 * @param query the query
	 * @param resolver the resolver of the database
	 * @return the dictionaries, by alias
	 */
	static Map<String, IDictionary<Object>> resolveDictionaries(final AggregateQuery query, final IDictionaryResolver resolver) {
		final Map<String, IDictionary<Object>> dictionaries = new LinkedHashMap<>();
		for (final AliasedField field : query.getGroupByFields()) {
			dictionaries.put(
					field.getAlias(),
					resolver.getDictionary(new ReachableField(query.getBaseTable(), field.getFieldPath())));
		}
		return dictionaries;
	}

	/**
	 * Gives the format of the points of an aggregate query: the aliases and types of its group-by
	 * fields.
	 *
	 * @param schema the schema of the database
	 * @param baseTable the base table of the query
	 * @param groupByFields the group-by fields
	 * @return the format
	 */
	static CoordinatesFormat resolveCoordinates(
			final IDatabaseSchema schema,
			@NonNull final String baseTable,
			final List<AliasedField> groupByFields) {
		return new CoordinatesFormat(
				groupByFields.stream().map(AliasedField::getAlias).toList(),
				groupByFields.stream()
						.map(f -> schema.getField(new ReachableField(baseTable, f.getFieldPath())).getType())
						.toList());
	}
}
