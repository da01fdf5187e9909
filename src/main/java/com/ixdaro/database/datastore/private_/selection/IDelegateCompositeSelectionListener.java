package com.ixdaro.database.datastore.private_.selection;

/**
 * Interface for listeners that have an underlying listener.
 *
 */
public interface IDelegateCompositeSelectionListener
    extends IShadowAwareCompositeSelectionListener {

  /**
   * Retrieves the listener to delegate to.
   *
   * @return Listener answering to all requests made to {@code this}.
   */
  IAsyncCompositeSelectionListener getDelegate();

  @Override
  default Exception onSelfFailure(Throwable failure) {
    // Failure mapping is left to the delegate, so a wrapper reports failures exactly like the
    // listener it wraps.
    return getDelegate().onSelfFailure(failure);
  }
}
