package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.private_.IStorePartitionTransaction;
import com.ixdaro.database.datastore.private_.IStorePartitionWorkUnit;
import com.ixdaro.database.datastore.private_.IUpdateWhereInfo;
import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;
import com.ixdaro.tech.bitmap.internal.IBitmap;

/**
 * A pending update on a partition.
 */
public class StorePartitionUpdateWhereUnit extends AStorePartitionWorkUnit implements IStorePartitionWorkUnit {

	/**
	 * Stays null until the first UPDATE_WHERE payload is consumed. Any later payload is refused.
	 */
	protected UpdateWhereExecutionInfo updateWhereExecutionInfo;


	/**
	 * There is no completer or other waiting party to signal on failure.
	 */
	@Override
	public void onWorkerException(final Throwable t) {
		// noop
	}

	@Override
	public void run(final IStorePartitionTransaction transaction, final IStorePartitionUpdate update) {
		transaction.updateWhere(updateWhereExecutionInfo, update);
	}


	@Override
	protected boolean doConsume(final Object data, final WorkType type) {
		if (type == WorkType.UPDATE_WHERE && this.updateWhereExecutionInfo == null) {
			// consume once only
			this.updateWhereExecutionInfo = (UpdateWhereExecutionInfo) data;
			return true;
		}
		return false;
	}


	/**
	 * Parameters required to execute an update-where on a partition.
	 */
	public static class UpdateWhereExecutionInfo {

		/**
		 * Query and update procedure parameters.
		 */
		protected final IUpdateWhereInfo updateWhereInfo;

		/**
		 * Start row (included) to process in current partition for this operation.
		 */
		protected final int startRowRange;

		/**
		 * End row (excluded) to process in current partition for this operation.
		 */
		protected final int endRowRange;

		/**
		 * Query result, or null if the query must be run on the partition.
		 */
		protected final IBitmap rows;

		/**
		 * Creates a new {@link UpdateWhereExecutionInfo}.
		 *
		 * @param updateWhereInfo An instance of the class holding the update-where procedure and the compiled query needed to identify the rows to update.
		 * @param startRowRange Start row (included) to process in current partition for this operation.
		 * @param endRowRange End row (excluded) to process in current partition for this operation.
		 * @param rows Query result.
		 */
		public UpdateWhereExecutionInfo(final IUpdateWhereInfo updateWhereInfo, int startRowRange, int endRowRange, IBitmap rows) {
			// startRowRange is inclusive and endRowRange exclusive, so start >= end processes no
			// row. A null rows means the runner runs the query itself. A resubmitted remainder
			// reuses updateWhereInfo and rows and changes only the start.
			this.updateWhereInfo = updateWhereInfo;
			this.startRowRange = startRowRange;
			this.endRowRange = endRowRange;
			this.rows = rows;
		}

		/** Returns the {@link #updateWhereInfo}. */
		public IUpdateWhereInfo getUpdateWhereInfo() {
			return updateWhereInfo;
		}

		/** Returns the {@link #startRowRange}. */
		public int getStartRowRange() {
			return startRowRange;
		}

		/** Returns the {@link #endRowRange}. */
		public int getEndRowRange() {
			return endRowRange;
		}

		/** Returns the {@link #rows} value. */
		public IBitmap getRows() {
			return rows;
		}
	}


}
