/*
 * Checks that a list view listener receives every record of the store's initial content when that
 * content is published during a commit. The listener is wrapped in the same chain the datastore
 * uses for continuous list views. That chain turns dictionarized values into plain ones, maps the
 * compiled query's fields onto the view, and routes the records to the single view. The user
 * listener only collects added rows. Publishing runs on a common pool while the commit callback
 * waits on a CompletionSync, so the rows have arrived before the assertions run.
 */
package com.ixdaro.database.datastore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.IStreamListViewListener;
import com.ixdaro.database.api.selection.impl.Selection;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.impl.SchemaHelper;
import com.ixdaro.database.datastore.private_.plan.impl.InitialTransactionContent;
import com.ixdaro.database.datastore.private_.query.impl.AQueryRunner;
import com.ixdaro.database.datastore.private_.query.impl.CompiledQuery;
import com.ixdaro.database.datastore.private_.query.impl.RecordQuery;
import com.ixdaro.database.datastore.private_.record.impl.DictionaryProviderFromSelection;
import com.ixdaro.database.datastore.private_.selection.IAsyncCompositeSelectionListener;
import com.ixdaro.database.datastore.private_.selection.impl.AdaptingListOnlyListener;
import com.ixdaro.database.datastore.private_.selection.impl.DefaultDatastoreTransactionPublishingScheduler;
import com.ixdaro.database.datastore.private_.selection.impl.DictionarizedToPlainCompositeSelectionListener;
import com.ixdaro.database.internal.schema.StreamListViewListenerAdapter;
import com.ixdaro.database.internal.view.SingleListViewListener;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.tech.chunks.internal.pool.impl.VallarelPools;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A list view listener behind the licence check: the listener is wrapped as DatastoreDataStreamer and
 * AsyncContinuousCompositeSelection wrap it, and the transaction's content is published to it by the
 * datastore's publishing scheduler, as PublishInitialOperation does before the commit.
 */
class ViewListenerTest {

	@Test
	void listViewListenerSeesTheRecordsOfTheCommittedTransaction() {
		// The fixture is built from DatastoreQueryTest::trades. Its queryMetadata feeds both the
		// query compiler and the dictionary provider below.
		final StoreFixture s = new StoreFixture(DatastoreQueryTest::trades);
		// The view, as DatastoreListStreamedView keeps it: the compiled list query and its selection.
		final RecordQuery viewQuery = new RecordQuery("trade", BaseConditions.TRUE, StoreFixture.fields("tradeId", "desk", "qty"));
		// The cast to CompiledQuery is needed for getFieldMapping, which tells
		// AdaptingListOnlyListener how the selected fields map onto the view's columns.
		final CompiledQuery query = (CompiledQuery) AQueryRunner.compile(s.queryMetadata, viewQuery);
		final Selection selection = new Selection(viewQuery.getStoreName(), viewQuery.getSelectedFields());

		// recordsAdded may be called from the pool thread that runs the publisher rather than the
		// test thread, so the list is synchronized.
		final List<List<Object>> added = Collections.synchronizedList(new ArrayList<>());
		final IStreamListViewListener user = new IStreamListViewListener() {
			@Override
			public void recordsAdded(final IRecordBlock<? extends IRecordReader> records) {
				for (int r = 0; r < records.size(); r++) {
					final int row = r;
					// Columns 0 to 2 follow the order of the selected fields: tradeId, desk, qty.
					added.add(List.of(records.read(row, 0), records.read(row, 1), records.read(row, 2)));
				}
			}

			@Override public void recordsDeleted(final IRecordBlock<? extends IRecordReader> records) {}
			@Override public void recordsUpdated(final IRecordBlock<? extends IRecordReader> oldRecords,
					final IRecordBlock<? extends IRecordReader> newRecords) {}
			@Override public void truncate() {}
		};
		final StreamingViewId viewId = StreamingViewId.create();
		// The chain, outermost first, runs in three steps. Values are first turned into plain ones
		// using the selection's dictionaries. Records under key 0 are then adapted to viewId with
		// the compiled field mapping. Finally, SingleListViewListener passes them to the adapted
		// user listener.
		final IAsyncCompositeSelectionListener listener = new DictionarizedToPlainCompositeSelectionListener(
				new AdaptingListOnlyListener(new SingleListViewListener(StreamListViewListenerAdapter.adapt(user), viewId),
						Map.of(0, new AdaptingListOnlyListener.StreamInfo(viewId, query.getFieldMapping()))),
				List.of(new DictionaryProviderFromSelection(selection, s.queryMetadata)));

		// The rows are added before the commit, so they form the trade store's content that the
		// publisher reads.
		s.add("trade", new Object[] {1, "A", 10.0}, new Object[] {2, "B", 20.0}, new Object[] {3, "B", 5.0});
		s.commit("trade", () -> {
			final IMultiVersionStore trades = s.getStore("trade");
			final CompletionSync sync = new CompletionSync();
			// The publisher streams the trade store's content, in the record format derived from
			// the selection, to the single listener in the list.
			final var publisher = new DefaultDatastoreTransactionPublishingScheduler().createTransactionPublisher(sync,
					new InitialTransactionContent(trades, SchemaHelper.getFormat(s.queryMetadata, selection), 0, selection),
					List.of(listener));
			// One pending task is counted before the publisher is submitted, so sync.invoke, run
			// inside the commit, waits for that task instead of returning at once.
			sync.addToPendingCount(1);
			VallarelPools.commonPool().submit(publisher);
			sync.invoke();
		});

		// Delivery order is not fixed, so rows are sorted by their string form before comparing;
		// for example "[1, A, 10.0]" sorts before "[2, B, 20.0]".
		added.sort(Comparator.comparing(Object::toString));
		assertEquals(List.of(List.of(1, "A", 10.0), List.of(2, "B", 20.0), List.of(3, "B", 5.0)), added);
	}
}
