package com.ixdaro.vallarel.application.private_.sql;

import com.ixdaro.database.sql.internal.ASqlConfiguration;
import com.ixdaro.vallarel.application.api.directquery.IExternalDatabaseApi;
import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.private_.directquery.sql.ASqlDatabaseManager;

import java.util.Map;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Base of the APIs of the external SQL databases. The connection is made by a manager; a new
 * connection replaces and stops the previous manager.
 *
 * <p>A subclass implements one of the two forms of {@code connectToDatabase} (and of {@code
 * createTemporaryDatabaseManager}): the other form hands on to it, the password travelling as the
 * redacted property {@link #passwordPropertyName()}.
 *
 * @param <M> the manager of the connection
 */
public abstract class ASqlDatabaseApi<M extends ASqlDatabaseManager<?, ?>>
    implements IExternalDatabaseApi {

  /** Default of {@link #passwordPropertyName()}. */
  public static final String PASSWORD_PROPERTY = "password";

  /** The data manager of the application. */
  protected final DataManager dataManager;

  /** The manager of the live connection, or {@code null}. */
  private M manager;

  /**
   * @param dataManager the data manager of the application
   */
  protected ASqlDatabaseApi(final DataManager dataManager) {
    this.dataManager = dataManager;
  }

  @Override
  public abstract String getKey();

  @Override
  public @Nullable String passwordPropertyName() {
    return PASSWORD_PROPERTY;
  }

  @Override
  public void connectToDatabase(
      final String url,
      final Map<String, String> options,
      final Map<String, String> redactedProperties) {
    connectToDatabase(url, passwordOf(redactedProperties), options);
  }

  @Override
  public void connectToDatabase(
      final String url, final String password, final Map<String, String> options) {
    connectToDatabase(url, options, redactedOf(password));
  }

  /**
   * Creates a manager connected to the database, without replacing the live connection. The
   * caller owns the returned manager and its configuration.
   *
   * @param url the url of the database
   * @param options the options
   * @param redactedProperties the secret connection properties
   * @return the manager
   */
  public M createTemporaryDatabaseManager(
      final String url,
      final Map<String, String> options,
      final Map<String, String> redactedProperties) {
    return createTemporaryDatabaseManager(url, passwordOf(redactedProperties), options);
  }

  /**
   * Same as {@link #createTemporaryDatabaseManager(String, Map, Map)}, with a password.
   *
   * @param url the url of the database
   * @param password the password, or {@code null}
   * @param options the options
   * @return the manager
   */
  public M createTemporaryDatabaseManager(
      final String url, final String password, final Map<String, String> options) {
    return createTemporaryDatabaseManager(url, options, redactedOf(password));
  }

  private String passwordOf(final Map<String, String> redactedProperties) {
    final String name = passwordPropertyName();
    return name == null ? null : redactedProperties.get(name);
  }

  private Map<String, String> redactedOf(final String password) {
    final String name = passwordPropertyName();
    return password == null || name == null ? Map.of() : Map.of(name, password);
  }

  /**
   * Makes a new manager the manager of the live connection, and stops the previous one.
   *
   * @param managerSupplier creates the new manager
   */
  protected void buildManager(final Supplier<M> managerSupplier) {
    final M previous = this.manager;
    this.manager = managerSupplier.get();
    if (previous != null) {
      previous.stop();
    }
  }

  /**
   * @return the manager of the live connection, or {@code null} before the first connection
   */
  public M getManager() {
    return this.manager;
  }

  /**
   * @return the configuration of the live connection
   */
  public ASqlConfiguration getConfiguration() {
    return getManager().config();
  }

  @Override
  public abstract Boolean getCache();

  @Override
  public void updateConnectionStringAndPassword(
      final String newConnectionString, final String newPassword) {
    throw new UnsupportedOperationException(
        getKey() + " cannot change the connection string and password of a live connection");
  }
}
