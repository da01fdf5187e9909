package com.ixdaro.tech.jdbc.internal.read;

import com.ixdaro.tech.chunks.api.vectors.IVector;

import java.sql.Array;
import java.sql.SQLException;

/**
 * Reads {@link Array JDBC arrays} into object vectors.
 *
 * @see AJdbcArrayReader
 */
public class JdbcObjectArrayReader extends AJdbcArrayReader {

	/** Creator. */
	public JdbcObjectArrayReader() {
		// With THROW, getVector skips the all-null check, so an all-null array becomes an object
		// vector of nulls.
		super(JdbcReaderUtils.ArrayWithOnlyNullBehavior.THROW);
	}

	/** {@inheritDoc} */
	@Override
	protected IVector convertArrayToVector(final Array jdbcArray) throws SQLException {
		return JdbcReaderUtils.getObjectArrayVector(jdbcArray);
	}
}
