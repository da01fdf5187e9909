package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.reference.IConcreteReference;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IMatchProcedure;
import com.ixdaro.tech.chunks.internal.query.plan.impl.ResultMerger;
import com.ixdaro.tech.concurrency.api.interrupt.PeriodicInterruptionChecker;

import java.util.function.Supplier;

/**
 * Compiled filter query only filtering a previous result based on a reference to another partition.
 *
 */
public class CompiledFilterPreviousResult {

	/**
	 * Prevents instantiation, since the class only exposes static methods and nested procedures.
	 */
	private CompiledFilterPreviousResult() {
		// nothing
	}

	/**
	 * Filters a previous container result using a reference path. The {@code targetRows} may be {@code null} if only the {@code null} references should be kept.
	 *
	 * @param ownerRows        the input previous query result
	 * @param targetRows       the target queried fields result
	 * @param reference        the reference allowing to go from {@code ownerRows} to the other partition
	 * @param targetPartition  the other partition that the reference references
	 * @param limit            the limit to apply on the returned value
	 * @param isOuterReference flag to indicate whether this is an outer reference
	 * @return the bitmap containing the selected rows
	 */
	public static IBitmap filterViaOwnReference(
			final IBitmap ownerRows,
			final IBitmap targetRows,
			final IConcreteReference reference,
			final IStorePartitionView targetPartition,
			final int limit,
			final boolean isOuterReference) {
		// A null input is treated like an empty one: both return a new empty bitmap, never
		// ownerRows itself.
		if (ownerRows == null) {
			return ResultMerger.createEmptyBitmap();
		}

		final int maxValue = ownerRows.getLast();
		// An empty owner bitmap reports a negative last row; returning early avoids sizing a
		// bitmap from it.
		if (maxValue < 0) {
			return ResultMerger.createEmptyBitmap();
		}

		// Only owner rows are ever set in the result, so the highest owner row plus one is enough
		// room; for example, a last owner row of 9 gives room for rows 0 to 9.
		final IBitmap result = ResultMerger.createEmptyBitmap(maxValue + 1);

		// A limit of 0 means no limit. The unlimited procedures always return true, while the
		// limited ones return false once limit rows have been kept, which ends forEachBit early.
		if (isOuterReference) {

			// Every owner row keeps an absent reference here, so the input bitmap itself is
			// returned rather than a copy, and the caller then shares it with ownerRows.
			if (targetPartition == null) {
				// The owner container has no references columns, the referenced partition should not exist
				return ownerRows;
			}

			if (targetRows == null || targetRows.isEmpty()) {
				// Nothing matches, so keep NOTHING. i.e must have a null reference
				ownerRows.forEachBit(
						limit == 0 ?
								new ReferenceNothingSearch(
										reference,
										targetPartition,
										result) :
								new ReferenceNothingLimitSearch(
										reference,
										targetPartition,
										result,
										limit));
			} else {
				ownerRows.forEachBit(
						limit == 0 ?
								new SearchFilteredOuterReference(
										reference,
										targetPartition,
										targetRows,
										result) :
								new LimitSearchFilteredOuterReference(
										reference,
										targetPartition,
										targetRows,
										result,
										limit));
			}
		} else {
			if (targetPartition == null || targetRows == null || targetRows.isEmpty()) {
				// This container is empty, or nothing matches, so keep NOTHING
				return ResultMerger.createEmptyBitmap();
			} else {
				ownerRows.forEachBit(
						limit == 0 ?
								new SearchFilteredReference(
										reference,
										targetPartition,
										targetRows,
										result) :
								new LimitSearchFilteredReference(
										reference,
										targetPartition,
										targetRows,
										result,
										limit));
			}
		}

		return result;
	}

	/**
	 * Keeps only owner rows whose reference points nowhere, visiting every owner row.
	 */
	protected static class ReferenceNothingSearch implements IMatchProcedure {
		protected final IConcreteReference reference;
		protected final IStorePartitionView targetPartition;
		protected final IBitmap result;
		protected final PeriodicInterruptionChecker interruptionChecker;

		public ReferenceNothingSearch(
				final IConcreteReference source,
				final IStorePartitionView targetPartition,
				final IBitmap result) {
			this.reference = source;
			this.targetPartition = targetPartition;
			this.result = result;
			// Interruption is checked through this periodic checker rather than on every row, and
			// the limited subclass inherits it.
			this.interruptionChecker = new PeriodicInterruptionChecker(4095);
		}

		@Override
		public boolean match(final int row) {
			interruptionChecker.checkInterruption();

			if (reference.getReferencedRow(targetPartition, row) == IConcreteReference.NO_REFERENCE) {
				result.set(row);
			}
			return true;
		}
	}

	protected static class ReferenceNothingLimitSearch extends ReferenceNothingSearch {
		protected int limit;
		protected int accepted;

		public ReferenceNothingLimitSearch(
				final IConcreteReference source,
				final IStorePartitionView targetPartition,
				final IBitmap result,
				final int limit) {
			super(source, targetPartition, result);

			this.limit = limit;
		}

