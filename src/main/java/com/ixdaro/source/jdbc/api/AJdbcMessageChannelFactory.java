package com.ixdaro.source.jdbc.api;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.database.datastore.api.description.IStoreDescription;
import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.ITranslator;
import com.ixdaro.source.common.api.impl.AColumnarMessageChannelFactory;
import com.ixdaro.source.common.api.impl.AStoreMessageChannelFactory;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.trove.impl.QObjectIntMap;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Abstract message channel factory for JDBC data sources.
 *
 * @param <T> the type to tuples
 * @see JdbcMessageChannelFactory
 * @see ArrayJdbcMessageChannelFactory
 * @see ArrayJdbcWithCalculatorsMessageChannelFactory
 */
public abstract class AJdbcMessageChannelFactory<T> extends AColumnarMessageChannelFactory<String, T> {

	/**
	 * Contains all the possible overriding type for the JDBC source.
	 */
	protected Map<String, Map<String, Integer>> overridingJdbcTypes = new HashMap<>();

	protected AJdbcMessageChannelFactory(final IJdbcSource<T> source, IDatastore datastore) {
		super(source, datastore);
	}

	@Override
	public ITranslator<T, Object[], T> getTranslator(String topic, String store) {
		// Validation runs before the translator is obtained, so an incompatible topic and store
		// throw here instead of failing while tuples are being translated.
		validate(topic, store);
		return super.getTranslator(topic, store);
	}

	/**
	 * Validates if the topic and the store are compatible and thrown relevant exceptions otherwise.
	 *
	 * @param topic     the topic
	 * @param storeName the name of the store
	 */
	protected abstract void validate(final String topic, final String storeName);

	/**
	 * Checks the compatibility between jdbc types and store types. This method should return
	 * silently if the store data format is compatible with the given jdbc format and throw an
	 * exception if they are not compatible.
	 *
	 * @param jdbcFields  the JDBC fields and their types, with uppercase names
	 * @param storeFields the store fields and their types
	 * @param topic       the topic
	 * @param storeName   the name of the store
	 *
	 * @throws IxdaRoRuntimeException if a field type of the source is incompatible with the store
	 */
	protected void validate(LinkedHashMap<String, Integer> jdbcFields,
			LinkedHashMap<String, Integer> storeFields, final String topic,
			final String storeName) throws IxdaRoRuntimeException {
		// Store fields drive the loop, so source columns with no matching store field are ignored
		// without warning.
		storeLoop:
		for (Map.Entry<String, Integer> storeEntry : storeFields.entrySet()) {
			final String storeFieldName = storeEntry.getKey();
			// Keys from jdbcFields are uppercase, so the store name is uppercased for a
			// case-insensitive match, e.g. store field "price" finds source column "PRICE".
			final Integer jdbcType = jdbcFields.get(storeFieldName.toUpperCase());
			if (jdbcType != null) {
				final Integer storeType = storeEntry.getValue();
				// When the source column is an array type, only the array-ness of the store type
				// is checked; content types are not compared.
				if (Types.isArray(jdbcType)) {
					if (!Types.isArray(storeType))
						throw new IxdaRoRuntimeException(
								"Expected an array type, but got " + Types.toString(storeType));
					else continue;
				}
				// Only content types are compared, so two types with the same content type but
				// other differing flags pass this check.
				final int jdbcContentType = Types.getContentType(jdbcType);
				final int storeContentType = Types.getContentType(storeType);
				if (jdbcContentType != storeContentType)
					throw new IxdaRoRuntimeException(
							"Type incompatible for field " + storeFieldName + " between the source " +
									Types.toString(jdbcType) + "(int value " + jdbcType + ") and the record format " +
									Types
											.toString(storeType) + " (int value " + storeType + ").");
			} else {
				// A store field missing from the source only leads to a warning, never an
				// exception; the calculator lookup is skipped when warnings are not logged.
				if (logger.isLoggable(Level.WARNING)) {
					// Calculator names are compared with equals, case-sensitive, unlike the
					// uppercase lookup above.
					final List<IColumnCalculator<T>> overridingColumns =
							this.calculatedColumns.get(new AStoreMessageChannelFactory.TopicStore(topic, storeName));
					if (overridingColumns == null) {
						logger.log(Level.WARNING,
								() -> "Field " + storeFieldName + " has not been found in the source");
					} else {
						for (IColumnCalculator<T> cc : overridingColumns) {
							if (cc.getColumnName().equals(storeFieldName)) continue storeLoop;
						}
						logger.log(Level.WARNING,
								() -> "Field " + storeFieldName + " has not been found in the source");
					}
				}
			}
		}
	}

