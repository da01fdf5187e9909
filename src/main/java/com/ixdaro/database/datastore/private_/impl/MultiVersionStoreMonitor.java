/*
 * Exposes one multi-version store to JMX and memory monitoring, reading metadata from the store
 * and row counts from its most recent version on each call. Index recommendations come from the
 * schema's query monitor, keyed by the store id. getDirectMemoryReport builds a text report from a
 * StoreSummaryReport in three steps: a preamble of store figures, a fixed-width table with one row
 * per partition, and a column legend. getChildren builds nested maps of reference metadata and of
 * field, partition and index monitors on every call, so JMX browsing sees the store's current
 * partitions and indexes.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.IStoreVersion;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.IMultiVersionStorePartition;
import com.ixdaro.database.datastore.private_.IStore;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.impl.StoreSummaryReport.PartitionSummaryReport;
import com.ixdaro.database.datastore.private_.query.plan.IDatastoreQueryMonitor;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.internal.monitoring.JmxAttribute;
import com.ixdaro.tech.core.internal.monitoring.JmxChildren;
import com.ixdaro.tech.core.internal.monitoring.JmxOperation;
import com.ixdaro.tech.core.internal.ui.ITableBuilder;
import com.ixdaro.tech.core.internal.ui.impl.TableBuilder;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.records.api.IRecordFormat;

import gnu.trove.TIntCollection;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.TIntSet;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * JMX and memory monitor of a {@link MultiVersionStore}.
 */
public class MultiVersionStoreMonitor implements IInternalMemoryMonitored {
	
	/** Message logger. */
	private static final Logger LOGGER = Logger.getLogger(MultiVersionStoreMonitor.class.getName());
	
	/**
	 * database schema.
	 */
	protected final IMultiVersionDatastoreSchema schema;
	/**
	 * store.
	 */
	protected final MultiVersionStore store;
	
	/** The query monitor */
	protected final IDatastoreQueryMonitor queryMonitor;


	
	/**
	 * @param schema the schema
	 * @param store the store
	 */
	public MultiVersionStoreMonitor(final IMultiVersionDatastoreSchema schema, final MultiVersionStore store) {
		this.store = store;
		this.schema = schema;
		// The query monitor is captured once here, so later schema changes to the query metadata
		// are not seen by this monitor.
		this.queryMonitor = schema.getQueryMetadata().getQueryMonitor();
	}
	
	/**
	 * @return metadata of the monitored store.
	 */
	protected IStoreMetadata getMetadata() {
		// Every metadata-based getter below goes through this call, so subclasses can redirect all
		// of them by overriding it.
		return this.store.getMetadata();
	}
	
	@JmxAttribute(desc = "The name of the store.")
	public String getName() {
		return getMetadata().getName();
	}

	@JmxAttribute(desc = "The last committed epoch of the store.")
	public long getLastEpoch() {
		// Reads the most recent version each time, so successive calls may report different epochs
		// as commits land.
		return this.store.getMostRecentVersion().getEpochId();
	}

	@JmxAttribute(desc = "The maximum number of rows by this store.")
	public long getMaxRowId() {
		return this.store.getMostRecentVersion().getMaxSize();
	}

	/**
	 * @see #getMaxRowId()
	 */
	@JmxOperation(desc = "The number of rows that are actually used by the latest version of this store.", 
            params = {})
	public long getSize() {
		// Partitions not materialized in the latest version report -1, so only positive sizes are
		// summed; sizes of {10, -1, 5} give 15.
		return IntStream.of(getPartitionsSizes()).filter(size -> size > 0).sum();
	}
	
	@Override
	public AMemoryStatistic getMemoryStatistic(final IMemoryCollector blockIdsCollector) {
	    // Memory statistics cover only the most recent version, not older versions still held by
	    // the store.
	    return this.store.getMostRecentVersion().getMemoryStatistic(blockIdsCollector);
	}
	
