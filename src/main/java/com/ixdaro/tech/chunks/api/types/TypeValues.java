package com.ixdaro.tech.chunks.api.types;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;

/** Global default values used for non-nullable fields that define none. */
public final class TypeValues {

	/** Default value of String fields. */
	public static final String DEFAULT_STRING = "N/A";

	private static final Map<Class<?>, Object> DEFAULTS = Map.ofEntries(
			Map.entry(boolean.class, false),
			Map.entry(Boolean.class, false),
			Map.entry(int.class, 0),
			Map.entry(Integer.class, 0),
			Map.entry(long.class, 0L),
			Map.entry(Long.class, 0L),
			Map.entry(float.class, 0f),
			Map.entry(Float.class, 0f),
			Map.entry(double.class, 0d),
			Map.entry(Double.class, 0d),
			Map.entry(String.class, DEFAULT_STRING),
			Map.entry(LocalDate.class, LocalDate.EPOCH),
			Map.entry(LocalDateTime.class, LocalDateTime.of(LocalDate.EPOCH, LocalTime.MIDNIGHT)),
			Map.entry(LocalTime.class, LocalTime.MIDNIGHT),
			Map.entry(Instant.class, Instant.EPOCH),
			Map.entry(ZonedDateTime.class, ZonedDateTime.of(LocalDate.EPOCH, LocalTime.MIDNIGHT, ZoneOffset.UTC)));

	private TypeValues() {}

	/** The global default value of a class, or {@code null} when it has none. */
	public static Object getGlobalDefaultValue(final Class<?> clazz) {
		return clazz == null ? null : DEFAULTS.get(clazz);
	}

	/** The global default value of a {@link Types} type code ({@code null} for nullable types). */
	public static Object getGlobalDefaultValue(final int type) {
		if (Types.isNullable(type) || Types.isArray(type)) {
			return null;
		}
		return getGlobalDefaultValue(Types.getTypeClass(type));
	}
}
