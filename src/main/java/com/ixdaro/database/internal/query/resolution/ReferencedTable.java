package com.ixdaro.database.internal.query.resolution;

import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.JoinPath;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * A table reached from a base table by a path of joins.
 */
@Getter
@EqualsAndHashCode
@RequiredArgsConstructor
public final class ReferencedTable {

	/** The base table. */
	@NonNull
	private final String baseStore;

	/** The joins followed from the base table. */
	@NonNull
	private final JoinPath path;

	/**
	 * Lists the tables reachable from a base table, the base table first, breadth first.
	 *
	 * @param schema the schema
	 * @param baseTable the base table
	 * @return the reachable tables, one per path
	 */
	public static List<ReferencedTable> getAllReachableTables(final IDatabaseSchema schema, final String baseTable) {
		final List<ReferencedTable> tables = new ArrayList<>();
		final Deque<JoinPath> toVisit = new ArrayDeque<>();
		toVisit.add(JoinPath.EMPTY);
		while (!toVisit.isEmpty()) {
			final JoinPath path = toVisit.pop();
			tables.add(new ReferencedTable(baseTable, path));
			final String tableName = schema.getTable(baseTable, path).getName();
			for (final ITableJoin join : schema.getJoins()) {
				if (join.getSourceTableName().equals(tableName)) {
					toVisit.add(path.append(join.getName()));
				}
			}
		}
		return tables;
	}

	@Override
	public String toString() {
		return this.path.isEmpty() ? this.baseStore : this.baseStore + "/" + this.path;
	}
}