	@JmxAttribute(desc = "The size of the (non compressed) chunks.")
	public int getChunkSize() {
		return getMetadata().getChunkSize();
	}

	@JmxAttribute(desc = "The id of the store.")
	public int getId() {
		return getMetadata().getId();
	}

	@JmxOperation(desc = "Print the partitioning of the store.", params = {})
	public String getPartitioning() {
		// Field positions in the partitioning are turned into names through the record format, so
		// the string shows column names rather than indexes.
		return getMetadata().getPartitioning().toHumanString(getMetadata().getStoreFormat().getRecordFormat()::getFieldName);
	}

	@JmxAttribute(desc = "The maximum number of rows of each partitions of this store.")
	public int[] getPartitionsMaxRowIds() {
		final IStoreVersion storeVersion = this.store.getMostRecentVersion();
		final int maxPid = storeVersion.getMaxPartitionId();
		// The array is indexed by partition id, so it has one slot per id from 0 to the highest
		// id, including ids with no partition.
		final int[] sizes = new int[maxPid + 1];
		for (int pid = 0; pid <= maxPid; pid++) {
			final IStorePartitionVersion partition = storeVersion.getPartition(pid);
			// A missing partition reports 0 here, whereas getPartitionsSizes reports -1 for the
			// same case.
			sizes[pid] = null != partition ? partition.getRecords().size() : 0;
		}
		return sizes;
	}

	/**
	 * @see #getPartitionsMaxRowIds()
	 */
	@JmxOperation(desc = "The number of rows that are actually used by the partitions of"
			+ " latest version of this store. Partitions that are not materialized at the latest version of this store will have a value of -1.", 
            params = {})
	public int[] getPartitionsSizes() {
		// The most recent version is cast to IStore because StoreUtils computes sizes from that
		// type.
		return StoreUtils.getPartitionSizes((IStore) this.store.getMostRecentVersion());
	}

	@JmxAttribute(desc = "The names of the columns of the store.")
	public List<String> getColumnNames() {
		return getMetadata().getStoreFormat().getRecordFormat().getFieldNames();
	}

	@JmxAttribute(desc = "The key fields of the store.")
	public List<String> getKeyColumnNames() {
		return getMetadata().getStoreFormat().getKeyFieldNames();
	}

	@JmxAttribute(desc = "The unique indexes of the store.")
	public List<String> getUniqueIndexes() {
		return getFieldNames(getMetadata().getStoreFormat().getRecordFormat(), getMetadata().getUniqueFields());
	}

	@JmxAttribute(desc = "The secondary indexes of the store.")
	public List<String> getSecondaryIndexes() {
		return getFieldNames(getMetadata().getStoreFormat().getRecordFormat(), getMetadata().getSecondaryFields());
	}

	@JmxAttribute(desc = "Recommendation for indexes of the store.")
	public List<String> getIndexRecommendations() {
		// Each pair holds a group of field positions and a count that is printed after the field
		// names.
		final List<IPair<TIntSet, Integer>> recommendations = this.queryMonitor.recommendStoreIndexes(getId());

		// A null or empty result from the query monitor yields an empty list rather than null.
		if (recommendations != null && !recommendations.isEmpty()) {
			final IRecordFormat recordFormat = getMetadata().getStoreFormat().getRecordFormat();
			return recommendations.stream()
					.map(recommendation -> {
						// With fields named "a" and "b" and a count of 7, the built string is "(a,
						// b) - 7".
						final StringBuilder sb = new StringBuilder("(");

						final TIntSet fieldGroup = recommendation.getKey();
						fieldGroup.forEach(value -> {
							sb.append(recordFormat.getFieldName(value)).append(", ");
							// Returning true tells the Trove iteration to continue with the next
							// field.
							return true;
						});
						// An empty field group leaves only "(" of length 1, so nothing is trimmed
						// and the result is "() - n".
						final int length = sb.length();
						if (length > 2) {
							// remove the trailing ", " after the last field
							sb.setLength(length - 2);
						}
						sb.append(") - ").append(recommendation.getRight());
						return sb.toString();
					})
					.collect(Collectors.toList());
		}

		return Collections.emptyList();
	}

