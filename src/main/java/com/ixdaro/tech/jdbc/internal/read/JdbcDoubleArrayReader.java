package com.ixdaro.tech.jdbc.internal.read;

import com.ixdaro.tech.chunks.api.vectors.IVector;

import java.sql.Array;
import java.sql.SQLException;

/**
 * Reads {@link Array JDBC arrays} into double vectors.
 *
 * @see JdbcFloatArrayReader
 * @see JdbcIntegerArrayReader
 * @see JdbcLongArrayReader
 */
public class JdbcDoubleArrayReader extends AJdbcArrayReader {

	/** Creator. */
	public JdbcDoubleArrayReader(final JdbcReaderUtils.ArrayWithOnlyNullBehavior arrayWithOnlyNullBehavior) {
		super(arrayWithOnlyNullBehavior);
	}

	/** {@inheritDoc} */
	@Override
	protected IVector convertArrayToVector(final Array jdbcArray) throws SQLException {
		// An all-null array follows the behavior given at construction; an empty array always
		// gives an empty double vector.
		return JdbcReaderUtils.getDoubleArrayVector(jdbcArray, arrayWithOnlyNullBehavior);
	}
}
