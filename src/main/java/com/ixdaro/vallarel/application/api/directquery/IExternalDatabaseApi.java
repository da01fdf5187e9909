package com.ixdaro.vallarel.application.api.directquery;

import java.util.Map;

/** Connects the application to one kind of external (DirectQuery) database. */
public interface IExternalDatabaseApi {

  /**
   * @return the key of this kind of database, under which its factory is registered
   */
  String getKey();

  /**
   * @return the name of the connection property holding the password, or {@code null} when the
   *     database takes none
   */
  String passwordPropertyName();

  /**
   * Connects to the database, replacing and stopping the previous connection of this API.
   *
   * @param url the url of the database
   * @param options the options (keys are the option names of this kind of database)
   * @param redactedProperties the secret connection properties, such as the password
   */
  void connectToDatabase(
      String url, Map<String, String> options, Map<String, String> redactedProperties);

  /**
   * Connects to the database with a password, replacing and stopping the previous connection.
   *
   * @param url the url of the database
   * @param password the password, or {@code null}
   * @param options the options
   */
  void connectToDatabase(String url, String password, Map<String, String> options);

  /**
   * @return whether the database caches query results
   */
  Boolean getCache();

  /**
   * Changes the connection string and the password of the live connection.
   *
   * @param newConnectionString the new connection string
   * @param newPassword the new password
   */
  void updateConnectionStringAndPassword(String newConnectionString, String newPassword);
}
