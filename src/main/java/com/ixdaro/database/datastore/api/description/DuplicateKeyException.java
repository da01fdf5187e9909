package com.ixdaro.database.datastore.api.description;

import com.ixdaro.database.internal.query.PlainToDictionarizedCursorAdapter;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Arrays;

/**
 * Exception thrown by {@link IDuplicateKeyHandler} when an error occurred.
 *
 */
public final class DuplicateKeyException extends IxdaRoRuntimeException {

	/**
	 * Pinned so serialized forms stay compatible as long as the class layout does not change.
	 */
	private static final long serialVersionUID = 610L;

	/**
	 * Builds a message describing the duplicate key exception.
	 */
	private static final IDuplicateKeyHumanMessageBuilder MESSAGE_BUILDER = (duplicateRecord, dictionarizedDuplicateRecord, previousRecord, dictionarizedPreviousRecord, storeName, partitionId, keyFields, keyValues) -> {
		// Arguments arrive in the order toHuman passes them. The first slot gets the
		// dictionary-decoded tuple and the second gets the reader's own toString(), and the
		// previous-record pair follows the same order.
		final StringBuilder ret = new StringBuilder(
				"Record " + duplicateRecord + "(" + dictionarizedDuplicateRecord + ") could not be inserted into partition "
				+ partitionId + " of store " + storeName + ", it has the same key as " + previousRecord + "(" + dictionarizedPreviousRecord
				+ ")"
		);
		// Example: key fields [id, ccy] with values [7, EUR] append " Key is (fields: [id, ccy],
		// values: [7, EUR])."
		ret.append(" Key is (fields: " + keyFields + ", values: " + keyValues + ").");
		return ret.toString();
	};

	/**
	 * Constructs an instance of this exception, setting the message.
	 *
	 * @param duplicateRecord
	 *            the record that triggered the error.
	 * @param previousRecord
	 *            previous record with the same key. Can be <code>null</code>
	 *            in which case a generic message will be built instead of
	 *            comparing the two records.
	 * @param context
	 *            the context of the call back.
	 */
	public DuplicateKeyException(final IRecordReader duplicateRecord, final IRecordReader previousRecord, final IKeyEventContext context) {
		// The message is built eagerly here. The context must therefore not be null, and its key
		// field indices must fit the record's tuple.
		this(
				toHuman(
						DuplicateKeyException.MESSAGE_BUILDER,
						duplicateRecord,
						previousRecord,
						context));
	}

	/**
	 * Constructor.
	 *
	 * @param humanMsg
	 *            the human readable message to describe the exception.
	 */
	protected DuplicateKeyException(final String humanMsg) {
		super(humanMsg);
	}

	/**
	 * Builds a human readable message describing the key event.
	 *
	 * @param messageBuilder
	 *            the message builder to build the human readable message.
	 * @param duplicateRecord
	 *            the record that triggered the event.
	 * @param previousRecord
	 *            the previous record with the same key.
	 * @param context
	 *            the context of the call back.
	 *
	 * @return a human readable message describing the key event.
	 */
	public static String toHuman(
			final IDuplicateKeyHumanMessageBuilder messageBuilder,
			final IRecordReader duplicateRecord,
			final IRecordReader previousRecord,
			final IKeyEventContext context) {
		// Placeholder kept when no previous record is given, so the message still reads as a
		// sentence.
		String previousRecordToString = "a previous record";
		if (previousRecord != null) {
			// Decoded through the context's dictionaries so that dictionarized fields show their
			// values rather than their dictionary form.
			final Object[] humanPreviousRecord = PlainToDictionarizedCursorAdapter.toTuple(previousRecord, context.getDictionaryProvider());
			previousRecordToString = "record " + Arrays.toString(humanPreviousRecord);
		}
		final Object[] humanDuplicateRecord = PlainToDictionarizedCursorAdapter.toTuple(duplicateRecord, context.getDictionaryProvider());
		final int[] keyFields = context.getKeyFields();
		final String[] humanFields = new String[keyFields.length];
		final Object[] humanValues = new Object[keyFields.length];
		for (int i = 0; i < keyFields.length; i++) {
			humanFields[i] = context.getFieldName(keyFields[i]);
			// Key values are read from the duplicate record only, because the previous record
			// shares the same key. Key indices address the full record tuple, so an index past its
			// length throws.
			humanValues[i] = humanDuplicateRecord[keyFields[i]];
		}
		return messageBuilder.build(
				Arrays.toString(humanDuplicateRecord),
				duplicateRecord.toString(),
				previousRecordToString,
				previousRecord == null
					? "the previous record could not be found because the exception did not happen on the key"
					: previousRecord.toString(),
				context.getStoreName(),
				context.getPartitionId(),
				Arrays.toString(humanFields),
				Arrays.toString(humanValues));
	}

	/**
	 * Interface of an object able to build a human readable message for
	 * a key event.
	 *
	 */
	public interface IDuplicateKeyHumanMessageBuilder {

		/**
		 * Build the human readable message of a key event.
		 *
		 * @param duplicateRecord
		 *            the record that triggered the error.
		 * @param dictionarizedDuplicateRecord
		 *            the human readable version of the duplicate record if possible.
		 * @param previousRecord
		 *            the previous record with the same key, if any.
		 * @param dictionarizedPreviousRecord
		 *            the human readable version of the previous record if possible.
		 * @param storeName
		 *            the name of the store.
		 * @param partitionId
		 *            the identifier of the partition.
		 * @param keyFields
		 *            the human readable names of the key fields.
		 * @param keyValues
		 *            the value of the key fields in the duplicate record.
		 * @return the human readable message of the error.
		 */
		String build(
				String duplicateRecord,
				String dictionarizedDuplicateRecord,
				String previousRecord,
				String dictionarizedPreviousRecord,
				String storeName,
				int partitionId,
				String keyFields,
				String keyValues);
	}

}
