package com.ixdaro.database.databricks.private_.query.timetravel;

import com.ixdaro.database.sql.internal.query.timetravel.ATimeTravelExternalInfoProvider;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelService;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Service that associates {@link DatabricksTimeTravelTableVersionInformation} to the data model.
 * <p>
 * This class constrain the {@link ATimeTravelExternalInfoProvider} to use
 * {@link DatabricksTimeTravelTableVersionInformation}.
 * </p>
 */
public class DatabricksVersionProvider extends ATimeTravelExternalInfoProvider
		implements ITimeTravelService.IVersionTimeTravelService {

	/**
	 * The time travel information.
	 */
	private final @Nullable DatabricksTimeTravelTableVersionInformation timeTravelInformation;

	/**
	 * Fetches from the remote right away. The stored information is null when the table collection
	 * is empty or time-travel is disabled.
	 */
	public DatabricksVersionProvider(
			final Collection<NamedExternalTable> tableNames,
			final DatabricksTimeTravelFetcher versionFetcher
	) {
		this(tableNames, versionFetcher.fetchTimeTravelInformation(tableNames));
	}

	/**
	 * Builds it from already known information.
	 *
	 * @param tableNames             The tables for the data model.
	 * @param timeTravelInformation  The information that states the current version of the Delta
	 *                               Tables.
	 */
	private DatabricksVersionProvider(
			final Collection<NamedExternalTable> tableNames,
			final @Nullable DatabricksTimeTravelTableVersionInformation timeTravelInformation
	) {
		super(tableNames);
		this.timeTravelInformation = timeTravelInformation;
	}

	@Override
	public @Nullable DatabricksTimeTravelTableVersionInformation takeTimeTravelInformationSnapshot() {
		return timeTravelInformation;
	}

	/**
	 * Creates a new {@link DatabricksVersionProvider} from a previous {@link DatabricksTimeTravelTableVersionInformation}.
	 * 
	 * <p>
	 * The old information is reused so that only the tables that were not known yet are queried on the remote.
	 * </p>
	 * 
	 * @param timeTravelFetcher The {@link DatabricksTimeTravelFetcher}
	 * @param tableNames The tables
	 * @param oldTimeTravelInformation The old {@link DatabricksTimeTravelTableVersionInformation}
	 * @return The new {@link DatabricksVersionProvider}
	 */
	public static DatabricksVersionProvider build(final DatabricksTimeTravelFetcher timeTravelFetcher,
			final Collection<NamedExternalTable> tableNames,
			@Nullable DatabricksTimeTravelTableVersionInformation oldTimeTravelInformation) {
		final DatabricksTimeTravelTableVersionInformation timeTravelInformation;
		// Without earlier information, every table is queried on the remote.
		if (oldTimeTravelInformation == null) {
			timeTravelInformation = timeTravelFetcher.fetchTimeTravelInformation(tableNames);
		} else {
			timeTravelInformation = updateInformation(
					oldTimeTravelInformation,
					timeTravelFetcher,
					tableNames
			);
		}
		return new DatabricksVersionProvider(tableNames, timeTravelInformation);
	}

	/**
	 * Updates the {@code oldInformation} and creates the new one.
	 * Known versions are reused; only the tables that were neither known nor views are fetched again.
	 * 
	 * @param oldInformation The old information to start from
	 * @param timeTravelFetcher The {@link DatabricksTimeTravelFetcher}
	 * @param tableNames The tables
	 * @return A new {@link DatabricksTimeTravelTableVersionInformation}
	 */
	private static DatabricksTimeTravelTableVersionInformation updateInformation(
			DatabricksTimeTravelTableVersionInformation oldInformation,
			final DatabricksTimeTravelFetcher timeTravelFetcher,
			final Collection<NamedExternalTable> tableNames
	) {
		final Map<NamedExternalTable, Integer> versionPerTable = new HashMap<>();
		// Needs to be updated using the remote
		final Collection<NamedExternalTable> newTables = new ArrayList<>();
		for (NamedExternalTable table : tableNames) {
			// Order matters: a known version is reused first. A table without a version is
			// refetched only if it was not recorded as a view. Known views are never queried
			// again.
			if (oldInformation.supportTimeTravelForTable(table)) {
				// Already known information about the table
				versionPerTable.put(table, oldInformation.getVersionForTable(table));
			} else if (oldInformation.isNotView(table)) {
				// Table was not a view, so no information was gathered for it
				// As it is not a view, we can try to fetch the information about it
				newTables.add(table);
			}
			// Otherwise the table was a view, whose information is not expected to change
		}
		// Views from the old information are kept even if their tables are no longer in
		// tableNames.
		final Set<DatabricksTimeTravelFetcher.ViewId> allViews = new HashSet<>(oldInformation.getViewsTracker());
		// New information is required to be gathered about the new tables
		final @Nullable DatabricksTimeTravelTableVersionInformation newInformation = timeTravelFetcher.fetchTimeTravelInformation(
				newTables);
		// Update the partial information about the old tables with the new ones 
		if (newInformation != null) {
			// newInformation is null if there were no new tables or time-travel is disabled
			for (final NamedExternalTable table : newTables) {
				// Only newly fetched tables are taken from newInformation. Reused versions from
				// the old information are left as they are.
				versionPerTable.put(table, newInformation.getVersionForTable(table));
			}
			// Views discovered among the new tables are merged, so the next update skips them too.
			allViews.addAll(newInformation.getViewsTracker());
		}
		// Set.copyOf returns an unmodifiable set, so later changes to allViews cannot leak into
		// the result.
		return new DatabricksTimeTravelTableVersionInformation(versionPerTable, Set.copyOf(allViews));
	}
}
