/*
 * Adds a fast fence from ActiveCollector around the read and scan calls of
 * ColumnarRecordSetVersion, and turns a discarded version into an error. Each override acquires a
 * fence, delegates to the superclass, and records any throwable. In finally it hands both the
 * fence and that throwable to releaseFence. releaseFence frees the fence, then checks the volatile
 * isDiscarded flag that markAsDiscarded sets. If the flag is set, the call fails with
 * DiscardedEpochException even when the superclass returned normally. Otherwise a captured
 * throwable is rethrown wrapped in IxdaRoRuntimeException. rewrite keeps the fenced behaviour by
 * building another instance of this class.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.private_.IInternalRecordSetVersion;
import com.ixdaro.database.datastore.private_.record.IRecordProcedure;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.exceptions.DiscardedEpochException;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

import java.util.Set;

/**
 * Variant of {@link com.ixdaro.database.datastore.private_.impl.ColumnarRecordSetVersion} with a {@link ActiveCollector#acquireFastFence()  fence}.
 *
 */
public class FencedColumnarRecordSetVersion extends ColumnarRecordSetVersion {

	/**
	 * Is set to true when {@link #markAsDiscarded()}
	 */
	protected volatile boolean isDiscarded = false;

	/**
	 * Constructor.
	 *
	 * @param base Version base
	 * @param size Size of that version
	 * @param epoch Epoch associated to the new version
	 */
	public FencedColumnarRecordSetVersion(final ColumnarRecordSet base, final int size, final IEpoch epoch) {
		super(base, size, epoch);
	}

	@Override
	public boolean exists(final int row) {
		final Object fence = this.acquireFence();
		// Holds whatever the superclass throws, including Errors, so releaseFence can decide which
		// exception the caller sees.
		Throwable ex = null;
		try {
			return super.exists(row);
		} catch (Throwable t){
			ex = t;
		} finally {
			// If releaseFence throws, that exception replaces the pending return. A result
			// computed while the version was being discarded is therefore never handed out.
			this.releaseFence(fence,ex);
		}
		// Only reachable when the catch ran and releaseFence returned; the releaseFence below
		// always throws once a throwable is passed, so an override would have to change that.
		throw new IllegalStateException("Should not reach here");
	}

	@Override
	public int getNextValidRow(final int row) {
		final Object fence = this.acquireFence();
		Throwable ex = null;
		try {
			return super.getNextValidRow(row);
		} catch (Throwable t){
			ex = t;
		} finally {
			this.releaseFence(fence,ex);
		}
		throw new IllegalStateException("Should not reach here");
	}

	@Override
	public int getPreviousValidRow(final int row) {
		final Object fence = this.acquireFence();
		Throwable ex = null;
		try {
			return super.getPreviousValidRow(row);
		} catch (Throwable t){
			ex = t;
		} finally {
			this.releaseFence(fence,ex);
		}
		throw new IllegalStateException("Should not reach here");
	}

	@Override
	public IRecordReader read(final int row) {
		final Object fence = this.acquireFence();
		Throwable ex = null;
		try {
			return super.read(row);
		} catch (Throwable t){
			ex = t;
		} finally {
			this.releaseFence(fence,ex);
		}
		throw new IllegalStateException("Should not reach here");
	}

	@Override
	public void scan(final IRecordProcedure procedure) {
		final Object fence = this.acquireFence();
		Throwable ex = null;
		try {
			// An exception from the procedure does not escape as is. It arrives wrapped in
			// IxdaRoRuntimeException, or as a suppressed exception inside DiscardedEpochException
			// if the version was discarded.
			super.scan(procedure);
		} catch (Throwable t){
			ex = t;
		} finally {
			this.releaseFence(fence,ex);
		}
	}

	@Override
	public void scan(final IRecordProcedure procedure, final IBitmap filteredRows) {
		final Object fence = this.acquireFence();
		Throwable ex = null;
		try {
			super.scan(procedure,filteredRows);
		} catch (Throwable t){
			ex = t;
		} finally {
			this.releaseFence(fence,ex);
		}
	}

