package com.ixdaro.tech.numalib.private_.jna;

/**
 * Interface of enums to be used as arguments in JNA to native libraries.
 *
 * <p>In native libraries (C, C++), enums are just numbers associated to constant that are nothing
 * more than nice symbolic names. In Java, enums are much more than just numbers. Developers need to
 * be aware of this fact when composing with JNA. Variables of enums in an interface with a native
 * library should be replaced by call to {@link #getIntValue()} in the Java side and the method
 * {@link #getForValue(int)} runs the conversion back from numbers to the correct enum.
 *
 * <p>Note that when using this solution, it is therefore no longer possible to know what enum
 * values the receiving method is handling just from reading the method interface.
 *
 * @param <T> The type of the enum requires a reference to itself.
 */
public interface IJnaEnum<T extends IJnaEnum<T>> {

  /**
   * Returns this enum number from the native code world.
   *
   * @return the native number associate to this enum in the native code world.
   */
  int getIntValue();

  /**
   * Gets the enum associated with a number from the native code world.
   *
   * @param value The number of the native code world to convert into an enum.
   * @return The enum associated with the provided value, null otherwise.
   */
  T getForValue(int value);
}
