package com.ixdaro.lic.licensing.internal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import com.ixdaro.tech.core.api.util.Pair;

/**
 * The licensing state behind {@link Licensing}: the licence file read from its location and the grant
 * that the licence server gave for it.
 *
 * <p>The licence file is found by the system property {@value #LICENSE_LOCATION_PROPERTY} (or the
 * environment variable {@value #LICENSE_LOCATION_ENV}); the licence server by the system property
 * {@value #LICENSE_SERVER_PROPERTY}. A licence is valid only when the server granted it and it has
 * not expired; without a file, an answer or a grant there is no licence.
 */
final class LicensingInternal {

  static final String LICENSE_LOCATION_PROPERTY = "ixdaro.license";

  static final String LICENSE_LOCATION_ENV = "IXDARO_LICENSE";

  static final String LICENSE_SERVER_PROPERTY = "ixdaro.license.server";

  static final String DEFAULT_LICENSE_SERVER = "http://localhost:8790/license/check";

  private static final int CONNECT_TIMEOUT_MS = 5_000;

  private final IHttpRequestHandler requestHandler;

  private byte[] binaryLicense;

  private IxdaRoLicense license;

  LicensingInternal() {
    this(HttpRequestHandler.INSTANCE);
    final String location = Optional.ofNullable(System.getProperty(LICENSE_LOCATION_PROPERTY))
        .orElse(System.getenv(LICENSE_LOCATION_ENV));
    if (location != null) {
      reload(location);
    }
  }

  LicensingInternal(IHttpRequestHandler requestHandler) {
    this.requestHandler = requestHandler;
  }

  synchronized boolean checkLicense() {
    return license != null && !LocalDate.now().isAfter(license.getExpiry());
  }

  synchronized IxdaRoLicense getLicense() {
    return license;
  }

  synchronized byte[] getBinaryLicense() {
    return binaryLicense;
  }

  synchronized void reset() {
    binaryLicense = null;
    license = null;
  }

  /**
   * Reads the licence at {@code location} and has the licence server check it.
   *
   * @return what came of it, for the caller to show
   */
  synchronized String reload(String location) {
    reset();
    try {
      final byte[] content = Files.readAllBytes(Path.of(location));
      final byte[] answer = requestHandler.httpRequestSync(
          System.getProperty(LICENSE_SERVER_PROPERTY, DEFAULT_LICENSE_SERVER),
          Optional.of("POST"),
          List.of(),
          Optional.of(new Pair<>("application/octet-stream", out -> out.write(content))),
          Optional.of(CONNECT_TIMEOUT_MS));
      final Properties grant = new Properties();
      grant.load(new ByteArrayInputStream(answer));
      final IxdaRoLicense granted = new IxdaRoLicense(grant);
      binaryLicense = content;
      license = granted;
      return checkLicense() ? "License loaded from " + location : "License from " + location + " has expired";
    } catch (IOException | RecoverableLicensingException | RuntimeException e) {
      return "License from " + location + " was not accepted: " + e.getMessage();
    }
  }
}
