package com.ixdaro.database.sql.internal.readers;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

/**
 * Reads the values of a field from a response: at positions of a columnar response, or (see
 * {@link IResponseByRowReader}) from the current row.
 */
public interface IResponseReader extends IPositionalReader {}
