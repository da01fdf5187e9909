package com.ixdaro.tech.jdbc.internal.read;

import com.ixdaro.tech.chunks.api.vectors.IVector;

import java.sql.Array;
import java.sql.SQLException;

/**
 * Reads {@link Array JDBC arrays} into integer vectors.
 *
 * @see JdbcDoubleArrayReader
 * @see JdbcFloatArrayReader
 * @see JdbcLongArrayReader
 */
public class JdbcIntegerArrayReader extends AJdbcArrayReader {

	/** Creator. */
	public JdbcIntegerArrayReader(final JdbcReaderUtils.ArrayWithOnlyNullBehavior arrayWithOnlyNullBehavior) {
		super(arrayWithOnlyNullBehavior);
	}

	/** {@inheritDoc} */
	@Override
	protected IVector convertArrayToVector(final Array jdbcArray) throws SQLException {
		// Boxed elements are narrowed with intValue, so a Double 3.9 becomes 3; all-null arrays
		// follow the stored behavior.
		return JdbcReaderUtils.getIntArrayVector(jdbcArray, arrayWithOnlyNullBehavior);
	}
}
