/*
 * Holds aggregates with one row per point and one growable Object column per measure. The
 * constructor creates each measure's aggregation once. bindSource and bindAggregates pair those
 * aggregations with column readers of a source table or of another store, then hand the per-column
 * bindings to AggregateStoreBindingCompiler for a row-level binding. combineWith fills a new store
 * by copying this store's columns and then folding the other stores' rows into it.
 */
package com.ixdaro.tech.aggregation.internal.store.impl;

import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.api.IGenericAggregation;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.table.IColumnarTable;
import com.ixdaro.tech.chunks.api.table.ITable;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * An on-heap aggregate store: one column of aggregates per measure. Each measure's function binds
 * its sources to its column.
 */
public class AggregateStore implements IAggregateStore {

	/** Default number of rows held before the first growth. */
	protected static final int DEFAULT_CAPACITY = 16;

	/** The measures, by column. */
	protected final List<IAggregatedElement> elements;

	/** The aggregations of the measures, by column. */
	protected final IGenericAggregation[] aggregations;

	/** The aggregates, by column. */
	protected final Column[] columns;

	/**
	 * @param measures the measures
	 * @param isTransient whether the aggregates are short-lived
	 */
	public AggregateStore(final Collection<? extends IAggregatedElement> measures, final boolean isTransient) {
		this(measures, DEFAULT_CAPACITY, isTransient, DEFAULT_CAPACITY);
	}

	/**
	 * @param measures the measures
	 * @param chunkSize the number of rows held before the first growth
	 * @param isTransient whether the aggregates are short-lived
	 * @param blockSize the size of the blocks of array values
	 */
	public AggregateStore(
			final Collection<? extends IAggregatedElement> measures,
			final int chunkSize,
			final boolean isTransient,
			final int blockSize) {
		this.elements = List.copyOf(measures);
		this.aggregations = new IGenericAggregation[this.elements.size()];
		this.columns = new Column[this.elements.size()];
		for (int c = 0; c < this.columns.length; c++) {
			final IAggregatedElement element = this.elements.get(c);
			// The native count of contributors reads no field, so its aggregation is created with
			// no source and counts rows instead of values.
			final List<String> sources = IAggregateStore.isNativeAggregation(element) ? List.of() : element.getFieldNames();
			final int[] sourceTypes = new int[sources.size()];
			// Every source is given the measure's own data type, whatever the real type of the
			// field.
			Arrays.fill(sourceTypes, element.getDataType());
			this.aggregations[c] = element.getAggregationFunction().createAggregation(sources, sourceTypes);
			// A chunk size of 0 or less still gives a column of one slot.
			this.columns[c] = new Column(Math.max(1, chunkSize));
		}
	}

	@Override
	public List<String> getColumnNames() {
		return this.elements.stream().map(IAggregatedElement::getName).toList();
	}

	@Override
	public int getColumnCount() {
		return this.columns.length;
	}

	@Override
	public int getColumnType(final int column) {
		return this.elements.get(column).getDataType();
	}

	@Override
	public Collection<String> getAvailableMeasures() {
		return getColumnNames();
	}

	@Override
	public void ensureCapacity(final int capacity) {
		// Each column grows on its own; write also grows a column as needed, so this call only
		// grows the columns ahead of time.
		for (final Column column : this.columns) {
			column.ensureCapacity(capacity);
		}
	}

	@Override
	public Object read(final int row, final int column) {
		return this.columns[column].read(row);
	}

	@Override
	public IAggregateStoreBinding bindSource(final IColumnarTable source) {
		final IAggregationBinding[] bindings = new IAggregationBinding[this.columns.length];
		for (int c = 0; c < bindings.length; c++) {
			final List<String> sources = this.aggregations[c].getSourceNames();
			final IPositionalReader[] readers = new IPositionalReader[sources.size()];
			for (int s = 0; s < readers.length; s++) {
				// Each source field of a measure is found in the table by exact name or else by
				// suffix, then read row by row through a reader over that column.
				readers[s] = columnReader(source, sourceColumn(source, sources.get(s)));
			}
			// The column serves both as the writer of the aggregates and as the reader of the
			// current aggregates.
			bindings[c] = this.aggregations[c].bindSources(readers, this.columns[c]);
		}
		return AggregateStoreBindingCompiler.getBinding(this, bindings);
	}

	@Override
	public IAggregateStoreBinding bindAggregates(final IAggregateStore source) {
		final IAggregationBinding[] bindings = new IAggregationBinding[this.columns.length];
		final List<String> sourceNames = source.getColumnNames();
		for (int c = 0; c < bindings.length; c++) {
			// Columns are matched by measure name; a measure the other store lacks leaves a null
			// entry in the bindings passed to the compiler.
			final int sourceColumn = sourceNames.indexOf(this.elements.get(c).getName());
			if (sourceColumn >= 0) {
				bindings[c] = bindAggregates(columnReader(source, sourceColumn), c);
			}
		}
		return AggregateStoreBindingCompiler.getBinding(this, bindings);
	}

	@Override
	public IAggregationBinding bindAggregates(final IPositionalReader source, final int column) {
		return this.aggregations[column].bindAggregates(source, this.columns[column]);
	}

