package com.ixdaro.source.common.api;

/** The handle of a channel registered to listen to a source. */
public interface IListenerKey {
}
