package com.ixdaro.database.datastore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.datastore.api.description.impl.DatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.impl.ReferenceDescription;
import com.ixdaro.database.datastore.api.description.impl.StoreDescription;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.query.impl.RecordQuery;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** A reference from trades to books joins the two stores, behind the licence check. */
class ReferenceTest {

	@Test
	void fieldsReachedThroughTheReferenceGiveTheTargetValues() {
		final StoreFixture s = new StoreFixture(() -> DatastoreSchemaDescription.builder()
				.withStore(StoreDescription.builder().withStoreName("book")
						.withField("bookId", "int").asKeyField().withField("title", String.class).build())
				.withStore(StoreDescription.builder().withStoreName("trade")
						.withField("tradeId", "int").asKeyField().withField("bookId", "int").withField("qty", "double")
						.build())
				.withReference(ReferenceDescription.builder().fromStore("trade").toStore("book").withName("bookRef")
						.withMapping("bookId", "bookId").build())
				.build());
		s.add("book", new Object[] {1, "Alpha"}, new Object[] {2, "Beta"});
		s.commit("book", () -> {});
		s.add("trade", new Object[] {10, 1, 5.0}, new Object[] {11, 2, 7.0}, new Object[] {12, 1, 9.0});
		s.commit("trade", () -> {});

		// A base field and a field of the target, with a condition on the target.
		assertEquals(List.of(List.of(10, "Alpha"), List.of(12, "Alpha")),
				StoreFixture.rows(s.list(new RecordQuery("trade", BaseConditions.equal(FieldPath.of("bookRef", "title"), "Alpha"),
						StoreFixture.fields("tradeId", "bookRef/title")), false)));

		// The reference's own lookup, row by row: trade -> book.
		final IStorePartitionView trades = s.getPartition("trade", 0);
		final IStorePartitionView books = s.getPartition("book", 0);
		final IDictionaryProvider tradeDictionaries = s.queryMetadata.getDictionaries().getStoreDictionaries("trade");
		final IDictionaryProvider bookDictionaries = s.queryMetadata.getDictionaries().getStoreDictionaries("book");
		final Map<Object, Object> titles = new TreeMap<>();
		for (int row = trades.getRecords().getNextValidRow(0); row >= 0; row = trades.getRecords().getNextValidRow(row + 1)) {
			final int bookRow = trades.getConcreteReference(0).getReferencedRow(books, row);
			titles.put(value(tradeDictionaries, trades.getRecords().read(row), 0),
					value(bookDictionaries, books.getRecords().read(bookRow), 1));
		}
		assertEquals(Map.of(10, "Alpha", 11, "Beta", 12, "Alpha"), titles);
	}

	@Test
	void aTwoFieldReferenceWithoutOwnerIndexFindsTheTradesOfTheMatchingBooks() {
		// The two stores hold the joined fields in opposite orders, with no index on the trade side.
		final StoreFixture s = new StoreFixture(() -> DatastoreSchemaDescription.builder()
				.withStore(StoreDescription.builder().withStoreName("book")
						.withField("bookId", "int").asKeyField().withField("desk", String.class).asKeyField()
						.withField("title", String.class).build())
				.withStore(StoreDescription.builder().withStoreName("trade")
						.withField("tradeId", "int").asKeyField().withField("desk", String.class).withField("bookId", "int")
						.build())
				.withReference(ReferenceDescription.builder().fromStore("trade").toStore("book").withName("bookRef")
						.withMapping("bookId", "bookId").withMapping("desk", "desk").dontIndexOwner().build())
				.build());
		s.add("book", new Object[] {1, "A", "Alpha"}, new Object[] {2, "B", "Beta"}, new Object[] {1, "B", "Gamma"});
		s.commit("book", () -> {});
		s.add("trade", new Object[] {10, "A", 1}, new Object[] {11, "B", 2}, new Object[] {12, "B", 1});
		s.commit("trade", () -> {});

		assertEquals(List.of(List.of(12, "Gamma")), StoreFixture.rows(s.list(new RecordQuery("trade",
				BaseConditions.equal(FieldPath.of("bookRef", "title"), "Gamma"), StoreFixture.fields("tradeId", "bookRef/title")), false)));
	}

	@Test
	void aDisjunctionOnTheBookLeavesOutTheTradesWithoutBook() {
		final StoreFixture s = new StoreFixture(() -> DatastoreSchemaDescription.builder()
				.withStore(StoreDescription.builder().withStoreName("book")
						.withField("bookId", "int").asKeyField().withField("title", String.class).withField("year", "int")
						.withIndexOn("title", "year").build())
				.withStore(StoreDescription.builder().withStoreName("trade")
						.withField("tradeId", "int").asKeyField().withField("bookId", "int").build())
				.withReference(ReferenceDescription.builder().fromStore("trade").toStore("book").withName("bookRef")
						.withMapping("bookId", "bookId").build())
				.build());
		s.add("book", new Object[] {1, "Alpha", 2000}, new Object[] {2, "Beta", 2001}, new Object[] {3, "Gamma", 2002});
		s.commit("book", () -> {});
		// trade 13 names a book that does not exist
		s.add("trade", new Object[] {10, 1}, new Object[] {11, 2}, new Object[] {12, 3}, new Object[] {13, 7});
		s.commit("trade", () -> {});

		// The disjunction is planned as a lookup on the index of the book, with outer references
		// detected as the datastore's query manager does.
		assertEquals(List.of(List.of(10, "Alpha"), List.of(11, "Beta")), StoreFixture.rows(s.list(new RecordQuery("trade",
				BaseConditions.or(
						BaseConditions.and(BaseConditions.equal(FieldPath.of("bookRef", "title"), "Alpha"),
								BaseConditions.equal(FieldPath.of("bookRef", "year"), 2000)),
						BaseConditions.and(BaseConditions.equal(FieldPath.of("bookRef", "title"), "Beta"),
								BaseConditions.equal(FieldPath.of("bookRef", "year"), 2001))),
				StoreFixture.fields("tradeId", "bookRef/title"), new RecordQuery.AutoDetectOuterReference(), 0), false)));
	}

	/** A stored value: the value itself, or its position in the field's dictionary. */
	private static Object value(final IDictionaryProvider dictionaries, final IRecordReader record, final int field) {
		final var dictionary = dictionaries.getDictionary(field);
		return dictionary == null ? record.read(field) : dictionary.read(record.readInt(field));
	}
}
