package com.ixdaro.database.api.types;

import com.ixdaro.database.api.types.impl.LiteralType;
import com.ixdaro.tech.core.api.registry.IPluginValue;

/**
 * A type of field, by the name used in field descriptions ({@code "int"}, {@code "string"},
 * {@code "double[]"}, {@code "localDate"}...), registered as a plugin value of this interface.
 */
public interface ILiteralType extends IPluginValue {

	/** The parser key of {@link java.util.Date} fields. */
	String DATE = "date";

	/** The parser key of {@link java.time.LocalDate} fields. */
	String LOCAL_DATE = "localDate";

	/** The parser key of {@link java.time.LocalTime} fields. */
	String LOCAL_TIME = "localTime";

	/** The parser key of {@link java.time.LocalDateTime} fields. */
	String LOCAL_DATE_TIME = "localDateTime";

	/** The parser key of {@link java.time.ZonedDateTime} fields. */
	String ZONED_DATE_TIME = "zonedDateTime";

	/** The parser key of {@link java.time.Instant} fields. */
	String TIMESTAMP = "timestamp";

	/** @return the class of the values */
	Class<?> getContentClass();

	/** @return the type code (content type and flags) */
	int getType();

	/** @return the content type code */
	int getContentType();

	/** @return the key of the parser of the values */
	String getParser();

	/** @return whether the values are arrays (vectors) */
	boolean isArray();

	/**
	 * @param dataType the name of a type
	 * @return the registered type of that name
	 * @throws IllegalArgumentException when no type has that name
	 */
	static ILiteralType fromRegistry(final String dataType) {
		return LiteralType.checkAndGetType(dataType);
	}
}
