package com.ixdaro.database.databricks.private_.query.timetravel;

import com.ixdaro.database.sql.internal.query.timetravel.ATimeTravelTableVersionInformation;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;

import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * Class which contains the table version on the remote Databricks.
 * 
 * <p>
 * It gathers :
 * <ul>
 * <li>A {@link Map} which associates the delta-backed tables to their version on the remote.</li>
 * <li>
 * The list of the view on the remote, remember Databricks does not allow time-travel on views.</li>
 * </ul>
 * </p>
 * 
 */
public class DatabricksTimeTravelTableVersionInformation extends ATimeTravelTableVersionInformation {
	/**
	 * Package-visible so that DatabricksVersionProvider can carry known views into the next
	 * information object.
	 */
	@Getter(AccessLevel.PACKAGE)
	private final Set<DatabricksTimeTravelFetcher.ViewId> viewsTracker;

	/**
	 * Constructs the version information.
	 * 
	 * @param versionPerTable The version of each delta-backed table
	 * @param viewsTracker The views found on the remote
	 */
	public DatabricksTimeTravelTableVersionInformation(
			final Map<NamedExternalTable, Integer> versionPerTable,
			final Set<DatabricksTimeTravelFetcher.ViewId> viewsTracker
	) {
		super(versionPerTable);
		// The set is stored as given, without a copy.
		this.viewsTracker = viewsTracker;
	}

	/**
	 * @param externalTable The external table to check
	 * @return True if the given {@code externalTable} is not a known Databricks View, false otherwise
	 */
	public boolean isNotView(final NamedExternalTable externalTable) {
		// Built from the table's names, so a table counts as a view only when catalog, schema and
		// name all match a tracked ViewId.
		return !viewsTracker.contains(new DatabricksTimeTravelFetcher.ViewId(externalTable.getCatalogName(),
				externalTable.getSchemaName(), externalTable.getTableName()));
	}
}
