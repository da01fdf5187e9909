package com.ixdaro.source.common.api;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A source of data that fills message channels, one per topic.
 *
 * @param <I> the type of the identifiers of the messages
 * @param <E> the type of the elements
 */
public interface ISource<I, E> {

  /**
   * @return the names of the topics of the source
   */
  List<String> getTopics();

  /**
   * Fetches the data of the topics of the channels into the channels.
   *
   * @param channels the channels to fill
   * @return the report of each topic fetched, by topic name
   */
  Map<String, ? extends ITopicParsingReport> fetch(
      Collection<? extends IMessageChannel<I, E>> channels);

  /**
   * Fills the channel each time the data of its topic changes.
   *
   * @param channel the channel to fill
   * @return the key of the registration
   */
  IListenerKey listen(IMessageChannel<I, E> channel);
}
