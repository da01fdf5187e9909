package com.ixdaro.database.datastore.api.transaction;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

/**
 * Superclass of every specific exception linked to the life cycle of a {@link ITransactionManager}.
 */
public final class DatastoreTransactionException extends IxdaRoException {

  /**
   * A fixed serial id keeps serialized instances compatible. Change it only when the serialized
   * form changes incompatibly.
   */
  private static final long serialVersionUID = 1719776808493728328L;

  /**
   * Constructor with a message and a potential amount of parameters.
   *
   * @param messageKey the key of the message
   * @param parameters the parameters to substitute from the message
   */
  public DatastoreTransactionException(String messageKey, Object... parameters) {
    // Varargs overload. A call with a single String picks the String constructor instead, and a
    // call with a String and a Throwable picks the (String, Throwable) one.
    super(messageKey, parameters);
  }

  /**
   * Constructor with a message and a potential amount of parameters and a chained exception.
   *
   * @param exception the chained exception
   * @param messageKey the key of the message
   * @param parameters the parameters to substitute from the message
   */
  public DatastoreTransactionException(
      Throwable exception, String messageKey, Object... parameters) {
    // Here the cause comes first, the opposite order to the (String, Throwable) constructor.
    super(exception, messageKey, parameters);
  }

  /** Constructor. */
  public DatastoreTransactionException() {
    super();
  }

  /**
   * Constructor.
   *
   * @param message inner message.
   */
  public DatastoreTransactionException(final String message) {
    super(message);
  }

  /**
   * Constructor.
   *
   * @param message inner message.
   * @param cause the chained exception.
   */
  public DatastoreTransactionException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Constructor.
   *
   * @param cause the chained exception.
   */
  public DatastoreTransactionException(final Throwable cause) {
    super(cause);
  }
}
