package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.IStoreMessageChannel;

/**
 * An abstract {@link IStoreMessageChannel} implementation capable of loading data into a {@link
 * IDatastore} using a {@link ITranslator} to convert source data into tuples.
 *
 * @param <I> The type of message identifier.
 * @param <E> The type of elements sent in the channel.
 */
public abstract class AStoreMessageChannel<I, E>
    implements IStoreMessageChannel<I, E> {


}
