package com.ixdaro.database.api.query;

import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * A query getting the given fields of the row of a table that has a given key; the key is given
 * when the query runs.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@EqualsAndHashCode
@ToString
@Getter
@Builder(toBuilder = true)
public final class GetByKeyQuery {

	/** The table queried. */
	@NonNull
	private final String baseTable;

	/** The fields to retrieve. */
	@NonNull
	private final List<AliasedField> fields;

	/** The query tags; empty by default. */
	@Builder.Default
	@NonNull
	private final Map<String, String> queryTags = Map.of();

	/**
	 * @return a description of the query
	 */
	public String describe() {
		return this.getClass().getSimpleName() + "(baseTable='" + this.baseTable + "', fields=" + this.fields
				+ ", queryTags=" + this.queryTags + ")";
	}
}
