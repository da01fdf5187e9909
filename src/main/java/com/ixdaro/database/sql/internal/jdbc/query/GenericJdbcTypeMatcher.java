package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.tech.jdbc.internal.types.ExternalFieldDescriptor;
import com.ixdaro.database.sql.internal.jdbc.JdbcArrayTypeDiscoverer;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.api.ExternalJdbcType;
import com.ixdaro.database.sql.api.ICustomJdbcTypeMatcher;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.FieldType;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.StandardTypes;

import jakarta.annotation.Nullable;

import java.sql.JDBCType;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Generic class to match field data types.
 */
public class GenericJdbcTypeMatcher implements IJdbcTypeMatcher {

	/**
	 * Default instance, using {@code ARRAY} as array type name.
	 */
	public static final IJdbcTypeMatcher INSTANCE = new GenericJdbcTypeMatcher("ARRAY");

	/**
	 * Unresolved types are logged at INFO only, and matching falls back to Object or Object[].
	 */
	private static final Logger LOGGER = Logger.getLogger(GenericJdbcTypeMatcher.class.getName());

	/**
	 * Set of the JDBC types that are used by database systems for string values.
	 */
	protected static final Set<JDBCType> JDBC_STRING_TYPES =
			Set.of(JDBCType.VARCHAR, JDBCType.NVARCHAR, JDBCType.LONGVARCHAR, JDBCType.LONGNVARCHAR);

	/**
	 * The database dependent name of array type.
	 */
	@Nullable
	protected final String arrayTypeName;

	@Override
	public IFieldType matchType(
			final ExternalFieldDescriptor externalFieldDesc,
			final IJdbcConfiguration config,
			final SqlTableId tableId,
			final String name) {
		final IFieldType customType = customMatcher.match(new ExternalJdbcType(
				externalFieldDesc.getJdbcType(), externalFieldDesc.getTypeName(), externalFieldDesc.isNullable()));
		if (customType != null) {
			return customType;
		}
		// Native arrays are tested first. A column whose JDBC type is ARRAY never reaches the JSON
		// check or the scalar mapping.
		if (isNativeArray(externalFieldDesc)) {
			return matchNativeArrayType(externalFieldDesc, config, tableId, name);
		} else if (isJsonArray(externalFieldDesc)) {
			return matchJsonArrayType(externalFieldDesc, config, tableId, name);
		}
		return matchScalarType(externalFieldDesc);
	}

	protected boolean isArray(final ExternalFieldDescriptor externalFieldDesc) {
		return isNativeArray(externalFieldDesc) || isJsonArray(externalFieldDesc);
	}

	/**
	 * Returns true if the given column is of native JDBC array type.
	 *
	 * @param externalFieldDesc properties of the remote database column
	 *
	 * @return true if the given column is of native JDBC array type
	 */
	private boolean isNativeArray(final ExternalFieldDescriptor externalFieldDesc) {
		return externalFieldDesc.getJdbcType().equals(JDBCType.ARRAY);
	}

	/**
	 * Returns true if the given column is a vector column in the remote database.
	 * <p>
	 * The vector columns are used by relational databases to store array values.
	 * Since there is no standard way to store array types in such databases,
	 * {@link ExternalFieldDescriptor#getTypeName()} is used to perform the comparison.
	 *
	 * @param externalFieldDesc properties of the remote database column
	 *
	 * @return true if the given column is a vector column in the remote database
	 * @see #arrayTypeName
	 */
	protected boolean isJsonArray(final ExternalFieldDescriptor externalFieldDesc) {
		// Only VARCHAR, NVARCHAR, LONGVARCHAR and LONGNVARCHAR columns whose type name equals arrayTypeName,
		// ignoring case, qualify. With a null arrayTypeName, equalsIgnoreCase is false, so no
		// column is a JSON array.
		return JDBC_STRING_TYPES.contains(externalFieldDesc.getJdbcType())
				&& externalFieldDesc.getTypeName().equalsIgnoreCase(arrayTypeName);
	}

