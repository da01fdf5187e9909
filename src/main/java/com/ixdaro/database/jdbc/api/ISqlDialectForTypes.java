package com.ixdaro.database.jdbc.api;

import com.ixdaro.database.sql.api.query.TypeNotSupportedBySqlDialectException;
import com.ixdaro.database.sql.internal.query.DefaultSqlDialectImplementation;

import jakarta.annotation.Nullable;

/**
 * Type names and literal rendering for the dialect. serializeLiteral builds on the keyword and
 * quote getters below.
 */
public interface ISqlDialectForTypes {
  /**
   * Anonymous implementation with no overrides. SqlDialect uses it when no types are set.
   */
  ISqlDialectForTypes DEFAULT_INSTANCE = new ISqlDialectForTypes() {};

  /**
   * Returns the Sql keyword to represent {@code null}.
   *
   * @return {@code null} to indicate the custom Sql way of expressing {@code null}.
   */
  default String nullKeyword() {
    // Lower case. serializeLiteral reads it through a method reference, so an override is used for
    // null literals too.
    return "null";
  }

  /**
   * Returns the Sql keyword to represent {@code true}.
   *
   * @return {@code TRUE} to indicate the custom Sql way of expressing {@code true}.
   */
  default String trueKeyword() {
    return "TRUE";
  }

  /**
   * Returns the Sql keyword to represent {@code false}.
   *
   * @return {@code FALSE} to indicate the custom Sql way of expressing {@code false}.
   */
  default String falseKeyword() {
    return "FALSE";
  }

  /** The type to use when creating a field that should contain strings. */
  default String stringType() {
    return "String";
  }

  /**
   * Integer type: 4 bytes.
   *
   * @return The field type, according to the Sql dialect, to define an int field.
   */
  default String integerType() {
    return "Int";
  }

  /** Long type: 8 bytes. */
  default String longType() {
    return "BigInt";
  }

  /** Float type: 4 bytes. */
  default String floatType() {
    return "Float";
  }

  /** Double type: 8 bytes. */
  default String doubleType() {
    return "Double";
  }

  /** Boolean type. */
  default String booleanType() {
    return "Boolean";
  }

  /**
   * Date type
   *
   * <p>Corresponds to {@link java.time.LocalDate}.
   */
  default String localDateType() throws TypeNotSupportedBySqlDialectException {
    // The date and time getters declare TypeNotSupportedBySqlDialectException, so a dialect may
    // refuse any of them.
    return "Date";
  }

  /**
   * Date and time field.
   *
   * <p>Corresponds to {@link java.time.Instant}.
   */
  default String instantType() throws TypeNotSupportedBySqlDialectException {
    // Same name as localDateTimeType, so with the defaults a column created for Instant cannot be
    // told apart from a LocalDateTime column by its type.
    return "Datetime";
  }

  /**
   * Date and time field without timezone info.
   *
   * <p>corresponds to {@link java.time.LocalDateTime}.
   */
  default String localDateTimeType() throws TypeNotSupportedBySqlDialectException {
    return "Datetime";
  }

  /** Datatype for Sql DatetimeOffset: 10 bytes */
  default String zonedDateTimeType() throws TypeNotSupportedBySqlDialectException {
    return "DatetimeOffset";
  }

  /** Datatype for Sql Time: 5 bytes */
  default String localTimeType() throws TypeNotSupportedBySqlDialectException {
    return "Time";
  }

  /**
   * Returns a String expressing the (not) nullable type information for the raw element .
   *
   * @param rawType the raw type, to which we want to associate the status of the raw type.
   * @param isNullable whether the corresponding element should handle null values.
   * @return a String that indicates the nullability within the Sql type syntax
   */
  default String addNullabilityToType(final String rawType, final boolean isNullable) {
    // Applied to the raw type alone. arrayType handles nullability for arrays separately.
    return DefaultSqlDialectImplementation.addNullabilityToType(rawType, isNullable);
  }

  /**
   * This defines how can an array be defined in your Sql dialect. It might depend on your Sql
   * dialect, notably regarding the nullability.
   *
   * <p><b>Beware:</b> All depending Sql implementations thus depends heavily on the field
   * nullability, as each possible type needs to be defined here.
   *
   * @param internalType the Sql dialect expression of the array internal type.
   * @param isNullable whether the corresponding element should handle null values.
   * @return a String that indicates the type for the array whose elements are of type
   *     internalType.
   */
  default String arrayType(final String internalType, final boolean isNullable) {
    // The default implementation does not depend on the internal type
    return DefaultSqlDialectImplementation.arrayType(isNullable);
  }

  /**
   * Indicates whether a Sql dialect can be used to retrieve information from a vector
   * stored in several different rows of one single column.
   *
   * @return Whether two values of a same column and different rows can be merged into a single
   *     consolidated vector.
   */
  default boolean supportsMultiRowsVectors() {
    // Defaults to true even though generateArrayAgg throws by default. A dialect keeping this true
    // needs to provide that aggregation.
    return true;
  }

  /**
   * Indicates whether the nullability of the fields in query results is accurate.
   *
   * <p>If that is not the case, the query results that should be empty might result in a null value
   * anyway.
   *
   * @return Whether the field nullability in query results is accurate.
   */
  default boolean accurateFieldNullabilityInQueryResult() {
    return true;
  }

  /**
   * Indicates whether a collection of parameters can be used in a Sql query.
   *
   * @return Whether it is possible to use a collection of parameters in a query.
   */
  default boolean canSerializeCollectionParameter() {
    // Defaults to false, so a collection value is not offered as a single parameter unless the
    // dialect overrides this.
    return false;
  }

  /**
   * Serializes the object as if it were a literal expression in the generated Sql variant.
   *
   * @param literal the object which literal representation as a Sql expression we want to retrieve.
   * @return the String representation of the object in a Sql query.
   */
  default String serializeLiteral(@Nullable final Object literal) {
    // Every keyword, quote and array delimiter is read through a method reference on this, so
    // overriding any getter below changes serialization. A null literal is allowed.
    return DefaultSqlDialectImplementation.serializeLiteral(
        literal,
        this::nullKeyword,
        this::trueKeyword,
        this::falseKeyword,
        this::literalArrayDelimiter,
        this::literalArrayStart,
        this::literalArrayEnd,
        this::literalQuote);
  }

  /**
   * The Sql character used to quote literal values.
   */
  default String literalQuote() {
    // One single-quote character.
    return "'";
  }

  /**
   * The Sql keyword used to separate elements inside an array {@code literal}.
   *
   * @see #serializeLiteral(Object)
   */
  default String literalArrayDelimiter() {
    // No space follows the comma, unlike argumentSeparator, which adds one.
    return ",";
  }

  /**
   * The Sql keyword to use at the beginning of the array {@code literal} values representation.
   *
   * @see #serializeLiteral(Object)
   */
  default String literalArrayStart() {
    // With the defaults, an array literal opens with "[" and closes with "]".
    return "[";
  }

  /**
   * The Sql keyword to use at the end of the array {@code literal} values representation.
   *
   * @see #serializeLiteral(Object)
   */
  default String literalArrayEnd() {
    return "]";
  }
}
