package com.ixdaro.database.api.schema;

/**
 * Information about a transaction.
 */
public interface ITransactionInformation {

	/** @return the branch the transaction works on */
	String getBranch();

	/** @return whether the transaction is a shadow transaction, whose commit is not published */
	boolean isShadow();
}
