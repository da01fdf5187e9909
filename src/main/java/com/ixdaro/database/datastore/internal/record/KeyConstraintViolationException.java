package com.ixdaro.database.datastore.internal.record;

import com.ixdaro.database.datastore.api.description.IKeyEventContext;
import com.ixdaro.database.internal.query.PlainToDictionarizedCursorAdapter;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Arrays;

/**
 * Exception resulting from a <b>key constraint violation</b> during an insertion in a store.
 */
public class KeyConstraintViolationException extends IxdaRoRuntimeException {
  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 610;
  /**
   * Builds one of two messages depending on referenceName: a unique-reference explanation, or a
   * plain key-versus-index mismatch.
   */
  private static final IKeyConstraintViolationHumanMessageBuilder MESSAGE_BUILDER = (
      violatingRecord,
      dictionarizedViolatingRecord,
      previousRecord,
      dictionarizedPreviousRecord,
      storeName,
      uniqueKeyFields,
      uniqueKeyValues,
      partitionId,
      uniqueIndexFields,
      uniqueIndexValues,
      referenceName) -> {
    // Each record is printed twice: once as the tuple from toTuple, and once in parentheses as the
    // reader's own toString.
    final String errorMessagePrefix = "Record "
        + violatingRecord
        + "("
        + dictionarizedViolatingRecord
        + ") could not be inserted into partition "
        + partitionId
        + " of store "
        + storeName
        + ", it has the same unique index as "
        + previousRecord
        + "("
        + dictionarizedPreviousRecord
        + ")";
    // A non-null reference name means the unique index comes from that reference, so its name is
    // part of the message.
    if (referenceName != null) {
      return errorMessagePrefix
          + " because the reference "
          + referenceName
          + " enforces that records with "
          + "different keys (fields:"
          + uniqueKeyFields
          + ", values: "
          + uniqueKeyValues
          + ") must have different values on the following fields: "
          + uniqueIndexFields
          + ", values: "
          + uniqueIndexValues;
    } else {
      // Without a reference, the conflict is an equal unique index under a different unique key.
      return errorMessagePrefix
          + " but they don't have the same unique key. "
          + "Unique index is (fields: "
          + uniqueIndexFields
          + ", values: "
          + uniqueIndexValues
          + "). "
          + "Unique key is (fields:"
          + uniqueKeyFields
          + ", values: "
          + uniqueKeyValues
          + ").";
    }
  };

  /**
   * The constructor used to create the original exception.
   */
  public KeyConstraintViolationException(
          final IRecordReader violatingRecord,
          final IRecordReader previousRecord,
          final IKeyEventContext context,
          final int[] uniqueIndexFields) {
    // A null reference selects the message variant that names no reference.
    super(toHuman(violatingRecord, previousRecord, context, uniqueIndexFields, null));
  }

  /**
   * The constructor used to create a more specific exception that links to an unique constraint on
   * the reference.
   */
  public KeyConstraintViolationException(
          final IRecordReader violatingRecord,
          final IRecordReader previousRecord,
          final IKeyEventContext context,
          final int[] uniqueIndexFields,
          final String relatedReference) {
    super(toHuman(violatingRecord, previousRecord, context, uniqueIndexFields, relatedReference));
  }

  /**
   * Lets subclasses supply a ready-made message and bypass toHuman.
   */
  protected KeyConstraintViolationException(final String humanMsg) {
    super(humanMsg);
  }

