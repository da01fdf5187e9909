package com.ixdaro.database.datastore.private_.index;

import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * A {@link IVersion version} of a {@link ISecondaryRecordIndex secondary record index}.
 *
 * @see ISecondaryRecordIndex#getRows(int[])
 *
 */
public interface ISecondaryRecordIndexVersion extends IVersion, ISecondaryRecordIndex, IInternalMemoryMonitored {

	/**
	 * Defines whether a {@link IWritableDictionary dictionary} is used internally.
	 *
	 * @return {@code true} if a {@link IWritableDictionary dictionary} is defined, otherwise {@code false}.
	 */
	boolean hasDictionary();

	/**
	 * Returns the dictionary this {@link ISecondaryRecordIndexVersion record index} uses.
	 *
	 * @return The {@link IWritableDictionary dictionary} this {@link ISecondaryRecordIndexVersion index} uses.
	 * @see #hasDictionary()
	 */
	IWritableDictionary<?> getDictionary();

}
