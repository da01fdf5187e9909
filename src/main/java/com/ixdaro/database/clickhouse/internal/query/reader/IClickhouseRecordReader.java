/*
 * Marks row readers that pull values from the Clickhouse client's binary format reader.
 */
package com.ixdaro.database.clickhouse.internal.query.reader;

import com.ixdaro.database.sql.internal.readers.IResponseByRowReader;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

public interface IClickhouseRecordReader
    extends IResponseByRowReader<ClickHouseBinaryFormatReader> {}