  /**
   * Turns the parameters into a human readable error message.
   *
   * @param violatingRecord    the record that could not be added to the store, in its
   *                           non-dictionarized version
   * @param previousRecord     the record stored in the store, in its non-dictionarized version
   * @param context            the context
   * @param uniqueIndexFields  the field indices of the unique index
   * @param relatedReference   the name of the reference related to the exception (if <code>null</code> there is no
   *                           related reference).
   * @return a human readable error message
   */
  private static String toHuman(final IRecordReader violatingRecord,
                                final IRecordReader previousRecord,
                                final IKeyEventContext context,
                                final int[] uniqueIndexFields,
                                final String relatedReference) {
    // previousRecord is null when the violation did not occur on the key. A placeholder text is
    // shown instead.
    String previousRecordToString = "a previous record";
    if (previousRecord != null) {
      final Object[] humanPreviousRecord =
              PlainToDictionarizedCursorAdapter.toTuple(previousRecord, context.getDictionaryProvider());
      previousRecordToString = "record " + Arrays.toString(humanPreviousRecord);
    }

    final Object[] humanViolatingRecord =
            PlainToDictionarizedCursorAdapter.toTuple(violatingRecord, context.getDictionaryProvider());
    // uniqueIndexFields holds field positions that index into the converted violating tuple. For
    // example, {0, 2} reports the names and values at positions 0 and 2.
    final String[] humanUniqueIndexFields = new String[uniqueIndexFields.length];
    final Object[] humanUniqueIndexValues = new Object[uniqueIndexFields.length];
    for (int i = 0; i < uniqueIndexFields.length; i++) {
      humanUniqueIndexFields[i] = context.getFieldName(uniqueIndexFields[i]);
      humanUniqueIndexValues[i] = humanViolatingRecord[uniqueIndexFields[i]];
    }
    // Key values are also read from the violating record, since the previous record may be absent.
    final int[] keyFields = context.getKeyFields();
    final String[] humanUniqueKeyFields = new String[keyFields.length];
    final Object[] humanUniqueKeyValues = new Object[keyFields.length];
    for (int i = 0; i < keyFields.length; i++) {
      humanUniqueKeyFields[i] = context.getFieldName(keyFields[i]);
      humanUniqueKeyValues[i] = humanViolatingRecord[keyFields[i]];
    }
    // Arguments are positional and must follow the order of
    // IKeyConstraintViolationHumanMessageBuilder.build, which takes all of them as plain strings
    // except partitionId.
    return MESSAGE_BUILDER.build(
        Arrays.toString(humanViolatingRecord),
        violatingRecord.toString(),
        previousRecordToString,
        previousRecord == null
            ? "the previous record could not be found because the exception did not happen on the key"
            : previousRecord.toString(),
        context.getStoreName(),
        Arrays.toString(humanUniqueKeyFields),
        Arrays.toString(humanUniqueKeyValues),
        context.getPartitionId(),
        Arrays.toString(humanUniqueIndexFields),
        Arrays.toString(humanUniqueIndexValues),
        relatedReference
    );
  }

  /**
   * Message construction is a function interface. The exception uses a single static instance of
   * it.
   */
  public interface IKeyConstraintViolationHumanMessageBuilder {
    /**
     * Build the human readable error message.
     *
     * @param violatingRecord                the record that could not be added to the store, in its non-dictionarized
     *                                       version
     * @param dictionarizedViolatingRecord   the record that could not be added to the store, in its dictionarized
     *                                       version
     * @param previousRecord                 the record stored in the store, in its non-dictionarized version
     * @param dictionarizedPreviousRecord    the record stored in the store, in its dictionarized version
     * @param storeName                      the name of the store that contains the unique index
     * @param uniqueKeyFields                the fields of the unique key
     * @param uniqueKeyValues                the instantiated unique key
     * @param partitionId                    the id of the partition of interest
     * @param uniqueIndexFields              the fields of the index considered unique
     * @param uniqueIndexValues              the instantiated index considered unique
     * @param referenceName                  the name of the reference that enforces the <b>unique</b> index (if
     *                                       <code>null</code>, the constraint is not due to an unique reference).
     * @return a human readable error message
     */
    String build(
        String violatingRecord,
        String dictionarizedViolatingRecord,
        String previousRecord,
        String dictionarizedPreviousRecord,
        String storeName,
        String uniqueKeyFields,
        String uniqueKeyValues,
        int partitionId,
        String uniqueIndexFields,
        String uniqueIndexValues,
        String referenceName
    );
  }
}
