package com.ixdaro.vallarel.application.api.loading.impl;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/** The parameters of a load common to every kind of data table. None is defined yet. */
@ToString
@EqualsAndHashCode
public final class LoadingParams {

  private LoadingParams() {}

  /**
   * @return the default parameters
   */
  public static LoadingParams defaults() {
    return new LoadingParams();
  }
}
