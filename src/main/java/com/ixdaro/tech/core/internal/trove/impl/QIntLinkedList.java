package com.ixdaro.tech.core.internal.trove.impl;

import gnu.trove.list.linked.TIntLinkedList;

/** A linked list of {@code int}. */
public class QIntLinkedList extends TIntLinkedList {

  /** @param noEntryValue the value returned for a missing position */
  public QIntLinkedList(final int noEntryValue) {
    super(noEntryValue);
  }
}
