/*
 * Builds the reader for one result field from query metadata. createReader uses a caller-supplied
 * creator when one is given, and a multi-column array reader when several columns feed one field.
 * Otherwise it builds a single-column chain: a base reader from the flavor's provider, an optional
 * strict JSON-array check, then null handling chosen by the dialect's nullability accuracy. The
 * flavor is kept for that dialect lookup, and the provider is built once from it.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.tech.jdbc.internal.types.ExternalFieldDescriptor;
import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.JdbcDiscoverer;
import com.ixdaro.database.sql.internal.jdbc.ResultSetUtils;
import com.ixdaro.database.sql.internal.jdbc.reader.ASingleResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.JsonArrayStrictPrimitiveResultSetReader;
import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;

import java.sql.ResultSetMetaData;
import java.util.List;

/**
 * Generic custom implementation of {@link IResultSetReaderFactory}.
 *
 */
public class GenericResultSetReaderFactory implements IResultSetReaderFactory {

	/**
	 * The JDBC flavor.
	 */
	private final IJdbcFlavor jdbcFlavor;

	/**
	 * Provider of {@link ASingleResultSetReader}.
	 */
	private final JdbcBaseResultSetReaderProvider baseResultSetReaderProvider;

	/**
	 * Constructor.
	 *
	 * @param jdbcFlavor the JDBC flavor.
	 */
	public GenericResultSetReaderFactory(final IJdbcFlavor jdbcFlavor) {
		this.jdbcFlavor = jdbcFlavor;
		this.baseResultSetReaderProvider = new JdbcBaseResultSetReaderProvider(jdbcFlavor);
	}

	@Override
	public IResultSetReader createReader(
			final ResultSetMetaData metaData,
			final List<Integer> columnIndexes,
			final IFieldType type,
			final IResponseReaderCreator<List<Integer>> customReaderCreator) {
		// A custom creator takes precedence even over several columns. Its result is cast, so it
		// must produce an IResultSetReader.
		if (customReaderCreator != null) {
			return (IResultSetReader) customReaderCreator.apply(columnIndexes);
		} else if (columnIndexes.size() > 1) {
			// Several columns are aggregated into a single array field
			return ResultSetUtils.getMultipleResultSetReader(columnIndexes, type);
		} else {
			// JDBC starts indices at 1
			final int jdbcIndex = columnIndexes.get(0) + 1;
			// Metadata is read with the 1-based index, so a field on column 0 is described from
			// JDBC column 1.
			final ExternalFieldDescriptor externalFieldDesc = JdbcDiscoverer.resolveFieldDescFromQueryMetadata(metaData, jdbcIndex);
			return getSingleResultSetReader(externalFieldDesc, jdbcIndex, type);
		}
	}

	private IResultSetReader getSingleResultSetReader(final ExternalFieldDescriptor externalFieldDesc,
													  final int index,
													  final IFieldType type) {
		final ASingleResultSetReader baseReader = baseResultSetReaderProvider.resolveBaseReader(externalFieldDesc, type, index);
		// The strict check wraps the base reader before null handling, so the null wrapper ends up
		// outermost and sees values after the strict check.
		final ASingleResultSetReader strictReader = wrapWithStrictChecksIfNeeded(baseReader, type);
		return ResultSetUtils.wrapReaderWithNullHandling(externalFieldDesc, type, strictReader, jdbcFlavor.sqlDialect().accurateFieldNullabilityInQueryResult());
	}

	/**
	 * Possibly wraps a {@link ASingleResultSetReader} as a {@link JsonArrayStrictPrimitiveResultSetReader},
	 * based on the {@link IxdaRoProperty#JSON_STRONG_PRIMITIVE_PARSING} property and the field content type.
	 */
	private static ASingleResultSetReader wrapWithStrictChecksIfNeeded(
			final ASingleResultSetReader reader, final IFieldType fieldType) {
		// The property is read on every call and defaults to false, so strict parsing stays off
		// unless it is set to true.
		final boolean loosePrimitiveParsing =
				!PropertyRegistry.getBoolean(IxdaRoProperty.JSON_STRONG_PRIMITIVE_PARSING, false);

		if (loosePrimitiveParsing) {
			return reader;
		}
		// Only the five primitive array content types are checked; object arrays and scalars come
		// back unchanged.
		switch (fieldType.getContentType()) {
			case BOOLEAN_ARRAY:
			case INTEGER_ARRAY:
			case LONG_ARRAY:
			case FLOAT_ARRAY:
			case DOUBLE_ARRAY:
				return JsonArrayStrictPrimitiveResultSetReader.wrap(reader);
			// Other content types are not checked strictly.
			default:
				return reader;
		}
	}

}
