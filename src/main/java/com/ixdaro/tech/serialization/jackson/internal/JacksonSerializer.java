package com.ixdaro.tech.serialization.jackson.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixdaro.tech.core.api.exceptions.SerializerException;

/** JSON serialization with one shared Jackson {@link ObjectMapper}. */
public final class JacksonSerializer {

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private JacksonSerializer() {}

  /** @return the shared mapper */
  public static ObjectMapper getObjectMapper() {
    return OBJECT_MAPPER;
  }

  /**
   * @param value an object
   * @return its JSON text
   * @throws SerializerException when it cannot be serialized
   */
  public static String serialize(final Object value) throws SerializerException {
    try {
      return OBJECT_MAPPER.writeValueAsString(value);
    } catch (final JsonProcessingException e) {
      throw new SerializerException("Could not serialize " + value, e);
    }
  }

  /**
   * @param type the type to read
   * @param json a JSON text
   * @return the value it describes
   * @throws SerializerException when it cannot be read as that type
   */
  public static <T> T deserialize(final JavaType type, final String json)
      throws SerializerException {
    try {
      return OBJECT_MAPPER.readValue(json, type);
    } catch (final JsonProcessingException e) {
      throw new SerializerException("Could not deserialize " + json + " as " + type, e);
    }
  }
}
