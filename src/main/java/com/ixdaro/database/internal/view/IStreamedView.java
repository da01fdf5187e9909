package com.ixdaro.database.internal.view;

/**
 * A view of a database whose changes are streamed to listeners.
 */
public interface IStreamedView {
}
