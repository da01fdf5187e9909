package com.ixdaro.database.datastore.private_.record;

/**
 * Data of a single field is queried from all records one by one.
 * 
 *
 * @see IProcedure
 * @see IRecordProcedure
 */
public interface ISingleFieldRecordProcedure extends IRecordProcedure {

	/**
	 * @return whether this {@link ISingleFieldRecordProcedure} supports processing of null values or not
	 */
	public boolean supportsNulls();

	/**
	 * Optimization:<br>
	 * Very often, for performance reason, queries are by condition and many rows must match the condition.
	 * Because all tuples are independent in a {@link IStorePartitionView store}, we know that if the calculation method
	 * has a constant return value for the given information available, every tuple tested will match the same way.
	 * 
	 * <br>Each time every call is done for the same value, it is pointless to test it on every tuple: so it is returned
	 * here to avoid unnecessary computing.
	 * 
	 * @return constant match, if any, null otherwise
	 */
	public Boolean getConstantMatch();
}
