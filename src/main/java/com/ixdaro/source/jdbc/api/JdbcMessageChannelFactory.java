package com.ixdaro.source.jdbc.api;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.ITranslator;
import com.ixdaro.source.common.api.impl.AStoreMessageChannelFactory;
import com.ixdaro.source.jdbc.api.impl.JdbcDefaultColumnCalculator;
import com.ixdaro.source.jdbc.api.impl.ResultSetRow;
import com.ixdaro.source.jdbc.internal.translator.JdbcTuplizer;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Message channel factory dedicated to JDBC source whose {@link ResultSetRow} can be mapped to the
 * target store with the help of custom {@link IColumnCalculator}.
 * <p>
 * If no column calculator is set for a column, then the column from the source is directly mapped
 * to the column of the same index in the store.
 *
 * @see #JdbcMessageChannelFactory(IJdbcSource, IDatastore)
 * @see ArrayJdbcMessageChannelFactory
 * @see ArrayJdbcWithCalculatorsMessageChannelFactory
 */
public final class JdbcMessageChannelFactory extends AJdbcMessageChannelFactory<ResultSetRow> {

	/**
	 * Create a new jdbc message channel factory.
	 * <p>
	 * For the purpose of mapping the fields from the source to the target, the order of the fields
	 * inside the SQL statements from the topics are considered to be the same as the order of the
	 * fields of in the store.
	 *
	 * @param iJdbcSource               source to fetch the data
	 * @param transactionalDatastoreWriter the writer to append into the store
	 */
	public JdbcMessageChannelFactory(
			final IJdbcSource<ResultSetRow> iJdbcSource,
			final IDatastore transactionalDatastoreWriter) {
		super(iJdbcSource, transactionalDatastoreWriter);
	}

	@Override
	protected ITranslator<ResultSetRow, Object[], ResultSetRow> createTranslator(final List<IColumnCalculator<ResultSetRow>> optimizedColumnCalculators) {
		return new JdbcTuplizer<>(optimizedColumnCalculators);
	}

	@Override
	protected void validate(final String topic, final String storeName) {
		// Source types come from the topic metadata with any registered overrides applied, and
		// their names are uppercased.
		final LinkedHashMap<String, Integer> sourceFields = jdbcFields(topic);
		// Store fields keep their declared names; validate uppercases them when it looks up the
		// matching source column.
		final LinkedHashMap<String, Integer> storeFields =
				storeFields(getTransactionalWriter().getSchemaDescription().getTable(storeName));

		// This throws on the first incompatible content type, so getTranslator never returns a
		// translator for that pair.
		validate(sourceFields, storeFields, topic, storeName);
	}

	@Override
	protected IColumnCalculator<ResultSetRow> getDefaultColumnCalculator(AStoreMessageChannelFactory.TopicStore topicStore, String columnName, int position) {
		// A store column without a custom calculator reads the result-set column given by its name
		// and position.
		return new JdbcDefaultColumnCalculator(columnName, position);
	}

}
