/*
 * Turns Arrow record batches returned by BigQuery into aggregate query results split by partition.
 * Each batch goes through appendArrowBatch, which sizes a shared coordinate buffer and hands it to
 * a per-batch BatchConverter. That converter first maps every selection column, row by row, to
 * dictionary ids. Then, for each row, it finds the partition, registers the coordinate tuple in
 * that partition's point list and copies or merges the aggregate columns into the matching target
 * row. Results accumulate in the ConversionBuffer and must be drained with
 * getAggregateQueryResultByPartition before the next batch is appended, since appending to a
 * non-empty buffer throws.
 */
package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.bigquery.private_.arrow.ArrowArrayReader;
import com.ixdaro.database.bigquery.private_.arrow.ArrowCustomReaderConfigurer;
import com.ixdaro.database.internal.query.AggregateQueryResult;
import com.ixdaro.database.internal.query.AggregateQueryResultStats;
import com.ixdaro.database.internal.query.PointAggregateStore;
import com.ixdaro.database.internal.query.ResultToPointAggregateStoreConversionUtil;
import com.ixdaro.database.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.database.sql.internal.query.resolution.SqlColumn;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedAggregatedElement;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultColumn;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding;
import com.ixdaro.tech.aggregation.internal.store.impl.AggregateStoreBindingCompiler;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.arrow.internal.read.ArrowReaderUtils;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.concurrency.api.interrupt.IInterruptionChecker;
import com.ixdaro.tech.concurrency.api.interrupt.PeriodicInterruptionChecker;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;
import com.ixdaro.tech.core.internal.index.Bits;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.IFixedLengthIntegerArrayDictionary;
import com.ixdaro.tech.partitioning.internal.IPartitionMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.dictionary.Dictionary;

/**
 * Converter between an {@link VectorSchemaRoot} to an {@link AggregateQueryResult}.
 */
public class ArrowToAggregateQueryResultConverter {
    private final SqlResultModel resultModel;
    private final Supplier<? extends IRetrievalResultTracker> trackerSupplier;
    private final IPartitionMapper resultPartitionMapper;
    private final int resultChunkSize;
    /**
     * Reused across batches: the coordinate arrays are only reallocated when a batch has more rows
     * than they hold, and the per-partition results are cleared on each drain.
     */
    private final ConversionBuffer conversionBuffer;

    /**
     * Constructor.
     *
     * @param resultModel the result's model
     */
    public ArrowToAggregateQueryResultConverter(
            SqlResultModel resultModel,
            int chunkSize,
            Supplier<? extends IRetrievalResultTracker> trackerSupplier,
            IPartitionMapper resultPartitionMapper) {
        this.resultModel = resultModel;
        this.trackerSupplier = trackerSupplier;
        this.resultPartitionMapper = resultPartitionMapper;
        this.resultChunkSize = chunkSize;
        // One coordinate column per selection field; the row capacity is set later, by
        // appendArrowBatch through ensureCapacity.
        this.conversionBuffer = new ConversionBuffer(this.resultModel.getSelectionFields().size());
    }

    /**
     * Returns the result buffered by this instance, then resets it.
     *
     * @return the buffered result, per partition
     */
    public Map<Integer, AggregateQueryResult> getAggregateQueryResultByPartition() {
        // Copying before reset matters: reset clears the buffered map in place, so returning that
        // map directly would hand the caller an empty map. The copy is unmodifiable and keyed by
        // partition id.
        final Map<Integer, AggregateQueryResult> result =
                Map.copyOf(conversionBuffer.getAggregateQueryResultByPartition());
        this.conversionBuffer.reset();
        return result;
    }

    /**
     * Appends an Arrow array to the buffered result.
     *
     * @param vectors a vector schema root with a vector for each column of the result model
     * @param stats consumer interface to capture time taken by some stages of the AQR read process
     */
    public void appendArrowBatch(VectorSchemaRoot vectors, AggregateQueryResultStats stats) {
        // Enforces one batch per drain: a caller must call getAggregateQueryResultByPartition
        // between two appends, otherwise the previous batch's results are still buffered and this
        // throws.
        if (!conversionBuffer.getAggregateQueryResultByPartition().isEmpty()) {
            throw new IxdaRoRuntimeException("Arrow batches can be processed only one by one");
        }
        // Grows the shared coordinate buffer only when needed, e.g. a 1000-row batch followed by a
        // 500-row batch reuses the 1000-row arrays.
        conversionBuffer.ensureCapacity(vectors.getRowCount());
        BatchConverter.process(this, vectors, stats);
    }

