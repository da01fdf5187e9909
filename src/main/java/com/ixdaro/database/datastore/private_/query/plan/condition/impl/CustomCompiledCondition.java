package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import com.ixdaro.database.datastore.api.condition.ICustomCondition;
import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledCondition;
import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledConditionInstance;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.IRecordMapper;
import com.ixdaro.tech.records.internal.impl.RecordReaderMapper;

import java.util.Map;

import lombok.RequiredArgsConstructor;

/**
 * Custom condition implementation.
 */
@RequiredArgsConstructor
public class CustomCompiledCondition implements ICompiledCondition {

	/** The original description of the condition. */
	protected final ICustomCondition description;

	/** The mapping between the queried and the stored fields. */
	protected final int[] mapping;

	@Override
	public void prepareDictionaries(Map<String, Object> parameters) {}

	@Override
	public ICompiledConditionInstance createInstance(final int partitionId, final Map<String, Object> parameters) {
		// Each instance gets its own mapper because evaluate rebinds it. The mapper has no
		// underlying reader until the first evaluate call.
		return new CustomCompiledConditionInstance(description, new RecordReaderMapper(null, mapping));
	}

	protected static class CustomCompiledConditionInstance implements ICompiledConditionInstance {
		/** The original description of the condition. */
		protected final ICustomCondition description;

		/** A mapper used to redirect the field queries. */
		protected final IRecordMapper mapper;

		/**
		 * Constructor.
		 *
		 * @param description The original description of the condition.
		 * @param mapper The mapper to be used. It has to be reused for the whole iteration over the underlying record reader.
		 */
		public CustomCompiledConditionInstance(final ICustomCondition description, final IRecordMapper mapper) {
			this.description = description;
			this.mapper = mapper;
		}

		@Override
		public boolean evaluate(final IRecordReader r) {
			// The mapper is rebound on every call so the custom condition reads queried fields,
			// through the mapping, from whichever record is passed in.
			this.mapper.setUnderlying(r);
			return this.description.evaluate(this.mapper);
		}

		@Override
		public boolean willNeverMatch() {
			// The custom logic is opaque, so the instance can never tell in advance that nothing
			// matches.
			return false;
		}
	}
}
