package com.ixdaro.database.datastore.api.description;

import com.ixdaro.tech.records.api.IRecordReader;

/**
 * Interface of an object able to handle duplicate records.
 * <p>
 * {@link #selectDuplicateKeyInDatastore(IRecordReader, IRecordReader, IKeyEventContext)} handles a duplicate
 * found against a record already stored in the datastore.
 * <p>
 * {@link #selectDuplicateKeyWithinTransaction(IRecordReader, IRecordReader, IKeyEventContext)} handles a
 * duplicate found in the same transaction.
 * <p>
 * If the decision is taken to delete a record coming from the same transaction, then it needs to have been previously
 * added to the datastore and therefore has to implement a deletion method.
 * <p>
 * The latter method has a default implementation which calls the former one.
 */
public interface IDuplicateKeyHandler {

	/**
	 * Allows to select which record to keep when two entities
	 * were about to be added with the same key in the same transaction.
	 * <p>
	 * This method is called when the two entities being considered were received in the same transaction.
	 * Therefore, the previous record needs to be implementing a delete method and must have been previously
	 * added to the datastore.
	 * <p>
	 *
	 * @param duplicateRecord
	 *            the record that triggered the error.
	 * @param previousRecord
	 *            the previous record with the same key. Can be <code>null</code> which means that this record cannot be handled.
	 * @param context
	 *            the context of the call back.
	 * @return The record to keep.
	 * @throws DuplicateKeyException
	 *             the exception thrown if it is impossible to identify what to do with the records.
	 * @implSpec The default implementation just lets the duplicate key handler defined by the store handle it as a standard duplicate found in two different transactions.
	 * Unless {@link #selectDuplicateKeyInDatastore} is overridden to handle the two entities, there is a risk that
	 * the transaction fails to apply.
	 */
	default IRecordReader selectDuplicateKeyWithinTransaction(
		final IRecordReader duplicateRecord,
		final IRecordReader previousRecord,
		final IKeyEventContext context) {
		// By default, same-transaction duplicates go to the datastore handler. An implementation
		// that overrides only selectDuplicateKeyInDatastore must therefore also cope with a
		// previous record added in the current transaction. Either method may receive a null
		// previousRecord and may throw DuplicateKeyException when no record can be chosen.
		return selectDuplicateKeyInDatastore(duplicateRecord, previousRecord, context);
	}

	/**
	 * Allows to select which record to keep when two entities
	 * were about to be added with the same key in the datastore.
	 * <p>
	 * This method is invoked when the previous record is not in the same transaction, and therefore
	 * it is stored in the datastore.In that case, the previous record does not need to be deleted, since
	 * it has been explicitly added in a previous transaction, therefore it must have implemented a delete method.
	 *
	 * @param duplicateRecord
	 *            the record that triggered the error.
	 * @param previousRecord
	 *            the previous record with the same key. Can be <code>null</code> which means that this record cannot be handled.
	 * @param context
	 *            the context of the call back.
	 * @return The record to keep.
	 * @throws DuplicateKeyException
	 *             the exception thrown if it is impossible to identify what to do with the records.
	 */
	IRecordReader selectDuplicateKeyInDatastore(
		final IRecordReader duplicateRecord,
		final IRecordReader previousRecord,
		final IKeyEventContext context);

}
