package com.ixdaro.tech.jdbc.internal.read;

import com.ixdaro.tech.chunks.api.vectors.IVector;

import java.sql.Array;
import java.sql.SQLException;

/**
 * Reads {@link Array JDBC arrays} into float vectors.
 *
 * @see JdbcDoubleArrayReader
 * @see JdbcIntegerArrayReader
 * @see JdbcLongArrayReader
 */
public class JdbcFloatArrayReader extends AJdbcArrayReader {

	/** Creator. */
	public JdbcFloatArrayReader(final JdbcReaderUtils.ArrayWithOnlyNullBehavior arrayWithOnlyNullBehavior) {
		super(arrayWithOnlyNullBehavior);
	}

	/** {@inheritDoc} */
	@Override
	protected IVector convertArrayToVector(final Array jdbcArray) throws SQLException {
		// floatValue may round boxed elements, so a Double 0.1 becomes the nearest float; all-null
		// arrays follow the stored behavior.
		return JdbcReaderUtils.getFloatArrayVector(jdbcArray, arrayWithOnlyNullBehavior);
	}
}
