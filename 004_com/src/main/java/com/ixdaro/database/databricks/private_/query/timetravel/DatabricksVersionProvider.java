package com.ixdaro.database.databricks.private_.query.timetravel;

import com.ixdaro.concurrent.util.impl.DoubleCheckedLockingLazyInitializer;
import com.ixdaro.database.sql.internal.query.timetravel.ATimeTravelExternalInfoProvider;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelService;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;

import java.util.Collection;

/**
 * {@link ITimeTravelService.IVersionTimeTravelService} for Databricks data source. It queries the
 * database in order to identify the version number of Delta tables.
 */
public class DatabricksVersionProvider extends ATimeTravelExternalInfoProvider
    implements ITimeTravelService.IVersionTimeTravelService {

  private final ITimeTravelService.ITimeTravelVersionFetcher versionFetcher;
  private final DoubleCheckedLockingLazyInitializer<DatabricksTimeTravelTableVersionInformation>
      currentInfo;

  public DatabricksVersionProvider(Collection<NamedExternalTable> tableNames, ITimeTravelService.ITimeTravelVersionFetcher versionFetcher) {
    super(tableNames);
    this.versionFetcher = versionFetcher;
    currentInfo = new DoubleCheckedLockingLazyInitializer<>(this::init);
  }

  @Override
  public DatabricksTimeTravelTableVersionInformation takeTimeTravelInformationSnapshot() {
    return currentInfo.get();
  }

  private DatabricksTimeTravelTableVersionInformation init() {
    return (DatabricksTimeTravelTableVersionInformation) versionFetcher.fetchTimeTravelInformation(tableNames);
  }
}
