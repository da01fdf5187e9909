package com.ixdaro.database.internal.query;

import com.ixdaro.database.internal.query.resolution.IResolvedAggregatedElement;
import com.ixdaro.database.internal.query.resolution.IResolvedSelectionField;
import com.ixdaro.database.internal.query.resolution.IResultModel;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.aggregation.internal.store.impl.AggregateStore;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.internal.vectors.impl.Vectors;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.IntegerArrayDictionaryWithHash;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

/**
 * Helpers to turn the rows of an external database into {@link AggregateQueryResult}s.
 */
public final class ResultToPointAggregateStoreConversionUtil {

	private ResultToPointAggregateStoreConversionUtil() {}

	/**
	 * Creates an empty result shaped after a result model: one coordinate per group-by field, one
	 * aggregate column per aggregation.
	 *
	 * @param resultModel the shape of the result
	 * @param resultChunkSize the chunk size of the aggregate store
	 * @param trackerSupplier gives the tracker bounding the size of the result
	 * @param <S> the resolved group-by fields
	 * @param <A> the resolved aggregations
	 * @return the empty result
	 */
	public static <S extends IResolvedSelectionField, A extends IResolvedAggregatedElement> AggregateQueryResult createNewAggregateQueryResult(
			final IResultModel<S, A> resultModel,
			final int resultChunkSize,
			final Supplier<? extends IRetrievalResultTracker> trackerSupplier) {
		final List<S> fields = resultModel.getSelectionFields();
		final List<IAggregatedElement> measures = resultModel.getAggregatedElements().stream()
				.map(IResolvedAggregatedElement::getAggregatedElement)
				.toList();
		final Map<String, IDictionary<Object>> dictionaries = new LinkedHashMap<>();
		for (final S field : fields) {
			dictionaries.put(field.getFieldAlias(), field.getDictionary());
		}
		final CoordinatesFormat coordinatesFormat = new CoordinatesFormat(
				fields.stream().map(IResolvedSelectionField::getFieldAlias).toList(),
				fields.stream().map(IResolvedSelectionField::getType).toList());
		final PointAggregateStore store = new PointAggregateStore(
				new IntegerArrayDictionaryWithHash(fields.size()),
				new AggregateStore(measures, resultChunkSize, true, Vectors.DEFAULT_BLOCK_SIZE),
				trackerSupplier.get());
		return new AggregateQueryResult(store, measures, dictionaries, coordinatesFormat);
	}

	/**
	 * Reads an array of ints (the coordinates of a point) as positional values.
	 */
	@RequiredArgsConstructor
	public static class IntArrayReader implements IPositionalReader {

		/** The coordinates. */
		private final int[] coordinates;

		@Override
		public Object read(final int position) {
			return this.coordinates[position];
		}

		@Override
		public boolean isNull(final int position) {
			return false;
		}

		@Override
		public int readInt(final int position) {
			return this.coordinates[position];
		}

		@Override
		public long readLong(final int position) {
			return this.coordinates[position];
		}
	}
}
