package com.ixdaro.database.internal.query;

import com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding;
import com.ixdaro.tech.core.internal.index.Bits;
import com.ixdaro.tech.dictionaries.internal.impl.AFixedLengthIntegerArrayDictionary;

/**
 * Aggregates the rows of a {@link PointIndexedRecordBlock} into the points of a
 * {@link PointAggregateStore}, through a binding of the block's measure columns compiled once for
 * the store.
 */
public class JitPointAggregator implements IPointAggregator {

	/** The rows to aggregate. */
	private final PointIndexedRecordBlock source;

	/** The store receiving the aggregates. */
	private final PointAggregateStore destination;

	/** For each coordinate of a destination point, its position in a source point. */
	private final int[] rangeCoordinates;

	/** Copies or aggregates the measures of a source row into a destination row. */
	private final IAggregateStoreBinding binding;

	/**
	 * @param source the rows to aggregate
	 * @param destination the store receiving the aggregates
	 * @param rangeCoordinates for each coordinate of a destination point, its position in a source
	 *     point
	 */
	public JitPointAggregator(
			final PointIndexedRecordBlock source,
			final PointAggregateStore destination,
			final int[] rangeCoordinates) {
		this.source = source;
		this.destination = destination;
		this.rangeCoordinates = rangeCoordinates;
		this.binding = destination.getAggregates().bindSource(source);
	}

	@Override
	public void aggregateRows(final int from, final int to) {
		final int[] sourcePoint = new int[this.source.pointSize];
		int[] point = new int[this.rangeCoordinates.length];
		for (int row = from; row < to; row++) {
			this.source.transferPoint(row, sourcePoint);
			for (int i = 0; i < point.length; i++) {
				point[i] = sourcePoint[this.rangeCoordinates[i]];
			}
			final long positionWithFlags = this.destination.getPoints().mapWithFlags(point);
			if (!Bits.isSet(positionWithFlags, AFixedLengthIntegerArrayDictionary.COPIED_POINT_FLAG)) {
				// The point list keeps this array: the next row needs a new one.
				point = new int[this.rangeCoordinates.length];
			}
			final int position = Bits.unpack2(positionWithFlags);
			this.destination.ensureCapacity(position + 1);
			if (Bits.isSet(positionWithFlags, AFixedLengthIntegerArrayDictionary.NEW_POINT_FLAG)) {
				this.binding.copy(row, position);
			} else {
				this.binding.aggregate(row, position);
			}
		}
	}
}
