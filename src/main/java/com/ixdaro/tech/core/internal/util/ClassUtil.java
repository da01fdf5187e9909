package com.ixdaro.tech.core.internal.util;

import java.lang.invoke.MethodType;

/** Helpers on classes. */
public final class ClassUtil {

  private ClassUtil() {}

  /**
   * @param clazz a class
   * @return the wrapper class of a primitive class, the class itself otherwise
   */
  public static Class<?> primitiveToWrapper(final Class<?> clazz) {
    return clazz != null && clazz.isPrimitive() ? MethodType.methodType(clazz).wrap().returnType()
        : clazz;
  }
}
