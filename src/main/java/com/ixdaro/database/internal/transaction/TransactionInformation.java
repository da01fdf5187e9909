package com.ixdaro.database.internal.transaction;

import com.ixdaro.database.api.schema.ITransactionInformation;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Information about a transaction: its branch, whether it is a shadow transaction, and when it
 * was created.
 */
@Getter
@EqualsAndHashCode(exclude = "creationTime")
public class TransactionInformation implements ITransactionInformation {

	/** The branch. */
	protected final String branch;

	/** Whether the transaction is a shadow transaction. */
	protected final boolean shadow;

	/** The time of creation, in milliseconds since the epoch. */
	protected final long creationTime = System.currentTimeMillis();

	/**
	 * @param branch the branch
	 * @param shadow whether the transaction is a shadow transaction
	 */
	public TransactionInformation(final String branch, final boolean shadow) {
		this.branch = branch;
		this.shadow = shadow;
	}

	@Override
	public String toString() {
		return "TransactionInformation[branch=" + this.branch + ", shadow=" + this.shadow + "]";
	}
}
