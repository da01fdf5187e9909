package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.private_.IUpdateWhereInfo;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

/**
 * Skeleton implementation of {@link IUpdateWhereInfo}.
 *
 */
public abstract class AUpdateWhereInfo implements IUpdateWhereInfo {

	/** The procedure. */
	protected final ITransactionManager.IUpdateWhereProcedure updateWhereProcedure;

	/** The read dictionaries. */
	protected final IDictionary<Object>[] readDictionnaries;

	/** The write dictionaries. */
	protected final IWritableDictionary<Object>[] writeDictionnaries;

	/** The priority (smaller is higher for execution priority). */
	protected final int priority;

	/** The name. */
	protected final String name;

	/**
	 * Constructor.
	 *
	 * @param updateWhereProcedure The procedure to be applied.
	 * @param readDictionnaries    The dictionaries enabling reading dictionarized
	 *                             values.
	 * @param writeDictionnaries   The dictionaries enabling writing dictionarized
	 *                             values.
	 * @param priority             The priority of the action (smaller is higher for
	 *                             execution priority).
	 * @param name                 The name attributed to the procedure.
	 */
	protected AUpdateWhereInfo(
			final ITransactionManager.IUpdateWhereProcedure updateWhereProcedure,
			final IDictionary<Object>[] readDictionnaries,
			final IWritableDictionary<Object>[] writeDictionnaries,
			final int priority,
			final String name) {
		// Arrays are stored as given, not copied, and the getters return these same arrays to
		// every caller.
		this.updateWhereProcedure = updateWhereProcedure;
		this.readDictionnaries = readDictionnaries;
		this.writeDictionnaries = writeDictionnaries;
		// Smaller values run earlier; the value is not range checked here.
		this.priority = priority;
		this.name = name;
	}

	@Override
	public ITransactionManager.IUpdateWhereProcedure getUpdateWhereProcedure() {
		return this.updateWhereProcedure;
	}

	@Override
	public IDictionary<Object>[] getReadDictionnaries() {
		// Callers receive the array held here, so writing into it changes what later callers see.
		return this.readDictionnaries;
	}

	@Override
	public IWritableDictionary<Object>[] getWriteDictionnaries() {
		// Same array as passed to the constructor, shared with every caller of this getter.
		return this.writeDictionnaries;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public int getPriority() {
		return this.priority;
	}

}