	@JmxOperation(desc = "Clear the index recommendation of the store.", params = {})
	public void clearIndexRecommendation() {
		// Uses the same store id as getIndexRecommendations, so the next read starts from the
		// query monitor's cleared state.
		this.queryMonitor.clearStoreIndexRecommendation(getId());
	}
	
	@JmxOperation(desc = "Direct memory summary report.", params = {})
	public String getDirectMemoryReport() {
		final StoreSummaryReport report = StoreSummaryReport.from(this.store);
		// Uses the default locale, so grouping separators in the report depend on the JVM locale.
		final NumberFormat numberFormat = NumberFormat.getNumberInstance();

		final DecimalFormatSymbols percentFormatSymbols = new DecimalFormatSymbols();
		// A 0/0 ratio becomes NaN and would otherwise print with the JVM's default NaN symbol;
		// here it prints "N/A".
		percentFormatSymbols.setNaN("N/A");
		percentFormatSymbols.setInfinity("inf");
		// The "%" suffix makes DecimalFormat multiply by 100, so 0.257 prints as "26%".
		final NumberFormat percentFormat = new DecimalFormat("#0%", percentFormatSymbols);

		final StringBuilder reportBuilder = new StringBuilder();
		// The preamble must be appended first, because the table step logs the whole builder,
		// including whatever precedes the table.
		printReportPreamble(report, reportBuilder, numberFormat, percentFormat);
		printReportTable(report, reportBuilder, numberFormat, percentFormat);

		return reportBuilder.toString();
	}


	/**
	 * Print the pre-amble of the report (report description) in the StringBuilder : store related
	 * information.
	 *
	 * @param report The {@link StoreSummaryReport} to get information for the report.
	 * @param builder The StringBuilder used to build the report.
	 * @param numberFormat The {@link NumberFormat} used to print numbers.
	 * @param percentFormat The {@link NumberFormat} used to print ratios.
	 */
	private static void printReportPreamble(StoreSummaryReport report,
			StringBuilder builder,
			NumberFormat numberFormat,
			NumberFormat percentFormat) {

		final String[] fields = {
			"Store name",
			"Field count",
			"Partition count",
			"Chunk size",
			"Garbage collection factor"
		};

		// Values are listed in the same order as the labels in fields, since the loop below pairs
		// them by index.
		final String[] fieldValues = {
			report.getStoreName(),
			numberFormat.format(report.getFieldCount()),
			numberFormat.format(report.getPartitionCount()),
			numberFormat.format(report.getChunkSize()),
			percentFormat.format(report.getGarbageCollectionFactor())
		};

		for (int i = 0; i < fields.length; i++) {
			printReportEntry(builder, fields[i], fieldValues[i]);
		}

		// A blank line separates the preamble from the table.
		builder.append(System.lineSeparator());
	}

	/**
	 * Append a new entry in the report.
	 */
	private static void printReportEntry(StringBuilder builder, Object key, Object value) {
		builder.append(key);
		builder.append(": ");
		builder.append(value);
		builder.append(System.lineSeparator());
	}