    /**
     * Bound to getAggregateQueryResult of the enclosing converter, so BatchConverter can fetch or
     * create per-partition results without holding the buffer's map.
     */
    @FunctionalInterface
    private static interface AggregateResultAccessor {
        /**
         * Returns the AQR at {@code partitionId}, creating it if necessary. The point list of the
         * AQR will be resized to {@code capacity} if it was created.
         *
         * @param partitionId the id of the partition to get
         * @param capacity the desired capacity of the point list
         * @return the AQR for {@code partitionId}
         */
        AggregateQueryResult getResult(int partitionId, int capacity);
    }

    /** Class that does the conversion of a batch for {@link ArrowToAggregateQueryResultConverter}. */
    @RequiredArgsConstructor
    private static class BatchConverter {
        /**
         * Built with a check period of (1 << 12) - 1 = 4095, so contribute can call it on every
         * row.
         */
        private final IInterruptionChecker interruptionChecker =
                new PeriodicInterruptionChecker(/* checkPeriod= */ (1 << 12) - 1);

        private final VectorSchemaRoot vectors;
        private final SqlResultModel resultModel;
        private final Map<SanitizedColumnIdentifier, Integer> vectorPositions;
        /**
         * Shared buffer from ConversionBuffer, indexed [selection field][row]; it may be longer
         * than this batch, and only its first getRowCount entries per field belong to this batch.
         */
        private final int[][] dictionarizedCoordinates;
        private final IPartitionMapper resultPartitionMapper;
        private final AggregateResultAccessor aggregateStoreAccessor;

        /**
         * Order matters: contribute reads the ids written by dictionarizeFields, so every field
         * must be dictionarized for the whole batch before any row is contributed.
         */
        public static void process(
                ArrowToAggregateQueryResultConverter rootConverter,
                VectorSchemaRoot vectors,
                AggregateQueryResultStats stats) {
            final var converter =
                    new BatchConverter(
                            vectors,
                            rootConverter.resultModel,
                            getVectorPositions(vectors),
                            /* dictionarizedCoordinates= */ rootConverter
                                    .conversionBuffer
                                    .getDictionarizedCoordinates(),
                            rootConverter.resultPartitionMapper,
                            rootConverter::getAggregateQueryResult);
            stats.addRows(vectors.getRowCount());
            converter.dictionarizeFields(stats);
            converter.contribute(stats);
        }

        private int getPointSize() {
            return resultModel.getSelectionFields().size();
        }

        /**
         * Maps each Arrow vector's field name, wrapped in SanitizedColumnIdentifier, to its index
         * in the schema root, so result columns are found by name rather than by position.
         */
        private static Map<SanitizedColumnIdentifier, Integer> getVectorPositions(
                VectorSchemaRoot vectors) {
            return StreamUtil.ofIndexes(vectors.getFieldVectors())
                    .mapToObj(
                            // NB: SanitizedColumnIdentifiers are used in case
                            // of case-insensitivity
                            i ->
                                    Map.entry(
                                            new SanitizedColumnIdentifier(
                                                    vectors.getVector(i).getField().getName()),
                                            i))
                    .collect(StreamUtil.entriesToUnmodifiableMap());
        }

        /**
         * Uses the type of the first SQL column of each field; a field-specific reader from
         * ArrowCustomReaderConfigurer takes precedence over the generic typed reader. Reading and
         * dictionary mapping are timed separately into the stats.
         */
        private void dictionarizeFields(AggregateQueryResultStats stats) {
            final int end = getPointSize();
            for (int i = 0; i < end; i++) {
                final SqlResolvedSelectionField selectedField =
                        resultModel.getSelectionFields().get(i);
                final IFieldType localType = selectedField.getSqlColumns().get(0).getType();
                final int vectorIndex = getVectorIndex(selectedField);
                final FieldVector vector = vectors.getVector(vectorIndex);

                final var customReaderCreator =
                        ArrowCustomReaderConfigurer.getCustomReaderCreator(selectedField);
                final IPositionalReader reader;
                if (customReaderCreator == null) {
                    reader = getReader(List.of(vectorIndex), localType, Map.of());
                } else {
                    reader = customReaderCreator.apply(List.of(vector));
                }

                final IWritableDictionary<Object> dictionary = selectedField.getDictionary();
                final int[] fieldDictionarizedValues = dictionarizedCoordinates[i];
                // Each value becomes the id returned by the field's writable dictionary, stored in
                // column i of the shared buffer at the same row index that contribute later reads.
                for (int row = 0; row < vector.getValueCount(); row++) {
                    long start = System.nanoTime();
                    final Object value = reader.read(row);
                    stats.addRowReadingCpuTime(System.nanoTime() - start);
                    start = System.nanoTime();
                    fieldDictionarizedValues[row] = dictionary.map(value);
                    stats.addDictionarizeCpuTime(System.nanoTime() - start);
                }
            }
        }

