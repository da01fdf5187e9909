package com.ixdaro.database.api.schema;

import com.ixdaro.tech.core.api.util.IPair;

import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * A join from a source table to a target table, given by pairs of fields.
 */
public interface ITableJoin {

	/** @return the name of the join */
	String getName();

	/** @return the name of the table the join starts from */
	String getSourceTableName();

	/** @return the name of the table the join leads to */
	String getTargetTableName();

	/** @return the pairs of fields that link the source table to the target table */
	Set<FieldMapping> getFieldMappings();

	/**
	 * One pair of the join: a field of the source table matched to a field of the target table.
	 */
	@Getter
	@EqualsAndHashCode
	@ToString
	@RequiredArgsConstructor
	final class FieldMapping {

		/** The field of the source table. */
		@NonNull
		private final String sourceField;

		/** The field of the target table. */
		@NonNull
		private final String targetField;

		/**
		 * Creates a mapping from a pair (source field, target field).
		 *
		 * @param pair the pair of field names
		 * @return the mapping
		 */
		public static FieldMapping fromPair(final IPair<String, String> pair) {
			return new FieldMapping(pair.getLeft(), pair.getRight());
		}
	}
}
