/*
 * Holds shared field type constants, each built at class initialisation from a data class and a
 * nullable flag. Scalar types come as a non-nullable and a nullable pair that share the same
 * class, except boolean, whose nullable form uses the boxed class. The Object type and every array
 * type are nullable.
 */
package com.ixdaro.tech.chunks.api.types;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;

/** The commonly used {@link IFieldType field types}. */
public final class StandardTypes {

	public static final IFieldType BOOLEAN = of(boolean.class, false);
	public static final IFieldType INTEGER = of(int.class, false);
	public static final IFieldType LONG = of(long.class, false);
	public static final IFieldType FLOAT = of(float.class, false);
	public static final IFieldType DOUBLE = of(double.class, false);
	public static final IFieldType STRING = of(String.class, false);
	/**
	 * Built with the same builder calls that of(Object.class, true) would make, so it is nullable
	 * like the array types.
	 */
	public static final IFieldType OBJECT = FieldType.builder().dataClass(Object.class).nullable(true).build();
	public static final IFieldType LOCAL_DATE = of(LocalDate.class, false);
	public static final IFieldType LOCAL_DATE_TIME = of(LocalDateTime.class, false);
	public static final IFieldType LOCAL_TIME = of(LocalTime.class, false);
	public static final IFieldType ZONED_DATE_TIME = of(ZonedDateTime.class, false);
	public static final IFieldType TIMESTAMP = of(Instant.class, false);

	// boxed: a nullable boolean is read as a Boolean (JDBC schema inference tells the two apart by class)
	public static final IFieldType NULLABLE_BOOLEAN = of(Boolean.class, true);
	/**
	 * These keep the primitive class, so only the nullable flag tells them apart from INTEGER,
	 * LONG, FLOAT and DOUBLE.
	 */
	public static final IFieldType NULLABLE_INTEGER = of(int.class, true);
	public static final IFieldType NULLABLE_LONG = of(long.class, true);
	public static final IFieldType NULLABLE_FLOAT = of(float.class, true);
	public static final IFieldType NULLABLE_DOUBLE = of(double.class, true);
	public static final IFieldType NULLABLE_STRING = of(String.class, true);
	public static final IFieldType NULLABLE_LOCAL_DATE = of(LocalDate.class, true);
	public static final IFieldType NULLABLE_LOCAL_DATE_TIME = of(LocalDateTime.class, true);
	public static final IFieldType NULLABLE_LOCAL_TIME = of(LocalTime.class, true);
	public static final IFieldType NULLABLE_ZONED_DATE_TIME = of(ZonedDateTime.class, true);
	public static final IFieldType NULLABLE_TIMESTAMP = of(Instant.class, true);

	/**
	 * Array types use the Java array class of their elements and are all built nullable.
	 */
	public static final IFieldType BOOLEAN_ARRAY = of(boolean[].class, true);
	public static final IFieldType INT_ARRAY = of(int[].class, true);
	public static final IFieldType LONG_ARRAY = of(long[].class, true);
	public static final IFieldType FLOAT_ARRAY = of(float[].class, true);
	public static final IFieldType DOUBLE_ARRAY = of(double[].class, true);
	public static final IFieldType STRING_ARRAY = of(String[].class, true);
	public static final IFieldType OBJECT_ARRAY = of(Object[].class, true);

	/**
	 * Private, so the class cannot be instantiated and only its constants are used.
	 */
	private StandardTypes() {}

	/**
	 * Helper behind most constants; it is private, so other code reaches these types only through
	 * the constants.
	 */
	private static IFieldType of(final Class<?> dataClass, final boolean nullable) {
		return FieldType.builder().dataClass(dataClass).nullable(nullable).build();
	}
}
