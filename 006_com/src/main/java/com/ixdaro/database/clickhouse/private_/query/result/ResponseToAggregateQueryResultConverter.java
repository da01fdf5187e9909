/*
 * Converts a ClickHouse response into aggregate query results. appendResponse builds one reader
 * per selection field (points) and one per aggregated element (measures), and passes them to the
 * inherited doAppend. All these readers share a single record wrapper. advanceInResult moves that
 * wrapper to the next ClickHouse record, so every reader reads the same current row. Each
 * appendResponse call replaces the wrapper and the row iterator, so advanceInResult only works
 * after a response has been appended.
 */
package com.ixdaro.database.clickhouse.private_.query.result;

import com.ixdaro.database.clickhouse.internal.query.reader.IClickhouseRecordReader;
import com.ixdaro.database.clickhouse.private_.query.agg.ClickhouseRecordSingleReader;
import com.ixdaro.database.clickhouse.private_.query.agg.ClickhouseRecordWrapper;
import com.ixdaro.database.commons.internal.query.AResultToAggregateQueryResultConverter;
import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedAggregatedElement;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultColumn;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.store.part.IPartitionMapper;
import com.clickhouse.client.ClickHouseResponse;
import com.clickhouse.data.ClickHouseRecord;
import com.selsaren.chunk.IArrayReader;
import com.quartetfs.biz.pivot.query.aggregates.IRetrievalResultTracker;

import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Implementation of {@link AResultToAggregateQueryResultConverter} for {@link ClickHouseResponse Clickhouse responses}.
 */
public class ResponseToAggregateQueryResultConverter
	extends AResultToAggregateQueryResultConverter<
			SqlResolvedSelectionField, SqlResolvedAggregatedElement> {

	/** Result model associated to the query. */
	private final SqlResultModel resultModel;

	/** Wrapper for the Clickhouse rows. */
	private ClickhouseRecordWrapper recordWrapper = null;
	/** Clickhouse rows. */
	private Iterator<ClickHouseRecord> response;

	/**
	 * Constructor.
	 *
	 * @param resultModel          Result model associated to the query.
	 * @param resultChunkSize      Maximum size of the result arrays.
	 * @param trackerSupplier      Supplier for the result tracker.
	 * @param resultPartitionMapper Partition mapper of the result store.
	 */
	public ResponseToAggregateQueryResultConverter(
			SqlResultModel resultModel,
			int resultChunkSize,
			Supplier<? extends IRetrievalResultTracker> trackerSupplier,
			IPartitionMapper resultPartitionMapper) {
		super(resultChunkSize, trackerSupplier, resultPartitionMapper);
		this.resultModel = resultModel;
	}

	/**
	 * Appends the response in the result stores of the converter.
	 * @param response cursor to the Clickhouse response
	 */
	public void appendResponse(final ClickHouseResponse response) {
		final ResponseReaderFactory readerFactory = new ResponseReaderFactory(response);
		// A new wrapper is created for each response, and every reader built below holds this same
		// instance, so setting its record once updates what all readers see.
		this.recordWrapper = new ClickhouseRecordWrapper();
		// The iterator must be assigned before doAppend runs, because advanceInResult pulls rows
		// from it.
		this.response = response.records().iterator();
		final List<IArrayReader> pointReaders =
			resultModel.getSelectionFields()
				.stream()
				.map(f -> resolvePointReader(readerFactory, recordWrapper, f))
				.collect(Collectors.toUnmodifiableList());
		final List<IArrayReader> measureReaders =
			resultModel.getAggregatedElements()
				.stream()
				.map(f -> resolveMeasureReader(readerFactory, recordWrapper, f))
				.collect(Collectors.toUnmodifiableList());

		// Point readers follow the order of the model's selection fields, and measure readers
		// follow the order of its aggregated elements.
		doAppend(pointReaders, measureReaders);
	}


	@Override
	protected boolean advanceInResult() {
		// Both fields stay null until appendResponse has run, so a call before any response ends
		// in an IllegalStateException.
		if (recordWrapper != null && response != null) {
			boolean hasNext = response.hasNext();
			// When no record is left, the wrapper keeps the last row and only false is returned.
			if (hasNext) {
				recordWrapper.setClickhouseRecord(this.response.next());
			}
			return hasNext;
		} else {
			throw new IllegalStateException("");
		}
	}

	private IArrayReader resolvePointReader(
		final ResponseReaderFactory readerFactory,
		final ClickhouseRecordWrapper recordWrapper,
		final SqlResolvedSelectionField selectionField
	) {
		final List<SqlResultColumn> sqlColumns = resultModel.getSqlResultColumn(selectionField);

        // A single-column reader is built per point, so a field mapped to several SQL columns is
        // rejected; with an empty column list, the get(0) below throws instead.
        if (sqlColumns.size() > 1) {
            throw new IxdaRoRuntimeException(
                    "Cannot retrieve a vectorized selection field in an aggregated query: " + selectionField
            );
        }

        final SqlResultColumn sqlColumn = sqlColumns.get(0);
        // The reader reads only the column's reference and type, plus any custom creator attached
        // to this selection field.
        final IClickhouseRecordReader reader = readerFactory.createReader(
                List.of(sqlColumn.getReference()),
                sqlColumn.getType(),
                ResponseReaderFactory.getCustomReaderCreator(selectionField)
        );
        return new ClickhouseRecordSingleReader(recordWrapper, reader);

    }

    private IArrayReader resolveMeasureReader(
		final ResponseReaderFactory readerFactory,
		final ClickhouseRecordWrapper recordWrapper,
		final SqlResolvedAggregatedElement aggregatedElement
    ) {
		// An aggregation can span several SQL columns; there is one raw reader per column.
		final List<IArrayReader> readers =
			resolveMeasureRawReaders(readerFactory, recordWrapper, aggregatedElement);

		final ISqlAggregation sqlAggregation = aggregatedElement.getSqlAggregation();
		// The aggregation combines its raw readers into the one reader that the measure exposes.
		return sqlAggregation.transformResultingColumn(readers);
	}

	private List<IArrayReader> resolveMeasureRawReaders(
		final ResponseReaderFactory readerFactory,
		final ClickhouseRecordWrapper recordWrapper,
		final SqlResolvedAggregatedElement agg
	) {
		final List<SqlResultColumn> sqlColumns = resultModel.getSqlResultColumn(agg);
		// Unlike point readers, measure columns get no custom reader creator, and each one is
		// wrapped over the shared record wrapper.
		return sqlColumns.stream()
			.map(
				sqlColumn -> readerFactory.createReader(
					List.of(sqlColumn.getReference()),
					sqlColumn.getType(),
					null
				)
			)
			.map(reader -> new ClickhouseRecordSingleReader(recordWrapper, reader))
			.collect(Collectors.toList());
	}

	@Override
	public SqlResultModel getResultModel() {
		// This is the same model used to resolve every reader.
		return this.resultModel;
	}
}
