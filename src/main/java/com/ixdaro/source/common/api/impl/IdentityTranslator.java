/*
 * Translator whose translate returns the input array itself, with no copying or column
 * calculation. The column index map given by the caller is stored in the inherited field, and the
 * calculator list passed to the superclass is empty.
 */
package com.ixdaro.source.common.api.impl;

import com.ixdaro.tech.core.api.annotations.DeprecatedApi;

import java.util.List;
import java.util.Map;

/**
 * A translator which returns its input unchanged.
 */
public final class IdentityTranslator extends ATranslator<Object[], Object[], Object[]> {
  @Deprecated(since = "6.1.1", forRemoval = true)
  @DeprecatedApi(
      forRemoval = "6.2",
      rationale = "Use the other constructor instead.")
  public IdentityTranslator() {
	  super(List.of());
  }
  
  public IdentityTranslator(Map<String,Integer> columnIndex) {
	  super(List.of());
	  this.columnIndex = columnIndex;
  }

  @Override
  public Object[] translate(Object[] input) {
    // The same array instance is returned, so later writes to the tuple also change the caller's
    // input.
    return input;
  }
  
  @Deprecated(since = "6.1.1", forRemoval = true)
  @DeprecatedApi(
      forRemoval = "6.2",
      rationale = "Use the constructor instead to set those values.")
  public void setColumnIndex(Map<String, Integer> columnIndex) {
	  this.columnIndex = columnIndex;
  }
}
