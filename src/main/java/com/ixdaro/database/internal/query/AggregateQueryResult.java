package com.ixdaro.database.internal.query;

import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.aggregation.internal.store.AggregateStoreFormat;
import com.ixdaro.tech.aggregation.internal.store.impl.AggregateStore;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;
import com.ixdaro.tech.chunks.internal.table.TableCursor;
import com.ixdaro.tech.core.internal.util.CollectionUtil;
import com.ixdaro.tech.core.internal.util.ListUtil;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.IntegerArrayDictionaryWithHash;
import com.ixdaro.tech.records.internal.impl.TableCursorToRecordCursorAdapter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Implementation for {@link IAggregateQueryResult}. */
public class AggregateQueryResult implements IAggregateQueryResult {

	/** The metadata of the result. */
	private final AggregateQueryResultMetadata resultMetadata;

	/** The underlying aggregate store. */
	private final PointAggregateStore pointAggregateStore;

	/**
	 * Constructor.
	 *
	 * @param pointAggregateStore the point aggregate store of the result
	 * @param resultMetadata the result metadata
	 */
	public AggregateQueryResult(
			final PointAggregateStore pointAggregateStore,
			final AggregateQueryResultMetadata resultMetadata) {

		this.pointAggregateStore = pointAggregateStore;
		this.resultMetadata = resultMetadata;

		// Runs after both fields are set. A store whose point length differs from the coordinate
		// field count is rejected at construction, so cursors and dictionaries can index by field
		// position.
		validateCoordinates(pointAggregateStore, resultMetadata.getCoordinatesFormat());
	}

	/**
	 * Constructor from the components of the result.
	 *
	 * @param pointAggregateStore the point aggregate store of the result
	 * @param aggregatedElements the aggregated elements of the query
	 * @param dictionaries the dictionaries for the aggregate point table
	 * @param coordinatesFormat the coordinate format for the result
	 */
	public AggregateQueryResult(
			final PointAggregateStore pointAggregateStore,
			final Collection<? extends IAggregatedElement> aggregatedElements,
			final Map<String, ? extends IDictionary<?>> dictionaries,
			final ICoordinatesFormat coordinatesFormat) {
		// The cast only widens the generic view of each dictionary to IDictionary<Object>, as the
		// metadata type requires.
		this(
				pointAggregateStore,
				new AggregateQueryResultMetadata(
						aggregatedElements,
						CollectionUtil.mapValues(dictionaries, dic -> (IDictionary<Object>)dic),
						coordinatesFormat));
	}

	private static void validateCoordinates(
			final PointAggregateStore pointAggregateStore,
			final ICoordinatesFormat coordinatesFormat) {

		final int pointLength = pointAggregateStore.getPoints().getPointLength();

		// For example, a format with 2 coordinate fields requires points of length 2.
		if (coordinatesFormat.getFieldCount() != pointLength) {
			throw new IllegalArgumentException(
					"The number of coordinate fields "
							+ coordinatesFormat.getFieldCount()
							+ " should equal the point length of the point index "
							+ pointLength);
		}
	}

	@Override
	public PointAggregateStore getPointAggregateStore() {
		return this.pointAggregateStore;
	}

	@Override
	public IDictionary<Object> getDictionary(String pointField) {
		// A missing entry is treated as an alias that is not a coordinate field.
		final IDictionary<Object> dictionary = resultMetadata.getDictionaries().get(pointField);

		if (dictionary == null) {
			throw new IllegalArgumentException(
					"The given alias " + pointField + " is not part of the coordinate fields ");
		}
		return dictionary;
	}

	@Override
	public ICoordinatesFormat getCoordinatesFormat() {
		return this.resultMetadata.getCoordinatesFormat();
	}

	@Override
	public AggregateQueryResult merge(List<? extends IAggregateQueryResult> others) {
		// Only the other results' point stores are merged. The merged result keeps this result's
		// metadata, so the others' metadata is never consulted. Point length is checked again by
		// the constructor.
		final PointAggregateStore mergedStore =
				this.pointAggregateStore.merge(
						others.stream().map(IAggregateQueryResult::getPointAggregateStore).toList());

		return new AggregateQueryResult(mergedStore, this.resultMetadata);
	}

	@Override
	public IAggregateCursor createCursor() {

		// Get the raw table cursor on aggregated value
		final ITableCursor aggregateReader =
				TableCursor.create(this.pointAggregateStore.getAggregates());

		// Build the list of dictionary in the right order
		final List<IDictionary<Object>> pointDictionaries =
				ListUtil.of(
						this.resultMetadata.getCoordinatesFormat().getFieldCount(),
						i ->
								this.resultMetadata
										.getDictionaries()
										.get(
												this.resultMetadata
														.getCoordinatesFormat()
														.getFieldName(i)));

		// Retrieve table values cursor from point index
		final ITableCursor pointCursor =
				DictionarizedToPlainTableCursorAdapter.create(
						TableCursor.create(this.pointAggregateStore.getPoints()), pointDictionaries);

		// Number of points in the result
		final int size = this.pointAggregateStore.getPoints().size();
		// Dictionaries were listed by coordinate field index, so point column i is decoded with
		// the dictionary of field i. Both adapters receive the same size, which lets
		// AggregateCursor.next detect unaligned row counts.
		return new AggregateCursor(
				new TableCursorToRecordCursorAdapter(
						this.resultMetadata.getCoordinatesFormat(), pointCursor, size),
				new TableCursorToRecordCursorAdapter(
						AggregateStoreFormat.from(this.pointAggregateStore.getAggregates()),
						aggregateReader,
						size));
	}

	/**
	 * Creates an empty query result.
	 *
	 * @param resultTracker the tracker of the result
	 * @param resultMetadata metadata of the result
	 * @return an empty query result
	 */
	public static AggregateQueryResult emptyQueryResult(
			IRetrievalResultTracker resultTracker, AggregateQueryResultMetadata resultMetadata) {
		// The empty point dictionary is sized by the coordinate field count, so it passes the
		// constructor's point-length check.
		return new AggregateQueryResult(
				new PointAggregateStore(
						new IntegerArrayDictionaryWithHash(
								resultMetadata.getCoordinatesFormat().getFieldCount()),
						new AggregateStore(resultMetadata.getAggregatedElements(), false),
						resultTracker),
				resultMetadata);
	}
}
