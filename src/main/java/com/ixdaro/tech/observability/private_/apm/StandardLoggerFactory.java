/*
 * Implements the logger factory by building a new standard logger or marker on every call, with no
 * caching or shared state.
 */
package com.ixdaro.tech.observability.private_.apm;

import com.ixdaro.tech.observability.internal.apm.ILoggerFactory;
import com.ixdaro.tech.observability.internal.apm.IStandardLogger;
import com.ixdaro.tech.observability.internal.apm.IStandardMarker;
import com.ixdaro.tech.observability.internal.apm.StandardLogger;
import com.ixdaro.tech.observability.internal.apm.StandardMarker;

public class StandardLoggerFactory implements ILoggerFactory {

  @Override
  public IStandardLogger createLogger(Class<?> clazz) {
    // Loggers can be named either after a class or by an explicit string.
    return new StandardLogger(clazz);
  }

  @Override
  public IStandardLogger createLogger(String loggerName) {
    return new StandardLogger(loggerName);
  }

  @Override
  public IStandardMarker createMarker() {
    return new StandardMarker();
  }
}
