/*
 * Tests the single-view composite listeners that sit between the engine and a user's view
 * listener. SingleListViewListener turns the async list events of its one view into calls on an
 * IStreamListViewListener adapted by StreamListViewListenerAdapter. SingleAggViewListener forwards
 * transaction and aggregate events to an IAggregateViewListener. Both give out a per-view listener
 * only for the view id they were built with and throw IllegalStateException for any other id. The
 * user listeners log each call into a list, so the order and arguments of the forwarded calls can
 * be compared.
 */
package com.ixdaro.database.internal.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.IStreamListViewListener;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.schema.StreamListViewListenerAdapter;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.block.RecordBlock;
import com.ixdaro.tech.records.internal.impl.RecordFormat;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ViewListenersTest {

	private final StreamingViewId viewId = StreamingViewId.create();
	/**
	 * Empty one-column blocks serve as markers: the tests check which of the two blocks reaches
	 * each user callback.
	 */
	private final IRecordBlock<IRecordReader> before = new RecordBlock(new RecordFormat(new String[] {"id"}, Types.TYPE_INT));
	private final IRecordBlock<IRecordReader> after = new RecordBlock(new RecordFormat(new String[] {"id"}, Types.TYPE_INT));

	@Test
	void listListenerReceivesTheRecordsOfEachChange() {
		final List<Object> events = new ArrayList<>();
		final IStreamListViewListener user = new IStreamListViewListener() {
			@Override
			public void recordsAdded(final IRecordBlock<? extends IRecordReader> records) {
				events.add(List.of("added", records));
			}

			@Override
			public void recordsDeleted(final IRecordBlock<? extends IRecordReader> records) {
				events.add(List.of("deleted", records));
			}

			@Override
			public void recordsUpdated(
					final IRecordBlock<? extends IRecordReader> oldRecords,
					final IRecordBlock<? extends IRecordReader> newRecords) {
				events.add(List.of("updated", oldRecords, newRecords));
			}

			@Override
			public void truncate() {
				events.add("truncated");
			}
		};
		final var listener = new SingleListViewListener(StreamListViewListenerAdapter.adapt(user), this.viewId)
				.getListListener(this.viewId);
		// The events are checked right after these calls, so the test relies on each async call
		// reaching the user listener before it returns.
		listener.recordsAddedAsync(this.viewId, 0, this.before, null);
		listener.recordsUpdatedAsync(this.viewId, 1, this.before, this.after, null);
		// A dropped partition reaches the user as recordsDeleted of the given block, after here.
		listener.partitionDroppedAsync(this.viewId, 1, List.of(), this.after, null);
		// Removing under TRUE clears the whole view, which the user sees as truncate.
		listener.removeWhereAsync(this.viewId, 0, BaseConditions.TRUE, null);
		assertEquals(
				List.of(List.of("added", this.before), List.of("updated", this.before, this.after), List.of("deleted", this.after), "truncated"),
				events);
	}

	@Test
	void listListenerRefusesOtherStreamsAndPartialRemovals() {
		// adapt(null) is enough because both calls below throw before any user callback would be
		// needed.
		final var composite = new SingleListViewListener(StreamListViewListenerAdapter.adapt(null), this.viewId);
		assertThrows(IllegalStateException.class, () -> composite.getListListener(StreamingViewId.create()));
		// The list listener only accepts clearing the whole view. A condition on id would remove
		// part of it, so removeWhereAsync throws.
		final ICondition partial = BaseConditions.equal(FieldPath.of("id"), 1);
		assertThrows(IxdaRoRuntimeException.class, () -> composite.removeWhereAsync(this.viewId, 0, partial, null));
	}

	@Test
	void aggregateListenerReceivesTheResultsOfItsStreamOnly() {
		final List<Object> events = new ArrayList<>();
		final IAggregateViewListener user = new IAggregateViewListener() {
			@Override
			public void aggregatesAdded(final StreamingViewId id, final int partitionId, final IAggregateQueryResult result) {
				events.add(List.of(id, partitionId));
			}

			@Override
			public void removeWhere(final StreamingViewId id, final int partitionId, final ICondition condition) {
				events.add(condition);
			}

			@Override
			public boolean supportConditionalRemoveWhere() {
				return true;
			}

			@Override
			public void transactionStarted(final IEpoch epoch, final ITransactionInformation information) {
				events.add("started");
			}

			@Override
			public void transactionCommitted(final IEpoch epoch) {
				events.add("committed");
			}

			@Override
			public void transactionRolledBack() {
				events.add("rolled back");
			}
		};
		final var composite = new SingleAggViewListener(user, this.viewId);
		// Calls are made in this order: start, aggregates, removal, commit. The log must show them
		// in the same order.
		composite.transactionStarted(null, null);
		// The user sees the view id and partition 3. The null result and last argument are not
		// inspected.
		composite.getAggregateListener(this.viewId).aggregatesAddedAsync(this.viewId, 3, null, null);
		// The condition reaches the user unchanged, here FALSE.
		composite.getAggregateListener(this.viewId).removeWhereAsync(this.viewId, 3, BaseConditions.FALSE, null);
		composite.transactionCommitted(null);
		assertEquals(List.of("started", List.of(this.viewId, 3), BaseConditions.FALSE, "committed"), events);
		// The user listener's supportConditionalRemoveWhere returns true, and the composite
		// reports true for its own view.
		assertTrue(composite.supportsConditionalRemoveWhere(this.viewId));
		assertThrows(IllegalStateException.class, () -> composite.getAggregateListener(StreamingViewId.create()));
	}
}
