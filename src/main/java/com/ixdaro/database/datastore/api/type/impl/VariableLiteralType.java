package com.ixdaro.database.datastore.api.type.impl;

import com.ixdaro.database.api.types.impl.LiteralType;
import com.ixdaro.tech.core.api.registry.IVariablePluginValue;

/**
 * Representation of a literal type that can contain a variable number of parameters.
 *
 * <p>This representation supports the following scheme: {@code TYPE_NAME[...]}
 *
 * @param <T> The type of the object contained in the literal type
 */
public final class VariableLiteralType<T> extends LiteralType implements IVariablePluginValue {

  /** The class of the literal type. */
  private final Class<T> clazz;

  /**
   * Constructor. Creates a literal type.
   *
   * @param clazz The {@link Class} of the literal type
   * @param parserPluginKey The parser plugin used to parse this type
   */
  public VariableLiteralType(Class<T> clazz, String parserPluginKey) {
    // The parser plugin key is handed to the parent unchanged. The class is also kept here because
    // parseKey needs it to compare names and to build new instances.
    super(clazz, parserPluginKey);
    this.clazz = clazz;
  }

  /**
   * Accepts keys of the form TYPE_NAME[...] whose TYPE_NAME matches this class. Any other key, or
   * a null key, gives null.
   */
  @Override
  public IVariablePluginValue parseKey(final String parserPluginKey) {
    if (parserPluginKey == null) {
      return null;
    }
    final int firstLeftBracketIndex = parserPluginKey.indexOf('[');
    // Rejects a key with no '[' (index -1) and a key that starts with '[' (index 0). At least one
    // character of type name must come before the bracket.
    if (firstLeftBracketIndex < 1) {
      return null;
    }
    // Only the last ']' is checked, and it must come after the first '['. "Foo[]" is accepted
    // because '[' is at 3 and ']' at 4. "Foo]x[" is rejected. Text after the bracket, as in
    // "Foo[a]b", is still accepted.
    if (parserPluginKey.lastIndexOf(']') < firstLeftBracketIndex + 1) {
      return null;
    }
    // Compares against the simple class name, ignoring package and case. For a class with simple
    // name LocalDate, "localdate[yyyy]" is accepted.
    final String className = clazz.getSimpleName();
    final String classNameInKey = parserPluginKey.substring(0, firstLeftBracketIndex);
    if (!className.equalsIgnoreCase(classNameInKey)) {
      return null;
    }
    // Same class, with the whole key as the parser plugin key. The bracket content is carried in
    // the key itself.
    return new VariableLiteralType<>(clazz, parserPluginKey);
  }
}
