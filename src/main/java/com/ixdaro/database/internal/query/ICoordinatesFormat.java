package com.ixdaro.database.internal.query;

import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.List;

/**
 * The format of the points (group-by coordinates) of an aggregate result.
 */
public interface ICoordinatesFormat extends IRecordFormat {

	@Override
	int getFieldCount();

	@Override
	List<String> getFieldNames();
}
