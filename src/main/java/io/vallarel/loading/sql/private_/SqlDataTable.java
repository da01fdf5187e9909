/*
 * Loads a store from a JDBC query. init lazily runs JdbcDiscovery and builds a one-connection
 * native-row source, caching both in fields so that later calls reuse them; getSchema and
 * loadWithinTransaction both call it first. Each load then builds a fresh topic and channel. The
 * topic carries the query and the tuning values, the channel factory receives the store's column
 * types and the discovered calculators, and a SqlMessageHandler writes the loading reports. Once
 * the fetch returns, the transaction is force-committed.
 */
package io.vallarel.loading.sql.private_;

import com.ixdaro.database.datastore.internal.transaction.impl.TransactionPerformer;
import com.ixdaro.source.common.api.IMessageChannel;
import com.ixdaro.source.common.api.report.IMessageHandler;
import com.ixdaro.source.jdbc.api.IConnectionSupplier;
import com.ixdaro.source.jdbc.api.IJdbcSource;
import com.ixdaro.source.jdbc.api.JdbcMessageChannelFactory;
import com.ixdaro.source.jdbc.api.impl.JdbcTopic;
import com.ixdaro.source.jdbc.api.impl.ResultSetRow;
import com.ixdaro.source.jdbc.internal.SimpleConnectionSupplier;

import com.ixdaro.vallarel.application.api.loading.impl.LoadingParams;
import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.internal.loading.Schema;
import com.ixdaro.vallarel.application.private_.loading.impl.ADataTableWithSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** JDBC data source. */
public class SqlDataTable extends ADataTableWithSchema {

  /**
   * Static, so topic names stay unique across every instance in the JVM: "JDBC Topic 0", "JDBC
   * Topic 1", and so on.
   */
  private static final AtomicInteger INTEGER_PROVIDER = new AtomicInteger(0);
  private static final int DEFAULT_POOL_SIZE = 1;
  private final SqlLoadingParams params;
  private IJdbcSource<ResultSetRow> source;
  private IMessageChannel<String, ResultSetRow> channel;
  private SqlParsingInfo sqlParsingInfo;

  /**
   * Each load adds one topic here and on the shared source, so topics accumulate over repeated
   * loads.
   */
  List<JdbcTopic> topics = new ArrayList<>();

  public SqlDataTable(
      DataManager manager,
      String storeToFeed,
      LoadingParams loadingParams,
      SqlLoadingParams params) {
    super(manager, storeToFeed, loadingParams);
    this.params = params;
  }

  /**
   * Must run after init, because it reads source and sqlParsingInfo.
   */
  private void createChannel() {
    final var channelFactory =
        new JdbcMessageChannelFactory(source, manager.getDatabaseHolder().getDatastore());

    final var topic = createTopic();

    final IMessageHandler<String> handler =
        new SqlMessageHandler(manager.getDatabaseSchemaManager().getLoadingReports(), storeToFeed);

    // Override the column types with the ones of the store schema.
    setOverridingType(sqlParsingInfo.getStoreSchema(), channelFactory, topic);
    // Calculators are bound to this topic and target store, so each new topic gets them registered
    // again.
    channelFactory.setCalculatedColumns(
        topic.getName(), storeToFeed, sqlParsingInfo.getCalculators());

    channel =
        channelFactory.createChannel(topic.getName(), storeToFeed).withMessageHandler(handler);
  }

  private JdbcTopic createTopic() {
    final var preparedStatementSupplier =
        new JdbcTopic.QueryPreparedStatementSupplier(params.getQuery(), params.getParameters());
    final var topic =
        JdbcTopic.builder()
            .topicName("JDBC Topic " + INTEGER_PROVIDER.getAndIncrement())
            .preparedStatement(preparedStatementSupplier)
            .appendThreads(params.getNbAppendThreads())
            .queueSize(params.getAppendQueueSize())
            .chunkSize(params.getChunkSize())
            .fetchSize(params.getFetchSize())
            .batchSize(params.getBatchSize())
            .build();
    // The source is reused across loads, so every topic created stays registered on it.
    source.addTopic(topic);
    this.topics.add(topic);

    return topic;
  }

  /**
   * Discovery and source setup run only once per instance, and the source is reused. The connection
   * is opened with no user or password.
   */
  protected void init() {
    // Built on every call but used only by whichever of the two steps below still has to run.
    final IConnectionSupplier supplier =
        new SimpleConnectionSupplier(params.getUrl(), null, null, params.getDriverClass());

    // If we already have the sql parsing info, we reuse it and do not run the discovery again
    if (this.sqlParsingInfo == null) {
      // Passing the store reader makes the cached schema reflect the target store's declared types
      // rather than the driver's types.
      this.sqlParsingInfo =
          JdbcDiscovery.discover(
              supplier,
              params.getQuery(),
              params.getParameters(),
              manager.createStoreReader(storeToFeed));
    }

    // Initialize the data source
    if (source == null) {
      source =
          IJdbcSource.builder()
              .nativeRows()
              .withConnectionSupplier(supplier)
              .withName("JDBC Source")
              .withPoolSize(DEFAULT_POOL_SIZE)
              .build();
    }
  }

  public Schema getSchema() {
    init();
    return this.sqlParsingInfo.getStoreSchema();
  }

  public void loadWithinTransaction(
      TransactionPerformer transactionPerformer, String branch) {
    init();
    createChannel();
    // The empty list is passed to fetch; the query's own parameters already travel with the
    // topic's prepared statement supplier.
    source.fetch(channel, List.of());
    transactionPerformer.forceCommit();
  }

  /**
   * For this topic, each schema field's undictionarized data type overrides the driver's column
   * type of the same name.
   */
  private static void setOverridingType(
      Schema schema, JdbcMessageChannelFactory channelFactory, JdbcTopic topic) {
    schema.forEachField(
        (fieldName, type) ->
            channelFactory.setOverridingType(
                topic.getName(), fieldName, type.getUndictionarizedDataType()));
  }
}
