package com.ixdaro.tech.aggregation.api.history;

/**
 * The history kept by a history aggregation function.
 */
public interface IHistory {
}
