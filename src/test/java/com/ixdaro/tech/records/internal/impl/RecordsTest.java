package com.ixdaro.tech.records.internal.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.records.api.IRecord;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecord;
import com.ixdaro.tech.records.internal.block.AppendOnlyByteRecordBlock;

import org.junit.jupiter.api.Test;

class RecordsTest {

	private static final RecordFormat FORMAT = new RecordFormat(
			new String[] {"id", "name", "price", "qty"},
			Types.TYPE_INT, Types.TYPE_STRING, Types.TYPE_DOUBLE, Types.TYPE_LONG_NULLABLE);

	@Test
	void copyTransferAndCompareKeepTheValues() {
		final Record record = FORMAT.newRecord(7, "apple", 1.5, null);
		assertEquals(7, record.readInt(0));
		assertEquals("apple", record.read(1));
		assertEquals(1.5, record.readDouble(2));
		assertTrue(record.isNull(3));

		final IWritableRecord copy = Records.copy(record);
		assertTrue(Records.sameContent(record, copy));
		assertEquals(Records.hashCode(record), Records.hashCode(copy));
		copy.writeLong(3, 12L);
		assertFalse(Records.sameContent(record, copy));
		assertTrue(record.isNull(3), "the copy is independent of the source");

		final AppendOnlyByteRecordBlock block = new AppendOnlyByteRecordBlock(2, FORMAT);
		Records.transfer(record, block, 0);
		final WritableRecordBlockAcceptor acceptor = new WritableRecordBlockAcceptor(block, 1);
		acceptor.transferStarted(0);
		copy.transfer(acceptor);
		acceptor.transferComplete();
		assertEquals(2, block.size());
		assertArrayEquals(new Object[] {7, "apple", 1.5, null}, block.iterator().next().toTuple());
		assertEquals(12L, block.readLong(1, 3));
		assertTrue(block.isNull(0, 3));
	}

	@Test
	void keyRecordFormatKeepsOnlyTheDictionarizedKeyFields() {
		final RecordFormat format = new RecordFormat(
				new String[] {"a", "b", "c"},
				Types.dictionarize(Types.TYPE_STRING), Types.TYPE_DOUBLE, Types.dictionarize(Types.TYPE_INT));
		final KeyRecordFormat keyFormat = new KeyRecordFormat(format, new int[] {0, 2});

		final IRecord key = keyFormat.extractKey(format.newRecord(4, 2.5, 9));
		assertEquals(4, key.readInt(0));
		assertEquals(9, key.readInt(2));
		assertNull(key.read(1));
		final IRecordReader fromTuple = keyFormat.newRecord(5, null, 9);
		assertEquals(5, fromTuple.readInt(0));
		assertEquals(9, fromTuple.readInt(2));
		assertThrows(UnsupportedOperationException.class, () -> ((IWritableRecord) key).writeInt(1, 3));
		assertThrows(IllegalArgumentException.class, () -> new KeyRecordFormat(format, new int[] {1}));
	}

	@Test
	void defaultsAreWrittenWithTheirNulls() {
		final RecordFormat format = new RecordFormat(new String[] {"a", "b"}, new Object[] {null, 5},
				Types.TYPE_INT_NULLABLE, Types.TYPE_INT);
		final Record record = format.newRecord(1, 2);
		format.writeDefault(record, 0);
		format.writeDefault(record, 1);
		assertTrue(record.isNull(0));
		assertEquals(5, record.readInt(1));

		final AppendOnlyByteRecordBlock block = new AppendOnlyByteRecordBlock(2, format);
		assertEquals(1, format.writeDefault(block, 0, new int[] {Integer.MAX_VALUE, 0}, 2));
		assertTrue(block.isNull(0, 0));
	}

	@Test
	void newRecordRejectsATupleOfTheWrongLength() {
		assertThrows(IllegalArgumentException.class, () -> FORMAT.newRecord(1, "x"));
	}
}
