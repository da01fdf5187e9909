/*
 * Exposes one field of a store, chosen by its position in the record format, to JMX as attributes,
 * a histogram operation and child dictionaries. Each attribute re-reads the format through the
 * parent monitor's metadata and decodes the field's type flags with Types. The histogram runs a
 * query that selects only this field from every record. HistogramProcedure builds one Histogram
 * per partition and merges them through a shared concurrent queue. The merged counts are then
 * sorted by HistogramValue into at most 1000 formatted lines.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.database.datastore.private_.query.IQueryManager;
import com.ixdaro.database.datastore.private_.query.IRecordQuery;
import com.ixdaro.database.datastore.private_.query.impl.QueryManager;
import com.ixdaro.database.datastore.private_.query.impl.RecordQuery;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.monitoring.JmxAttribute;
import com.ixdaro.tech.core.internal.monitoring.JmxChildren;
import com.ixdaro.tech.core.internal.monitoring.JmxOperation;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.internal.cursor.EmptyResultCursor;

import gnu.trove.map.TObjectLongMap;
import gnu.trove.map.hash.TObjectLongHashMap;
import gnu.trove.procedure.TObjectLongProcedure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Class for {@link MultiVersionStoreMonitor} to open store information to JMX.
 *
 */
public class StoreFieldMonitor {

	/**
	 * Source of the metadata, schema and dictionaries; nothing is cached here, so every attribute
	 * reflects the parent's current metadata.
	 */
	protected final MultiVersionStoreMonitor parent;
	/**
	 * Position of the field in the store's record format; it is also the key used, together with
	 * the store id, to look up the field's dictionary.
	 */
	protected final int index;

	public StoreFieldMonitor(MultiVersionStoreMonitor storeMonitor, int index) {
		this.parent = storeMonitor;
		this.index = index;
	}

	protected IRecordFormat getRecordFormat() {
		return parent.getMetadata().getStoreFormat().getRecordFormat();
	}

	protected int getType() {
		return getRecordFormat().getType(index);
	}

	protected IDictionary<?> getDictionary() {
		return parent.schema.getDictionaries().getDictionary(parent.getMetadata().getId(), index);
	}

	@JmxAttribute(desc = "The name of the field")
	public String getName() {
		return getRecordFormat().getFieldName(index);
	}

	@JmxAttribute(desc = "The index of the field")
	public int getIndex() {
		return index;
	}

	@JmxAttribute(desc = "True if the field is a primitive type, false otherwise.")
	public boolean getIsPrimitive() {
		return Types.isPrimitive(getType());
	}

	@JmxAttribute(desc = "Data Type (content type)")
	public String getContentType() {
		return Types.toString(getType());
	}

	@JmxAttribute(desc = "Data Type (literal type)")
	public String getLiteralType() {
		return Types.toString(getType());
	}

	@JmxAttribute(desc = "True if the field is dictionarized, false otherwise.")
	public boolean getIsDictionarized() {
		return Types.isDictionarized(getType());
	}

	@JmxAttribute(desc = "True if the field is nullable, false otherwise.")
	public boolean getIsNullable() {
		return Types.isNullable(getType());
	}

	@JmxAttribute(desc = "True default value of the field.")
	public Object getDefaultValue() {
		// For a dictionarized field the stored default is a dictionary position, so it is resolved
		// to its value; if position 3 holds v, the result is "v (dictionaryPosition=3)".
		if (Types.isDictionarized(getType())) {
			final IDictionary<?> dic = this.getDictionary();
			final int position = (Integer) this.getRecordFormat().getDefault(this.index);

			return dic.read(position) + " (dictionaryPosition=" + position + ")";
		} else {
			return this.getRecordFormat().getDefault(this.index);
		}
	}

