package com.ixdaro.tech.jdbc.internal.read;

import com.ixdaro.tech.chunks.api.vectors.IVector;

import java.sql.Array;
import java.sql.SQLException;

/**
 * Reads {@link Array JDBC arrays} into long vectors.
 *
 * @see JdbcDoubleArrayReader
 * @see JdbcFloatArrayReader
 * @see JdbcIntegerArrayReader
 */
public class JdbcLongArrayReader extends AJdbcArrayReader {

	/** Creator. */
	public JdbcLongArrayReader(final JdbcReaderUtils.ArrayWithOnlyNullBehavior arrayWithOnlyNullBehavior) {
		super(arrayWithOnlyNullBehavior);
	}

	/** {@inheritDoc} */
	@Override
	protected IVector convertArrayToVector(final Array jdbcArray) throws SQLException {
		// Boxed elements go through longValue, which drops fractions: 2.5 becomes 2; all-null
		// arrays follow the stored behavior.
		return JdbcReaderUtils.getLongArrayVector(jdbcArray, arrayWithOnlyNullBehavior);
	}
}
