/*
 * Holds the connection and query settings plus tuning values for one JDBC load, with chained
 * setters generated by Lombok. The four @NonNull fields are the arguments of the required-args
 * constructor, and the numeric fields carry defaults. toMap produces a Jackson map shaped like the
 * one SqlDataSourceFactory deserializes.
 */
package io.vallarel.loading.sql.private_;

import com.ixdaro.tech.serialization.jackson.internal.JacksonSerializer;

import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@RequiredArgsConstructor
@Accessors(chain = true)
public class SqlLoadingParams {
  @NonNull private String url;
  @NonNull private String query;
  @NonNull private List<Object> parameters;
  @NonNull private String driverClass;

  private int appendQueueSize = 5000;
  private int batchSize = 1000;
  private int chunkSize = 100;
  private int fetchSize = 100;
  private int nbAppendThreads = 2;

  public Map<String, Object> toMap() {
    return JacksonSerializer.getObjectMapper().convertValue(this, Map.class);
  }
}