	/**
	 * Returns the data type of the given remote column.
	 *
	 * @param externalFieldDesc properties of the remote database column
	 *
	 * @return the data type of the given remote column
	 */
	protected IFieldType matchScalarType(final ExternalFieldDescriptor externalFieldDesc) {
		final JDBCType jdbcType = externalFieldDesc.getJdbcType();
		switch (jdbcType) {
			case CHAR, NCHAR, VARCHAR, NVARCHAR, LONGVARCHAR, LONGNVARCHAR -> {
				return matchVarchar(externalFieldDesc);
			}
			case TINYINT, SMALLINT, INTEGER -> {
				return matchInteger(externalFieldDesc);
			}
			case BIGINT -> {
				return matchBigInteger(externalFieldDesc);
			}
			case REAL, FLOAT -> {
				return matchFloat(externalFieldDesc);
			}
			case DOUBLE -> {
				return matchDouble(externalFieldDesc);
			}
			case NUMERIC, DECIMAL -> {
				return matchDecimal(externalFieldDesc);
			}
			case DATE -> {
				return matchDate(externalFieldDesc);
			}
			case TIMESTAMP -> {
				return matchTimestamp(externalFieldDesc);
			}
			case TIMESTAMP_WITH_TIMEZONE -> {
				return matchTimestampWithTimezone(externalFieldDesc);
			}
			case TIME -> {
				return matchTime(externalFieldDesc);
			}
			case VARBINARY, BINARY, LONGVARBINARY -> {
				return matchBinary(externalFieldDesc);
			}
			case BIT, BOOLEAN -> {
				return matchBoolean(externalFieldDesc);
			}
			default -> {
				// Any JDBC type not listed above, for example CLOB or STRUCT, falls back to
				// Object.
				LOGGER.info(() -> "Could not resolve field type of " + externalFieldDesc + ". Using Object type.");
				return StandardTypes.OBJECT;
			}
		}
	}

	protected static IFieldType validateArrayType(@Nullable final IFieldType discoveredType,
												  final ExternalFieldDescriptor externalFieldDesc,
												  final SqlTableId tableId,
												  final String columnName) {
		// A null discovered type means the element type could not be found, and the column is read
		// as Object[].
		if (discoveredType == null) {
			LOGGER.info(() -> "Cannot find vector type of the column " + columnName
					+ " of table " + tableId
					+ ". Using Object[].");
			return StandardTypes.OBJECT_ARRAY;
		} else {
			// The discovered type is made nullable only when the remote column is nullable.
			// Otherwise it is returned unchanged.
			if (externalFieldDesc.isNullable()) {
				return FieldType.setNullable(discoveredType);
			} else {
				return discoveredType;
			}
		}
	}

	/**
	 * Returns the JSON vector type of a given column.
	 *
	 * @return the JSON vector type of a given column
	 */
	protected IFieldType matchJsonArrayType(final ExternalFieldDescriptor externalFieldDesc,
											final IJdbcConfiguration config,
											final SqlTableId tableId,
											final String name) {
		IFieldType dataType = JdbcArrayTypeDiscoverer.matchJsonArrayType(config, tableId, name);
		return validateArrayType(dataType, externalFieldDesc, tableId, name);
	}

	/**
	 * Returns the native JDBC vector type of a given column.
	 *
	 * @return the native JDBC vector type of a given column
	 */
	protected IFieldType matchNativeArrayType(final ExternalFieldDescriptor externalFieldDesc,
											  final IJdbcConfiguration config,
											  final SqlTableId tableId,
											  final String name) {
		IFieldType dataType = JdbcArrayTypeDiscoverer.matchNativeArrayType(config, tableId, name);
		return validateArrayType(dataType, externalFieldDesc, tableId, name);
	}

	/**
	 * Returns the data type of a varchar column.
	 *
	 * @return the data type of the varchar column.
	 */
	protected IFieldType matchVarchar(final ExternalFieldDescriptor externalFieldDesc) {
		return externalFieldDesc.isNullable() ? StandardTypes.NULLABLE_STRING : StandardTypes.STRING;
	}

	/**
	 * Returns the data type of integer column.
	 *
	 * @return the data type of integer column.
	 */
	protected IFieldType matchInteger(final ExternalFieldDescriptor externalFieldDesc) {
		return externalFieldDesc.isNullable() ? StandardTypes.NULLABLE_INTEGER : StandardTypes.INTEGER;
	}

	/**
	 * Returns the data type of a big integer column.
	 *
	 * @return the data type of a big integer column.
	 */
	protected IFieldType matchBigInteger(final ExternalFieldDescriptor externalFieldDesc) {
		// Precision below 10 digits always fits an int. For example, 999,999,999 is below
		// 2,147,483,647, while 10 digits can reach 9,999,999,999.
		if (externalFieldDesc.getPrecision() < 10) {
			return externalFieldDesc.isNullable() ? StandardTypes.NULLABLE_INTEGER : StandardTypes.INTEGER;
		} else {
			return externalFieldDesc.isNullable() ? StandardTypes.NULLABLE_LONG : StandardTypes.LONG;
		}
	}

