package com.ixdaro.database.datastore.private_.query.plan;

import com.ixdaro.database.datastore.private_.record.ISingleFieldRecordProcedure;
import com.ixdaro.tech.bitmap.internal.IBitmap;

import java.util.Set;

/** Factory for {@link ISingleFieldRecordProcedure record matching procedures}. */
public interface IRecordMatchProcedureFactory {

	/**
	 * @param rows Rows to filter.
	 * @param valuesToMatch Values that must match on the rows.
	 * @return {@link ISingleFieldRecordProcedure} to use to retrieve which rows match.
	 */
	ISingleFieldRecordProcedure createProcedure(IBitmap rows, Set<Object> valuesToMatch);
}
