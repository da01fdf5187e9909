package com.ixdaro.database.clickhouse.api;

import com.clickhouse.client.ClickHouseProtocol;
import com.clickhouse.client.config.ClickHouseClientOption;

import java.io.Serializable;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * Legacy connection properties of a ClickHouse server (options of the former ClickHouse client).
 *
 * @deprecated use {@link ClickhousePropertiesV2}
 */
@Deprecated(forRemoval = true, since = "6.1.9")
@Value
@Builder(toBuilder = true)
public class ClickhouseProperties {

  /** Host name of the server. */
  String host;

  /** Port of the server; {@code null} for the default port. */
  Integer port;

  /** Protocol used to reach the server. */
  @Builder.Default ClickHouseProtocol protocol = ClickHouseProtocol.HTTP;

  /** Database used by default. */
  String database;

  /** User name. */
  String userName;

  /** Password. */
  String password;

  /** Options of the former client. */
  @Builder.Default Map<ClickHouseClientOption, Serializable> clickhouseOptions = Map.of();
}
