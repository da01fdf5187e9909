package com.ixdaro.tech.core.internal.version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/** A {@code major.minor.patch} version, ordered by its numbers. */
@Getter
@EqualsAndHashCode
public final class SemanticVersion implements Comparable<SemanticVersion> {

  private static final Pattern PATTERN = Pattern.compile("^\\s*v?(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?");

  private final int majorVersion;

  private final int minorVersion;

  private final int patchVersion;

  private SemanticVersion(final int majorVersion, final int minorVersion, final int patchVersion) {
    this.majorVersion = majorVersion;
    this.minorVersion = minorVersion;
    this.patchVersion = patchVersion;
  }

  /**
   * @param major the major number
   * @param minor the minor number
   * @return the version {@code major.minor.0}
   */
  public static SemanticVersion of(final int major, final int minor) {
    return new SemanticVersion(major, minor, 0);
  }

  /**
   * @param version a version text such as {@code 23.8.2.7}; numbers after the third are ignored
   * @return the version
   */
  public static SemanticVersion of(final String version) {
    final Matcher matcher = version == null ? null : PATTERN.matcher(version);
    if (matcher == null || !matcher.find()) {
      throw new IllegalArgumentException("Not a semantic version: " + version);
    }
    return new SemanticVersion(
        Integer.parseInt(matcher.group(1)), number(matcher.group(2)), number(matcher.group(3)));
  }

  private static int number(final String group) {
    return group == null ? 0 : Integer.parseInt(group);
  }

  @Override
  public int compareTo(final SemanticVersion other) {
    int c = Integer.compare(majorVersion, other.majorVersion);
    if (c == 0) {
      c = Integer.compare(minorVersion, other.minorVersion);
    }
    return c != 0 ? c : Integer.compare(patchVersion, other.patchVersion);
  }

  @Override
  public String toString() {
    return majorVersion + "." + minorVersion + "." + patchVersion;
  }
}
