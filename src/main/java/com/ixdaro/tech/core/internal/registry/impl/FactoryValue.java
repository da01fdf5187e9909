/*
 * Creates instances of one class by picking, at each call, the first public constructor whose
 * parameter types accept the given arguments, and counts the successful creations. create scans
 * the constructors through accepts, which matches arity and then each argument against its
 * parameter type, with primitive parameters boxed by boxed. Every failure comes out as an
 * unchecked exception.
 */
package com.ixdaro.tech.core.internal.registry.impl;

import com.ixdaro.tech.core.api.registry.IFactoryValue;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Factory creating instances of a class through its public constructor whose parameters accept the
 * given arguments.
 *
 * @param <T> the type of the created objects
 */
public class FactoryValue<T> implements IFactoryValue<T> {

  private final String key;
  private final String description;
  private final Class<? extends T> type;
  /**
   * Incremented only after a constructor returns, so failed creations are not counted; being
   * atomic, it can be read from any thread.
   */
  private final AtomicLong count = new AtomicLong();

  /**
   * @param key the key of the factory
   * @param description its description
   * @param type the class to instantiate
   */
  public FactoryValue(final String key, final String description, final Class<? extends T> type) {
    this.key = key;
    this.description = description;
    this.type = type;
  }

  @Override
  public String key() {
    return this.key;
  }

  @Override
  public String getDescription() {
    return this.description;
  }

  @Override
  public T create(final Object... args) {
    // getConstructors returns constructors in no particular order, so when two of them accept the
    // same arguments, which one runs is not fixed.
    for (final Constructor<?> constructor : this.type.getConstructors()) {
      if (accepts(constructor.getParameterTypes(), args)) {
        try {
          final T created = this.type.cast(constructor.newInstance(args));
          this.count.incrementAndGet();
          return created;
        } catch (InstantiationException | IllegalAccessException e) {
          throw new IllegalStateException("Cannot create " + this.type.getName(), e);
        } catch (InvocationTargetException e) {
          // Unwraps the exception thrown inside the constructor so that it becomes the cause.
          throw new IllegalStateException("Cannot create " + this.type.getName(), e.getCause());
        }
      }
    }
    throw new IllegalArgumentException(
        "No public constructor of " + this.type.getName() + " accepts " + args.length + " arguments");
  }

  @Override
  public long getInstantiationCount() {
    return this.count.get();
  }

  private static boolean accepts(final Class<?>[] parameters, final Object[] args) {
    if (parameters.length != args.length) {
      return false;
    }
    for (int i = 0; i < args.length; i++) {
      final Class<?> parameter = boxed(parameters[i]);
      // A null argument fits any reference parameter but no primitive one; an Integer 3 fits an
      // int parameter because that parameter is boxed to Integer first.
      if (args[i] == null ? parameters[i].isPrimitive() : !parameter.isInstance(args[i])) {
        return false;
      }
    }
    return true;
  }

  private static Class<?> boxed(final Class<?> type) {
    if (!type.isPrimitive()) {
      return type;
    }
    // wrap maps a primitive type to its wrapper, for example int to Integer.
    return MethodType.methodType(type).wrap().returnType();
  }
}
