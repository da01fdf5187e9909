package com.ixdaro.tech.core.internal.trove.impl;

import gnu.trove.list.array.TIntArrayList;

/** An array list of {@code int}. */
public class QIntArrayList extends TIntArrayList {

  /** Empty list. */
  public QIntArrayList() {
    super();
  }
}
