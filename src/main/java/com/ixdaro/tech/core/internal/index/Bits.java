package com.ixdaro.tech.core.internal.index;

/** Packs two {@code int} values into one {@code long} and back. */
public final class Bits {

  private Bits() {}

  /**
   * @param high the value stored in the high 32 bits
   * @param low the value stored in the low 32 bits
   * @return the packed value
   */
  public static long pack(final int high, final int low) {
    return ((long) high << 32) | (low & 0xFFFFFFFFL);
  }

  /**
   * @param packed a value made by {@link #pack(int, int)}
   * @return its first (high) value
   */
  public static int unpack1(final long packed) {
    return (int) (packed >>> 32);
  }

  /**
   * @param packed a value made by {@link #pack(int, int)}
   * @return its second (low) value
   */
  public static int unpack2(final long packed) {
    return (int) packed;
  }

  /**
   * @param value the value
   * @param mask the bits to test
   * @return whether all the bits of the mask are set in the value
   */
  public static boolean isSet(final long value, final long mask) {
    return (value & mask) == mask;
  }
}
