/*
 * Gives plugin values a serializable base whose text form is the simple class name followed by the
 * key in brackets.
 */
package com.ixdaro.tech.core.api.registry.impl;

import com.ixdaro.tech.core.api.registry.IPluginValue;

import java.io.Serializable;

/** Base class of plugin values. */
public abstract class PluginValue implements IPluginValue, Serializable {

  private static final long serialVersionUID = 1L;

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + key() + "]";
  }
}
