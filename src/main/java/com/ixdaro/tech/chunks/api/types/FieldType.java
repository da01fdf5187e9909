package com.ixdaro.tech.chunks.api.types;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.cell.impl.BooleanCell;
import com.ixdaro.tech.core.internal.cell.impl.DoubleCell;
import com.ixdaro.tech.core.internal.cell.impl.FloatCell;
import com.ixdaro.tech.core.internal.cell.impl.IntegerCell;
import com.ixdaro.tech.core.internal.cell.impl.LongCell;
import com.ixdaro.tech.core.internal.cell.impl.ObjectCell;
import com.ixdaro.tech.core.internal.cell.impl.StringCell;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.util.ClassUtil;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * Default implementation of {@link IFieldType}.
 * 
 */
@ToString
@EqualsAndHashCode
public final class FieldType implements IFieldType {

	/** The data class associated to this type. Cannot be null. */
	@Getter
	@NonNull
	private final Class<?> dataClass;

	/** The {@link ContentType} associated to this type. Cannot be null. */
	@Getter
	@NonNull
	private final ContentType contentType;

	/**
	 * Indicates whether this type supports null value or not.
	 */
	@Getter
	private final boolean nullable;

	/**
	 * Whether the type accepts empty String as value. False or defined only for {@link ContentType#STRING} or
	 * {@link ContentType#OBJECT}.
	 */
	private final boolean supportEmptyString;

	/** The default value that is associated to this type. */
	@EqualsAndHashCode.Exclude
	private final IReadableCell defaultValueHolder;

	/** Builder method to generate an instance of default implementation from an existing type. */
	public static FieldTypeBuilder from(@NonNull final IFieldType fieldType) {
		// Copies every property of the source type so that fields the caller does not override
		// keep their values.
		final FieldTypeBuilder builder = FieldType.builder() //
				.dataClass(fieldType.getDataClass()) //
				.contentType(fieldType.getContentType()) //
				.nullable(fieldType.isNullable()) //
				.supportEmptyString(fieldType.supportEmptyString()) //
				.defaultValue(fieldType.getDefaultValue());
		// The flags are cleared so the copied nullability and default act as fallbacks, not
		// explicit choices. A later nullable(...) or defaultValue(...) call then makes the other
		// value be derived again, instead of being checked against a stale copy and rejected.
		builder.isNullableSet = false;
		builder.isDefaultValueSet = false;
		return builder;
	}

	/**
	 * Every builder path ends in this constructor, so no instance can skip checkConsistency.
	 */
	@Builder
	private FieldType(
			@NonNull final Class<?> dataClass,
			@NonNull final ContentType contentType,
			final boolean nullable,
			final boolean supportEmptyString,
			final Object defaultValue) {
		checkConsistency(dataClass, contentType, nullable, supportEmptyString, defaultValue);
		this.dataClass = dataClass;
		this.contentType = contentType;
		this.nullable = nullable;
		this.supportEmptyString = supportEmptyString;
		// The default is stored as a typed cell so it can be read back or copied into another cell
		// without boxing logic at the call site.
		this.defaultValueHolder = createValueHolder(dataClass, defaultValue);
	}

	/** Performs checks to verify that the provided parameters are consistent. */
	public static void checkConsistency(@NonNull final Class<?> dataClass,
			@NonNull final ContentType contentType,
			final boolean nullable,
			final boolean supportEmptyString,
			final Object defaultValue) {
		// 1. Check that the nullable flag matches whether the default value is null
		checkNullConsistency(nullable, defaultValue);

		// 2. Check that data class and content type are consistent
		checkClassAndContentTypeConsistency(dataClass, contentType);

		// 3. Check that all types are consistent
		checkTypeConsistency(dataClass, contentType, nullable, defaultValue);

		// 4. Check empty String
		checkEmptyStringConsistency(contentType, supportEmptyString, defaultValue);
	}

	/** Checks the consistency between the null flag and the provided default value. */
	static void checkNullConsistency(final boolean nullable, final Object defaultValue) {
		// Together these two checks make nullability and a null default the same thing. A nullable
		// type always has a null default, and a non-nullable type always has a non-null one.
		if (defaultValue == null && !nullable) {
			throw new IllegalArgumentException("Cannot define a null default value for a non-nullable type.");
		}
		if (defaultValue != null && nullable) {
			throw new IllegalArgumentException("Cannot define a non-null default value for a nullable type.");
		}
	}

