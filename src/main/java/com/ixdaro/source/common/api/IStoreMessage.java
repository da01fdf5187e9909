package com.ixdaro.source.common.api;

import java.util.List;
import java.util.Map;

/**
 * A message whose elements become tuples published in stores.
 *
 * @param <I> the type of the identifier of the message
 * @param <E> the type of the elements
 */
public interface IStoreMessage<I, E> extends IMessage<I, E> {

  /**
   * @return whether the tuples are kept until the message is sent, instead of being published
   *     chunk by chunk
   */
  boolean isAccumulating();

  /**
   * @return the tuples kept by an accumulating message
   */
  List<Object[]> getTuples();

  /**
   * @return the publisher of the tuples
   */
  ITuplePublisher<? super I> getTuplePublisher();

  /**
   * @param columnName a column of the tuples
   * @param tuple a tuple
   * @return the value of the column in the tuple
   */
  Object read(String columnName, Object[] tuple);

  /**
   * @param columnName a column of the tuples
   * @param tuple a tuple, changed in place
   * @param value the new value of the column
   */
  void write(String columnName, Object[] tuple, Object value);

  /**
   * @return the index of each column in the tuples
   */
  Map<String, Integer> getColumnIndexes();
}
