package com.ixdaro.tech.core.internal.util;

import java.lang.reflect.Field;
import sun.misc.Unsafe;

/** Atomic field access through {@link Unsafe}, and a few bit helpers. */
@SuppressWarnings({"removal", "deprecation"})
public final class UnsafeUtil {

  private static final Unsafe UNSAFE;

  static {
    try {
      final Field f = Unsafe.class.getDeclaredField("theUnsafe");
      f.setAccessible(true);
      UNSAFE = (Unsafe) f.get(null);
    } catch (final ReflectiveOperationException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private UnsafeUtil() {}

  /**
   * @param clazz a class
   * @param fieldName one of its declared fields
   * @return the offset of the field in the instances
   */
  public static long getFieldOffset(final Class<?> clazz, final String fieldName) {
    try {
      return UNSAFE.objectFieldOffset(clazz.getDeclaredField(fieldName));
    } catch (final NoSuchFieldException e) {
      throw new IllegalArgumentException("No field " + fieldName + " in " + clazz, e);
    }
  }

  /** Atomically sets an object field if it holds the expected value. */
  public static boolean compareAndSwapObject(
      final Object o, final long offset, final Object expected, final Object updated) {
    return UNSAFE.compareAndSwapObject(o, offset, expected, updated);
  }

  /** Atomically sets an int field if it holds the expected value. */
  public static boolean compareAndSwapInt(
      final Object o, final long offset, final int expected, final int updated) {
    return UNSAFE.compareAndSwapInt(o, offset, expected, updated);
  }

  /** Atomically adds to an int field; returns the previous value. */
  public static int getAndAddInt(final Object o, final long offset, final int delta) {
    return UNSAFE.getAndAddInt(o, offset, delta);
  }

  /** Atomically adds to a long field; returns the previous value. */
  public static long getAndAddLong(final Object o, final long offset, final long delta) {
    return UNSAFE.getAndAddLong(o, offset, delta);
  }

  /** Volatile read of a long at an offset of an object. */
  public static long getLongVolatile(final Object o, final long offset) {
    return UNSAFE.getLongVolatile(o, offset);
  }

  /**
   * @param size a size
   * @return the smallest order {@code k} such that {@code 2^k >= size}
   */
  public static int getOrder(final int size) {
    return size <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(size - 1);
  }

  /**
   * @param value a value
   * @return whether it is a positive power of two
   */
  public static boolean isPowerOfTwo(final int value) {
    return value > 0 && (value & (value - 1)) == 0;
  }
}