	/** Checks that the data class and the content type are consistent. */
	static void checkClassAndContentTypeConsistency(
			@NonNull final Class<?> dataClass,
			@NonNull final ContentType contentType) {
		// Object content type is consistent with all data classes
		if (contentType != ContentType.OBJECT && contentType != ContentType.fromClass(dataClass)) {
			throw new IllegalArgumentException(
					"Data class " + getAestheticClassName(dataClass) + " and content type " + contentType
							+ " are not compatible.");
		}
	}

	/** Checks the consistency between the data class, the content type, the null flag and the default value. */
	static void checkTypeConsistency(@NonNull final Class<?> dataClass,
			@NonNull final ContentType contentType,
			final boolean nullable,
			final Object defaultValue) {
		// A non-null default with OBJECT content type is accepted whatever its class.
		if (defaultValue == null) {
			// Default value is null
			if (!nullable) {
				throw new IllegalArgumentException("Cannot define a null default value for a non-nullable type.");
			}
		} else {
			// Default value is not null
			if (contentType != ContentType.OBJECT) {
				// If content type is not Object, there are restrictions on the default value
				checkNonObjectTypeConsistency(dataClass, contentType, defaultValue);
			}
		}
	}

	/** Checks type consistency for all cases except when contentType = {@link ContentType#OBJECT}. */
	private static void checkNonObjectTypeConsistency(@NonNull final Class<?> dataClass,
			@NonNull final ContentType contentType,
			final Object defaultValue) {
		// The message is built lazily because it is only needed on failure; defaultValue is
		// non-null on every path that reaches this method.
		final Supplier<String> errorMessage = () -> "Type " + getAestheticClassName(dataClass)
		+ " cannot be configured with a default value of type "
		+ getAestheticClassName(defaultValue.getClass()) + ".";
		// An array type accepts a default that is either a Java array of a compatible class or an
		// IVector whose component content type equals the array's inner content type. Anything
		// else is rejected.
		if (contentType.isArray()) {
			if (defaultValue.getClass().isArray()) {
				if (isIncompatible(dataClass, defaultValue.getClass())) {
					throw new IllegalArgumentException(errorMessage.get());
				}
			} else {
				if (defaultValue instanceof final IVector vector) {
					final ContentType componentContentType = ContentType.fromType(vector.getComponentType());
					if (contentType.resolveArrayInnerType() != componentContentType) {
						throw new IllegalArgumentException(errorMessage.get());
					}
				} else {
					throw new IllegalArgumentException(errorMessage.get());
				}
			}
		} else {
			// For example, data class int with an Integer default passes, while a Long default
			// fails.
			if (isIncompatible(dataClass, defaultValue.getClass())) {
				throw new IllegalArgumentException(errorMessage.get());
			}
		}
	}

	/** Checks empty String consistency. */
	static void checkEmptyStringConsistency(@NonNull final ContentType contentType,
			final boolean supportEmptyString,
			final Object defaultValue) {
		// The check uses toString(), so an OBJECT default whose string form is empty is also
		// rejected when empty strings are not supported.
		if (contentType.canBeString()) {
			if (!supportEmptyString && defaultValue != null && defaultValue.toString().isEmpty()) {
				throw new IllegalArgumentException(
						"Type is configured to reject empty String but its default value is an empty String.");
			}
		} else {
			// Non-string types must never claim empty-string support; the builder clears the flag
			// for them before this check runs.
			if (supportEmptyString) {
				throw new IllegalArgumentException(
						"Type is configured to support empty String but is not of type String or Object.");
			}
		}
	}

	/** Returns a prettier name for the class in the context of a {@link FieldType}. */
	private static String getAestheticClassName(final Class<?> clazz) {
		// Array simple names read as "int[]" rather than the JVM form "[I", which keeps error
		// messages readable.
		if (clazz.isArray()) {
			return clazz.getSimpleName();
		} else {
			return clazz.getName();
		}
	}

	/** Checks whether the {@code valueClass} is incompatible with the given {@code dataClass}. */
	private static boolean isIncompatible(final Class<?> dataClass, final Class<?> valueClass) {
		// The primitive data class is widened to its wrapper first, because isAssignableFrom never
		// accepts a boxed value for a primitive class.
		final Class<?> wrapperClass = ClassUtil.primitiveToWrapper(dataClass);
		return !wrapperClass.isAssignableFrom(valueClass);
	}

