package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import java.util.Map;

/**
 * Builder of list queries with the options only the program itself may set.
 */
public interface IInternalListQueryBuilder extends IListQueryBuilder {

	@Override
	IListQueryBuilder.IBuilderForCondition<IInternalListQueryCompiler> forTable(String tableName);

	/** The last stage, with the internal options. */
	interface IInternalListQueryCompiler extends IListQueryBuilder.IListQueryCompiler {

		@Override
		IInternalListQueryCompiler withResultsLimit(int limit);

		@Override
		IInternalListQueryCompiler withQueryTags(Map<String, String> tags);

		/**
		 * @param partitioning the partitioning of the query
		 * @return the stage choosing the NUMA node selector
		 */
		InternalListQueryBuilders.IListQueryBuilderWithPartitioning<IInternalListQueryCompiler> withCustomPartitioning(
				IPartitioning partitioning);

		/**
		 * @param selector the NUMA node selector
		 * @return this stage
		 */
		IInternalListQueryCompiler withCustomNumaNodeSelector(INumaNodeSelector selector);

		@Override
		IInternalPreparedListQuery compile();
	}
}
