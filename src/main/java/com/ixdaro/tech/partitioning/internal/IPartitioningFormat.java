package com.ixdaro.tech.partitioning.internal;

import com.ixdaro.tech.core.internal.util.ArrayUtil;

import java.util.List;

/**
 * Describes how a partitioning is applied on a given "incoming" format. An incoming format is the format of the data
 * being partitioned. Obviously this interface must be decorated for self-contained partitionings.
 * <p>
 * Defined in an incoming format are indices (fields) but also names. Each interface must take care of making sure that
 * mapping from one to the other is bijective.
 *
 */
public interface IPartitioningFormat {

	/**
	 * @return The array of available fields for this partitioning format.
	 */
	int[] getAvailableFields();

	/**
	 * @return The list of the available field names for this partitioning format.
	 */
	List<String> getAvailableFieldNames();

	/**
	 * @param fieldName
	 *            The name of the field to find
	 * @return the index of the field corresponding to the given name given this partitioning format or {@code -1} if
	 *         the field cannot be found
	 */
	int getRecordFieldIndex(final String fieldName);

	/**
	 * @param fieldIndex
	 *            Index of the field to resolve
	 * @return The name of the given field name corresponding to this partitioning config format
	 * @throws IllegalArgumentException
	 *             If the given field cannot be resolved by this partitioning format
	 */
	default String getFieldName(final int fieldIndex) {
		// Names are matched to indices by position: the name at position i belongs to the field at
		// position i. This is what keeps the mapping between indices and names bijective.
		final int[] fields = this.getAvailableFields();
		final int position = ArrayUtil.indexOf(fields, fieldIndex);
		if (position >= 0) {
			return this.getAvailableFieldNames().get(position);
		}
		// An unknown index throws here, unlike getRecordFieldIndex, which returns -1 for an
		// unknown name.
		throw new IllegalArgumentException("No field " + fieldIndex + ".");
	}

	/**
	 * Checks whether a given field is valid or not.
	 *
	 * @param fieldIdx
	 *            identifier of a field.
	 * @return {@code true} iff the field is valid in this context.
	 */
	default boolean isValidField(final int fieldIdx) {
		final int[] fields = this.getAvailableFields();
		// An empty field array makes every field invalid, and the search is skipped.
		return (fields.length > 0) && ArrayUtil.contains(fields, fieldIdx);
	}

	/**
	 * @return The name of this format.
	 */
	String getName();

	/**
	 * The format resulting of a store being available.
	 */
	interface IStorePartitioningFormat extends IPartitioningFormat {

		/**
		 * @return The array of fields for store this record acts as
		 */
		@Override
		int[] getAvailableFields();

		@Override
		default String getName() {
			// E.g. a store named Trades gives: store 'Trades'.
			return "store '" + this.getStoreName() + "'";
		}

		/**
		 * @return The name of the store this partitioning format acts as
		 */
		String getStoreName();

		/**
		 * @param fieldName
		 *            The name of a field to find in this format
		 * @return The DataType of the specified field
		 */
		int getFieldType(final String fieldName);

	}

}