        /**
         * Looks up the vector by the reference of the field's first result column; a missing
         * column fails fast with a NullPointerException naming the field alias and column.
         */
        private int getVectorIndex(SqlResolvedSelectionField selectedField) {
            final SqlResultColumn sqlColumn =
                    resultModel.getSqlResultColumn(selectedField).get(0);
            return Objects.requireNonNull(
                            vectorPositions.get(sqlColumn.getReference()),
                            () ->
                                    "No column in the result for %s with alias `%s`"
                                            .formatted(selectedField.getFieldAlias(), sqlColumn))
                    .intValue();
        }

        /**
         * Bindings are cached per partition for this batch only, because they wrap readers over
         * this batch's vectors.
         */
        private void contribute(AggregateQueryResultStats stats) {
            final Map<Integer, IAggregateStoreBinding> bindingsByPartition = new HashMap<>();
            // Scratch tuple for the current row; the reader wraps this exact array, so the two
            // must always be replaced together.
            int[] coordinates = new int[getPointSize()];
            ResultToPointAggregateStoreConversionUtil.IntArrayReader reader =
                    new ResultToPointAggregateStoreConversionUtil.IntArrayReader(coordinates);
            // total number of rows to be copied
            final int numRows = vectors.getRowCount();

            for (int sourceRowPos = 0; sourceRowPos < numRows; sourceRowPos++) {
                interruptionChecker.checkInterruption();
                // read coordinate
                for (int i = 0; i < coordinates.length; i++) {
                    coordinates[i] = dictionarizedCoordinates[i][sourceRowPos];
                }
                // The partition mapper reads the row's dictionarized coordinates through the
                // reader that wraps the scratch array.
                final int partitionId = resultPartitionMapper.getPartitionId(reader);
                // numRows as capacity only matters when the partition's result is created: it
                // presizes the store so that all rows of the batch fit even if every row lands in
                // one partition.
                final PointAggregateStore pointAggregateStore =
                        aggregateStoreAccessor.getResult(partitionId, numRows).getPointAggregateStore();
                // get the point list
                final IFixedLengthIntegerArrayDictionary pointList = pointAggregateStore.getPoints();

                // add the dictionarized coordinate to the pointList and get target position
                long start = System.nanoTime();
                // Returns the target row position packed together with flag bits;
                // contributeToAggregate unpacks both.
                final long targetRowPosWithFlags = pointList.mapWithFlags(coordinates);
                stats.addPointListContributingCpuTime(System.nanoTime() - start);

                // A fresh array here keeps the next row from overwriting a tuple that mapWithFlags
                // has taken; the reader is rebuilt because it still points at the old array.
                if (!Bits.isSet(targetRowPosWithFlags, 17179869184L)) {
                    // new line inserted, last written position taken by and old coordinate has
                    // changed
                    // (doesn't apply to first loop), hence a new array to store the coordinate of the
                    // next line.
                    coordinates = new int[getPointSize()];
                    reader = new ResultToPointAggregateStoreConversionUtil.IntArrayReader(coordinates);
                }

                // The first row of a partition in this batch binds that store's aggregate columns
                // to readers over the Arrow vectors; later rows of the same partition reuse the
                // binding.
                final IAggregateStoreBinding bindings =
                        bindingsByPartition.computeIfAbsent(
                                partitionId, partition -> bindArrowVectors(pointAggregateStore.getAggregates()));

                // copy the two rows
                start = System.nanoTime();
                contributeToAggregate(sourceRowPos, targetRowPosWithFlags, bindings);
                stats.addAggregateContributingCpuTime(System.nanoTime() - start);
            }
        }

        /**
         * Unpacks the target position from the packed long; the tested flag chooses copy, which
         * fills a new target row, or aggregate, which merges the source row into an existing one.
         */
        private void contributeToAggregate(
                int row, long targetRowPosWithFlags, IAggregateStoreBinding bindings) {
            final int targetPosition = Bits.unpack2(targetRowPosWithFlags);
            if (Bits.isSet(targetRowPosWithFlags, 8589934592L)) {
                /* new line in target -> copy aggregates */
                bindings.copy(row, targetPosition);
            } else {
                /* existing line in target -> update aggregates with inner groupby/aggregation */
                bindings.aggregate(row, targetPosition);
            }
        }