	/**
	 * Returns the data type of a float column.
	 *
	 * @return the data type of a float column.
	 */
	protected IFieldType matchFloat(final ExternalFieldDescriptor externalFieldDesc) {
		return externalFieldDesc.isNullable() ? StandardTypes.NULLABLE_FLOAT : StandardTypes.FLOAT;
	}

	/**
	 * Returns the data type of a double column.
	 *
	 * @return the data type of a double column.
	 */
	protected IFieldType matchDouble(final ExternalFieldDescriptor externalFieldDesc) {
		return externalFieldDesc.isNullable() ? StandardTypes.NULLABLE_DOUBLE : StandardTypes.DOUBLE;
	}

	/**
	 * Returns the data type of a decimal column.
	 *
	 * @return the data type of a decimal column.
	 */
	protected IFieldType matchDecimal(final ExternalFieldDescriptor externalFieldDesc) {
		// A scale of 0 means no fractional digits. NUMERIC(8,0) maps to INTEGER, NUMERIC(18,0) to
		// LONG, and NUMERIC(10,2) to DOUBLE.
		if (externalFieldDesc.getScale() == 0) {
			return matchBigInteger(externalFieldDesc);
		}

		return matchDouble(externalFieldDesc);
	}

	/**
	 * Returns the data type of a date column.
	 *
	 * @return the data type of a date column.
	 */
	protected IFieldType matchDate(final ExternalFieldDescriptor externalFieldDesc) {
		return externalFieldDesc.isNullable() ? StandardTypes.NULLABLE_LOCAL_DATE : StandardTypes.LOCAL_DATE;
	}

	/**
	 * Returns the data type of a timestamp column.
	 *
	 * @return the data type of a timestamp column.
	 */
	protected IFieldType matchTimestamp(final ExternalFieldDescriptor externalFieldDesc) {
		return externalFieldDesc.isNullable() ? StandardTypes.NULLABLE_TIMESTAMP : StandardTypes.TIMESTAMP;
	}

	/**
	 * Returns the data type of a timestamp column with timezone.
	 *
	 * @return the data type of a timestamp column with timezone.
	 */
	protected IFieldType matchTimestampWithTimezone(final ExternalFieldDescriptor externalFieldDesc) {
		return externalFieldDesc.isNullable() ? StandardTypes.NULLABLE_ZONED_DATE_TIME : StandardTypes.ZONED_DATE_TIME;
	}

	/**
	 * Returns the data type of a time column.
	 *
	 * @return the data type of a time column.
	 */
	protected IFieldType matchTime(final ExternalFieldDescriptor externalFieldDesc) {
		return externalFieldDesc.isNullable() ? StandardTypes.NULLABLE_LOCAL_TIME : StandardTypes.LOCAL_TIME;
	}

	/**
	 * Returns the data type of a boolean column.
	 *
	 * @return the data type of a boolean column.
	 */
	protected IFieldType matchBoolean(final ExternalFieldDescriptor externalFieldDesc) {
		return externalFieldDesc.isNullable() ? StandardTypes.NULLABLE_BOOLEAN : StandardTypes.BOOLEAN;
	}

	/**
	 * Returns the data type of a binary data column.
	 *
	 * @return the data type of a binary data column.
	 */
	protected IFieldType matchBinary(final ExternalFieldDescriptor externalFieldDesc) {
		// Always nullable Object holding byte[], whatever the remote nullability.
		return FieldType.builder().dataClass(byte[].class).contentType(ContentType.OBJECT).nullable(true).build();
	}

	public GenericJdbcTypeMatcher(@Nullable final String arrayTypeName) {
		this(arrayTypeName, ICustomJdbcTypeMatcher.DEFAULT);
	}

	/** Custom matcher consulted before the generic rules. */
	protected final ICustomJdbcTypeMatcher customMatcher;

	public GenericJdbcTypeMatcher(@Nullable final String arrayTypeName, final ICustomJdbcTypeMatcher customMatcher) {
		super();
		// May be null, which disables JSON array detection.
		this.arrayTypeName = arrayTypeName;
		this.customMatcher = customMatcher;
	}
}