	/**
	 * Keys are the primitive classes plus String. Wrapper classes, arrays and any other class fall
	 * back to ObjectCell. Each cast relies on createValueHolder having matched the value's class to
	 * the data class.
	 */
	private static final Map<Class<?>, Function<Object, IReadableCell>> CELL_BUILDERS = Map.of( //
			boolean.class,
			value -> BooleanCell.of((Boolean) value), //
			int.class,
			value -> IntegerCell.of((Integer) value), //
			long.class,
			value -> LongCell.of((Long) value), //
			float.class,
			value -> FloatCell.of((Float) value), //
			double.class,
			value -> DoubleCell.of((Double) value), //
			String.class,
			value -> StringCell.of((String) value));

	/**
	 * A null default still gets a cell of the matching kind, so writeDefault writes an empty typed
	 * value.
	 */
	private static final Map<Class<?>, Supplier<IReadableCell>> NULL_CELL_BUILDERS = Map.of( //
			boolean.class,
			BooleanCell::empty, //
			int.class,
			IntegerCell::empty, //
			long.class,
			LongCell::empty, //
			float.class,
			FloatCell::empty, //
			double.class,
			DoubleCell::empty, //
			String.class,
			StringCell::empty);

	/** Creates a value holder depending on the provided {@link Class}. */
	private static IReadableCell createValueHolder(@NonNull final Class<?> dataClass, final Object value) {
		// A null value selects the empty-cell table, and a non-null value of a matching class selects
		// the value table; both fall back to ObjectCell.
		if (value == null) {
			return NULL_CELL_BUILDERS.getOrDefault(dataClass, ObjectCell::empty).get();
		}
		final Function<Object, IReadableCell> cellBuilder = isIncompatible(dataClass, value.getClass())
				? ObjectCell::of
				: CELL_BUILDERS.getOrDefault(dataClass, ObjectCell::of);
		return cellBuilder.apply(value);
	}

	/** Builder implementation of {@link FieldType}. */
	public static class FieldTypeBuilder {

		/** Data class. */
		private Class<?> dataClass = null;
		/** Content type. */
		private ContentType contentType = null;
		/** Nullable. */
		private boolean nullable = false;
		/** Empty strings support. */
		private boolean supportEmptyString = true;
		/** Default value. */
		private Object defaultValue = null;

		/**
		 * Records whether nullable(...) was called explicitly, which tells derived values apart
		 * from chosen ones.
		 */
		private boolean isNullableSet = false;

		/**
		 * Records whether defaultValue(...) was called explicitly; passing null still counts as
		 * set.
		 */
		private boolean isDefaultValueSet = false;

		/**
		 * Defined the nullability of the built {@link FieldType} instance.
		 *
		 * @param nullable true to create a field type supporting null values, false otherwise
		 * @see FieldType#nullable
		 */
		public FieldTypeBuilder nullable(final boolean nullable) {
			this.nullable = nullable;
			this.isNullableSet = true;
			return this;
		}

		/**
		 * Defines the default value of the built {@link FieldType} instance.
		 *
		 * @param value default value, or null to indicate a nullable type
		 * @see FieldType#defaultValueHolder
		 */
		public FieldTypeBuilder defaultValue(final Object value) {
			this.defaultValue = value;
			this.isDefaultValueSet = true;
			return this;
		}

		/**
		 * Builds a new {@link IFieldType} instance.
		 *
		 * @return a new {@link IFieldType}
		 */
		public IFieldType build() {
			// The data class must be known before the default is computed, because the global
			// default lookup is keyed by data class.
			computeDataClassAndContentType();
			computeDefaultValueAndNullability();

			// Start checking consistency
			if (!contentType.canBeString()) {
				// If not String or Object, cannot accept empty String
				supportEmptyString = false;
			}

			// Build
			return new FieldType(dataClass, contentType, nullable, supportEmptyString, defaultValue);
		}

		/**
		 * With only one of the two given, the other is inferred. With both given, nothing is
		 * inferred, and their compatibility is checked in the constructor.
		 */
		private void computeDataClassAndContentType() {
			if (dataClass == null) {
				if (contentType == null) {
					throw new IllegalArgumentException(
							"At least the data class or the content type must be provided.");
				} else {
					dataClass = inferDataClassFromContentType(contentType);
				}
			} else if (contentType == null) {
				contentType = ContentType.fromClass(dataClass);
			}
		}