	/**
	 * Print the report table.
	 *
	 * @param report The {@link StoreSummaryReport} used to create the table.
	 * @param builder The StringBuilder.
	 * @param numberFormat The {@link NumberFormat} used to print numbers.
	 * @param percentFormat The {@link NumberFormat} used to print ratios.
	 */
	private static void printReportTable(StoreSummaryReport report,
			StringBuilder builder,
			NumberFormat numberFormat,
			NumberFormat percentFormat) {
		final ITableBuilder tableBuilder = new TableBuilder();

		final Object[] columns = {
			"Partition id",
			"Chunk count",
			"Max row id",
			"Used rows",
			"Non-written rows",
			"Capacity",
			"Garbage ratio"
		};

		// Each extractor gives the cell text for the column at the same index in columns, so both
		// lists must stay in the same order and size.
		final List<Function<PartitionSummaryReport, String>> reportExtractors = List.of(
				p -> numberFormat.format(p.getPartitionId()),
				p -> numberFormat.format(p.getChunkCount()),
				p -> numberFormat.format(p.getMaxRowId()),
				p -> numberFormat.format(p.getUsedRows()),
				p -> numberFormat.format(p.getNonWrittenRows()),
				p -> numberFormat.format(p.getCapacity()),
				p -> percentFormat.format(p.getGarbageRatio())
				);

		// Descriptions pair with columns by index for the appendix, which asserts the two arrays
		// have equal length.
		final Object[] descriptions = {
			"the id of the partition",
			"the total number of alive chunks in the partition",
			"the maximum row id in use",
			"the total number of rows existing in the latest version of the partition",
			"the number of rows available to append new records",
			"the total number of rows allocated for the partition, takes sparse chunk compression into account",
			"the ratio of unused rows compared to the total used chunk capacity, takes sparse chunk compression into account"
		};

		printTableHeader(tableBuilder, columns);
		printTableContents(report, tableBuilder, reportExtractors);

		// The finished table is appended to the same builder that already holds the preamble.
		tableBuilder.endTableAndAppend(builder);
		// The supplier defers building the string until the logger accepts the INFO level; the
		// logged text omits the column legend added next.
		LOGGER.info(builder::toString);

		// The legend is added last, so it appears in the returned report but not in the log.
		printReportAppendix(builder, columns, descriptions);
	}


	/**
	 * Append the header of the report.
	 * 
	 * @param builder The {@link ITableBuilder} used to build reports.
	 * @param columns The columns names to display.
	 */
	@SuppressWarnings("unchecked")
	private static void printTableHeader(ITableBuilder builder, Object[] columns) {
		final int headerPadding = 3;
		// All columns share one width: the longest label, "Non-written rows" at 16 characters,
		// plus 3 gives 19.
		final int columnWidth =
				headerPadding + 
				Arrays.stream(columns)
				.map(String::valueOf)
				.mapToInt(String::length)
				.max()
				.orElseThrow();

		// One width entry per column, all equal to the computed width.
		builder.startTable(Arrays.stream(columns).mapToInt(c -> columnWidth).toArray());

		builder.addCells(ITableBuilder.Orientation.RIGHT, columns);
		// The separator line divides the header row from the partition rows.
		builder.addLineSeparator();
	}


	/**
	 * For each {@link PartitionSummaryReport} of a given {@link StoreSummaryReport}, add a new line
	 * to the table.
	 * 
	 * @param report The {@link StoreSummaryReport}.
	 * @param builder The {@link ITableBuilder} used to build reports.
	 * @param reportExtractors The extractors used to generate reports for each partition.
	 */
	@SuppressWarnings("unchecked")
	private static void printTableContents(StoreSummaryReport report,
			ITableBuilder builder,
			List<Function<PartitionSummaryReport, String>> reportExtractors) {
		for (final PartitionSummaryReport partition : report.getPartitions()) {
			// Each partition becomes one row, with cells in extractor order so they align under
			// the header labels.
			builder.addCells(ITableBuilder.Orientation.RIGHT,
					reportExtractors.stream().map(f -> f.apply(partition)).toArray());
		}
	}

	/**
	 * Write columns descriptions for the report. For each column, a brief description is added in the string
	 * builder.
	 * 
	 * @param columns The column names list (Partition id, Chunk count, ...)
	 * @param descriptions The column descriptions.
	 * @param builder The {@link StringBuilder}.
	 */
	private static void printReportAppendix(StringBuilder builder,
			Object[] columns,
			Object[] descriptions) {
		assert columns.length == descriptions.length;
		// The legend follows the table after a blank line, each entry as "* name: description".
		builder.append("\nColumns:\n");

		for (int i = 0; i < columns.length; i++) {
			builder.append("* ");
			printReportEntry(builder, columns[i], descriptions[i]);
		}
	}

