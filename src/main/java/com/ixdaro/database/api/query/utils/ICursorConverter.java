package com.ixdaro.database.api.query.utils;

import com.ixdaro.tech.records.api.ICursor;

/**
 * Turns the current row of a cursor into an object.
 *
 * @param <T> the type of the objects
 */
@FunctionalInterface
public interface ICursorConverter<T> {

	/**
	 * @param cursor a cursor on a row
	 * @return the object of that row
	 */
	T mapRow(ICursor cursor);
}
