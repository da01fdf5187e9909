package com.ixdaro.database.datastore.private_.query.plan;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.datastore.private_.query.plan.condition.IDictionaryOperand;
import com.ixdaro.database.datastore.private_.query.plan.condition.IOperand;

import java.util.List;

/**
 * This is a kind of factory to create and register the {@link IOperation}s to be performed on the
 * {@link IQueriedStore}.
 *
 * <p>It aims at optimizing the operations to retrieve the subpart of the data queried.
 */
public interface IStoreSearchBuilder {

	/**
	 * Add a unique index lookup to the planned search.
	 *
	 * @param partitionId Id of the partition of the store to search.
	 * @param operands Operands of the unique index lookup.
	 */
	void addUniqueIndexLookup(final int partitionId, IDictionaryOperand[] operands);

	/**
	 * Add a unique index range lookup to the planned search.
	 *
	 * @param partitionId Id of the partition of the store to search.
	 * @param operands Operands of the unique index lookup.
	 * @param rangeColumn Index of the field to search as a range.
	 */
	void addUniqueIndexRangeLookup(final int partitionId, IDictionaryOperand[] operands, int rangeColumn);

	/**
	 * Add a secondary index lookup to the planned search.
	 *
	 * @param partitionId Id of the partition of the store to search.
	 * @param operands Operands of the secondary index lookup.
	 */
	void addSecondaryIndexLookup(final int partitionId, IDictionaryOperand[] operands);

	/**
	 * Add a secondary index range lookup to the planned search.
	 *
	 * @param partitionId Id of the partition of the store to search.
	 * @param operands Operands of the secondary index lookup.
	 * @param rangeColumn Index of the field to search as a range.
	 */
	void addSecondaryIndexRangeLookup(final int partitionId, IDictionaryOperand[] operands, int rangeColumn);

	/**
	 * Add a disjoined (inside a specific field) unique index lookup to the planned search.
	 *
	 * @param partitionId Id of the partition of the store to search.
	 * @param operands Disjoined operands of the unique index lookup.
	 */
	void addDisjoinedUniqueIndexLookup(final int partitionId, List<IDictionaryOperand[]> operands);

	/**
	 * Add a disjoined (inside a specific field) unique index range lookup to the planned search.
	 *
	 * @param partitionId Id of the partition of the store to search.
	 * @param operands Disjoined operands of the unique index range lookup.
	 * @param rangeColumns Index of the fields to search as ranges.
	 */
	void addRangeDisjoinedUniqueIndexLookup(
			final int partitionId,
			List<IDictionaryOperand[]> operands,
			int[] rangeColumns);

	/**
	 * Add a disjoined (inside a specific field) secondary index lookup to the planned search.
	 *
	 * @param partitionId Id of the partition of the store to search.
	 * @param operands Disjoined operands of the secondary index lookup.
	 */
	void addDisjoinedSecondaryIndexLookup(final int partitionId, List<IDictionaryOperand[]> operands);

	/**
	 * Adds a disjoined (inside a specific field) secondary index range lookup to the planned search.
	 *
	 * @param partitionId Id of the partition of the store to search.
	 * @param operands Operands of the secondary index range lookup operations.
	 * @param rangeColumns Indices of the fields to be searched as ranges. For each inner list
	 *     {@code operands[i]}, the field {@code rangeColumns[i]} on which the range lookup is
	 *     performed.
	 */
	void addRangeDisjoinedSecondaryIndexLookup(
			final int partitionId,
			List<IDictionaryOperand[]> operands,
			int[] rangeColumns);

	/**
	 * Add the deny scanning of a field to the planned search.
	 *
	 * @param partitionId Id of the partition of the store to search.
	 * @param operand Operand of the Field Scan.
	 */
	void addFieldScan(final int partitionId, IOperand operand);

	/**
	 * Add the handling of all rows if possible to the search. This can be used when there is a column
	 * where all operations can be used.
	 *
	 * @param partitionId Id of the partition of the store to search.
	 * @param operand Operand of the all partition filtering.
	 */
	void addAllPartitionSelection(final int partitionId, final IDictionaryOperand operand);

	/**
	 * Add a condition of attribute scan.
	 *
	 * @param condition Condition matched on the store.
	 */
	void addConditionScan(ICondition condition);

	/** Remove redundants lookups operations. */
	void removeRedundants();

	/** Build the content searching operations. */
	void buildContentOperations();

	/**
	 * Get the selectivity of the planned search.
	 *
	 * @return Selectivity of the search.
	 */
	Selectivity getSelectivity();

	/**
	 * Build the operation.
	 *
	 * @param availablePartitions All partitioners availables
	 * @return Operation to search into the store.
	 */
	IOperation build(ITreeStoreNode[] availablePartitions);

	/**
	 * Get the operation used to filter the content of the store given indexes. These operations should
	 * be executed after {@link #build(ITreeStoreNode[])}.
	 *
	 * @return The planned search for each partition of the store.
	 */
	List<IPartitionContentOperation> getContentOperation();
}
