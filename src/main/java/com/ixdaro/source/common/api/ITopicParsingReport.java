package com.ixdaro.source.common.api;

/** The report of the fetching of one topic. */
public interface ITopicParsingReport {

  /**
   * @return the name of the topic
   */
  String getTopic();
}
