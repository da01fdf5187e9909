package com.ixdaro.tech.jdbc.internal.read;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import jakarta.annotation.Nullable;

import java.sql.Array;
import java.sql.SQLException;

/**
 * Abstract class providing logic to read {@link Array JDBC arrays} into vectors.
 *
 * @see JdbcDoubleArrayReader
 * @see JdbcIntegerArrayReader
 * @see JdbcLongArrayReader
 */
public abstract class AJdbcArrayReader implements IJdbcArrayToVectorReader {
	/**
	 * Prefix for the message used when converting a JDBC array fails; the cause is attached to the
	 * exception.
	 */
	static final String PARSING_ERROR = "Error while parsing ";
	static final String WRONG_TYPE_ERROR = "Expected a value of type Array but found ";

	/** Specifies the behavior when reading an array only composed of nulls. */
	protected final JdbcReaderUtils.ArrayWithOnlyNullBehavior arrayWithOnlyNullBehavior;

	/**
	 * Creator.
	 *
	 * @param arrayWithOnlyNullBehavior the behavior to adopt when encountering an array of only nulls
	 */
	protected AJdbcArrayReader(final JdbcReaderUtils.ArrayWithOnlyNullBehavior arrayWithOnlyNullBehavior) {
		this.arrayWithOnlyNullBehavior = arrayWithOnlyNullBehavior;
	}

	/**
	 * Called only by read with a non-null Array; any exception it throws, checked or not, reaches
	 * the caller wrapped in IxdaRoRuntimeException.
	 */
	protected abstract IVector convertArrayToVector(final Array jdbcArray)
			throws SQLException;

	/** {@inheritDoc} */
	@Override
	public IVector read(@Nullable final Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof Array) {
			// The catch also covers runtime failures, such as casting elements that are not
			// numbers, so callers see one exception type.
			try {
				return convertArrayToVector((Array) value);
			} catch (Exception e) {
				throw new IxdaRoRuntimeException(PARSING_ERROR, e);
			}
		} else {
			throw new IxdaRoRuntimeException(WRONG_TYPE_ERROR + value.getClass());
		}
	}
}
