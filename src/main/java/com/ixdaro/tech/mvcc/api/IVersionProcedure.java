package com.ixdaro.tech.mvcc.api;

/**
 * Procedure to execute on a version.
 *
 * @see IVersionHistory#forEachVersion(IVersionProcedure)
 *
 */
public interface IVersionProcedure<V extends IVersion> {

	/**
	 * Executes the visitor on the given value.
	 *
	 * @return whether we should continue iterating.
	 */
	boolean execute(V version);
}
