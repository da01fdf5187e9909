package com.ixdaro.database.internal.query.resultconverter;

import com.ixdaro.database.internal.query.AggregateQueryResult;
import com.ixdaro.database.internal.query.PointAggregateStore;
import com.ixdaro.database.internal.query.ResultToPointAggregateStoreConversionUtil;
import com.ixdaro.database.internal.query.resolution.IResolvedAggregatedElement;
import com.ixdaro.database.internal.query.resolution.IResolvedSelectionField;
import com.ixdaro.database.internal.query.resolution.IResultModel;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

/**
 * Utility class acting as a temporary holder for the computation of the {@link
 * AggregateQueryResult}.
 * <p>TransientResult contains each partition result within its own {@link AggregateQueryResult}.
 *
 * <p>The {@link TransientResult} creates the {@link PointAggregateStore} and
 * {@link AggregateQueryResult} of a partition automatically.
 */
@SuppressWarnings({"squid:S2175", "resource"})
public class TransientResult<
    S extends IResolvedSelectionField,
    A extends IResolvedAggregatedElement> {

  // Filled lazily by getAggregateQueryResult, keyed by partition id. A partition that was never
  // requested has no entry, so an untouched TransientResult yields an empty map.
  private final Map<Integer, AggregateQueryResult> resultsPerPartition = new HashMap<>();

  private final IResultModel<S, A> resultModel;

  private final int resultChunkSize;

  private final Supplier<? extends IRetrievalResultTracker> trackerSupplier;

  public TransientResult(
      IResultModel<S, A> resultModel,
      int resultChunkSize,
      Supplier<? extends IRetrievalResultTracker> trackerSupplier) {
    this.resultModel = resultModel;
    this.resultChunkSize = resultChunkSize;
    this.trackerSupplier = trackerSupplier;
  }

  /**
   * Returns the {@link PointAggregateStore} for this partition. If nothing has been recorded in
   * this partition, a new {@link PointAggregateStore} is created and stored for later by the
   * TransientResult.
   *
   * @param partitionId The partition to get the PointAggregateStore from
   * @return an existing or new PointAggregateStore
   */
  public PointAggregateStore getPointAggregateStore(final int partitionId) {
    // The first call for a partition creates its result and store. Later calls return that same
    // store, so all writes for one partition land in one place.
    return getAggregateQueryResult(partitionId).getPointAggregateStore();
  }

  /**
   * Returns the stored {@link AggregateQueryResult} in each partition. This map contains all
   * partitions id recorded with {@link #getPointAggregateStore(int)}.
   *
   * @return the {@link AggregateQueryResult}s per partition id.
   */
  public Map<Integer, AggregateQueryResult> getResultsByPartition() {
    // This is the live map rather than a snapshot. Partitions requested after this call still
    // appear in it.
    return resultsPerPartition;
  }

  private AggregateQueryResult getAggregateQueryResult(final int partitionId) {
    // computeIfAbsent builds at most one result per partition id. Every result created here shares
    // this instance's model, chunk size and tracker supplier.
    return resultsPerPartition.computeIfAbsent(
        partitionId,
        id ->
            ResultToPointAggregateStoreConversionUtil.createNewAggregateQueryResult(
                resultModel, resultChunkSize, trackerSupplier));
  }

  /** The factory to create a {@link TransientResult}. */
  @RequiredArgsConstructor
  public static class TransientResultFactory<
      S extends IResolvedSelectionField, A extends IResolvedAggregatedElement> {

    private final IResultModel<S, A> resultModel;
    private final int resultChunkSize;
    private final Supplier<? extends IRetrievalResultTracker> trackerSupplier;

    public TransientResult<S, A> createTransientResult() {
      // Each call returns a new, empty TransientResult. Tasks therefore never share partition
      // maps.
      return new TransientResult<>(resultModel, resultChunkSize, trackerSupplier);
    }
  }
}
