package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;

import java.util.Arrays;

/**
 * Collection with limited number of elements arranged as FIFO list
 * it is used basically to collect batches for processing.
 *
 * It is thread safe in the sense that multiple workers can {@link #add}
 * element to it.
 *
 * It can be switched to a read only state with {@link #readOnly()}.
 *
 * @param <T> type of the element
 */

public class Batch<T> {

	/** Number of reserved slots, offset by {@link #READ_ONLY_DELTA} once the batch is read only. */
	private volatile int reserved;
	/** Number of elements actually written. */
	private volatile int published;
	protected final T[] elements;
	protected final int batchSize;

	private volatile int length = -1;

	/**
	 * Adding 2^30 (1073741824) to reserved marks the batch read only and keeps the count. Any
	 * reserved value at or above it means read only.
	 */
	protected static final int READ_ONLY_DELTA = 1 << 30;

	/**
	 * Constructor
	 *
	 * @param size of batch bigger number means more latency but more throughput
	 */
	public Batch(int size, Class<T> clazz) {
		// Requires size between 1 and about 10.7 million. For example, 10,000,000 passes (100 *
		// size = 1e9 < 2^30), while 11,000,000 fails. Zero or negative sizes fail the "> 0" check.
		assert 100*size < READ_ONLY_DELTA && 100*size > 0 : "The size is too big: " + size;
		this.reserved = 0;
		this.published = 0;
		this.batchSize = size;
		elements = ArrayUtil.genericArray(clazz, size);
	}

	/**
	 * Add record to a batch
	 *
	 * This method is thread safe
	 *
	 * @param recordReader to add
	 * @return true if the element has been added before the size was reached.
	 */
	public boolean add(T recordReader) {
		// Returns false once the batch is full or read only, and in that case the element is
		// dropped.
		return doAddRecord(recordReader) < batchSize;
	}

	/**
	 * Actually add a record to the batch.
	 *
	 * Warning : This method does not check for batch size.
	 *
	 * @param recordReader to be added.
	 * @return the position where the record was added.
	 */
	@SuppressWarnings("unchecked")
	protected int doAddRecord(T recordReader) {
		// Reserves a slot atomically. Reserved keeps growing past batchSize on rejected adds, but
		// those positions are never written.
		int pos = UnsafeUtil.getAndAddInt(
				this,
				RESERVED_OFFSET,
				1);
		if (pos < batchSize) {
			elements[pos] = recordReader;
			// Published is bumped only after the slot is written, so it counts only completed
			// writes.
			UnsafeUtil.getAndAddInt(
					this,
					PUBLISHED_OFFSET,
					1);
		}
		return pos;
	}

	/**
	 * @return a length between 0 and size
	 *
	 * Operation may return incorrect or inconsistent results
	 * under concurrent execution.
	 **/
	public int getLength() {
		return getPublished();
	}

	/**
	 *
	 * @return the size
	 */
	public int getBatchSize() {
		return batchSize;
	}

	/**
	 *
	 * @return true if it is empty
	 */
	public boolean isEmpty() {
		return 0 == getPublished();
	}

	/**
	 * Switches the batch to read only.
	 *
	 * @return <code>true</code> if the batch was already read only, <code>false</code> if this call made it
	 *         read only.
	 */
	public boolean readOnly() {

		int current;

		while (true) {
			// CAS loop: it retries if a concurrent add changed reserved between the read and the
			// swap.
			current = reserved;
			if (current >= READ_ONLY_DELTA) {
				return true;
			} else {
				int next = current + READ_ONLY_DELTA;
				if (
					UnsafeUtil.compareAndSwapInt(
							this,
							RESERVED_OFFSET,
							current,
							next)
				) {
					break;
				}
			}
		}

		// Reserved can exceed batchSize because rejected adds still reserve. For example,
		// batchSize 100 with 103 reservations gives length 100.
		if (current > batchSize) {
			length = batchSize;
		} else {
			length = current;
		}

		return false;
	}

	/**
	 *
	 * @return <code>true</code> if the batch was filled and now only allows read operations
	 */
	public boolean isReadOnly() {
		// False until readOnly() has set length (it starts at -1). True only once every slot
		// reserved before the switch has been published.
		return published == length;
	}

	static final long RESERVED_OFFSET = UnsafeUtil.getFieldOffset(Batch.class , "reserved");
	static final long PUBLISHED_OFFSET = UnsafeUtil.getFieldOffset(Batch.class , "published");

	/* ---------------- First level access -------------- */

	protected int getReserved() {
		return reserved;
	}

	protected int getPublished() {
		return published;
	}

	@Override
	public String toString() {
		return "Batch [reserved=" + reserved + ", published=" + published + ", elements=" + Arrays.toString(elements) + ", batchSize=" + batchSize + ", size=" + getLength() + "]";
	}

}
