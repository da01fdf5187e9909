package com.ixdaro.database.datastore.private_.query.plan.impl;

import com.ixdaro.database.datastore.private_.IRecordSetView;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.partitioning.select.impl.PositionMultiplePartitionSelector;
import com.ixdaro.database.datastore.private_.query.impl.OperandCaster;
import com.ixdaro.database.datastore.private_.query.plan.ICompiledPartitionContentOperation;
import com.ixdaro.database.datastore.private_.query.plan.condition.IDictionaryOperand;
import com.ixdaro.database.datastore.private_.query.plan.condition.IOperand;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.query.plan.impl.ResultMerger;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.select.IPartitionSelector;
import com.ixdaro.tech.records.api.IRecordFormat;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.TIntSet;

import jakarta.annotation.Nullable;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * Operation that defines how to filter rows by looking up the values of a field in the records of a partition.
 */
public class FieldLookupCompiledOperation implements ICompiledPartitionContentOperation {

	/**
	 * The index of the field on which to restrict the search.
	 */
	protected final int fieldIndex;
	/**
	 * The operand extractor for the comparison to suitable values for the field.
	 */
	protected final IOperand extractor;
	/**
	 * Whether the field is dictionarized or not.
	 */
	protected final boolean dictionarized;
	/**
	 * The limit of records to retrieve.
	 */
	final protected int limit;
	/**
	 * The physical type of data in the field.
	 */
	final protected int physicalType;

	/**
	 * Constructor.
	 *
	 * @param fieldIndex      The index of the field on which to restrict the search.
	 * @param fieldType       Field type.
	 * @param valuesExtractor The extractor used to get the values to look for in the field.
	 * @param limit           The limit of records to retrieve.
	 */
	public FieldLookupCompiledOperation(final int fieldIndex, final int fieldType,
										final IOperand valuesExtractor, final int limit) {
		// The field type is split once here: dictionarized selects the position-based search path,
		// and physicalType selects the value check in checkType.
		this.dictionarized = Types.isDictionarized(fieldType);
		this.physicalType = Types.getPhysicalType(fieldType);
		this.fieldIndex = fieldIndex;
		this.extractor = valuesExtractor;
		this.limit = limit;
	}

	public int getFieldPosition() {
		return this.fieldIndex;
	}

	@Override
	public IBitmap search(final IStorePartitionView target,
						  final IBitmap currentRows,
						  final Map<String, Object> parameters) {
		final IRecordSetView recordSet = target.getRecords();
		// Operands that cannot match return an empty bitmap before any value or position is
		// extracted.
		if (!this.extractor.canMatch(parameters)) {
			return ResultMerger.createEmptyBitmap();
		}

		if (this.dictionarized) {
			// For a dictionarized field the extractor must be an IDictionaryOperand, otherwise
			// this cast throws ClassCastException.
			final IDictionaryOperand dictionaryExtractor = (IDictionaryOperand) this.extractor;
			final TIntSet positions = dictionaryExtractor.getPositions(parameters);
			// Empty positions are handled here because findRowsInRecordSet asserts a non-empty
			// value set.
			if (!positions.isEmpty()) {
				return this.findRowsInRecordSet(recordSet, convertToSet(positions), currentRows);
			} else {
				return ResultMerger.createEmptyBitmap();
			}
		} else {
			final Set<Object> values = extractor.getValue(parameters);
			// Values are checked against the physical type before any lookup. An exception from
			// the cast function propagates to the caller.
			checkType(values);
			// Whether the condition is known to match all rows (true) or none (false), null if unknown
			final Boolean isDiscardedByFilter = getConditionResult(values);

			// A non-null result is passed as allRowsMatching: true keeps all rows, false yields an
			// empty bitmap.
			if (isDiscardedByFilter != null) {
				// The filter can be known as to be matching or discarding everything
				return computeConstantResult(currentRows, recordSet, values, isDiscardedByFilter);
			} else {
				// The result cannot be known in advance, look up the rows.
				return this.findRowsInRecordSet(recordSet, values, currentRows);
			}
		}
	}

	/**
	 * Check that the values extracted by {@link #extractor} for this field are coherent with its physical type.
	 *
	 * @param values The values to check.
	 */
	protected void checkType(final Set<Object> values) {
		// Physical types not listed here throw. 128 is accepted without a check.
		switch (this.physicalType) {
			case 48:
				checkTypeWithChecker(values, OperandCaster::castInt);
				break;
			case 144:
				checkTypeWithChecker(values, OperandCaster::castString);
				break;
			case 0:
				checkTypeWithChecker(values, OperandCaster::castBoolean);
				break;
			case 64:
				checkTypeWithChecker(values, OperandCaster::castLong);
				break;
			case 96:
				checkTypeWithChecker(values, OperandCaster::castDouble);
				break;
			case 80:
				checkTypeWithChecker(values, OperandCaster::castFloat);
				break;
			case 128:
				// No check for this type
				break;
			default:
				throw new IxdaRoRuntimeException("The type of the field is incorrect");
		}
	}

