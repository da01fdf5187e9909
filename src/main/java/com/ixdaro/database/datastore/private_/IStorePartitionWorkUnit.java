package com.ixdaro.database.datastore.private_;

import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;

/**
 * A unit first receives its work through consume, one record and WorkType at a time, then run
 * applies it.
 */
public interface IStorePartitionWorkUnit {

	/** Type of work to be done by this {@link IStorePartitionWorkUnit}. */
	enum WorkType {
        /**
         * Corresponds to a call of {@link IStoreTransaction#submitRecord(IRecordReader)}
         */
		ADD,
        /**
         * Corresponds to a call of {@link IStoreTransaction#submitDeletion(IRecordReader)}
         */
		REMOVE,
        /**
         * Corresponds to a call of {@link IStoreTransaction#submitDeleteWhere(ICompiledQuery)}
         */
		REMOVE_WHERE,
        /**
         * Corresponds to a call of {@link IStoreTransaction#submitUpdateWhere(UpdateWhereInfo)}
         */
		UPDATE_WHERE,
		/**
		 * Corresponds to a call of {@link IStoreTransaction#submitRevertToVersion(IStoreVersion)}
		 */
		REVERT_TO_VERSION,


        /**
         * When this pseudo-record is present in the work, the notifier in the transaction must be
         * notified that the work is terminated.
         */
		NOTIFIES,
		/**
		 * Not applicable, for futures consumers.
		 */
		NOOP;
	}

	/**
	 * Consumes a work, reading its record and type to update the state of the unit.
	 *
	 * @param record
	 * 		to process
	 * @param type
	 * 		of request
	 *
	 * @return {@code true} if the work has been consumed correctly
	 */
	boolean consume(Object record, WorkType type);


	/**
	 * Applies the consumed work to the transaction and records its effect in impact.
	 */
	void run(final IStorePartitionTransaction transaction, final IStorePartitionUpdate impact);

	/**
	 * Gets the Throwable raised while the unit's work was being processed.
	 */
	void onWorkerException(Throwable t);

	/**
	 * Marks the work to only require readers to the state of the store. This is used to enable
	 * parallel processing of modifications.
	 */
	void markReadOnly();

	/**
	 *
	 * @return true if the work don't modify the store state and can thus be processed in parralel
	 */
	boolean isReadOnly();
}
