package com.ixdaro.tech.jdbc.internal.read;

import com.ixdaro.tech.chunks.api.vectors.IVector;

import jakarta.annotation.Nullable;

/**
 * Interface for objects able to convert {@link java.sql.Array JDBC array} (or their string JSON
 * equivalent) into a {@link IVector column vector}.
 *
 * @see AJdbcArrayReader
 * @see AJsonArrayReader
 */
public interface IJdbcArrayToVectorReader {

	/**
	 * Converts a raw value parsed from JDBC into a single value, with the necessary parsing.
	 *
	 * @param objectValueFromDb the value as read from the JDBC ResultSet (can be {@code null})
	 * @return the processed value as an {@link IVector}, or {@code null} if the input was {@code null}
	 */
	IVector read(@Nullable final Object objectValueFromDb);
}