	@Override
	public int[] readDictionarizedFields(final int row, final int[] selectedFields) {
		final Object fence = this.acquireFence();
		Throwable ex = null;
		try {
			return super.readDictionarizedFields(row,selectedFields);
		} catch (Throwable t){
			ex = t;
		} finally {
			this.releaseFence(fence,ex);
		}
		throw new IllegalStateException("Should not reach here");
	}

	@Override
	public void scanNonNull(final IRecordProcedure procedure, final int selectedField, final IBitmap filteredRows) {
		final Object fence = this.acquireFence();
		Throwable ex = null;
		try {
			super.scanNonNull(procedure, selectedField,filteredRows);
		} catch (Throwable t){
			ex = t;
		} finally {
			this.releaseFence(fence,ex);
		}
	}

	@Override
	public IBitmap findRowsEqualTo(final int fieldIndex, final Object value, final IBitmap filter, final int limit) {
		final Object fence = this.acquireFence();
		Throwable ex = null;
		try {
			return super.findRowsEqualTo(fieldIndex, value, filter, limit);
		} catch (Throwable t){
			ex = t;
		} finally {
			this.releaseFence(fence,ex);
		}
		throw new IllegalStateException("Should not reach here");
	}

	@Override
	public IBitmap findRowsInSet(final int fieldIndex, final Set<Object> values, final IBitmap filter, final int limit) {
		final Object fence = this.acquireFence();
		Throwable ex = null;
		try {
			return super.findRowsInSet(fieldIndex, values,filter, limit);
		} catch (Throwable t){
			ex = t;
		} finally {
			this.releaseFence(fence,ex);
		}
		throw new IllegalStateException("Should not reach here");
	}

	@Override
	public void transfer(final int[] fromRows, final int[] fromFields, final IWritableRecordBlock<?> toRecords, final int[] toFields, final int numRows) {
		final Object fence = this.acquireFence();
		Throwable ex = null;
		try {
			super.transfer(fromRows, fromFields, toRecords,toFields,numRows);
		} catch (Throwable t){
			ex = t;
		} finally {
			this.releaseFence(fence,ex);
		}
	}

	@Override
	public void markAsDiscarded() {
		// The flag is set after the superclass has done its discard, and because it is volatile,
		// any fenced call that releases its fence afterwards sees it and throws.
		super.markAsDiscarded();
		this.isDiscarded = true;
	}

	@Override
	public IInternalRecordSetVersion rewrite(final IEpoch newEpoch, final IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {
		final ColumnarRecordSet newBase = rewriteContext.getRewrittenBase(base);
		// The copy gets the rewritten base, the same size and the new epoch. Its isDiscarded flag
		// starts false, so the discarded state of this version is not carried over.
		return new FencedColumnarRecordSetVersion(newBase,size, newEpoch);
	}

	protected Object acquireFence() {
		return ActiveCollector.acquireFastFence();
	}

	/**
	 * Called from finally in every override, with t null when the superclass completed normally.
	 */
	protected void releaseFence(final Object fence, final Throwable t) {
		// The fence is released first, so it is freed even on the paths below that throw.
		ActiveCollector.releaseFastFence(fence);
		// The check happens after the work, so a discard that lands during the call still makes
		// the call fail.
		if(this.isDiscarded){
			final DiscardedEpochException exception = new DiscardedEpochException(getEpoch());
			if(t!=null){
				// The original failure is kept as a suppressed exception, so it is not lost behind
				// the discard error.
				exception.addSuppressed(t);
			}
			throw exception;
		} else if (t!=null){
			// Any captured throwable, even one that is already an IxdaRoRuntimeException or an
			// Error, is wrapped in a new IxdaRoRuntimeException.
			throw new IxdaRoRuntimeException("An unexpected error occurred",t);
		}
	}
}
