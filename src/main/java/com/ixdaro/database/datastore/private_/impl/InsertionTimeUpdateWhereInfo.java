package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.private_.IInsertionTimeUpdateWhereInfo;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.database.datastore.private_.query.impl.RecordFlattenerFactory;
import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledConditionInstance;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.List;

import lombok.Getter;

/**
 * Lombok generates getAccessedFields, getCondition and getFlattenerFactory from the fields below.
 */
@Getter
public class InsertionTimeUpdateWhereInfo extends AUpdateWhereInfo implements IInsertionTimeUpdateWhereInfo {

	/** {@link FieldPath}s that are read-accessed by this {@link InsertionTimeUpdateWhereInfo}. */
	private final List<FieldPath> accessedFields;

	/** The condition that filters the lines on which the update will be performed. */
	private final ICompiledConditionInstance condition;

	/** The flattener factory that corresponds to the concerned store's record format. */
	private final RecordFlattenerFactory flattenerFactory;

	/**
	 * Creates a new {@link InsertionTimeUpdateWhereInfo}.
	 *
	 * @param condition the condition.
	 * @param flattenerFactory the flattener factory.
	 * @param updateWhereProcedure the update custom code.
	 * @param readDictionaries the read dictionaries.
	 * @param writeDictionaries the write dictionaries.
	 * @param priority the priority.
	 * @param name the name.
	 * @param accessedFields the read-accessed fields.
	 */
	public InsertionTimeUpdateWhereInfo(
			final ICompiledConditionInstance condition,
			final RecordFlattenerFactory flattenerFactory,
			ITransactionManager.IUpdateWhereProcedure updateWhereProcedure,
			IDictionary<Object>[] readDictionaries,
			IWritableDictionary<Object>[] writeDictionaries,
			int priority,
			String name,
			List<FieldPath> accessedFields) {
		// The procedure, dictionaries, priority and name are kept by AUpdateWhereInfo. This class
		// only adds the condition, flattener factory and accessed fields.
		super(updateWhereProcedure, readDictionaries, writeDictionaries, priority, name);
		this.accessedFields = accessedFields;
		this.condition = condition;
		this.flattenerFactory = flattenerFactory;
	}

	@Override
	public ICompiledQuery getQuery() {
		// This trigger filters records with its compiled condition and flattener factory rather
		// than a compiled query. Calling getQuery always throws.
		throw new UnsupportedOperationException("Not supported in " + this.getClass().getSimpleName() + ".");
	}
}
