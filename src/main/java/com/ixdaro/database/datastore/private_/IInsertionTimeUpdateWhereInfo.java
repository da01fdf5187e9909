package com.ixdaro.database.datastore.private_;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.datastore.private_.query.impl.RecordFlattenerFactory;
import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledConditionInstance;

import java.util.List;

/**
 * Update-where information evaluated when data is inserted.
 *
 */
public interface IInsertionTimeUpdateWhereInfo extends IUpdateWhereInfo {

	/** @return The condition to check in order to trigger the data update. */
	ICompiledConditionInstance getCondition();

	/** @return The flattener to use in order to fill the fields to check before introducing the data to the datastore. */
	RecordFlattenerFactory getFlattenerFactory();

	/** @return the list of fields used to evaluate the conditions */
	List<FieldPath> getAccessedFields();
}