	@Override
	protected TObjectIntMap<String> getSourceColumnMapping(AStoreMessageChannelFactory.TopicStore topicStore) {
		// The mapping is built once per topic and store, then served from sourceColumnsMap.
		TObjectIntMap<String> mapping = this.sourceColumnsMap.get(topicStore);
		if (mapping == null) {
			mapping = QObjectIntMap.intStringMaptoTObjectIntMap(
					((IJdbcSource) this.source).getColumnsMapping(topicStore.getTopic()), -1);
			// The map is sized to the source mapping, and -1 is what lookups of unknown column
			// names return.
			final TObjectIntMap<String> columnNameMap = new TObjectIntHashMap<>(mapping.size(), 0.5f, -1);
			for (String entry : mapping.keySet()) {
				int index = mapping.get(entry);
				// Keys are uppercased to match formatColumnName; two source names differing only
				// by case end up as one key holding a single index.
				columnNameMap.put(entry.toUpperCase(), index);
			}
			mapping = columnNameMap;
			this.sourceColumnsMap.put(topicStore, mapping);
		}
		return mapping;
	}

	@Override
	protected String formatColumnName(String columnName) {
		// Every column name is uppercased so lookups do not depend on the case used by the
		// database.
		return columnName.toUpperCase();
	}

	/**
	 * Reads all the JDBC types from the JDBC source. In order to be homogeneous with the record
	 * format of the DB, we use ActivePivot types to represent the JDBC types.
	 *
	 * @param topic the topic
	 *
	 * @return an ordered map where the keys are the names of the fields (in uppercase) and the values
	 * are their type
	 */
	protected LinkedHashMap<String, Integer> jdbcFields(final String topic) {
		final LinkedHashMap<String, Integer> result = new LinkedHashMap<>();
		final LinkedHashMap<String, Integer> jdbcMetadata = ((IJdbcSource) this.source).getMetaData(topic);
		Map<String, Integer> jdbcOverrides = null;
		// If no override exists for this topic, jdbcOverrides stays null and every column goes
		// through convertJdbcType.
		if (!this.overridingJdbcTypes.isEmpty()) jdbcOverrides = this.overridingJdbcTypes.get(topic);
		for (Map.Entry<String, Integer> jdbcEntry : jdbcMetadata.entrySet()) {
			// The name is uppercased before the override lookup, which matches setOverridingType
			// storing its keys in uppercase.
			final String name = jdbcEntry.getKey().toUpperCase();
			final Integer jdbcType = jdbcEntry.getValue();
			final int type;
			// A registered override replaces the converted type completely, even for JDBC types
			// convertJdbcType would reject.
			if (jdbcOverrides != null && jdbcOverrides.get(name) != null) {
				final Integer overridingType = jdbcOverrides.get(name);
				type = overridingType;
			} else {
				type = convertJdbcType(jdbcType);
			}
			// The map keeps the order of the source metadata; if two names collide after
			// uppercasing, the later type replaces the earlier one at the first position.
			result.put(name, type);
		}
		return result;
	}

	/**
	 * Retrieve the store fields and their type and add them to an ordered map.
	 *
	 * @param storeDescription the description of the store
	 *
	 * @return an ordered map with the keys being the names of the fields and the values the types.
	 */
	protected LinkedHashMap<String, Integer> storeFields(final IStoreDescription storeDescription) {
		final LinkedHashMap<String, Integer> result = new LinkedHashMap<>();
		// The undictionarized data type is stored, which is the form checked by validate.
		storeDescription.getFields().forEach(
				fieldDescription -> result.put(
						fieldDescription.getName(),
						fieldDescription.getType().getUndictionarizedDataType()
				)
		);
		return result;
	}

