package com.ixdaro.database.api;

import com.ixdaro.database.api.schema.FieldPath;

import java.util.List;

/**
 * A condition on the fields of a table, used to filter the rows a query or an operation works on.
 */
public interface ICondition {

	/**
	 * Returns the paths of the fields this condition reads.
	 *
	 * @return the field paths
	 */
	List<FieldPath> getFieldPaths();
}
