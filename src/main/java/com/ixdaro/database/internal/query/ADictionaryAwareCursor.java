package com.ixdaro.database.internal.query;

import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.internal.cursor.ACursor;

/**
 * Base implementation for cursors that have to be aware of {@link IDictionaryProvider dictionaries}
 * to run their methods.
 *
 */
public abstract class ADictionaryAwareCursor extends ACursor {

  /** The provider for dictionaries. */
  protected final IDictionaryProvider dictionaries;

  /** The {@link ICursor} implementation this cursor delegates to. */
  protected final ICursor underlying;

  /**
   * Cursor movement, row position and closing all go to the underlying cursor. Subclasses only add
   * behaviour that needs the dictionaries.
   */
  protected ADictionaryAwareCursor(
      final ICursor underlying, final IDictionaryProvider dictionaries) {
    this.underlying = underlying;
    this.dictionaries = dictionaries;
  }

  @Override
  public boolean hasNext() {
    return this.underlying.hasNext();
  }

  @Override
  public boolean next() {
    return this.underlying.next();
  }

  @Override
  public int getCurrentRow() {
    return this.underlying.getCurrentRow();
  }

  @Override
  public void close() {
    // Closing this cursor closes the underlying one, so this wrapper owns it.
    this.underlying.close();
  }
}
