package com.ixdaro.lic.licensing.internal;

/** Utility class that manages IxdaRo licensing. This class only has static methods and fields. */
public final class Licensing {

  /** Static instance holding the IxdaRo licensing information. */
  private static final LicensingInternal INTERNAL_INSTANCE = new LicensingInternal();

  /**
   * Private so the class cannot be instantiated; only its static methods are used.
   */
  private Licensing() {

  }

  /**
   * Checks if the IxdaRo license is still valid (has not expired).
   *
   * @return true iff the license is still valid
   */
  public static boolean checkLicense() {
    // Every method delegates to one shared instance created at class load.
    return INTERNAL_INSTANCE.checkLicense();
  }

  /**
   * Returns an object containing all the information about the active viam license.
   *
   * @return an object containing all the information about the active viam license
   */
  public static IxdaRoLicense getLicense() {
    return INTERNAL_INSTANCE.getLicense();
  }

  /**
   * Returns the binary license.
   *
   * @return the binary data in the license
   */
  public static byte[] getBinaryLicense() {
    return INTERNAL_INSTANCE.getBinaryLicense();
  }

  /** Resets the licensing state. */
  public static void reset() {
    // Reset and reload change that shared state, so they affect every later checkLicense and
    // getLicense call from any caller.
    INTERNAL_INSTANCE.reset();
  }

  /**
   * Loads a new IxdaRo license in the application.
   *
   * @param location the location of the license to load
   * @return the result of the reload
   */
  public static String reload(String location) {
    return INTERNAL_INSTANCE.reload(location);
  }

}