	@JmxChildren
	public Map<String, Object> getChildren() {
		final Map<String, Object> children = new HashMap<>();

		final IStoreMetadata metadata = getMetadata();

		// References
		final List<IReferenceMetadata> references = metadata.getReferencesMetadata();
		// Collectors.toMap throws IllegalStateException if two references share a name.
		final Map<String, IReferenceMetadata> refs = references.stream()
				.collect(Collectors.toMap(IReferenceMetadata::getName, Function.identity()));
		children.put("References", refs);

		// Fields
		final IRecordFormat rf = metadata.getStoreFormat().getRecordFormat();
		final Map<String, Object> fields = new HashMap<String, Object>();
		for (int i = 0; i < rf.getFieldCount(); i++) {
			// Each field monitor is keyed by field name and holds the field's position in the
			// record format.
			fields.put("Field " + rf.getFieldName(i), new StoreFieldMonitor(this, i));
		}
		children.put("Fields", fields);


		// Partitions
		final Map<String, Object> partitions = new HashMap<>();
		// One dictionary provider for the store is shared by all partition and index monitors
		// built below.
		final IDictionaryProvider provider = this.schema.getDictionaries().getStoreDictionaries(metadata.getName());
		// Partitions are read from the store's base, not from its most recent version, and ids
		// with no partition are skipped.
		for (int partitionId = 0; partitionId <= this.store.getBase().getMaxPartitionId(); partitionId++) {
			final IMultiVersionStorePartition partition = this.store.getBase().getPartition(partitionId);
			if (partition != null) {
				// Ids are zero-padded to three digits, so 7 gives "Partition-007" and ids above
				// 999 keep all their digits.
				final String name = String.format("Partition-%03d", partitionId);
				partitions.put(name, new StorePartitionMonitor(partition, provider, metadata));
			}
		}
		children.put("Partitions", partitions);

		// Indexes
		final Map<String, Object> indexes = new HashMap<>();

		// The key fields are copied into a TIntList so they can be compared with each unique
		// index's field list.
		final TIntList keyFields = new TIntArrayList(metadata.getStoreFormat().getKeyFields());

		final Map<String, Object> uniqueIndexes = new HashMap<>();
		for (final TIntList fieldPositions : metadata.getUniqueFields()) {
			// A unique index on exactly the key fields is marked with a "Key: " prefix in its
			// name.
			final boolean isKey = fieldPositions.equals(keyFields);
			// Two indexes with the same displayed name would share one map entry, and the later
			// one would replace the earlier.
			final String name = (isKey ? "Key: " : "") + metadata.getFieldNames(fieldPositions);
			uniqueIndexes.put(name, new StoreIndexMonitor(fieldPositions, metadata, provider));
		}
		indexes.put("Unique indexes", uniqueIndexes);

		final Map<String, Object> secondaryIndexes = new HashMap<>();
		for (final TIntList fieldPositions : metadata.getSecondaryFields()) {
			// Secondary indexes get no key marker; they are keyed only by their field names.
			secondaryIndexes.put(metadata.getFieldNames(fieldPositions), new StoreIndexMonitor(fieldPositions, metadata, provider));
		}
		indexes.put("Secondary indexes", secondaryIndexes);

		children.put("Indexes", indexes);

		return children;
	}

	/**
	 * @param format the record format giving the field names
	 * @param fieldIndexesArray the fields of each index
	 * @return the field names of each index, as given by the record format.
	 */
	private static List<String> getFieldNames(
			final IRecordFormat format, final TIntCollection[] fieldIndexesArray) {
		// One name string per index, kept in the order the metadata returns the indexes.
		final List<String> result = new ArrayList<>(fieldIndexesArray.length);
		for (final TIntCollection fieldIndexes : fieldIndexesArray) {
			result.add(format.getFieldNames(fieldIndexes));
		}
		return result;
	}
}
