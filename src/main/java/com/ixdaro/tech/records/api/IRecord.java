package com.ixdaro.tech.records.api;

/**
 * A record whose content is fixed.
 */
public interface IRecord extends IRecordReader {
}
