package com.ixdaro.source.jdbc.api;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.ITranslator;
import com.ixdaro.source.common.api.impl.AStoreMessageChannelFactory;
import com.ixdaro.source.common.api.impl.IdentityTranslator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Message channel factory dedicated to JDBC source whose columns are directly mapped to the target
 * store. It means that column i from the source is mapped to column i in the store and that they
 * are all columns to be extracted from the JDBC source to be pushed into the store.
 *
 * @see #ArrayJdbcMessageChannelFactory(IJdbcSource, IDatastore)
 * @see JdbcMessageChannelFactory
 * @see ArrayJdbcWithCalculatorsMessageChannelFactory
 */
public final class ArrayJdbcMessageChannelFactory extends AJdbcMessageChannelFactory<Object[]> {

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
	public ArrayJdbcMessageChannelFactory(
			final IJdbcSource<Object[]> iJdbcSource,
			final IDatastore transactionalDatastoreWriter) {
		super(iJdbcSource, transactionalDatastoreWriter);
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected ITranslator<Object[], Object[], Object[]> buildTranslator(AStoreMessageChannelFactory.TopicStore topicStore) {
		// Each uppercased store field name is mapped to its position, which is what makes source
		// column i land in store field i.
		final List<String> fields = getSchemaDescription().getTable(topicStore.getStore()).getFieldNames();
		final Map<String,Integer> sourceFields = new HashMap<>();
		for (int i = 0; i < fields.size(); i++) {
			sourceFields.put(fields.get(i).toUpperCase(), i);
		}

		// Every source row is passed on unchanged; there are no column calculators.
		return  new IdentityTranslator(sourceFields);
	}

	@Override
	protected ITranslator<Object[], Object[], Object[]> createTranslator(final List<IColumnCalculator<Object[]>> optimizedColumnCalculators) {
		// This factory supports no column calculators, so any path that builds or uses calculators
		// fails here.
		throw new UnsupportedOperationException("This implementation does not support column calculators");
	}

	@Override
	protected List<IColumnCalculator<Object[]>> createColumnCalculators(AStoreMessageChannelFactory.TopicStore topicStore) {
		throw new UnsupportedOperationException("This implementation does not support column calculators");
	}

	/**
	 * With no checks here, getTranslator never rejects a topic and store pair; a mismatch only
	 * shows up when rows are written.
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
		throw new UnsupportedOperationException("This implementation does not support column calculators");
	}
}
