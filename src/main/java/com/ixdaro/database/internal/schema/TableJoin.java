package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.ITableJoin;

import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * A plain {@link ITableJoin}.
 */
@Getter
@EqualsAndHashCode
@ToString
public class TableJoin implements ITableJoin {

	/** The name of the join. */
	@NonNull
	private final String name;

	/** The table the join starts from. */
	@NonNull
	private final String sourceTableName;

	/** The table the join leads to. */
	@NonNull
	private final String targetTableName;

	/** The pairs of fields. */
	@NonNull
	private final Set<FieldMapping> fieldMappings;

	/**
	 * Creates a join.
	 *
	 * @param sourceTableName the table the join starts from
	 * @param targetTableName the table the join leads to
	 * @param name the name of the join
	 * @param fieldMappings the pairs of fields
	 */
	public TableJoin(
			@NonNull final String sourceTableName,
			@NonNull final String targetTableName,
			@NonNull final String name,
			@NonNull final Set<FieldMapping> fieldMappings) {
		this.sourceTableName = sourceTableName;
		this.targetTableName = targetTableName;
		this.name = name;
		this.fieldMappings = Set.copyOf(fieldMappings);
	}
}
