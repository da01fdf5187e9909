package com.ixdaro.database.datastore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.impl.DatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.private_.impl.StoreVersion;
import com.ixdaro.database.sql.internal.jdbc.PgTestTables;
import com.ixdaro.source.jdbc.api.IJdbcSource;
import com.ixdaro.source.jdbc.api.JdbcMessageChannelFactory;
import com.ixdaro.source.jdbc.api.impl.JdbcTopic;
import com.ixdaro.source.jdbc.api.impl.ResultSetRow;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.vallarel.application.internal.VallarelApplication;
import com.ixdaro.vallarel.application.private_.loading.report.LoadingReports;
import io.vallarel.loading.sql.private_.SqlMessageHandler;

import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A JDBC query loaded into a store behind the licence check: the source, channel factory, channel
 * and TuplePublisher of SqlDataTable publish into the store transaction of a StoreFixture.
 */
class JdbcStoreLoadingTest {

	/**
	 * The two members of the datastore and of its transaction manager that the channel factory and
	 * TuplePublisher call, handed on to the fixture; the datastore itself cannot be built (licence),
	 * and TransactionManager needs its MultiVersionDatastoreSchema. Any other call fails the test.
	 */
	static IDatastore datastoreOver(final StoreFixture f, final IDatastoreSchemaDescription description) {
		final ITransactionManager tm = proxy(ITransactionManager.class, (name, args) -> switch (name) {
			case "getSchemaDescription" -> description;
			case "addAll" -> {
				@SuppressWarnings("unchecked")
				final Collection<Object[]> tuples = (Collection<Object[]>) args[1];
				f.add((String) args[0], tuples.toArray(Object[][]::new));
				yield null;
			}
			default -> throw new UnsupportedOperationException(name);
		});
		return proxy(IDatastore.class, (name, args) -> switch (name) {
			case "getCurrentSchema" -> description;
			case "getTransactionManager" -> tm;
			default -> throw new UnsupportedOperationException(name);
		});
	}

	interface Member {
		Object call(String name, Object[] args);
	}

	static <T> T proxy(final Class<T> type, final Member member) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
				(p, m, args) -> member.call(m.getName(), args)));
	}

	@Test
	void theRowsOfAQueryArePublishedIntoTheStoreTransactionAndCommitted() throws Exception {
		Registry.initialize(VallarelApplication.CONTRIBUTORS);
		PgTestTables.execute("DROP TABLE IF EXISTS store_jdbc_trades",
				"CREATE TABLE store_jdbc_trades (id INT NOT NULL, qty INT)",
				"INSERT INTO store_jdbc_trades VALUES (1, 10), (2, 20), (3, 30), (4, 40)");
		final IDatastoreSchemaDescription description =
				DatastoreSchemaDescription.builder().withStore(StoreFixture.trade()).build();
		final StoreFixture f = new StoreFixture(() -> description);
		final LoadingReports reports = new LoadingReports();

		// as SqlDataTable.init, createTopic, createChannel and loadWithinTransaction
		try (IJdbcSource<ResultSetRow> source = IJdbcSource.builder().nativeRows()
				.withConnectionInfo(PgTestTables.URL, null, null, PgTestTables.DRIVER)
				.withName("JDBC Source").withPoolSize(1).build()) {
			final JdbcTopic topic = JdbcTopic.builder().topicName("trades")
					.preparedStatement(new JdbcTopic.QueryPreparedStatementSupplier(
							"SELECT qty, id FROM store_jdbc_trades WHERE id > ?", List.of(1)))
					// one append thread: the fixture opens the store transaction on the first add,
					// where TransactionManager opens it before the load
					.appendThreads(1).chunkSize(2).build();
			source.addTopic(topic);
			final var channel = new JdbcMessageChannelFactory(source, datastoreOver(f, description))
					.createChannel(topic.getName(), "Trade")
					.withMessageHandler(new SqlMessageHandler(reports, "Trade"));
			source.fetch(channel, List.of());
		}
		// TransactionPerformer.forceCommit
		final StoreVersion version = f.commit("Trade", () -> {});

		// columns go to the store fields by name, whatever their order in the query
		assertEquals(Map.of(2, List.of(2, 20), 3, List.of(3, 30), 4, List.of(4, 40)), f.read("Trade", version));
		assertEquals(3, reports.getReports().get(0).lineCount());
		assertEquals(List.of(), reports.getReports().get(0).errors());
	}
}
