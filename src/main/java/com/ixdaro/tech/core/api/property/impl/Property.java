package com.ixdaro.tech.core.api.property.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.property.ICompiledProperty;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * A named property of objects, read through a public getter ({@code getName()}, {@code isName()}
 * or {@code name()}) or a public field.
 */
public class Property {

  /** The name of the property. */
  private final String name;

  /** @param name the name of the property */
  public Property(final String name) {
    this.name = name;
  }

  /**
   * @param clazz the class of the objects to read
   * @return the property resolved for that class
   * @throws IxdaRoRuntimeException when the class has no such property
   */
  public ICompiledProperty<?> compileFor(final Class<?> clazz) {
    final String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
    for (final String methodName : new String[] {"get" + suffix, "is" + suffix, name}) {
      try {
        final Method method = clazz.getMethod(methodName);
        if (method.getReturnType() != void.class && !Modifier.isStatic(method.getModifiers())) {
          method.setAccessible(true);
          return object -> invoke(method, object);
        }
      } catch (final NoSuchMethodException | RuntimeException e) {
        // try the next way of reading the property
      }
    }
    try {
      final Field field = clazz.getField(name);
      return object -> {
        try {
          return field.get(object);
        } catch (final IllegalAccessException e) {
          throw new IxdaRoRuntimeException("Cannot read the field " + name, e);
        }
      };
    } catch (final NoSuchFieldException e) {
      throw new IxdaRoRuntimeException("No property " + name + " in " + clazz.getName(), e);
    }
  }

  private Object invoke(final Method method, final Object object) {
    try {
      return method.invoke(object);
    } catch (final IllegalAccessException | InvocationTargetException e) {
      throw new IxdaRoRuntimeException("Cannot read the property " + name + " of " + object, e);
    }
  }

  @Override
  public String toString() {
    return name;
  }
}
