package com.ixdaro.database.datastore.private_.query.plan;

import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.reference.IConcreteReference;
import com.ixdaro.tech.bitmap.internal.IBitmap;

import java.util.List;

/**
 * An operation that starts on a non-owning edge.
 */
public interface ICompiledIncomingReferenceOperation extends ICompiledReferenceOperation {
	/**
	 * Apply the operation.
	 *
	 * @param source Source store partition.
	 * @param dests Destination store partition.
	 * @param references Concrete references.
	 * @param fromHolder Currently matched and target holder.
	 * @return Matched target rows.
	 */
	IBitmap proceed(
			IStorePartitionView source,
			List<IStorePartitionView> dests,
			List<IConcreteReference> references,
			IMatchingRowsHolder fromHolder);
}
