package com.ixdaro.database.sql.internal.query.timetravel;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Emulated time travel: the versions of the tables are read when the service is built.
 */
public class EmulatedTimeTravelService implements ITimeTravelService {

  private final EmulatedTimeTravelInformation information;

  protected EmulatedTimeTravelService(final EmulatedTimeTravelInformation information) {
    this.information = information;
  }

  /**
   * Fetches the current versions of the tables. A version never goes back: a table whose version
   * is now lower than in the previous information keeps the previous one.
   *
   * @return the service, or {@code null} without description
   */
  @Nullable
  public static EmulatedTimeTravelService build(
      final AEmulatedTimeTravelFetcher fetcher,
      @Nullable final InternalEmulatedTimeTravelDescription description,
      @Nullable final EmulatedTimeTravelInformation previousInformation) {
    if (description == null) {
      return null;
    }
    final EmulatedTimeTravelInformation fetched = fetcher.fetchTimeTravelInformation(description);
    if (previousInformation == null) {
      return new EmulatedTimeTravelService(fetched);
    }
    final Map<com.ixdaro.database.sql.internal.schema.NamedExternalTable, Object> versions =
        new HashMap<>(fetched.getVersions());
    previousInformation
        .getVersions()
        .forEach(
            (table, previous) -> {
              final Object current = versions.get(table);
              if (current instanceof Comparable<?> && compare(current, previous) < 0) {
                versions.put(table, previous);
              }
            });
    return new EmulatedTimeTravelService(new EmulatedTimeTravelInformation(description, versions));
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static int compare(final Object a, final Object b) {
    if (a.getClass() != b.getClass()) {
      return 0;
    }
    return ((Comparable) a).compareTo(b);
  }

  @Override
  public EmulatedTimeTravelInformation takeTimeTravelInformationSnapshot() {
    return information;
  }
}
