package com.ixdaro.tech.aggregation.internal.store;

import com.ixdaro.tech.records.internal.impl.AReadonlyRecordFormat;

import java.util.List;

/**
 * The record format of the rows of an aggregate store: one field per column.
 */
public class AggregateStoreFormat extends AReadonlyRecordFormat {

	private static final long serialVersionUID = 1L;

	/** The names of the columns. */
	protected final List<String> names;

	/** The types of the columns. */
	protected final int[] types;

	protected AggregateStoreFormat(final List<String> names, final int[] types) {
		this.names = names;
		this.types = types;
	}

	/** @return the format of the rows of the store */
	public static AggregateStoreFormat from(final IAggregateStore store) {
		final int[] types = new int[store.getColumnCount()];
		for (int c = 0; c < types.length; c++) {
			types[c] = store.getColumnType(c);
		}
		return new AggregateStoreFormat(List.copyOf(store.getColumnNames()), types);
	}

	@Override
	public int getFieldCount() {
		return this.types.length;
	}

	@Override
	public String getFieldName(final int fieldIndex) {
		return this.names.get(fieldIndex);
	}

	@Override
	public List<String> getFieldNames() {
		return this.names;
	}

	@Override
	public int getFieldIndex(final String fieldName) {
		return this.names.indexOf(fieldName);
	}

	@Override
	public int getType(final int fieldIndex) {
		return this.types[fieldIndex];
	}

	@Override
	public Class<?> getContentClass(final int fieldIndex) {
		return com.ixdaro.tech.chunks.api.types.Types.getTypeClass(this.types[fieldIndex]);
	}

	@Override
	public Object getDefault(final int fieldIndex) {
		return null;
	}
}
