package com.ixdaro.database.datastore.api.description.impl;

import com.ixdaro.database.datastore.api.description.DuplicateKeyException;
import com.ixdaro.database.datastore.api.description.IDuplicateKeyHandler;
import com.ixdaro.database.datastore.api.description.IKeyEventContext;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementations of {@link IDuplicateKeyHandler} operating at Datastore level.
 */
public final class DuplicateKeyHandlers {

  /**
   * Used only by LOG_WITHIN_TRANSACTION to report rejected duplicates.
   */
  private static final Logger LOGGER = Logger.getLogger(DuplicateKeyHandlers.class.getName());

  private DuplicateKeyHandlers() {
    // Utility class
  }

  /**
   * Select {@code duplicateRecord}, thus causing an update of the previous record with the same key
   * rather than the rejection of {@code duplicateRecord}.
   */
  public static final IDuplicateKeyHandler ALWAYS_UPDATE =
      (duplicateRecord, previousRecord, context) -> duplicateRecord;

  /**
   * Formats both records in raw and dictionarized form, together with the partition, store, key
   * fields and key values. It is used only for the warning log, not for the exception text.
   */
  private static final DuplicateKeyException.IDuplicateKeyHumanMessageBuilder LOG_MESSAGE_BUILDER =
      (duplicateRecord,
          dictionarizedViolatingRecord,
          previousRecord,
          dictionarizedPreviousRecord,
          storeName,
          partitionId,
          keyFields,
          keyValues) ->
          "Record "
              + duplicateRecord
              + "("
              + dictionarizedViolatingRecord
              + ") could not be inserted into partition "
              + partitionId
              + " of store "
              + storeName
              + ", it has the same key as "
              + previousRecord
              + "("
              + dictionarizedPreviousRecord
              + ") Key is (fields: "
              + keyFields
              + ", values: "
              + keyValues
              + ").";

  /**
   * Selects none of the duplicates, thus causing the rejection of {@code duplicateRecord} and a log
   * at warning level, if the duplicate key is detected within the same transaction.
   *
   * <p>If the duplicate is detected with an already existing record in the data store, {@code
   * duplicateRecord} is selected, as with {@link #ALWAYS_UPDATE}.
   */
  public static final IDuplicateKeyHandler LOG_WITHIN_TRANSACTION =
      new IDuplicateKeyHandler() {
        @Override
        public IRecordReader selectDuplicateKeyWithinTransaction(
            IRecordReader duplicateRecord,
            IRecordReader previousRecord,
            IKeyEventContext context) {
          // The Supplier overload builds the message only when WARNING is loggable, so the
          // formatting cost is skipped when the warning is filtered out.
          LOGGER.log(
              Level.WARNING,
              () ->
                  "DuplicateKeyWithinTransaction: "
                      + DuplicateKeyException.toHuman(
                          LOG_MESSAGE_BUILDER, duplicateRecord, previousRecord, context));
          // Null means neither record is selected. The previous record stays and the new one is
          // dropped, while the transaction goes on.
          return null;
        }

        @Override
        public IRecordReader selectDuplicateKeyInDatastore(
            IRecordReader duplicateRecord,
            IRecordReader previousRecord,
            IKeyEventContext context) {
          // Against data that is already committed, the new record wins and updates the stored
          // one.
          return duplicateRecord;
        }
      };

  /**
   * Throws a {@link DuplicateKeyException}, thus stopping the transaction, in case of conflict
   * within the same transaction. If the duplicate is detected with an already existing record in
   * the data store, {@code duplicateRecord} is selected, as with {@link #ALWAYS_UPDATE}.
   */
  public static final IDuplicateKeyHandler THROW_WITHIN_TRANSACTION =
      new IDuplicateKeyHandler() {

        @Override
        public IRecordReader selectDuplicateKeyWithinTransaction(
            IRecordReader duplicateRecord,
            IRecordReader previousRecord,
            IKeyEventContext context) {
          // The exception leaves the handler, so the transaction is stopped instead of one record
          // being chosen.
          throw new DuplicateKeyException(duplicateRecord, previousRecord, context);
        }

        @Override
        public IRecordReader selectDuplicateKeyInDatastore(
            IRecordReader duplicateRecord,
            IRecordReader previousRecord,
            IKeyEventContext context) {
          // Only duplicates within the same transaction throw. A clash with stored data updates
          // it, as ALWAYS_UPDATE does.
          return duplicateRecord;
        }
      };

  /**
   * By default, {@link #ALWAYS_UPDATE} is used as a duplicate key selector.
   *
   * @see IDuplicateKeyHandler
   */
  public static final IDuplicateKeyHandler DEFAULT_DUPLICATE_KEY_SELECTOR = ALWAYS_UPDATE;
}
