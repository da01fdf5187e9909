/*
 * Wraps another tuple publisher so that each publish call runs in its own datastore transaction.
 * publish starts a transaction on the wrapped publisher's target stores, delegates the tuples to
 * it, and then commits. If the wrapped publisher throws, publish rolls back and rethrows the error
 * as a runtime exception. The transaction manager comes from the wrapped publisher's datastore,
 * from the schema-alteration publisher, or from the caller. After each successful commit, onCommit
 * receives the transaction information, and subclasses can override it.
 */
package com.ixdaro.source.common.api.impl;

import com.ixdaro.database.datastore.api.transaction.DatastoreTransactionException;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.api.transaction.stats.IDatastoreSchemaTransactionInformation;
import com.ixdaro.source.common.api.IStoreMessage;
import com.ixdaro.source.common.api.ITuplePublisher;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Collection;
import java.util.List;

/**
 * An {@link ITuplePublisher} that commits after successful tuple publication.
 *
 * @param <I> the message identifier type
 */
public class AutoCommitTuplePublisher<I> implements ITuplePublisher<I> {

  /** The tuple publisher to commit after. */
  protected final ITuplePublisher<I> tuplePublisher;

  /** The transaction manager. */
  protected final ITransactionManager transactionManager;

  /** Constructor. */
  public AutoCommitTuplePublisher(TuplePublisher<I> tuplePublisher) {
    super();
    this.tuplePublisher = tuplePublisher;
    // The manager is read from the wrapped publisher's datastore here, so that datastore must
    // already be available when this constructor runs.
    this.transactionManager = tuplePublisher.getDatastore().getTransactionManager();
  }

  /** Constructor. */
  public AutoCommitTuplePublisher(
      AutoHandleDatastoreSchemaAlterationsTuplePublisher<I> tuplePublisher) {
    this(tuplePublisher, tuplePublisher.getTransactionManager());
  }

  /** Constructor. */
  public AutoCommitTuplePublisher(ITuplePublisher<I> tuplePublisher, ITransactionManager tm) {
    super();
    this.tuplePublisher = tuplePublisher;
    this.transactionManager = tm;
  }

  /** Starts a transaction on the target stores. */
  protected void startTransaction(I identifier) {
    try {
      // The target stores are read again from the wrapped publisher on every call, so the locked
      // stores follow any change in its targets.
      transactionManager.startTransaction(this.getTargetStores().toArray(new String[0]));
    } catch (DatastoreTransactionException re) {
      throw new IxdaRoRuntimeException(
          "An error occurred starting transaction on stores " + getTargetStores(), re);
    }
  }

  @Override
  public Collection<String> getTargetStores() {
    return tuplePublisher.getTargetStores();
  }

  @Override
  public void publish(IStoreMessage<? extends I, ?> msg, List<Object[]> tuples) {
    // A null message still opens a transaction; only the identifier passed along becomes null.
    startTransaction(null != msg ? msg.getIdentifier() : null);
    try {
      tuplePublisher.publish(msg, tuples);
    } catch (Exception e) {
      try {
        // The rollback runs before the rethrow so no transaction is left open after a failed
        // publication. If the rollback itself fails, that failure is thrown and the publication
        // error is not attached to it.
        transactionManager.rollbackTransaction();
      } catch (DatastoreTransactionException re) {
        throw new IxdaRoRuntimeException(
            "Following a publication error, the automatic transaction rollback has failed.", re);
      }
      throw new IxdaRoRuntimeException(
          "There was an error publishing message " + this + " on " + getTargetStores(), e);
    }
    // This is reached only when the wrapped publish returned normally.
    commitTransaction();
  }

  protected void commitTransaction() {
    try {
      IDatastoreSchemaTransactionInformation info = transactionManager.commitTransaction();
      // onCommit is called only after commitTransaction has returned its information without
      // throwing.
      onCommit(info);
    } catch (DatastoreTransactionException e) {
      throw new IxdaRoRuntimeException(
          "There was an error committing message " + this + " on " + getTargetStores(), e);
    }
  }

  /** Called when a transaction has just been committed. */
  protected void onCommit(IDatastoreSchemaTransactionInformation transactionInfo) {
    // Override to add additional behavior
  }
}