		/**
		 * This covers three cases. With neither value set, nullable picks a null default or the
		 * global default. With only the default set, nullability follows it, so defaultValue(0)
		 * gives a non-nullable type and defaultValue(null) a nullable one. With both set, they are
		 * left for the constructor to check.
		 */
		private void computeDefaultValueAndNullability() {
			if (!isDefaultValueSet) {
				if (nullable) {
					// Default value is null!
					defaultValue = null;
				} else {
					// Not nullable type
					if (defaultValue == null) {
						// Null default value -> try to use global default value
						defaultValue = TypeValues.getGlobalDefaultValue(dataClass);
						// No global default exists for this data class, so a non-nullable type
						// cannot be built without an explicit default.
						if (defaultValue == null) {
							// Global default value does not exist for this type
							throw new IllegalArgumentException("Cannot make a "
									+ getAestheticClassName(dataClass)
									+ " non-nullable because there is no global default value defined for this type. You should"
									+ " manually define a default value.");
						}
					}
				}
			} else if (!isNullableSet) {
				// Nullable not provided but default value is
				nullable = defaultValue == null;
			}
		}

		private static Class<?> inferDataClassFromContentType(final ContentType contentType) {
			// Scalar content types map to primitive classes, so an inferred type gets
			// primitive-specific cells rather than ObjectCell.
			return switch (contentType) {
			case BOOLEAN -> boolean.class;
			case INTEGER -> int.class;
			case LONG -> long.class;
			case FLOAT -> float.class;
			case DOUBLE -> double.class;
			case STRING -> String.class;
			case OBJECT -> Object.class;
			case BOOLEAN_ARRAY -> boolean[].class;
			case INTEGER_ARRAY -> int[].class;
			case LONG_ARRAY -> long[].class;
			case FLOAT_ARRAY -> float[].class;
			case DOUBLE_ARRAY -> double[].class;
			case STRING_ARRAY -> String[].class;
			case OBJECT_ARRAY -> Object[].class;
			default -> throw new IllegalArgumentException("Unrecognized content type: " + contentType + ".");
			};
		}
	}

	/////////////////
	// IFIELDTYPE //
	/////////////////

	@Override
	public boolean supportEmptyString() {
		return this.supportEmptyString;
	}

	@Override
	@EqualsAndHashCode.Include
	public Object getDefaultValue() {
		// equals and hashCode use the value read from the holder, not the holder itself, so two
		// types with equal defaults compare equal.
		return this.defaultValueHolder.read();
	}

	/**
	 * The default is copied into the target cell, so the type's own holder is left unchanged.
	 */
	@Override
	public void writeDefault(final IWritableCell cell) {
		this.defaultValueHolder.copyInto(cell);
	}

	/////////////
	// HELPERS //
	/////////////

	/**
	 * Returns a non-nullable primitive boolean field type with the given default value.
	 *
	 * @param defaultValue the default value to use for the returned type
	 * @return a non-nullable primitive boolean field type with the given default value
	 * @see IFieldType#isNullable()
	 */
	public static IFieldType ofBoolean(final boolean defaultValue) {
		// Only the default is set, so nullability is derived from it. The boxed value is non-null,
		// which makes the type non-nullable.
		return builder().dataClass(boolean.class).defaultValue(defaultValue).build();
	}

	/**
	 * Returns a non-nullable primitive int field type with the given default value.
	 *
	 * @param defaultValue the default value to use for the returned type
	 * @return a non-nullable primitive int field type with the given default value
	 * @see IFieldType#isNullable()
	 */
	public static IFieldType ofInt(final int defaultValue) {
		return builder().dataClass(int.class).defaultValue(defaultValue).build();
	}

	/**
	 * Returns a non-nullable primitive long field type with the given default value.
	 *
	 * @param defaultValue the default value to use for the returned type
	 * @return a non-nullable primitive long field type with the given default value
	 * @see IFieldType#isNullable()
	 */
	public static IFieldType ofLong(final long defaultValue) {
		return builder().dataClass(long.class).defaultValue(defaultValue).build();
	}

	/**
	 * Returns a non-nullable primitive float field type with the given default value.
	 *
	 * @param defaultValue the default value to use for the returned type
	 * @return a non-nullable primitive float field type with the given default value
	 * @see IFieldType#isNullable()
	 */
	public static IFieldType ofFloat(final float defaultValue) {
		return builder().dataClass(float.class).defaultValue(defaultValue).build();
	}

	/**
	 * Returns a non-nullable primitive double field type with the given default value.
	 *
	 * @param defaultValue the default value to use for the returned type
	 * @return a non-nullable primitive double field type with the given default value
	 * @see IFieldType#isNullable()
	 */
	public static IFieldType ofDouble(final double defaultValue) {
		return builder().dataClass(double.class).defaultValue(defaultValue).build();
	}

