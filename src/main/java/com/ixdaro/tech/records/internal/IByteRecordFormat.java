package com.ixdaro.tech.records.internal;

import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.internal.impl.Record;

/**
 * A record format whose records are {@link Record byte records}.
 */
public interface IByteRecordFormat extends IRecordFormat {

	@Override
	Record newRecord();

	@Override
	Record newRecord(Object... tuple);
}
