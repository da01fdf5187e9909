/*
 * Exposes an IInternalDatabase through the IDatabase interface by forwarding each call to the
 * wrapped instance. Version lookups go through its version accessor, and the wrapped instance can
 * be recovered through the package-private method marked with Backdoor.
 */
package com.ixdaro.database.internal;

import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.query.IDataStreamer;
import com.ixdaro.database.api.query.IQueryManager;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownEpochException;

import java.util.Map;

import lombok.RequiredArgsConstructor;

/**
 * The implementation of the {@link IDatabase} around an {@link IInternalDatabase}.
 *
 */
@RequiredArgsConstructor
public final class DatabaseAdapter implements IDatabase {

	/**
	 * Wrapped database.
	 */
	private final IInternalDatabase underlying;

	@Override
	public IDatabaseSchema getCurrentSchema() {
		return this.underlying.getCurrentSchema();
	}

	@Override
	public IQueryManager getQueryManager() {
		return this.underlying.getQueryManager();
	}

	@Override
	public IDataStreamer getDataStreamer() {
		return this.underlying.getDataStreamer();
	}

	@Override
	public Map<String, IDatabaseVersion> getHeads() {
		// Map.copyOf returns an unmodifiable snapshot, so callers cannot change the accessor's map
		// and later head moves are not reflected.
		return Map.copyOf(this.underlying.getVersionAccessor().snapshotHeads());
	}

	@Override
	public IDatabaseVersion getHead(final String branchName) {
		return this.underlying.getVersionAccessor().getHead(branchName);
	}

	@Override
	public IDatabaseVersion getVersion(final long epochId) throws UnknownEpochException {
		return this.underlying.getVersionAccessor().getVersion(epochId);
	}

	/**
	 * BackdoorGetter.access finds this method by its annotation and invokes it reflectively; it
	 * must stay the only annotated, non-static, parameterless method returning an
	 * IInternalDatabase in this class.
	 */
	@Backdoor
	IInternalDatabase getUnderlying() {
		return this.underlying;
	}
}