	@JmxOperation(desc = "Generate the histogram of possible values for that field", params = {})
	public List<String> histogram() {
		final String storeName = parent.getMetadata().getStoreFormat().getStoreName();
		final String fieldName = getName();
		final IQueryManager queryManager = new QueryManager(parent.schema.getHead(null));
		// The TRUE condition selects every record, and the single projected field becomes column 0
		// of each result record, which is the column HistogramProcedure reads.
		final IRecordQuery query = new RecordQuery(storeName, BaseConditions.TRUE,
				List.of(AliasedField.fromFieldName(fieldName)));
		final ICompiledQuery cq = queryManager.compile(query);
		final HistogramProcedure procedure = new HistogramProcedure();
		// Blocks until the query run completes, so the acceptor's result is read only after the
		// partitions have been processed.
		queryManager.forQuery(cq).withoutParameters().withAcceptor(procedure).run()
				.awaitCompletion();

		final Histogram result = procedure.getResult();
		final HistogramValue[] histo = result.sort();

		// Maximum number of histogram entries listed
		final int histogramLimit = 1000;

		final List<String> entries = new ArrayList<>();
		// The first line is the grand total formatted through HistogramValue.toString, for example
		// "250 - TOTAL (100.00%)".
		entries.add(String.format("%s (%.2f%%)",
				new HistogramValue("TOTAL", result.total),
				(double) 100));
		// Entries come in descending count order with a share of the total; 50 of 250 gives "50 -
		// x (20.00%)". Only the first 1000 are listed, and "..." marks that more distinct values
		// exist.
		for (int i = 0; i < Math.min(histogramLimit, histo.length); i++) {
			entries.add(String.format("%s (%.2f%%)",
					histo[i],
					100.0 * histo[i].count / result.total));
		}
		if (histo.length > 1000) {
			entries.add("...");
		}
		return entries;
	}

	@JmxChildren
	public Map<String, Object> getChildren() {
		final Map<String, Object> children = new HashMap<>();
		final IDictionary<?> dictionary = this.getDictionary();

		// When the lookup returns null, no child is added and an empty map is returned.
		if (dictionary != null) {
			children.put("Field dictionary", dictionary);
		}

		return children;
	}

	/**
	 * Query acceptor called once per non-empty partition. Each call counts its cursor into a local
	 * Histogram, drains and merges whatever histograms other calls left in the queue, and offers
	 * the result back. complete() folds any histograms still queued into the final result.
	 */
	protected static class HistogramProcedure implements IPartitionedResultAcceptor {

		final Queue<Histogram> queue = new ConcurrentLinkedQueue<>();
		Histogram result;

		@Override
		public void onResult(final int partitionId, final ICursor resultCursor) {
			// Empty partitions contribute nothing and leave the queue untouched.
			if (resultCursor instanceof EmptyResultCursor) {
				return;
			}

			final Histogram histogram = new Histogram();

			while (resultCursor.next()) {
				final Object value = resultCursor.getRecord().read(0);
				histogram.recordValue(value);
			}

			Histogram other;
			while ((other = queue.poll()) != null) {
				histogram.merge(other);
			}

			queue.offer(histogram);
		}

		public Histogram getResult() {
			// Before complete() has set a result, callers get an empty histogram rather than null.
			return ((result != null) ? result : new Histogram());
		}

		@Override
		public void complete() {
			final Histogram result = queue.poll();

			Histogram other;
			while ((other = queue.poll()) != null) {
				result.merge(other);
			}

			this.result = result;
		}

		@Override
		public void completeExceptionally(final Throwable ex) {
			// A failed query surfaces as a runtime exception wrapping the cause.
			throw new IxdaRoRuntimeException("Histogram procedure failed.", ex);
		}
	}

	/**
	 * Occurrence count per distinct value. total is raised in both recordValue and merge, so it
	 * stays equal to the sum of all counts.
	 */
	protected static class Histogram {
		final TObjectLongMap<Object> map;
		long total;

		public Histogram() {
			map = new TObjectLongHashMap<>();
			total = 0;
		}

		protected void recordValue(Object value) {
			// Adds 1 to an existing count or inserts the value with count 1.
			map.adjustOrPutValue(value, (long) 1, (long) 1);
			total++;
		}

		protected void merge(Histogram other) {
			other.map.forEachEntry((value, count) -> {
				// Adds the other histogram's count for the value, or inserts it with that count if
				// absent.
				map.adjustOrPutValue(value, count, count);
				return true;
			});
			total += other.total;
		}

		protected HistogramValue[] sort() {
			final Long[] total = {(long) 0};
			final HistogramValue[] histo = new HistogramValue[map.size()];

			map.forEachEntry(new TObjectLongProcedure<Object>() {
				int position = 0;

				@Override
				public boolean execute(Object value, long count) {
					histo[position++] = new HistogramValue(value, count);
					total[0] += count;
					return true;
				}
			});
			Arrays.sort(histo);
			return histo;
		}
	}

	protected static class HistogramValue implements Comparable<HistogramValue> {
		final long count;
		final Object value;

		public HistogramValue(Object value, long count) {
			this.value = value;
			this.count = count;
		}

		@Override
		public int compareTo(HistogramValue o) {
			// Orders by descending count: with counts 5 and 2, the 5 entry yields 2 - 5 = -3 and
			// sorts first.
			return (int) (o.count - count);
		}

		@Override
		public String toString() {
			return count + " - " + value;
		}
	}
}
