package com.ixdaro.database.datastore.private_.transaction.impl;

import com.ixdaro.database.datastore.api.transaction.stats.IDatastoreSchemaTransactionInformation;
import com.ixdaro.database.datastore.api.transaction.stats.IStoreTransactionStatistics;
import com.ixdaro.database.datastore.api.transaction.stats.TransactionStatisticsOption;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaMetadata;
import com.ixdaro.database.datastore.internal.IStoreFormat;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.internal.transaction.TransactionInformation;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.Arrays;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * A simple implementation of {@link IDatastoreSchemaTransactionInformation} which allows to set the epoch only
 * once.
 */
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
public class DatastoreSchemaTransactionInformation extends
		TransactionInformation implements IDatastoreSchemaTransactionInformation {

	/**
	 * Equality uses the superclass state plus schema metadata, id and epoch. Store id arrays,
	 * statistics and the statistics option are ignored.
	 */
	@EqualsAndHashCode.Include
	private final IDatastoreSchemaMetadata datastoreSchemaMetadata;

	@EqualsAndHashCode.Include
	@Getter private final long id;

	/**
	 * The epoch takes part in equals and hashCode, so the hash changes once setEpoch is called.
	 * Avoid hash-based collections before that call.
	 */
	@EqualsAndHashCode.Include
	@Getter
	private IEpoch epoch;

	/** Id of stores where this transaction made some local modifications. */
	@Getter
	private final int[] writableStoreIds;
	/** Id of stores on which a first transaction has been committed by this transaction. */
	@Getter
	private final int[] committedStoreIds;
	/** Id of stores that are locked by this transaction. */
	@Getter
	private final int[] lockedStoreIds;

	/**
	 * This stays null until setTransactionStatistics is called, and getStoreTransactionStatistics
	 * reads it without a check.
	 */
	private Map<IStoreFormat, IStoreTransactionStatistics> transactionStatistics;

	@Getter
	private final TransactionStatisticsOption statisticsOption;

	/**
	 * Constructor.
	 *
	 * @param datastoreSchemaMetadata the metadata of the schema where this transaction was performed.
	 * @param transactionId the transaction id.
	 * @param branch the name of the branch.
	 * @param isShadow {@code true} if the transaction is a shadow transaction.
	 * @param updatedStoreIds the ids of stores were updated by this transaction.
	 * @param committedStoreIds the ids of stores on which a first transaction has been committed
	 * @param lockedStoreIds the ids of stores locked by this transaction.
	 * @param statisticsOption the transaction statistics option.
	 */
	public DatastoreSchemaTransactionInformation(
			final IDatastoreSchemaMetadata datastoreSchemaMetadata,
			final long transactionId,
			final String branch,
			final boolean isShadow,
			final int[] updatedStoreIds,
			final int[] committedStoreIds,
			final int[] lockedStoreIds,
			final TransactionStatisticsOption statisticsOption) {
		super(branch, isShadow);
		this.datastoreSchemaMetadata = datastoreSchemaMetadata;
		this.id = transactionId;
		// The arrays are stored as given, not copied, so later changes by the caller show through
		// the getters.
		this.writableStoreIds = updatedStoreIds;
		this.committedStoreIds = committedStoreIds;
		this.lockedStoreIds = lockedStoreIds;
		this.statisticsOption = statisticsOption;
	}

	/**
	 * Set the new epoch for this information.
	 *
	 * Throws an exception if this method has already been called previously.
	 *
	 * @param newEpoch the new epoch for this information.
	 */
	public void setEpoch(IEpoch newEpoch) {
		// The epoch is write-once. A second call throws even with the same epoch. With assertions
		// off, passing null stores null and leaves the method callable again.
		if (this.epoch != null) {
			throw new IllegalStateException("This method cannot be called twice.");
		}
		// These checks run only when assertions are enabled. The epoch must match this
		// transaction's branch and shadow flag.
		assert this.branch.equals(newEpoch.getBranch()) : "Expected " + this.branch + " as branch but was " + newEpoch.getBranch();
		assert this.shadow == newEpoch.isShadow() : "Expected shadow=" + this.shadow;

		this.epoch = newEpoch;
	}

	@Override
	public IStoreTransactionStatistics getStoreTransactionStatistics(final String storeName) throws IllegalArgumentException {
		final IStoreMetadata storeMetadata = datastoreSchemaMetadata.getStoreMetadata(storeName);
		if (storeMetadata == null) {
			throw new IllegalArgumentException("There is no store with name " + storeName + ".");
		} else {
			// This returns null when the store exists but the statistics map has no entry for its
			// format.
			return this.transactionStatistics.get(storeMetadata.getStoreFormat());
		}
	}

	public void setTransactionStatistics(final Map<IStoreFormat, IStoreTransactionStatistics> stats) {
		this.transactionStatistics = stats;
	}

	@Override
	public String toString() {
		return "DatastoreSchemaTransactionInformation{" +
				"id=" + id +
				", epoch=" + epoch +
				", writableStoreIds=" + Arrays.toString(writableStoreIds) +
				", lockedStoreIds=" + Arrays.toString(lockedStoreIds) +
				", transactionStatistics=" + transactionStatistics +
				", branch=" + branch +
				", shadow=" + shadow +
				'}';
	}

	/** A Statistics Container */
	@Value
	@NonFinal
	public static class StoreTransactionStatistics implements IStoreTransactionStatistics {
		String storeName;
		long nbAdded;
		long nbUpdated;
		long nbDeleted;
	}
}
