package com.ixdaro.database.internal.query;

import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding;
import com.ixdaro.tech.chunks.api.table.IColumnarTable;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.dictionaries.internal.IPointList;

/** Base class for sequential point aggregators. */
public abstract class APointAggregator implements IPointAggregator {

	/** Source of the aggregation. */
	protected final Object source;
	/** {@link IPointList} of the points from {@link #source}. */
	protected final IPointList sourcePoints;
	/** Destination of the aggregation. */
	protected final PointAggregateStore destination;
	/**
	 * The {@link IAggregateStoreBinding} between {@link #destination} {@link
	 * PointAggregateStore#getAggregates()} and {@link #source}.
	 */
	protected final IAggregateStoreBinding binding;
	/** Wildcards of the aggregation. */
	protected final int[] wildcards;

	/**
	 * Build a new sequential {@link IPointAggregator}.
	 *
	 * @param source the source of the aggregation
	 * @param destination the destination of the aggregation
	 * @param wildcards the wildcards of the aggregation
	 */
	protected APointAggregator(
			final IPointAggregateStore source, final PointAggregateStore destination, final int[] wildcards) {
		this.source = source;
		this.sourcePoints = source.getPoints();
		this.destination = destination;
		// bindToSource reads this.source, so source must be assigned before this line. An override
		// runs before the subclass's own fields are initialized, so it must not rely on them.
		this.binding = this.bindToSource(destination.getAggregates());
		this.wildcards = wildcards;
	}

	/**
	 * Bind an {@link IAggregateStore Aggregate Store} to the instance {@link #source source}.
	 * <ul>
	 *   <li>if the source is an {@link IColumnarTable}, this methods creates a binding to its
	 *       columns.
	 *   <li>if the source is an {@link IPointAggregateStore}, this methods creates a binding to its
	 *       {@link IPointAggregateStore#getAggregates() aggregate store}
	 *   <li>else throws an {@link IxdaRoRuntimeException}
	 * </ul>
	 *
	 * @param destination the destination aggregate store
	 * @return an aggregate binding of {@code destination} and {@code source}
	 */
	protected IAggregateStoreBinding bindToSource(final IAggregateStore destination) {
		// Checked before the aggregate-store case, so a source implementing both types is bound
		// through its columns.
		if (this.source instanceof IColumnarTable) {
			return destination.bindSource((IColumnarTable) this.source);
		}
		if (this.source instanceof IPointAggregateStore) {
			return destination.bindAggregates(
					((IPointAggregateStore) this.source).getAggregates());
		}
		// Any other source type fails here, during construction, rather than later during
		// aggregation.
		throw new IxdaRoRuntimeException("Unknown source type: " + this.source.getClass());
	}

	/**
	 * Create a new destination buffer in order to perform an aggregation.
	 *
	 * @return the buffer of length the point length of the instance {@link #destination}.
	 */
	protected int[] createDestinationBuffer() {
		// Holds one int per point coordinate; a destination whose points have 3 coordinates gives
		// a buffer of length 3.
		return new int[this.destination.getPoints().getPointLength()];
	}
}
