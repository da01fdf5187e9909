package com.ixdaro.database.internal;

import com.ixdaro.database.api.DatabasePrinter;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.IStatisticsQueryRunner;
import com.ixdaro.database.api.query.PartitionStatistics;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.ui.ITableBuilder;
import com.ixdaro.tech.core.internal.ui.impl.TableBuilder;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.impl.CursorPrinter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Base implementation of {@link IContentPrinter}.
 * <p>
 * Concrete instances must implement {@link #databaseVersion()} and
 * {@link #buildFieldIndexes(String, int, String)}.
 *
 */
public abstract class AContentPrinter implements IContentPrinter {

	/**
	 * The logger is named after DatabasePrinter, so all output appears under that logger name.
	 */
	private static final Logger LOGGER = Logger.getLogger(DatabasePrinter.class.getName());

	/**
	 * Give the database version to print.
	 *
	 * @return the database version to print.
	 */
	protected abstract IInternalDatabaseVersion databaseVersion();

	/**
	 * Build a String that displays the index and/or level of a given field.
	 *
	 * @param storeName  the name of the store
	 * @param fieldId    the field index
	 * @param fieldName  the field name
	 * @return the built String
	 */
	protected abstract String buildFieldIndexes(String storeName, int fieldId, String fieldName);

	@Override public void printTables(final int maxRows) {
		for (final String tableName : this.databaseVersion().getDatabaseSchema().getTableNames()) {
			this.printTable(tableName, maxRows);
		}
	}

	@Override public void printTable(final String tableName, final int maxRows) {
		final StringBuilder stringBuilder = new StringBuilder();
		this.appendTable(tableName, maxRows, stringBuilder);
		LOGGER.info(stringBuilder::toString);
	}

	@Override public void printTableSizes() {
		printTableSizes(
				this.databaseVersion().getQueryRunner().statistics(),
				this.databaseVersion().getEpochId()
		);
	}

	/**
	 * Prints the sizes of the tables at a given database version.
	 *
	 * @param statisticsQueryRunner The statistics query runner for the database
	 * @param epochId               The epoch id of the tables
	 */
	public static void printTableSizes(
			final IStatisticsQueryRunner statisticsQueryRunner,
			final long epochId
	) {
		final StringBuilder stringBuilder = new StringBuilder();
		appendTableSizes(statisticsQueryRunner, stringBuilder, epochId);
		LOGGER.info(stringBuilder::toString);
	}

	/**
	 * Appends the table's content in the input string builder.
	 *
	 * @param tableName     Store name
	 * @param maxRows       Maximum number of lines
	 * @param stringBuilder Where to append the output
	 */
	private void appendTable(
			final String tableName,
			final int maxRows,
			final StringBuilder stringBuilder
	) {

		final IDataTable table = this.databaseVersion().getDatabaseSchema().getTable(tableName);
		final int fieldCount = table.getFields().size();
		// One extra column holds the cursor's row number, always in the last position. For
		// example, 3 fields give 4 columns, and index 3 is "line number".
		final int numberOfFields = fieldCount + 1;
		// Every column, including the row-number column, gets this same fixed width.
		final int fieldWidth = 15;

		final ITableBuilder tableBuilder = new TableBuilder();
		final int[] widths = new int[numberOfFields];

		Arrays.fill(widths, fieldWidth);
		tableBuilder.startTable(widths);

		tableBuilder.addCenteredCell(buildTableHeader(tableName, this.databaseVersion().getEpochId()));

		final String[] columnNames = new String[numberOfFields];
		final List<AliasedField> fieldNames = new ArrayList<>();
		final Object[] fieldMetas = new Object[numberOfFields];
		final Object[] fieldIndexes = new Object[numberOfFields];
		int fieldIndex = 0;

		for (final IDataTableField field : table.getFields()) {
			columnNames[fieldIndex] = field.getName();
			fieldNames.add(AliasedField.fromFieldName(field.getName()));
			fieldMetas[fieldIndex] = CursorPrinter.buildFieldMeta(field.getType(), field.isDictionarized());
			// fieldIndex follows the order of table.getFields(), the same order used for the
			// queried aliased fields, so value i lines up with header i.
			fieldIndexes[fieldIndex] = this.buildFieldIndexes(tableName, fieldIndex, field.getName());
			fieldIndex++;
		}
		columnNames[fieldCount] = "line number";
		fieldMetas[fieldCount] = "";
		fieldIndexes[fieldCount] = "";

		tableBuilder.addLineSeparator();
		tableBuilder.addCells(ITableBuilder.Orientation.LEFT, (Object[]) columnNames);
		tableBuilder.addLineSeparator();
		tableBuilder.addCells(ITableBuilder.Orientation.LEFT, fieldMetas);
		tableBuilder.addLineSeparator();
		tableBuilder.addCells(ITableBuilder.Orientation.LEFT, fieldIndexes);
		tableBuilder.addLineSeparator();

		boolean empty = true;

		// The cursor is closed by try-with-resources, and the query reads at most maxRows rows.
		try (final ICursor result = this.databaseVersion()
				.getQueryRunner()
				.listQuery(this.databaseVersion()
						.getQueryManager()
						.listQuery()
						.forTable(tableName)
						.withoutCondition()
						.withAliasedFields(fieldNames)
						.withResultsLimit(maxRows)
						.toQuery()
				)
				.run()) {

			// For every row
			while (result.next()) {

				final int row = result.getCurrentRow();

				// For every field
				final IRecordReader recordReader = result.getRecord();
				final Object[] values = new Object[numberOfFields];

				try {
					recordReader.transfer(values);
				} catch (final ClassCastException e) {
					// The error is rethrown with the table name and the offending record, so the
					// failing row can be identified.
					throw new IxdaRoRuntimeException("When printing table "
							+ tableName
							+ " could not transfer record "
							+ recordReader, e);
				}
				final Object[] content = new Object[numberOfFields];
				// Only the first numberOfFields - 1 transferred values are kept; the last slot is
				// overwritten with the row number.
				System.arraycopy(values, 0, content, 0, numberOfFields - 1);
				content[numberOfFields - 1] = row;
				tableBuilder.addCells(ITableBuilder.Orientation.LEFT, content);
				empty = false;
			}
		}

		// Nothing was printed after the three header rows, so a marker line is shown instead.
		if (empty) {
			tableBuilder.addCenteredCell("Table is empty");
		}

		tableBuilder.endTableAndAppend(stringBuilder);

	}

	/**
	 * Creates a table header with the table name and the epoch id.
	 *
	 * @param tableName the name of the table
	 * @param epochId   the epoch id
	 * @return the header
	 */
	private static String buildTableHeader(final String tableName, final long epochId) {
		return tableName + " at epoch " + epochId;
	}

	/**
	 * Appends the sizes of the tables in the input string builder.
	 *
	 * @param statisticsQueryRunner The statistics query runner for the database
	 * @param stringBuilder         Where to append the output
	 * @param epochId               The epoch id of the tables
	 */
	private static void appendTableSizes(
			final IStatisticsQueryRunner statisticsQueryRunner,
			final StringBuilder stringBuilder,
			final long epochId
	) {
		final ITableBuilder tb = new TableBuilder();
		// Six widths, one for each of the six header cells below.
		tb.startTable(new int[] {20, 20, 20, 15, 50, 50});

		tb.addCenteredCell("Table lengths at epoch " + epochId);
		tb.addLineSeparator();
		tb.addCells(
				ITableBuilder.Orientation.LEFT,
				"Table name",
				"Size",
				"Max row id",
				"Partitions",
				"Partition sizes",
				"Partition max row ids"
		);
		tb.addLineSeparator();

		// The TreeMap orders tables by name, so the output is the same from run to run.
		final Map<String, List<PartitionStatistics>> orderedStatistics =
				new TreeMap<>(statisticsQueryRunner.getTablesStatistics());

		orderedStatistics.forEach((tableName, tableStatistics) -> appendTableSizesToTable(tableName, tableStatistics, tb));

		tb.endTableAndAppend(stringBuilder);

	}

	private static void appendTableSizesToTable(
			final String tableName,
			final List<PartitionStatistics> tableStatistics,
			final ITableBuilder tb
	) {

		// This counts every partition, including those whose size is negative and is skipped
		// below.
		final long partitionsCount = tableStatistics.size();
		final String partitionsMaxRows = tableStatistics
				.stream()
				.map(p -> Long.toString(p.getMaxRowId()))
				.collect(Collectors.joining(", "));
		// The store max row is the sum of the partitions' max row ids; for example, 4 and 9 give
		// 13.
		final long storeMaxRows = tableStatistics
				.stream()
				.mapToLong(PartitionStatistics::getMaxRowId)
				.sum();
		// Negative sizes are left out of both the list and the sum. Sizes 10, -1 and 5 give "10,
		// 5" and 15, so the list can be shorter than the partition count.
		final String partitionsSizes = tableStatistics
				.stream()
				.mapToLong(PartitionStatistics::getSize)
				.filter(i -> i >= 0)
				.mapToObj(Long::toString)
				.collect(Collectors.joining(", "));
		final long storeSize = tableStatistics
				.stream()
				.mapToLong(PartitionStatistics::getSize)
				.filter(i -> i >= 0)
				.sum();

		tb.addCells(
				ITableBuilder.Orientation.LEFT,
				tableName,
				Long.toString(storeSize),
				Long.toString(storeMaxRows),
				Long.toString(partitionsCount),
				partitionsSizes,
				partitionsMaxRows
		);

	}

}
