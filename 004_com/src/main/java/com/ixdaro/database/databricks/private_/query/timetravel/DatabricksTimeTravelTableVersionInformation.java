package com.ixdaro.database.databricks.private_.query.timetravel;

import com.ixdaro.database.databricks.private_.query.timetravel.DatabricksTimeTravelFetcher.ViewId;
import com.ixdaro.database.sql.internal.query.timetravel.ATimeTravelTableVersionInformation;
import com.ixdaro.database.sql.internal.schema.IExternalTable;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;

import java.util.Map;
import java.util.Set;

/** Implementation of {@link ATimeTravelTableVersionInformation}, specific for Databricks. */
public class DatabricksTimeTravelTableVersionInformation extends ATimeTravelTableVersionInformation {
    private final Set<ViewId> viewsTracker;

    public DatabricksTimeTravelTableVersionInformation(
            Map<NamedExternalTable, Integer> versionPerTable, Set<ViewId> viewsTracker) {
        super(versionPerTable);
        this.viewsTracker = viewsTracker;
    }

    public boolean isNotView(NamedExternalTable table) {
        return !viewsTracker.contains(
                new ViewId(table.getCatalogName(), table.getSchemaName(), table.getTableName()));
    }

    @Override
    public boolean supportTimeTravelForTable(IExternalTable table) {
        return table instanceof NamedExternalTable
                && isNotView((NamedExternalTable) table);
    }
}
