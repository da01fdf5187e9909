/*
 * Wraps a record set version so that a caller sees only its IRecordSetVersion methods, forwarding
 * each call here unchanged to the wrapped instance and returning its result as is. Row reads,
 * scans, lookups, transfers and memory statistics therefore all come from the delegate, and the
 * wrapper adds no behaviour of its own. UserStorePartitionVersion.getRecords builds a new one of
 * these on every call, passing in the schema version it was itself given.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IRecordSetBase;
import com.ixdaro.database.datastore.private_.IRecordSetVersion;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;
import com.ixdaro.database.datastore.private_.record.IRecordProcedure;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.mvcc.internal.impl.AVersionDelegate;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

import java.util.Set;

/**
 * Prevents a client from accessing {@link IRecordSetVersion} features it is not supposed to.
 *
 */
public class UserRecordSetVersion
		extends AVersionDelegate<IRecordSetVersion>
		implements IRecordSetVersion {

	/**
	 * The schema version this record set view was created for.
	 */
	protected final IDatastoreSchemaVersion schemaVersion;

	/**
	 * @param delegate the underlying instance
	 * @param schemaVersion the schema version this view was created for
	 */
	public UserRecordSetVersion(
			final IRecordSetVersion delegate,
			final IDatastoreSchemaVersion schemaVersion) {
		// The base class keeps the wrapped instance, and every method below reaches it through the
		// inherited delegate field.
		super(delegate);

		// This check runs only when assertions are enabled; otherwise a null delegate fails later,
		// at the first forwarded call.
		assert delegate != null && schemaVersion != null;

		// The schema version is stored as given and is not read by any method in this class.
		this.schemaVersion = schemaVersion;
	}
	
	@Override
	public IRecordReader read(int row) {
		// Row numbers are passed through untouched, so their valid range is whatever the delegate
		// accepts.
		return this.delegate.read(row);
	}

	@Override
	public int size() {
		return this.delegate.size();
	}

	@Override
	public int[] readDictionarizedFields(int row, int[] selectedFields) {
		return this.delegate.readDictionarizedFields(row, selectedFields);
	}

	@Override
	public boolean exists(int row) {
		return this.delegate.exists(row);
	}

	@Override
	public int getNextValidRow(int row) {
		// Iterating rows means chaining calls from one returned row to the next, and all of them
		// are answered by the delegate.
		return this.delegate.getNextValidRow(row);
	}

	@Override
	public int getPreviousValidRow(int row) {
		return this.delegate.getPreviousValidRow(row);
	}

	@Override
	public void scan(IRecordProcedure procedure) {
		this.delegate.scan(procedure);
	}

	@Override
	public void scan(IRecordProcedure procedure, IBitmap filter) {
		// The filter bitmap goes straight to the delegate, which decides which rows are visited.
		this.delegate.scan(procedure, filter);
	}

	@Override
	public void transfer(int[] fromRows, int[] fromFields, IWritableRecordBlock<?> toRecords, int[] toFields, int numRows) {
		this.delegate.transfer(fromRows, fromFields, toRecords, toFields, numRows);
	}

	@Override
	public void scanNonNull(IRecordProcedure procedure, int selectedField, IBitmap filter) {
		this.delegate.scanNonNull(procedure, selectedField, filter);
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.delegate.getRecordFormat();
	}

	@Override
	public IRecordSetBase getBase() {
		return this.delegate.getBase();
	}

	@Override
	public void findRowsFromVersion(long previousEpoch, IStorePartitionVersion previousVersion,
			IStorePartitionUpdate storePartitionUpdate) {
		// Update tracking between versions is entirely the delegate's work, and any rows found are
		// recorded in the storePartitionUpdate argument.
		this.delegate.findRowsFromVersion(previousEpoch, previousVersion, storePartitionUpdate);
	}

	@Override
	public IBitmap findRowsEqualTo(int fieldIndex, Object value, IBitmap result, int limit) {
		// This returns the delegate's bitmap, which is either the result passed in or one the
		// delegate creates; this method does not wrap it.
		return this.delegate.findRowsEqualTo(fieldIndex, value, result, limit);
	}

	@Override
	public void findRowsEqualTo(int fieldIndex, Object value, IBitmap filter, IBitmap result) {
		this.delegate.findRowsEqualTo(fieldIndex, value, filter, result);
	}

	@Override
	public IBitmap findRowsInSet(int fieldIndex, Set<Object> values, IBitmap result, int limit) {
		return this.delegate.findRowsInSet(fieldIndex, values, result, limit);
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		// The memory reported is the delegate's own, because the wrapper holds no data worth
		// counting.
		return this.delegate.getMemoryStatistic(blockIdsCollector);
	}
}
