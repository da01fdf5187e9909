package com.ixdaro.tech.core.internal.util;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/** Helpers on the file system. */
public final class FileSystemUtils {

  private FileSystemUtils() {}

  /**
   * Deletes everything inside a directory; the directory itself stays. Nothing happens when it
   * does not exist.
   *
   * @param path the directory
   */
  public static void cleanDirectory(final String path) {
    final Path dir = Paths.get(path);
    if (!Files.isDirectory(dir)) {
      return;
    }
    try (Stream<Path> walk = Files.walk(dir)) {
      for (final Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
        if (!p.equals(dir)) {
          Files.delete(p);
        }
      }
    } catch (final IOException e) {
      throw new IxdaRoRuntimeException("Could not clean the directory " + path, e);
    }
  }
}
