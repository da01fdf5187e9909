package com.ixdaro.tech.core.private_.properties;

import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import java.util.List;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** Properties of the older versions, still read, with their replacement when there is one. */
@Getter
@RequiredArgsConstructor
public final class LegacyIxdaRoProperty implements ILegacyIxdaRoProperty {

  /** Old name of {@link IxdaRoProperty#JSON_STRONG_PRIMITIVE_PARSING}. */
  public static final LegacyIxdaRoProperty JSON_STRONG_PRIMITIVE_PARSING =
      new LegacyIxdaRoProperty(
          "vallarel.json.strongPrimitiveParsing", IxdaRoProperty.JSON_STRONG_PRIMITIVE_PARSING);

  /** Max size of a Snowflake result set; no longer read. */
  public static final LegacyIxdaRoProperty SNOWFLAKE_MAX_RESULTSET_SIZE =
      new LegacyIxdaRoProperty("vallarel.snowflake.maxResultSetSize", null);

  private static final List<LegacyIxdaRoProperty> VALUES =
      List.of(JSON_STRONG_PRIMITIVE_PARSING, SNOWFLAKE_MAX_RESULTSET_SIZE);

  /** The old key. */
  private final String key;

  /** The property replacing it, or {@code null} when it has none. */
  private final IxdaRoProperty newProperty;

  /** @return all the legacy properties */
  public static List<LegacyIxdaRoProperty> values() {
    return VALUES;
  }

  @Override
  public String warningMessage() {
    return "The property " + key + " is deprecated"
        + (newProperty == null ? " and no longer used." : ", use " + newProperty.getKey() + ".");
  }

  @Override
  public IxdaRoProperty asProperty() {
    return newProperty;
  }

  @Override
  public String toString() {
    return key;
  }
}
