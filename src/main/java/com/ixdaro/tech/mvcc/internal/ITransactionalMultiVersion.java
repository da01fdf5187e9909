package com.ixdaro.tech.mvcc.internal;

import com.ixdaro.tech.chunks.internal.memory.ICompressible;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersion;

/**
 * A multi-version structure written through a transaction; committing the transaction creates its
 * next version.
 */
public interface ITransactionalMultiVersion extends IMultiVersion, ICompressible {

	/**
	 * Commits the pending transaction, if any.
	 *
	 * @param epoch the epoch of the new version
	 * @return the most recent version once committed
	 */
	IVersion commit(IEpoch epoch);

	/**
	 * @return the pending transaction, {@code null} if there is none
	 */
	ITransaction getTransaction();

	/**
	 * @return the pending transaction, created if there is none
	 */
	ITransaction getOrCreateTransaction();

	/** Rolls the pending transaction back, if any. */
	void rollback();

	/**
	 * @return the tasks compressing the underlying data
	 */
	default ATasksPerNumaNode compress() {
		return compress(false);
	}
}
