package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.tech.core.api.annotations.DeprecatedApi;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Class holding several features of the Database API that is deprecated <b>only</b> for the
 * library.
 */
public class DeprecatedDatabaseApi {

  /** Default path separator for field names. */
  public static final String DEFAULT_PATH_SEPARATOR = "/";

  /**
   * Static members only; not instantiable.
   */
  private DeprecatedDatabaseApi() {}

  /**
   * Path separator used for fields and column mapping.
   *
   * @apiNote This property is read from the {@link
   *     IxdaRoProperty#PATH_SEPARATOR_SYSTEM_PROPERTY} context property and uses the {@link
   *     #DEFAULT_PATH_SEPARATOR "/"} separator by default.
   */
  public static final String PATH_SEPARATOR =
      PropertyRegistry.getString(
          IxdaRoProperty.PATH_SEPARATOR_SYSTEM_PROPERTY, DEFAULT_PATH_SEPARATOR);

  /** Path splitting pattern, dynamically pre-compiled from the path separator. */
  public static final String PATH_SPLIT_PATTERN = createPathSplitPattern(PATH_SEPARATOR);

  /**
   * Transforms a field expression into the path of the field.
   *
   * <ul>
   *   <li>the path of the {@code "a/b/c"} field is the path {@code "a/b"} to the field {@code "c"}
   *   <li>the path of <b>the</b> {@code "f"} field is the empty path to the field {@code "f"}
   * </ul>
   *
   * @deprecated manipulate {@link FieldPath}s instead, and notable use the {@link
   *     FieldPath#of(String)} factory method.
   */
  @Deprecated(since = "6.0.0")
  public static FieldPath toPath(final String fieldExpression) {
    // Limit -1 keeps trailing empty parts. With the default separator, "a/b/c" gives ["a", "b",
    // "c"], "a/b/" gives ["a", "b", ""], and "" gives [""].
    final String[] path = fieldExpression.split(PATH_SPLIT_PATTERN, -1);
    return FieldPath.of(path);
  }

  /**
   * Creates the proper path split pattern from the separator used for fields and column mapping.
   * The returned pattern will quote the provided separator if it is longer than one character or
   * if it is one of the special regular expression characters: {@code .$|()[^?*+\} and the
   * opening curly brace.
   *
   * @param pathSeparator path separator used for fields and column mapping.
   * @return pattern capable of splitting paths according to the separator.
   */
  static String createPathSplitPattern(final String pathSeparator) {
    // A single character that is not a regex metacharacter is returned as is because it already
    // matches literally, e.g. "/" stays "/".
    if (pathSeparator.length() == 1) {
      // A character class of metacharacters; "." matches it and is returned as Pattern.quote("."),
      // so it splits on a literal dot rather than on every character.
      final Pattern tester = Pattern.compile("[.$|()\\[{^?*+\\\\]");
      return tester.matcher(pathSeparator).find() ? Pattern.quote(pathSeparator) : pathSeparator;
    } else {
      // Longer separators are always quoted, so "::" splits only on the two-character sequence.
      return Pattern.quote(pathSeparator);
    }
  }

  /**
   * Creates a {@link ReachableField} from a base store and its field expression in the underlying
   * database schema.
   *
   * @deprecated using a {@link FieldPath} prevent to rely on a potentially changing separator. If
   *     one really needs this, they can use {@link FieldPath#of(String)} to create a {@link
   *     FieldPath} instead.
   */
  @Deprecated(since = "6.0.0")
  @DeprecatedApi(forRemoval = "6.0.0", rationale = "Using a type instead of an opaque string")
  public static ReachableField createReachableFieldFrom(
      final String baseStore, final String fieldExpression) {
    return new ReachableField(baseStore, toPath(fieldExpression));
  }

  /**
   * Creates an {@link AliasedField} from the given field expression, computing its field path with
   * the {@link #PATH_SEPARATOR} defined.
   *
   * @param fieldExpression the field expression string
   * @return a new {@link AliasedField}
   */
  private static AliasedField createAliasedFieldFromExpression(final String fieldExpression) {
    return AliasedField.create(fieldExpression, toPath(fieldExpression));
  }

  /**
   * Converts a list of string field expressions into a list of {@link AliasedField
   * selection-fields}.
   *
   * <p>For each given field expression, this method will compute its associated {@link
   * FieldPath field-path} using the {@link #PATH_SEPARATOR}. In order to change this
   * {@link #PATH_SEPARATOR separator}, please see documentation about the associated system
   * property.
   *
   * <p>As a result, if the given field expression is {@code a.b.c}, and the current {@link
   * #PATH_SEPARATOR separator} is {@code .}, the obtained {@link AliasedField} will be the
   * field <i>c</i> in the store <i>b</i> reachable from the store <i>a</i>.
   *
   * <p>The {@link AliasedField#getAlias() name} of the resulting aliased field will be exactly the
   * same as its expression. It is equivalent to a simple, un-aliased AliasedField.
   *
   * @param expressions a list of expressions.
   * @return a list of aliased fields.
   * @throws IllegalStateException if any duplicates exist in the provided list
   * @deprecated expressions should be manipulated using the {@link FieldPath} class, and
   *     notable use the {@link FieldPath#of(String)} factory method
   */
  @Deprecated(since = "6.0.0")
  public static List<AliasedField> convert(final List<String> expressions) {

    // First checks for duplicate
    if (expressions.stream().distinct().count() != expressions.size()) {
      throw new IllegalStateException("Duplicates: " + expressions);
    }

    return expressions.stream()
        .map(DeprecatedDatabaseApi::createAliasedFieldFromExpression)
        .toList();
  }

  /**
   * Returns the expression of the field of the given aliased field, its path elements and field
   * being joined with the {@link #PATH_SEPARATOR}.
   *
   * @deprecated expressions should be manipulated using the {@link FieldPath} class, and notable
   *     use the {@link FieldPath#of(String)} factory method
   */
  @Deprecated(since = "6.0.0")
  @DeprecatedApi(forRemoval = "6.0.0", rationale = "Using a type instead of an opaque string")
  public static String getExpression(final AliasedField selectionField) {
    return getExpression(selectionField.getFieldPath());
  }

  /**
   * Returns the expression of the field path, its path elements and field being joined with the
   * {@link #PATH_SEPARATOR}. A field {@code c} with an empty path gives {@code "c"}.
   *
   * @deprecated expressions should be manipulated using the {@link FieldPath} class, and notable
   *     use the {@link FieldPath#of(String)} factory method
   */
  @Deprecated(since = "6.0.0")
  @DeprecatedApi(forRemoval = "6.0.0", rationale = "Using a type instead of an opaque string")
  public static String getExpression(final FieldPath fieldPath) {
    // Rebuilds what toPath splits: path ["a", "b"] with field "c" gives "a/b/c" under the default
    // separator.
    if (fieldPath.getPath().isEmpty()) {
      return fieldPath.getField();
    } else {
      final StringBuilder builder = new StringBuilder();
      for (final String join : fieldPath.getPath()) {
        // The separator follows every path element, so the last one is joined to the field with no
        // trailing separator.
        builder.append(join).append(PATH_SEPARATOR);
      }
      builder.append(fieldPath.getField());
      return builder.toString();
    }
  }
}
