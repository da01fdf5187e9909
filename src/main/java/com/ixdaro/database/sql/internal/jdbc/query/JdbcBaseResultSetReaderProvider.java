/*
 * Picks a reader for one result-set column, trying its options in a fixed order. First comes a
 * flavor custom reader keyed on both the JDBC type and the local data class, then dedicated
 * readers for Instant and ZonedDateTime. After those comes a numeric reader that narrows whatever
 * Number the driver returns. Last is an ObjectResultSetReader that asks the driver for the local
 * class only for types the driver is expected to convert. The custom mapping is read from the
 * flavor once, at construction.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.jdbc.BaseResultSetReaderFactory;
import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.ASingleResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.ObjectResultSetReader;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.jdbc.internal.types.ExternalFieldDescriptor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.Map;

/**
 * Chooses the reader of a column from its JDBC type and the class of the local field: the
 * flavor's custom readers first, then the driver's conversion to the local class.
 */
public class JdbcBaseResultSetReaderProvider {

  /**
   * Maps each primitive to its wrapper. It serves both to box the local class and, through
   * containsValue, to recognize the wrapper classes.
   */
  private static final Map<Class<?>, Class<?>> BOXED =
      Map.of(
          int.class, Integer.class,
          long.class, Long.class,
          double.class, Double.class,
          float.class, Float.class,
          boolean.class, Boolean.class,
          short.class, Short.class,
          byte.class, Byte.class);

  private final Map<Pair<java.sql.JDBCType, Class<?>>, BaseResultSetReaderFactory> customReaders;

  public JdbcBaseResultSetReaderProvider(final IJdbcFlavor jdbcFlavor) {
    this.customReaders = jdbcFlavor.customReaderMapping();
  }

  /** @return the reader of the column of that JDBC index */
  public ASingleResultSetReader resolveBaseReader(
      final ExternalFieldDescriptor externalFieldDesc, final IFieldType type, final int index) {
    final Class<?> dataClass = type.getDataClass();
    // The scan compares each key's JDBC type and class by identity and returns the reader of the
    // first matching entry.
    for (final var entry : customReaders.entrySet()) {
      if (entry.getKey().getLeft() == externalFieldDesc.getJdbcType()
          && entry.getKey().getRight() == dataClass) {
        return entry.getValue().create(index);
      }
    }
    // Reads through getTimestamp; a SQL NULL gives null.
    if (dataClass == Instant.class) {
      return new ASingleResultSetReader(index) {
        @Override
        public Object read(final ResultSet resultSet) {
          try {
            final Timestamp timestamp = resultSet.getTimestamp(getIndex());
            return timestamp == null ? null : timestamp.toInstant();
          } catch (final SQLException e) {
            throw IResultSetReader.wrapError(e, resultSet, getIndex());
          }
        }
      };
    }
    // Reads as OffsetDateTime and converts it, so the zone of the result is that fixed offset.
    if (dataClass == ZonedDateTime.class) {
      return new ASingleResultSetReader(index) {
        @Override
        public Object read(final ResultSet resultSet) {
          try {
            final OffsetDateTime value = resultSet.getObject(getIndex(), OffsetDateTime.class);
            return value == null ? null : value.toZonedDateTime();
          } catch (final SQLException e) {
            throw IResultSetReader.wrapError(e, resultSet, getIndex());
          }
        }
      };
    }
    // Primitives become wrappers and other classes stay as they are: int.class gives
    // Integer.class, while String.class stays String.class.
    final Class<?> target = BOXED.getOrDefault(dataClass, dataClass);
    // Only the wrapper numbers from BOXED qualify. Boolean is a value of BOXED but not a Number,
    // and BigDecimal is a Number but not in BOXED, so both fall through to the next step.
    if (BOXED.containsValue(target) && Number.class.isAssignableFrom(target)) {
      // The database may widen a number (e.g. the SUM of ints is a BIGINT): read it as given,
      // then narrow it to the class of the local field.
      return new ASingleResultSetReader(index) {
        @Override
        public Object read(final ResultSet resultSet) {
          try {
            final Object value = resultSet.getObject(getIndex());
            // Values that are not Numbers, including null, pass through unchanged. A BIGINT 42L
            // read for an int field becomes Integer 42. Narrowing follows Java's primitive
            // conversions, so a long beyond int range keeps only its low 32 bits.
            return value instanceof Number n ? toClass(n, target) : value;
          } catch (final SQLException e) {
            throw IResultSetReader.wrapError(e, resultSet, getIndex());
          }
        }
      };
    }
    // The driver is asked for the target class only for primitives, numbers such as BigDecimal,
    // Boolean, String and java.time types. Any other class is read as a plain Object.
    final boolean driverConverts =
        target.isPrimitive()
            || Number.class.isAssignableFrom(target)
            || target == Boolean.class
            || target == String.class
            || target.getName().startsWith("java.time.");
    return new ObjectResultSetReader(index, driverConverts ? target : Object.class);
  }

  /**
   * Only called with a Number wrapper from BOXED, so the final fallback covers Byte.
   */
  private static Number toClass(final Number value, final Class<?> target) {
    if (target == Integer.class) {
      return value.intValue();
    } else if (target == Long.class) {
      return value.longValue();
    } else if (target == Double.class) {
      return value.doubleValue();
    } else if (target == Float.class) {
      return value.floatValue();
    } else if (target == Short.class) {
      return value.shortValue();
    }
    return value.byteValue();
  }
}
