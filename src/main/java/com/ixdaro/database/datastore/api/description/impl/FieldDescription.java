package com.ixdaro.database.datastore.api.description.impl;

import com.ixdaro.database.api.types.ILiteralType;
import com.ixdaro.database.api.types.impl.LiteralType;
import com.ixdaro.database.datastore.api.description.IFieldDescription;
import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.FieldType;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.TypeValues;
import com.ixdaro.tech.chunks.internal.vectors.impl.Vectors;
import com.ixdaro.tech.core.api.registry.Registry;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Description of datastore field.
 *
 */
@EqualsAndHashCode(of = { "name", "dataType", "type", "allocationSettings" })
@ToString(of = { "name", "dataType" })
@Getter
public final class FieldDescription implements IFieldDescription {

	/** The name of the field. */
	@NonNull
	private final String name;

	/**
	 * The type of data in the field, specified as a string. The string must match one of the
	 * {@link ILiteralType} in the {@link Registry}.
	 */
	@NonNull
	private final String dataType;

	/** True if the field would have to be dictionarized, false otherwise. */
	private final boolean dictionarized;

	/** The fields type. */
	@NonNull
	private final IFieldType type;

	/**
	 * Allocation settings used for this field.
	 */
	private final IAllocationSettings allocationSettings;

	/**
	 * The key of the parser plugin to be used to parse the values.
	 */
	private final String parserPluginKey;

	/**
	 * Constructor.
	 *
	 * @param name the field name
	 * @param dataType the field type
	 * @param nullable if the field is nullable
	 * @param defaultValue the default value (if any)
	 * @param contentClass The java class of the field content
	 * @param allocationSettings The settings for the allocation of vector containing the data
	 */
	public FieldDescription(
			@NonNull String name,
			@NonNull String dataType,
			boolean nullable,
			boolean supportEmptyString,
			boolean isDictionarized,
			Object defaultValue,
			Class<?> contentClass,
			IAllocationSettings allocationSettings) {
		// Lombok's @NonNull check on name runs first, so checkName only ever sees non-null names.
		// A name containing the schema path separator aborts construction before any field is set.
		checkName(name);
		this.name = name;
		this.dataType = dataType;
		this.dictionarized = isDictionarized;
		this.allocationSettings = allocationSettings;

		// The parser key is derived from dataType here and never taken from a caller. This
		// construction therefore depends on dataType resolving in the literal type registry.
		this.parserPluginKey = ILiteralType.fromRegistry(dataType).getParser();

		final Object actualDefaultValue;
		// Nullable fields always default to null, ignoring any supplied defaultValue. Non-nullable
		// fields keep the supplied default, or the global default for contentClass when none is
		// given.
		if (nullable) {
			actualDefaultValue = null;
		} else {
			actualDefaultValue =
					defaultValue == null ? TypeValues.getGlobalDefaultValue(contentClass) : defaultValue;
		}

		// Built last because it needs the resolved default value.
		this.type =
				FieldType.builder()
						.dataClass(contentClass)
						.nullable(nullable)
						.supportEmptyString(supportEmptyString)
						.defaultValue(actualDefaultValue)
						.build();
	}

	/**
	 * Constructor from name, data type, nullable flag and default value.
	 *
	 * @param name the field name
	 * @param dataType the field type
	 * @param nullable if the field is nullable
	 * @param defaultValue the default value (if any)
	 */
	public FieldDescription(String name, String dataType, boolean nullable, Object defaultValue) {
		// Convenience form: empty strings allowed, not dictionarized, and content class and
		// allocation settings derived from dataType.
		this(
				name,
				dataType,
				nullable,
				true,
				false,
				defaultValue,
				getDefaultContentClass(dataType),
				getDefaultAllocationSettings(dataType));
	}

	/**
	 * Constructor from name and data type.
	 *
	 * @param name the field name
	 * @param dataType the field type
	 */
	public FieldDescription(String name, String dataType) {
		// Non-nullable with no default, so the global default of the content class is used.
		this(name, dataType, false, null);
	}

	/**
	 * Create a builder from an existing {@link IFieldDescription}
	 *
	 * @param description Created based on description (will not be modified)
	 * @return a {@link FieldDescriptionBuilder}
	 */
	public static FieldDescriptionBuilder from(final IFieldDescription description) {
		// Copies every input except the parser key, which the constructor derives again from
		// dataType on build.
		final IFieldType fieldType = description.getType();
		return new FieldDescriptionBuilder()
				.name(description.getName())
				.dataType(description.getDataType())
				.nullable(fieldType.isNullable())
				.supportEmptyString(fieldType.supportEmptyString())
				.isDictionarized(description.isDictionarized())
				.defaultValue(fieldType.getDefaultValue())
				.contentClass(fieldType.getDataClass())
				.allocationSettings(description.getAllocationSettings());
	}

