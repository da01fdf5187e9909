package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.aggregation.api.IGenericAggregation;
import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;

import java.util.List;

/**
 * Base of the aggregation functions whose aggregate is one value: an aggregate starts from a first
 * source value and takes in the next ones; two aggregates merge. Null source values are skipped.
 * An aggregation without source counts rows: each row gives {@link #ROW} as its value.
 */
public abstract class AAggregationFunction extends PluginValue implements IAggregationFunction {

	private static final long serialVersionUID = 1L;

	/** The value of a row for an aggregation without source. */
	protected static final Object ROW = Boolean.TRUE;

	/** @return the aggregate of one value */
	protected abstract Object first(Object value, int aggregatedType);

	/** @return the aggregate taking in one more value */
	protected abstract Object add(Object aggregate, Object value, int aggregatedType);

	/** @return the aggregate of two aggregates */
	protected Object merge(final Object aggregate, final Object other, final int aggregatedType) {
		return add(aggregate, other, aggregatedType);
	}

	@Override
	public IGenericAggregation createAggregation(final List<String> sourcesName, final int[] sourcesTypes) {
		return new ValueAggregation(List.copyOf(sourcesName), getAggregatedType(sourcesTypes));
	}

	@Override
	public IGenericAggregationFunction withRemovalSupport() {
		throw new UnsupportedOperationException("The aggregation function " + key() + " does not support removals.");
	}

	/** The aggregation of given sources by this function. */
	protected class ValueAggregation implements IGenericAggregation {

		protected final List<String> sourceNames;
		protected final int aggregatedType;

		protected ValueAggregation(final List<String> sourceNames, final int aggregatedType) {
			this.sourceNames = sourceNames;
			this.aggregatedType = aggregatedType;
		}

		@Override
		public List<String> getSourceNames() {
			return this.sourceNames;
		}

		@Override
		public IAggregationBinding bindSources(final IPositionalReader[] sources, final IArrayWriter aggregates) {
			final IPositionalReader source = sources.length == 0 ? null : sources[0];
			final IPositionalReader current = (IPositionalReader) aggregates;
			final int type = this.aggregatedType;
			return new IAggregationBinding() {
				@Override
				public void copy(final int sourceRow, final int destinationRow) {
					final Object value = source == null ? ROW : source.read(sourceRow);
					aggregates.write(destinationRow, value == null ? null : first(value, type));
				}

				@Override
				public void aggregate(final int sourceRow, final int destinationRow) {
					final Object value = source == null ? ROW : source.read(sourceRow);
					if (value != null) {
						final Object aggregate = current.read(destinationRow);
						aggregates.write(destinationRow,
								aggregate == null ? first(value, type) : add(aggregate, value, type));
					}
				}
			};
		}

		@Override
		public IAggregationBinding bindAggregates(final IPositionalReader source, final IArrayWriter aggregates) {
			final IPositionalReader current = (IPositionalReader) aggregates;
			final int type = this.aggregatedType;
			return new IAggregationBinding() {
				@Override
				public void copy(final int sourceRow, final int destinationRow) {
					aggregates.write(destinationRow, source.read(sourceRow));
				}

				@Override
				public void aggregate(final int sourceRow, final int destinationRow) {
					final Object other = source.read(sourceRow);
					if (other != null) {
						final Object aggregate = current.read(destinationRow);
						aggregates.write(destinationRow, aggregate == null ? other : merge(aggregate, other, type));
					}
				}
			};
		}
	}
}