        /**
         * Builds one aggregation binding per store column, each fed by getColumnReader, then
         * compiles them into a single binding that copies or aggregates a whole row at once.
         */
        private IAggregateStoreBinding bindArrowVectors(IAggregateStore aggregateStore) {
            final int columnCount = aggregateStore.getColumnCount();
            final IAggregationBinding[] columnBindings = new IAggregationBinding[columnCount];
            for (int i = 0; i < columnCount; i++) {
                columnBindings[i] = aggregateStore.bindAggregates(getColumnReader(i), i);
            }
            return AggregateStoreBindingCompiler.getBinding(aggregateStore, columnBindings);
        }

        /**
         * Resolves the aggregated element at the same index as the store column, builds a reader
         * for each underlying SQL column, and lets the SQL aggregation combine them into the one
         * reader the store consumes. A missing column fails fast with a NullPointerException.
         */
        private IPositionalReader getColumnReader(int aggregationIndex) {
            final SqlResolvedAggregatedElement resolvedAggregation =
                    resultModel.getAggregatedElements().get(aggregationIndex);
            final List<IPositionalReader> arrowColumns =
                    resultModel.getSqlResultColumn(resolvedAggregation).stream()
                            .map(
                                    sqlColumn -> {
                                        final Integer position =
                                                Objects.requireNonNull(
                                                        vectorPositions.get(sqlColumn.getReference()),
                                                        () ->
                                                                "No column in the result for the underlying ref %s of %s"
                                                                        .formatted(
                                                                                sqlColumn,
                                                                                resolvedAggregation.getAggregatedElement().getName()));
                                        return getReader(List.of(position), sqlColumn.getType(), Map.of());
                                    })
                            .toList();
            return resolvedAggregation.getSqlAggregation().transformResultingColumn(arrowColumns);
        }

        /**
         * Array-typed fields get an ArrowArrayReader around the raw reader; every caller in this
         * class passes an empty dictionary map.
         */
        private IPositionalReader getReader(
                List<Integer> indices, IFieldType localType, Map<Long, Dictionary> dictionaryMap) {
            IPositionalReader reader = ArrowReaderUtils.getReader(vectors, indices, localType, dictionaryMap);
            if (localType.isArray()) {
                reader = new ArrowArrayReader(reader);
            }
            return reader;
        }
    }

    /**
     * Creates a new instance of AggregateQueryResult.
     *
     * @return the new instance
     */
    private AggregateQueryResult createNewAggregateQueryResult(int capacity) {
        // Builds an empty result from the model and chunk size, with a tracker from the supplier,
        // then presizes its point aggregate store to the requested capacity.
        final AggregateQueryResult created =
                ResultToPointAggregateStoreConversionUtil.createNewAggregateQueryResult(
                        resultModel, resultChunkSize, trackerSupplier);
        created.getPointAggregateStore().ensureCapacity(capacity);
        return created;
    }

    /**
     * Creates a partition's result on first use and returns the buffered one afterwards, so
     * capacity has no effect for a partition that already exists.
     */
    private AggregateQueryResult getAggregateQueryResult(int partitionId, int capacity) {
        return this.conversionBuffer
                .getAggregateQueryResultByPartition()
                .computeIfAbsent(partitionId, id -> createNewAggregateQueryResult(capacity));
    }

    /** Data class storing the buffers used by {@link ArrowToAggregateQueryResultConverter}. */
    @Getter
    private static class ConversionBuffer {
        private final int numSelectionFields;
        private final Map<Integer, AggregateQueryResult> aggregateQueryResultByPartition;
        /**
         * Allocated lazily by ensureCapacity rather than in the constructor.
         */
        private int[][] dictionarizedCoordinates;

        private ConversionBuffer(int numSelectionFields) {
            this.numSelectionFields = numSelectionFields;
            this.aggregateQueryResultByPartition = new HashMap<>();
        }

        /**
         * Only the results are cleared; the coordinate arrays are kept for reuse by the next
         * batch.
         */
        private void reset() {
            this.aggregateQueryResultByPartition.clear();
        }

        /**
         * Reallocates when absent or shorter than numRows and never shrinks. With zero selection
         * fields, only the first call allocates, an empty outer array. Old contents are dropped,
         * which is harmless because dictionarizeFields rewrites every row before contribute reads
         * it.
         */
        private void ensureCapacity(final int numRows) {
            if (this.dictionarizedCoordinates == null
                    || (numSelectionFields > 0 && this.dictionarizedCoordinates[0].length < numRows)) {
                this.dictionarizedCoordinates = new int[numSelectionFields][numRows];
            }
        }
    }
}