	/**
	 * Allows to override the content type of a column from the source. Use
	 * {@link #setOverridingType(String, String, int)} to set a full type.
	 *
	 * @param topic       the table where the column to be changed is
	 * @param columnName  the name of the column to be changed
	 * @param contentType an integer for encoding the new type of the column
	 *
	 * @see #setOverridingType(String, String, int)
	 */
	public void setOverridingContentType(final String topic, final String columnName,
			final int contentType) {
		// Builds a full type from the content type with a fixed set of flags, then stores it
		// through setOverridingType.
		final int type = Types.createType(contentType, false, true, true, false, false);

		setOverridingType(topic, columnName, type);

	}

	/**
	 * Allows to override the type of a column from the source.
	 *
	 * @param topic      the table where the column to be changed is
	 * @param columnName the name of the column to be changed
	 * @param type       an integer for encoding the new type of the column
	 *
	 * @see Types
	 */
	public void setOverridingType(final String topic, final String columnName, final int type) {
		// Overrides are grouped per topic, and each topic's column map is created when it is first
		// needed.
		Map<String, Integer> map = this.overridingJdbcTypes.get(topic);
		if (map == null) {
			map = new HashMap<>();
		}

		// All column names are considered to be all uppercases.
		map.put(columnName.toUpperCase(), type);
		// Putting the map back registers a map created just above; for an existing map this is a
		// no-op.
		this.overridingJdbcTypes.put(topic, map);
	}

	/**
	 * Converts the given JDBC type to a ActivePivot type.
	 *
	 * @param jdbcType an integer coding for a JDBC type as defined in {@link java.sql.Types}
	 *
	 * @return an integer corresponding to an ActivePivot type
	 */
	protected int convertJdbcType(final Integer jdbcType) {
		// The Integer is unboxed for the switch, so a null type throws NullPointerException.
		return switch (jdbcType) {
			case java.sql.Types.FLOAT, java.sql.Types.DOUBLE, java.sql.Types.DECIMAL, java.sql.Types.NUMERIC ->
				Types.TYPE_DOUBLE_NULLABLE;
			case java.sql.Types.BIT, java.sql.Types.BOOLEAN -> Types.TYPE_BOOLEAN;
			case java.sql.Types.SMALLINT, java.sql.Types.TINYINT, java.sql.Types.INTEGER ->
				Types.TYPE_INT_NULLABLE;
			case java.sql.Types.REAL -> Types.TYPE_FLOAT_NULLABLE;
			case java.sql.Types.BIGINT -> Types.TYPE_LONG_NULLABLE;
			case java.sql.Types.CHAR, java.sql.Types.VARCHAR, java.sql.Types.LONGVARCHAR, java.sql.Types.LONGNVARCHAR,
					java.sql.Types.NCHAR, java.sql.Types.NVARCHAR ->
				Types.TYPE_STRING_NULLABLE;
			case java.sql.Types.ARRAY -> Types.TYPE_OBJECT_ARRAY;
			// Binary, large object, date/time and other non-scalar JDBC types are all handled as
			// generic objects.
			case java.sql.Types.CLOB, java.sql.Types.BLOB, java.sql.Types.BINARY, java.sql.Types.VARBINARY,
					java.sql.Types.DATALINK, java.sql.Types.OTHER, java.sql.Types.JAVA_OBJECT, java.sql.Types.DISTINCT,
					java.sql.Types.STRUCT, java.sql.Types.REF, java.sql.Types.NULL,
					java.sql.Types.ROWID, java.sql.Types.SQLXML,
					java.sql.Types.LONGVARBINARY, java.sql.Types.DATE, java.sql.Types.TIME, java.sql.Types.TIMESTAMP,
					java.sql.Types.NCLOB -> Types.TYPE_OBJECT;

			// Any JDBC type not listed above, including vendor-specific codes, fails here unless
			// an override is registered for the column.
			default -> throw new IxdaRoRuntimeException("JDBC type " + jdbcType + " cannot be converted.");
		};
	}
}
