package com.ixdaro.database.datastore.private_.plan;

/**
 * Interface defining an update on a store partition.
 *
 */
public interface IStorePartitionUpdate {

	/** Procedure applying the changes reported by interface {@link IStorePartitionUpdate}.*/
	interface IProcedure {
		/** Record added on the corresponding store */
		void recordAdded(int recordIndex);

		/** Record delete on the corresponding store */
		void recordDeleted(int recordIndex);

		/** Record updated on the corresponding store */
		void recordUpdated(int oldRecordIndex, int newRecordIndex);

		/** Final handler indicating we are done */
		void complete();
	}

	/**
	 * @return The name of the store being updated
	 */
	String getStoreName();

	/**
	 * @return The partition id of the partition being updated
	 */
	int getPartitionId();

	/**
	 * Indicates that a record was added to the underlying store.
	 *
	 * @param recordIndex
	 *            Index of the added record.
	 */
	void recordAdded(int recordIndex);

	/**
	 * Indicates that a record was removed from the underlying store.
	 *
	 * @param recordIndex
	 *            Index of the deleted record.
	 */
	void recordDeleted(int recordIndex);

	/**
	 * Indicates that a record was updated in the underlying store.
	 *
	 * @param oldRecordIndex
	 *            Old index of the record.
	 * @param newRecordIndex
	 *            New index of the record.
	 */
	void recordUpdated(int oldRecordIndex, int newRecordIndex);

	/**
	 * Indicates that a referenced record was updated.
	 *
	 * @param index
	 *            Index of the referenced record.
	 */
	void referencedRecordUpdated(int index);

	/**
	 * Executes a procedure given a {@link IStorePartitionUpdate}.
	 *
	 * @param procedure
	 *            Procedure applying the updates reported by the {@link IStorePartitionUpdate}.
	 */
	void execute(IProcedure procedure);

	/**
	 * Gets the size of the underlying store partition.
	 *
	 * @return The size of the underlying store.
	 */
	int size();

	/**
	 * Gets the number of records added to the underlying store partition.
	 *
	 * @return the number of records added to the underlying store partition.
	 */
	int getNbRecordsAdded();

	/**
	 * Gets the number of records updated in the underlying store partition (not all are necessarily modified).
	 *
	 * @return the number of records updated in the underlying store partition.
	 */
	int getNbRecordsUpdated();

	/**
	 * Gets the number of records deleted from the underlying store partition.
	 *
	 * @return the number of records deleted from the underlying store partition.
	 */
	int getNbRecordsDeleted();

}
