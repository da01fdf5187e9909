package com.ixdaro.tech.core.internal.util;

import java.util.Collection;
import java.util.Map;

/** Builds {@code toString} texts: {@code Name[field=value, count=3]}. */
public class ToStringBuilder {

  private final StringBuilder sb;

  private boolean first = true;

  /** @param object the described object; its simple class name starts the text */
  public ToStringBuilder(final Object object) {
    this.sb = new StringBuilder(object.getClass().getSimpleName()).append('[');
  }

  /**
   * @param object the described object
   * @return a builder for it
   */
  public static ToStringBuilder describe(final Object object) {
    return new ToStringBuilder(object);
  }

  /**
   * @param name a name
   * @param value its value
   * @return this
   */
  public ToStringBuilder append(final String name, final Object value) {
    if (!first) {
      sb.append(", ");
    }
    first = false;
    sb.append(name).append('=').append(value);
    return this;
  }

  /**
   * @param name a name
   * @param values a collection, a map or an array
   * @return this, with the number of values
   */
  public ToStringBuilder appendCount(final String name, final Object values) {
    final int count;
    if (values instanceof Collection<?> c) {
      count = c.size();
    } else if (values instanceof Map<?, ?> m) {
      count = m.size();
    } else if (values != null && values.getClass().isArray()) {
      count = java.lang.reflect.Array.getLength(values);
    } else {
      count = values == null ? 0 : 1;
    }
    return append(name, count);
  }

  @Override
  public String toString() {
    return sb + "]";
  }
}
