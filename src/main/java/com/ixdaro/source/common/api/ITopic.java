package com.ixdaro.source.common.api;

/** A named part of a source, fetched into one channel. */
public interface ITopic {

  /**
   * @return the name of the topic
   */
  String getName();
}
