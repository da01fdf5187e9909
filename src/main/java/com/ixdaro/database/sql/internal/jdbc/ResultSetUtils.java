/*
 * Chooses how a JDBC column reader handles nulls by comparing the remote column's nullability with
 * the local field type's nullability, and builds readers that gather several columns into one
 * array field. resolveNullitySyncState sorts each pair into one of four states. Two wrapping paths
 * then map each state to a nullable wrapper, a null-to-default wrapper, a non-empty-string wrapper
 * or the bare reader. The three-argument overload always takes the accurate path, and the
 * four-argument overload picks a path by its flag. All methods are static and share no state.
 */
package com.ixdaro.database.sql.internal.jdbc;

import com.ixdaro.database.sql.internal.jdbc.query.IResultSetReaderFactory;
import com.ixdaro.database.sql.internal.jdbc.query.IResultSetReaderFactory.NullitySyncState;
import com.ixdaro.database.sql.internal.jdbc.reader.ASingleResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.DoubleArrayVectorResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.LongArrayVectorResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.ToStringNotEmptyResultSetReader;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.jdbc.internal.types.ExternalFieldDescriptor;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Utility class for {@link IResultSetReader} creation.
 *
 */
public class ResultSetUtils {

    private ResultSetUtils() {
    }

    public static IResultSetReader wrapReaderWithNullHandling(
            ExternalFieldDescriptor externalFieldDesc,
            IFieldType type,
            ASingleResultSetReader reader) {
        // Callers with no flavor setting get the accurate mapping.
        return wrapReaderWithNullHandlingWithAccurateNullability(externalFieldDesc, type, reader);
    }

    public static IResultSetReader wrapReaderWithNullHandling(
            ExternalFieldDescriptor externalFieldDesc,
            IFieldType type,
            ASingleResultSetReader reader,
            boolean accurateLeftJoinNullability) {
        // True means the reported nullability of query result columns can be relied on; false
        // selects the path that wraps every state except DESYNC_NULL_LOCAL against unexpected
        // nulls.
        return accurateLeftJoinNullability ?
                wrapReaderWithNullHandlingWithAccurateNullability(externalFieldDesc, type, reader)
                : wrapReaderWithNullHandlingWithInccurateNullability(externalFieldDesc, type, reader);
    }

    /**
     * When the remote column is not nullable but the local type is (DESYNC_NULL_LOCAL), no case
     * matches and the bare reader is returned.
     */
    private static IResultSetReader wrapReaderWithNullHandlingWithAccurateNullability(
            ExternalFieldDescriptor externalFieldDesc,
            IFieldType type,
            ASingleResultSetReader reader) {
        final NullitySyncState nullityStateSync = resolveNullitySyncState(externalFieldDesc, type);
        switch (nullityStateSync) {
            case SYNC_NULL -> {
                return IResultSetReaderFactory.wrapAsNullable(type, reader);
            }
            case DESYNC_NULL_EXTERNAL -> {
                return IResultSetReaderFactory.wrapToConvertNullToDefault(type, reader);
            }
            case SYNC_NOT_NULL -> {
                // Only for STRING or OBJECT content whose type rejects empty strings; other
                // SYNC_NOT_NULL types leave the switch and reach the final return.
                if ((ContentType.STRING == type.getContentType() ||
                    ContentType.OBJECT == type.getContentType()) && !type.supportEmptyString()) {
                    // The type's default value is passed in to stand in for empty values.
                    return new ToStringNotEmptyResultSetReader(reader, type.getDefaultValue());
                }
            }
        }
        return reader;
    }

    /**
     * Used when remote nullability may not be accurate. A remote non-null column still gets the
     * null-to-default wrapper when the local type is not nullable, so a null that arrives anyway
     * becomes the default. A local nullable type is always wrapped as nullable.
     */
    private static IResultSetReader wrapReaderWithNullHandlingWithInccurateNullability(
            ExternalFieldDescriptor externalFieldDesc,
            IFieldType type,
            ASingleResultSetReader reader) {
        final NullitySyncState nullityStateSync = resolveNullitySyncState(externalFieldDesc, type);
        switch (nullityStateSync) {
            case SYNC_NULL, DESYNC_NULL_LOCAL -> {
                return IResultSetReaderFactory.wrapAsNullable(type, reader);
            }
            case DESYNC_NULL_EXTERNAL, SYNC_NOT_NULL -> {
                return IResultSetReaderFactory.wrapToConvertNullToDefault(type, reader);
            }
            default -> {
                //Keep the reader
                return reader;
            }
        }
    }

    /**
     * Example: remote nullable and local not nullable gives DESYNC_NULL_EXTERNAL; both nullable
     * gives SYNC_NULL.
     */
    public static NullitySyncState resolveNullitySyncState(final ExternalFieldDescriptor externalType, final IFieldType type) {
        final boolean nullExternal = externalType.isNullable();
        final boolean nullLocal = type.isNullable();
        if (nullExternal == nullLocal) {
            return nullExternal ? NullitySyncState.SYNC_NULL : NullitySyncState.SYNC_NOT_NULL;
        } else {
            return nullExternal ? NullitySyncState.DESYNC_NULL_EXTERNAL : NullitySyncState.DESYNC_NULL_LOCAL;
        }
    }

    /**
     * Return the {@link IResultSetReader} for multiple field aggregation.
     *
     * @param columnIndices list of column indices
     * @param type to which the fields are converted to
     *
     * @return {@link IResultSetReader} for multiple field aggregation
     */
    public static IResultSetReader getMultipleResultSetReader(List<Integer> columnIndices, IFieldType type) {

        // add 1 to indices as JDBC starts indices at 1
        final List<Integer> jdbcIndices = columnIndices.stream().map(i -> i + 1).collect(Collectors.toUnmodifiableList());

        // Only LONG_ARRAY and DOUBLE_ARRAY have multi-column readers. Scalar content types are
        // rejected as misuse, and any other content type, such as INTEGER_ARRAY, is reported as
        // unsupported.
        switch (type.getContentType()) {
            case LONG_ARRAY:
                return new LongArrayVectorResultSetReader(jdbcIndices);
            case DOUBLE_ARRAY:
                return new DoubleArrayVectorResultSetReader(jdbcIndices);
            case BOOLEAN:
            case INTEGER:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case STRING:
            case OBJECT:
                final String message = MessageUtil.formMessage("Type {0} must be an array", type);
                throw new IllegalArgumentException(message);
            default:
                throw new UnsupportedOperationException("Arrays of type " + type + " is not supported");
        }
    }
}
