package com.ixdaro.source.jdbc.api;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.ITranslator;
import com.ixdaro.source.common.api.impl.AStoreMessageChannelFactory;
import com.ixdaro.source.jdbc.api.impl.JdbcArrayRowsDefaultColumnCalculator;
import com.ixdaro.source.jdbc.internal.translator.JdbcTuplizer;

import java.util.List;

/**
 * Message channel factory dedicated to JDBC source whose columns can be directly mapped to the
 * target store or calculated thanks to custom {@link IColumnCalculator}.
 * <p>
 * If no column calculator is set for a column, then the column from the source is directly mapped
 * to the column of the same index in the store.
 *
 * @see #ArrayJdbcWithCalculatorsMessageChannelFactory(IJdbcSource, IDatastore)
 * @see JdbcMessageChannelFactory
 * @see ArrayJdbcMessageChannelFactory
 */
public final class ArrayJdbcWithCalculatorsMessageChannelFactory extends AJdbcMessageChannelFactory<Object[]> {

	/**
	 * Create a new array jdbc message channel factory.
	 * <p>
	 * For the purpose of mapping the fields from the source to the target, the order of the fields
	 * inside the SQL statements from the topics are considered to be the same as the order of the
	 * fields of in the store. The direct mapping between fields of indices from the source and the
	 * store is the purpose of this class.
	 *
	 * @param iJdbcSource               source to fetch the data
	 * @param transactionalDatastoreWriter the writer to append into the store
	 */
	public ArrayJdbcWithCalculatorsMessageChannelFactory(
			final IJdbcSource<Object[]> iJdbcSource,
			final IDatastore transactionalDatastoreWriter) {
		super(iJdbcSource, transactionalDatastoreWriter);
	}

	@Override
	protected ITranslator<Object[], Object[], Object[]> createTranslator(final List<IColumnCalculator<Object[]>> optimizedColumnCalculators) {
		// The tuplizer builds each tuple from the calculators, which include the defaults built by
		// getDefaultColumnCalculator.
		return new JdbcTuplizer<>(optimizedColumnCalculators);
	}

	/**
	 * Nothing is checked, so custom calculators and positional defaults are used without comparing
	 * source and store types.
	 */
	@Override
	protected void validate(final String topic, final String storeName) {
		// Intentionally left blank. We assume that all the fields are established and
		// thus that
		// they are compatible. We allow ourselves to not check the compatibility between
		// the source
		// and the store.
	}

	@Override
	protected IColumnCalculator<Object[]> getDefaultColumnCalculator(AStoreMessageChannelFactory.TopicStore topicStore, String columnName, int position) {
		// A store column without a custom calculator is read from the source row at the same
		// position.
		return new JdbcArrayRowsDefaultColumnCalculator(columnName, position);
	}
}