	@Override
	public IAggregateStore combineWith(
			final IAggregateStore[] others,
			final int[][] otherToPointIndex,
			final List<String> measures,
			final int size,
			final boolean allowInPlace) {
		// The measures keep the order of this store's columns, whatever the order they are given in;
		// those this store lacks come after them.
		final List<String> names = getColumnNames();
		// With columns [a, b, c] and measures [c, x, a], retainAll leaves [a, c] and x is
		// appended, so the result columns are [a, c, x].
		final List<String> ordered = new ArrayList<>(names);
		ordered.retainAll(measures);
		measures.stream().filter(m -> !ordered.contains(m)).forEach(ordered::add);
		final List<IAggregatedElement> resultElements = new ArrayList<>(ordered.size());
		for (final String measure : ordered) {
			// Each measure's element comes from this store first, then from the first other
			// AggregateStore holding it; an unknown name throws.
			resultElements.add(findElement(measure, others));
		}
		final AggregateStore result = new AggregateStore(resultElements, true);
		result.ensureCapacity(size);
		for (int c = 0; c < resultElements.size(); c++) {
			final int own = names.indexOf(resultElements.get(c).getName());
			if (own >= 0) {
				// The first size rows of this store are copied straight across, row for row.
				for (int row = 0; row < size; row++) {
					result.columns[c].write(row, read(row, own));
				}
			}
		}
		for (int o = 0; o < others.length; o++) {
			final List<String> otherNames = others[o].getColumnNames();
			for (int c = 0; c < resultElements.size(); c++) {
				final int otherColumn = otherNames.indexOf(resultElements.get(c).getName());
				if (otherColumn < 0) {
					continue;
				}
				final IAggregationBinding binding = result.bindAggregates(columnReader(others[o], otherColumn), c);
				final int[] mapping = otherToPointIndex[o];
				// mapping[row] is the result row that this row of the other store goes to: with
				// mapping {2, 0}, row 0 goes to result row 2 and row 1 to result row 0.
				for (int row = 0; row < mapping.length; row++) {
					if (others[o].isNull(row, otherColumn)) {
						continue;
					}
					// When the result row has no aggregate yet in this column, copy takes the
					// other aggregate as is; otherwise aggregate merges it in.
					if (result.isNull(mapping[row], c)) {
						binding.copy(row, mapping[row]);
					} else {
						binding.aggregate(row, mapping[row]);
					}
				}
			}
		}
		return result;
	}

	/**
	 * This store's own measures are searched first, so on a name clash its definition wins over
	 * the others'.
	 */
	protected IAggregatedElement findElement(final String measure, final IAggregateStore[] others) {
		for (final IAggregatedElement element : this.elements) {
			if (element.getName().equals(measure)) {
				return element;
			}
		}
		for (final IAggregateStore other : others) {
			if (other instanceof AggregateStore store) {
				for (final IAggregatedElement element : store.elements) {
					if (element.getName().equals(measure)) {
						return element;
					}
				}
			}
		}
		throw new IllegalArgumentException("Unknown measure: " + measure);
	}

	/**
	 * @return the column of the table holding the field: the column named after it, or else the
	 *         column whose name ends with it (an alias made of a prefix and the field)
	 */
	protected static int sourceColumn(final IColumnarTable source, final String field) {
		// Field names are only known for record blocks; any other table is rejected.
		if (!(source instanceof IRecordBlock<?> block)) {
			throw new IllegalArgumentException("Cannot find the columns of " + source);
		}
		final IRecordFormat format = block.getRecordFormat();
		final int exact = format.getFieldIndex(field);
		if (exact >= 0) {
			return exact;
		}
		// The fallback scans in field order and the first name ending with the field wins: with
		// fields [a.qty, b.qty], the field qty resolves to a.qty.
		for (int f = 0; f < format.getFieldCount(); f++) {
			if (format.getFieldName(f).endsWith(field)) {
				return f;
			}
		}
		throw new IllegalArgumentException("No column of " + format.getFieldNames() + " holds the field " + field);
	}

	/** @return a reader of one column of the table, by row */
	protected static IPositionalReader columnReader(final ITable table, final int column) {
		return new IPositionalReader() {
			@Override
			public Object read(final int row) {
				return table.read(row, column);
			}

			@Override
			public boolean isNull(final int row) {
				return table.isNull(row, column);
			}
		};
	}

	@Override
	public String toString() {
		return "AggregateStore" + getColumnNames();
	}

	/** A growable column of aggregates; a missing aggregate is null. */
	protected static class Column implements IArrayWriter, IPositionalReader {

		protected Object[] values;

		protected Column(final int capacity) {
			this.values = new Object[capacity];
		}

		protected void ensureCapacity(final int capacity) {
			if (capacity > this.values.length) {
				// The column grows to at least double its length: a 16-slot column asked for 17
				// grows to 32, and asked for 100 grows to 100.
				this.values = Arrays.copyOf(this.values, Math.max(capacity, 2 * this.values.length));
			}
		}

		@Override
		public Object read(final int position) {
			// Positions at or past the end read as null, like a missing aggregate.
			return position < this.values.length ? this.values[position] : null;
		}

		@Override
		public void write(final int position, final Object value) {
			// Writing past the end grows the column first, so callers need not call ensureCapacity
			// before writing.
			ensureCapacity(position + 1);
			this.values[position] = value;
		}
	}
}
