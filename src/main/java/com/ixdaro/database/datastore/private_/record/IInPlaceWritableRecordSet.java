package com.ixdaro.database.datastore.private_.record;

/**
 * An {@link IWritableRecordSet} that can write over the current record (see {@link #isInPlaceWriteCurrentRowSupported()}).
 * 
 *
 */
public interface IInPlaceWritableRecordSet extends IWritableRecordSet {
	
	/**
	 * Returns <code>true</code> if this {@link IWritableRecordSet} supports writing when the underlying buffer is the one to read data from.
	 * 
	 * @return <code>true</code> if this {@link IWritableRecordSet} supports writing when the underlying buffer is the one to read data from
	 */
	boolean isInPlaceWriteCurrentRowSupported();
}