	/**
	 * Returns a non-nullable String field type with the given default value.
	 *
	 * @param defaultValue the default value to use for the returned type
	 * @return a non-nullable String field type with the given default value
	 */
	public static IFieldType ofString(@NonNull final String defaultValue) {
		// The default must be non-null here. Empty-string support keeps the builder default of
		// true, so "" is accepted.
		return builder().dataClass(String.class).defaultValue(defaultValue).build();
	}

	/**
	 * Returns a non-nullable Object field type with the given default value.
	 *
	 * @param defaultValue the default value to use for the returned type
	 * @return a non-nullable Object field type with the given default value
	 */
	public static IFieldType ofObject(@NonNull final Object defaultValue) {
		return builder().dataClass(Object.class).defaultValue(defaultValue).build();
	}

	/**
	 * Returns a {@link IFieldType} similar to the provided one but rejecting empty String. This method is only valid
	 * for {@link ContentType#STRING} and {@link ContentType#OBJECT} types. An
	 * {@link IllegalArgumentException} is thrown if this method is called on another content type.
	 */
	public static IFieldType rejectEmptyString(@NonNull final IFieldType fieldType) {
		// This check is needed because build() silently clears empty-string support on non-string
		// types; without it, a wrong call would return a type instead of failing.
		if (!fieldType.canBeString()) {
			throw new IllegalArgumentException("Cannot reject empty String on a non String or Object field. Field type: "
					+ fieldType
					+ ".");
		}
		// Nullability and default are re-derived from the copied values, which are already
		// consistent, so only the empty-string flag changes.
		return from(fieldType).supportEmptyString(false).build();
	}

	/**
	 * Returns a similar field that accepts null. The default value is changed to null. This method has no effect if the
	 * field is already nullable.
	 */
	public static IFieldType setNullable(@NonNull final IFieldType fieldType) {
		// The default flag was cleared by from(), so an explicitly nullable type gets a null
		// default.
		return from(fieldType).nullable(true).build();
	}

	/**
	 * Returns a similar field that does not accept null. A null default value is changed to the global default value.
	 * This method has no effect if the field is already non-nullable.
	 *
	 * @throws IllegalArgumentException if the type has no default value and no global default value
	 * @see #isNullable()
	 */
	public static IFieldType setNonNullable(@NonNull final IFieldType fieldType) {
		// An existing non-null default is kept. A null default is replaced by the global default
		// for the data class, or the build fails if none exists.
		return from(fieldType).nullable(false).build();
	}

	/**
	 * Converts the given {@link IFieldType} into an array type. This method has no effect when invoked on a type that
	 * is already an array.
	 *
	 * @param fieldType the type to convert into an array type
	 * @return an array version of the provided field type
	 */
	public static IFieldType toArray(@NonNull final IFieldType fieldType) {
		// The nullability, default and empty-string support of the input are not carried over; a
		// shared standard array type is returned.
		if (fieldType.isArray()) {
			return fieldType;
		}
		return switch (fieldType.getContentType()) {
		case BOOLEAN -> StandardTypes.BOOLEAN_ARRAY;
		case INTEGER -> StandardTypes.INT_ARRAY;
		case LONG -> StandardTypes.LONG_ARRAY;
		case FLOAT -> StandardTypes.FLOAT_ARRAY;
		case DOUBLE -> StandardTypes.DOUBLE_ARRAY;
		case STRING -> StandardTypes.STRING_ARRAY;
		// OBJECT and any other non-array content type fall back to the object array type.
		default -> StandardTypes.OBJECT_ARRAY;
		};
	}

	/**
	 * Resolves the inner type of the provided array field type as the matching {@link StandardTypes} type.
	 *
	 * @param fieldType the array field type
	 * @return the corresponding inner type
	 */
	public static IFieldType resolveArrayInnerType(@NonNull final IFieldType fieldType) {
		// The content type's own resolution decides the inner type, and only the seven scalar
		// content types are mapped below.
		final ContentType contentType = fieldType.getContentType().resolveArrayInnerType();
		return switch (contentType) {
		case BOOLEAN -> StandardTypes.BOOLEAN;
		case INTEGER -> StandardTypes.INTEGER;
		case LONG -> StandardTypes.LONG;
		case FLOAT -> StandardTypes.FLOAT;
		case DOUBLE -> StandardTypes.DOUBLE;
		case STRING -> StandardTypes.STRING;
		case OBJECT -> StandardTypes.OBJECT;
		default -> throw new IxdaRoRuntimeException(
				MessageUtil.formMessage("Unrecognized array inner content type : {0}.", contentType));
		};
	}
}
