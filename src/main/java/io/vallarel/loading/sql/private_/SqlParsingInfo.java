package io.vallarel.loading.sql.private_;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.jdbc.api.impl.ResultSetRow;
import com.ixdaro.vallarel.application.internal.loading.Schema;
import java.util.List;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** What the discovery of a SQL query found: the schema of the store and the column calculators. */
@Getter
@RequiredArgsConstructor
public class SqlParsingInfo {

  /** The schema of the store fed by the query. */
  private final Schema storeSchema;
  /** The calculators of the columns that need a conversion. */
  private final List<IColumnCalculator<ResultSetRow>> calculators;
}
