/*
 * Mutable holder for one ClickHouse record, created empty or filled, and replaced or read later.
 */
package com.ixdaro.database.clickhouse.private_.query.agg;

import com.clickhouse.data.ClickHouseRecord;

public class ClickhouseRecordWrapper {

	private ClickHouseRecord clickhouseRecord;

	/**
	 * Leaves the record null until setClickhouseRecord supplies one.
	 */
	public ClickhouseRecordWrapper() {
		this.clickhouseRecord = null;
	}

	public ClickhouseRecordWrapper(ClickHouseRecord clickhouseRecord) {
		this.clickhouseRecord = clickhouseRecord;
	}

	public void setClickhouseRecord(ClickHouseRecord clickhouseRecord) {
		this.clickhouseRecord = clickhouseRecord;
	}

	public ClickHouseRecord getClickhouseRecord() {
		return clickhouseRecord;
	}


}