	private static void checkName(String name) {
		// A null name is tolerated here; null rejection is left to the constructor's @NonNull
		// check.
		if (name != null && name.contains(IDatastoreSchemaVersion.PATH_SEPARATOR)) {
			throw new IllegalArgumentException(
					"The field "
							+ name
							+ " contains the forbidden datastore schema separator "
							+ "\""
							+ IDatastoreSchemaVersion.PATH_SEPARATOR
							+ "\".");
		}
	}

	/**
	 * Get the content class of a given literal type.
	 *
	 * @param dataType The data type whose content class need to be returned.
	 * @return The content class of the given literal type.
	 */
	public static Class<?> getDefaultContentClass(String dataType) {
		// A null dataType, or one the registry maps to null, falls back to Object.class rather
		// than failing.
		final ILiteralType literal =
				dataType != null ? Registry.getPlugin(ILiteralType.class).valueOf(dataType) : null;
		return literal == null ? Object.class : literal.getContentClass();
	}

	/**
	 * Get the default allocation settings for a literal type.
	 *
	 * @param dataType The data type of the field.
	 * @return the default allocation settings of the given literal type, or null if it is not an
	 *     array
	 */
	public static IAllocationSettings getDefaultAllocationSettings(String dataType) {
		// Unlike getDefaultContentClass, this has no null fallback; checkAndGetType decides how an
		// unknown type is handled. Only array types get vector allocation settings, and scalars
		// get null.
		final ILiteralType literal = LiteralType.checkAndGetType(dataType);
		if (literal.isArray()) {
			return Vectors.getDefaultAllocationSettings(literal.getContentType());
		}
		return null;
	}

	/**
	 * Creates a new {@link FieldDescriptionBuilder}.
	 *
	 * @return a new {@link FieldDescriptionBuilder}
	 */
	public static FieldDescriptionBuilder builder() {
		// Builder defaults: "string", non-nullable, empty strings allowed, not dictionarized.
		return new FieldDescriptionBuilder();
	}

	/**
	 * A fluent builder of {@link FieldDescription}.
	 *
	 */
	@Setter
	@Accessors(fluent = true)
	@NoArgsConstructor(access = AccessLevel.PACKAGE)
	@ToString
	public static class FieldDescriptionBuilder {

		/** The name of the field. */
		@NonNull
		@Setter
		@Accessors(fluent = true)
		private String name;

		/**
		 * The type of data in the field, specified as a string. The string must match one of the {@link
		 * ILiteralType} in the {@link Registry}.
		 */
		private String dataType = "string";

		/** Whether the field is nullable. */
		private boolean nullable = false;

		/** Whether the field supports empty strings. */
		private boolean supportEmptyString = true;

		/** Whether the field is dictionarized. */
		private boolean isDictionarized = false;

		/** The fields default value. */
		private Object defaultValue = null;

		/** The fields content class */
		private Class<?> contentClass;

		/** The settings for the allocation of vector containing the data */
		private IAllocationSettings allocationSettings;

		/**
		 * Setter.
		 *
		 * @param type a literal type string
		 * @return this, the {@link FieldDescriptionBuilder}
		 */
		public FieldDescriptionBuilder dataType(final String type) {
			this.dataType = type;
			return this;
		}

		/**
		 * Build a {@link FieldDescription}.
		 *
		 * @return the built {@link FieldDescription}
		 */
		public FieldDescription build() {
			// Unset allocation settings and content class are derived from dataType at build time.
			// The order in which the setters were called therefore does not matter.
			final IAllocationSettings settings =
					allocationSettings != null
							? allocationSettings
							: FieldDescription.getDefaultAllocationSettings(dataType);
			final Class<?> contentClass =
					this.contentClass != null
							? this.contentClass
							: FieldDescription.getDefaultContentClass(dataType);
			// A name that was never set is still null here, so the constructor's @NonNull check
			// throws NullPointerException.
			return new FieldDescription(
					name,
					dataType,
					nullable,
					supportEmptyString,
					isDictionarized,
					defaultValue,
					contentClass,
					settings);
		}
	}
}
