package com.ixdaro.database.internal.schema;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersionProcedure;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownEpochException;
import com.ixdaro.tech.mvcc.api.security.IBranchPermissionsManager;

import java.util.Map;
import java.util.Set;

/**
 * Gives the versions of a database.
 */
public interface IVersionAccessor {

	/** @return the names of the branches */
	Set<String> getBranches();

	/** @return the manager of the permissions on the branches */
	IBranchPermissionsManager getBranchPermissionsManager();

	/**
	 * @param branch a branch
	 * @return its latest version
	 */
	IInternalDatabaseVersion getHead(String branch);

	/** @return the latest version of each branch, by branch, taken at one instant */
	Map<String, IInternalDatabaseVersion> snapshotHeads();

	/**
	 * @param epochId an epoch
	 * @return the version of that epoch
	 * @throws UnknownEpochException when the epoch is unknown or released
	 */
	IInternalDatabaseVersion getVersion(long epochId) throws UnknownEpochException;

	/**
	 * Calls the procedure on each version kept.
	 *
	 * @param procedure the procedure
	 */
	void forEachVersion(IVersionProcedure<IInternalDatabaseVersion> procedure);

	/** @return the latest version of the master branch */
	default IInternalDatabaseVersion getMasterHead() {
		return getHead(IEpoch.MASTER_BRANCH_NAME);
	}
}