		@Override
		public boolean match(final int row) {
			interruptionChecker.checkInterruption();

			if (reference.getReferencedRow(targetPartition, row) == IConcreteReference.NO_REFERENCE) {
				result.set(row);
				accepted++;
			}
			// Rows without a match do not count toward the limit; once limit rows are kept this
			// returns false to end the iteration.
			return accepted < limit;
		}
	}

	protected static class SearchFilteredReference implements IMatchProcedure {
		protected final IConcreteReference reference;
		protected final IStorePartitionView targetPartition;
		protected final IBitmap searchIn;

		protected final IBitmap result;

		public SearchFilteredReference(
				final IConcreteReference source,
				final IStorePartitionView targetPartition,
				final IBitmap searchIn,
				final IBitmap result) {
			this.reference = source;
			this.targetPartition = targetPartition;
			this.searchIn = searchIn;
			this.result = result;
		}

		@Override
		public boolean match(final int row) {
			final int referencedRow = reference.getReferencedRow(targetPartition, row);
			// A row is kept only when the row it references is set in searchIn.
			if (searchIn.get(referencedRow)) {
				result.set(row);
			}
			return true;
		}
	}

	protected static class LimitSearchFilteredReference implements IMatchProcedure {
		protected final IConcreteReference reference;
		protected final IStorePartitionView targetPartition;
		protected final IBitmap searchIn;

		protected final IBitmap result;

		protected final int limit;
		protected int accepted;

		protected final PeriodicInterruptionChecker interruptionChecker;

		public LimitSearchFilteredReference(
				final IConcreteReference source,
				final IStorePartitionView targetPartition,
				final IBitmap searchIn,
				final IBitmap result,
				final int limit) {
			this.reference = source;
			this.targetPartition = targetPartition;
			this.searchIn = searchIn;
			this.result = result;
			this.limit = limit;
			this.interruptionChecker = new PeriodicInterruptionChecker(4095);
			this.accepted = 0;
		}

		@Override
		public boolean match(final int row) {
			interruptionChecker.checkInterruption();

			final int referencedRow = reference.getReferencedRow(targetPartition, row);

			if (searchIn.get(referencedRow)) {
				result.set(row);
				accepted++;
			}

			return accepted < limit;
		}
	}

	protected static class SearchFilteredOuterReference extends SearchFilteredReference {

		public SearchFilteredOuterReference(
				final IConcreteReference source,
				final IStorePartitionView targetPartition,
				final IBitmap searchIn,
				final IBitmap result) {
			super(source, targetPartition, searchIn, result);
		}

		@Override
		public boolean match(final int row) {
			final int referencedRow = reference.getReferencedRow(targetPartition, row);

			// Outer semantics keep a row with no reference as well as a row whose target is in
			// searchIn.
			if (referencedRow == IConcreteReference.NO_REFERENCE
					|| searchIn.get(referencedRow)) {
				result.set(row);
			}

			return true;
		}

	}

	/**
	 * This works like the outer search but stops after limit kept rows; accepted and the
	 * interruption checker come from the parent class.
	 */
	protected static class LimitSearchFilteredOuterReference extends LimitSearchFilteredReference {

		public LimitSearchFilteredOuterReference(
				final IConcreteReference source,
				final IStorePartitionView targetPartition,
				final IBitmap searchIn,
				final IBitmap result,
				final int limit) {
			super(source, targetPartition, searchIn, result, limit);
		}

		@Override
		public boolean match(final int row) {
			interruptionChecker.checkInterruption();

			final int referencedRow = reference.getReferencedRow(targetPartition, row);
			if (referencedRow == IConcreteReference.NO_REFERENCE
					|| searchIn.get(referencedRow)) {
				result.set(row);
				accepted++;
			}

			return accepted < limit;
		}
	}

	/**
	 * Fetches, for each owner row, the row it references in the target partition into the result.
	 *
	 * @param ownerRows       the owner container rows
	 * @param source          the reference allowing to go from {@code ownerRows} to the other partition
	 * @param targetPartition the other partition that the reference references
	 * @param result          supplier of the bitmap receiving the referenced rows
	 */
	public static void searchIncomingReference(
			final IBitmap ownerRows,
			final IConcreteReference source,
			final IStorePartitionView targetPartition,
			final Supplier<IBitmap> result) {
		// With no owner rows, fetchReferencedRow is never called, so nothing is requested from the
		// supplier.
		if (ownerRows == null || ownerRows.isEmpty()) {
			return;
		}

		ownerRows.forEachBit(new SearchIncomingReference(
				source,
				targetPartition,
				result));
	}

	protected static class SearchIncomingReference implements IMatchProcedure {
		protected final IConcreteReference reference;
		protected final IStorePartitionView targetPartition;

		protected final Supplier<IBitmap> result;

		public SearchIncomingReference(
				final IConcreteReference source,
				final IStorePartitionView targetPartition,
				final Supplier<IBitmap> result) {
			this.reference = source;
			this.targetPartition = targetPartition;
			this.result = result;
		}

		@Override
		public boolean match(final int row) {
			// The supplier is handed over unchanged for each row, leaving it to fetchReferencedRow
			// to obtain and fill the target bitmap.
			reference.fetchReferencedRow(targetPartition, row, result);
			return true;
		}
	}
}