	private static void checkTypeWithChecker(final Set<Object> values,
											 final UnaryOperator<Object> checker) {
		// Null values are not checked, and the cast result is discarded. The call is made only for
		// the exception it may throw.
		values.forEach(value -> {
			if (value != null) {
				checker.apply(value);
			}
		});
	}

	/**
	 * Compute the result of the operation given that it is known whether the condition holds for all rows or for
	 * none.
	 *
	 * @param currentRows     The current series of rows matching the condition.
	 * @param recordSet       The record set of the partition.
	 * @param values          The values tested.
	 * @param allRowsMatching Whether all rows match the condition or not.
	 * @return The resulting row series.
	 */
	protected IBitmap computeConstantResult(final IBitmap currentRows,
											final IRecordSetView recordSet,
											final Set<Object> values,
											final boolean allRowsMatching) {
		if (allRowsMatching) {
			// With no current restriction, the values are still looked up so that the limit
			// applies over the whole record set. Otherwise the current rows are only cut down to
			// the limit.
			if (currentRows == null) {
				return this.findRowsInRecordSet(recordSet, values, currentRows);
			} else {
				// Return the current rows with limit restriction
				return ResultMerger.limitRows(currentRows, this.limit);
			}
		} else {
			return ResultMerger.createEmptyBitmap();
		}
	}

	/**
	 * Tells whether the condition with the given values is known to match all rows or no row:
	 * <ul>
	 * <li> null : it cannot be known in advance
	 * <li> true : all the rows match (no values other than true and false exist for a boolean field)
	 * <li> false : no rows match (there are no values)
	 * </ul>
	 *
	 * @param values The values to compare.
	 * @return The constant result of the condition, or {@code null} if unknown.
	 */
	@Nullable
	protected Boolean getConditionResult(final Set<Object> values) {
		// Empty values give false, so search returns an empty bitmap and never calls
		// findRowsInRecordSet with an empty set. For physical type 0, a set of exactly two values
		// gives true.
		if (values.isEmpty()) {
			return false;
		} else if (this.physicalType == 0 &&
				values.size() == 2) {
			return true;
		} else {
			return null;
		}
	}

	protected Set<Object> convertToSet(final TIntSet positions) {
		final TIntIterator iterator = positions.iterator();
		// Positions are boxed to Integer so the dictionarized path can reuse findRowsInRecordSet.
		// For example, positions {3, 7} become {Integer 3, Integer 7}.
		final Set<Object> values = new HashSet<>(positions.size());
		while (iterator.hasNext()) {
			values.add(iterator.next());
		}
		return values;
	}

	/**
	 * Performs the actual retrieval of the matching rows, up to {@link #limit}.
	 * <p>
	 * A single value is looked up with an equality search, several values with a set search.
	 *
	 * @param recordSet   The store partition records.
	 * @param values      The values to use to find the rows.
	 * @param currentRows The series of rows where the search happens if it is to be restricted.
	 * @return The series of matching rows.
	 */
	protected IBitmap findRowsInRecordSet(
			final IRecordSetView recordSet,
			final Set<Object> values,
			final IBitmap currentRows) {
		// Checked only when assertions are enabled; both callers in search return early on empty
		// input.
		assert !values.isEmpty() : "It is not allow to find rows in an empty set";
		if (values.size() == 1) {
			return recordSet.findRowsEqualTo(this.fieldIndex, values.iterator().next(), currentRows, this.limit);
		} else {
			return recordSet.findRowsInSet(this.fieldIndex, values, currentRows, this.limit);
		}
	}

	@Override
	public IPartitionSelector extractPartitionSelector(
			IPartitioning baseStorePartitioning,
			IRecordFormat recordFormat
	) {
		// Partitions can be skipped only when the partitioning supports it on this single field.
		// Null means no partition selector is produced.
		if (baseStorePartitioning.canSkipPartitions(new int[] {this.fieldIndex})) {

			// The partitioning field is expected to be dictionarized
			assert Types.isDictionarized(recordFormat.getType(this.fieldIndex));
			// These assertions run only with -ea. Without them, a non-dictionary extractor fails
			// at the cast below with ClassCastException.
			assert extractor instanceof IDictionaryOperand;
			return new PositionMultiplePartitionSelector(
					(IDictionaryOperand) extractor,
					baseStorePartitioning,
					this.fieldIndex
			);
		} else {
			return null;
		}
	}

	@Override
	public boolean isContentOperation() {
		return true;
	}

	@Override
	public String toString() {
		return "FieldLookupCompiledOperation [" +
				"fieldIndex=" + this.fieldIndex +
				", extractor=" + this.extractor +
				", dictionarized=" + this.dictionarized +
				", limit=" + this.limit +
				", physicalType=" + this.physicalType +
				']';
	}


}
