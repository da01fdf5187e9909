/*
 * Reads Arrow vectors through ArrowRecordBlock and ArrowCursor. Each test fills vectors by hand,
 * sets their value counts and wraps them in a VectorSchemaRoot. It then builds a block from the
 * root, the field types, the record format, one source vector index per record field, and a
 * dictionary map keyed by encoding id 7. The cursor walks the rows and the record reader is
 * checked cell by cell, covering a dictionary-encoded color column, a list column, null cells and
 * a wide decimal read as a long. The dictionary vector is not in the root, so each test closes it
 * itself before the allocator.
 */
package com.ixdaro.tech.arrow.internal.read;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.tech.arrow.internal.read.record.ArrowRecordBlock;
import com.ixdaro.tech.chunks.api.types.FieldType;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.StandardTypes;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.impl.RecordFormat;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.DecimalVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.Float8Vector;
import org.apache.arrow.vector.IntVector;
import org.apache.arrow.vector.TinyIntVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.complex.ListVector;
import org.apache.arrow.vector.complex.impl.UnionListWriter;
import org.apache.arrow.vector.dictionary.Dictionary;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.DictionaryEncoding;
import org.apache.arrow.vector.types.pojo.Field;
import org.junit.jupiter.api.Test;

class ArrowCursorTest {

	@Test
	void recordsOfAVectorSchemaRootAreRead() {
		final BufferAllocator allocator = new RootAllocator();
		final IntVector ids = new IntVector("id", allocator);
		final Float8Vector prices = new Float8Vector("price", allocator);
		final VarCharVector names = new VarCharVector("name", allocator);
		// A TinyInt column of codes tagged with dictionary encoding id 7; the reader looks its
		// values up in the colors dictionary instead of returning the numbers.
		final TinyIntVector colorCodes = new TinyIntVector(new Field("color",
				new org.apache.arrow.vector.types.pojo.FieldType(true, new ArrowType.Int(8, true),
						new DictionaryEncoding(7L, false, new ArrowType.Int(8, true))),
				null), allocator);
		final ListVector tags = ListVector.empty("tags", allocator);
		final VarCharVector colors = new VarCharVector("colors", allocator);
		// Row 0 holds id 10, price 1.5, name n0 and code 1; row 1 holds 11, 3.0, n1 and code 0.
		// The dictionary holds red, then blue.
		for (int row = 0; row < 2; row++) {
			ids.setSafe(row, 10 + row);
			prices.setSafe(row, 1.5 * (row + 1));
			names.setSafe(row, ("n" + row).getBytes(StandardCharsets.UTF_8));
			colorCodes.setSafe(row, (byte) (1 - row));
			colors.setSafe(row, (row == 0 ? "red" : "blue").getBytes(StandardCharsets.UTF_8));
		}
		colors.setValueCount(2);
		final UnionListWriter writer = tags.getWriter();
		// Row r gets r + 1 ints starting at r * 10: [0] for row 0 and [10, 11] for row 1.
		for (int row = 0; row < 2; row++) {
			writer.setPosition(row);
			writer.startList();
			for (int i = 0; i <= row; i++) {
				writer.integer().writeInt(row * 10 + i);
			}
			writer.endList();
		}
		final List<FieldVector> vectors = List.of(ids, prices, names, colorCodes, tags);
		// Value counts are set after writing, because Arrow takes them as the number of rows.
		vectors.forEach(v -> v.setValueCount(2));
		final VectorSchemaRoot root = new VectorSchemaRoot(vectors);
		// The dictionary pairs the colors vector with the encoding on the color field, and the map
		// below keys it by the same id, 7.
		final Dictionary dictionary = new Dictionary(colors, colorCodes.getField().getDictionary());

		final List<IFieldType> fieldTypes = List.of(FieldType.ofInt(0), FieldType.ofDouble(0),
				FieldType.ofString(""), FieldType.ofString(""), FieldType.toArray(FieldType.ofInt(0)));
		final RecordFormat format = new RecordFormat(new String[] {"id", "price", "name", "color", "tags"},
				Types.TYPE_INT, Types.TYPE_DOUBLE, Types.TYPE_STRING, Types.TYPE_STRING, Types.TYPE_INT_ARRAY);
		// Each inner list names the one root vector a record field comes from, here in the same
		// order as the fields.
		final ArrowRecordBlock block = ArrowRecordBlock.createArrowRecordBlock(root, fieldTypes, format,
				List.of(List.of(0), List.of(1), List.of(2), List.of(3), List.of(4)), Map.of(7L, dictionary));
		assertEquals(2, block.size());

		final ArrowCursor cursor = new ArrowCursor(block);
		assertTrue(cursor.next());
		IRecordReader record = cursor.getRecord();
		assertEquals(10, record.readInt(0));
		assertEquals(1.5, record.readDouble(1));
		assertEquals("n0", record.read(2));
		// Code 1 in row 0 resolves to the second dictionary entry, blue.
		assertEquals("blue", record.read(3));
		assertArrayEquals(new int[] {0}, ((IVector) record.read(4)).toIntArray());
		assertTrue(cursor.next());
		record = cursor.getRecord();
		assertEquals(11, record.readInt(0));
		// Read straight off the block at row 1, column 1: 1.5 * 2 = 3.0.
		assertEquals(3.0, block.readDouble(1, 1));
		assertEquals("n1", record.read(2));
		assertEquals("red", record.read(3));
		assertArrayEquals(new int[] {10, 11}, ((IVector) record.read(4)).toIntArray());
		assertFalse(cursor.next());
		// colors is not one of the root's vectors, so it is closed separately, before the
		// allocator.
		cursor.close();
		colors.close();
		allocator.close();
	}

	@Test
	void nullCellsAndLongDecimalsAreReadAsTheyAre() {
		final BufferAllocator allocator = new RootAllocator();
		final VarCharVector names = new VarCharVector("name", allocator);
		final TinyIntVector colorCodes = new TinyIntVector(new Field("color",
				new org.apache.arrow.vector.types.pojo.FieldType(true, new ArrowType.Int(8, true),
						new DictionaryEncoding(7L, false, new ArrowType.Int(8, true))),
				null), allocator);
		final DecimalVector amounts = new DecimalVector("amount", allocator, 38, 9);
		final VarCharVector colors = new VarCharVector("colors", allocator);
		// Row 0 has no name and no color; its amount has 17 digits, as a NUMERIC column holds.
		names.setSafe(1, "n1".getBytes(StandardCharsets.UTF_8));
		colorCodes.setSafe(1, (byte) 0);
		// At scale 9 the fraction is all zeros, so the value converts to a long without loss.
		amounts.setSafe(0, new BigDecimal("12345678901234567.000000000"));
		amounts.setSafe(1, new BigDecimal("5.000000000"));
		colors.setSafe(0, "red".getBytes(StandardCharsets.UTF_8));
		colors.setValueCount(1);
		final List<FieldVector> vectors = List.of(names, colorCodes, amounts);
		// Only row 1 was written in names and colorCodes, so a count of 2 leaves row 0 unset, and
		// that unset row is what reads as null.
		vectors.forEach(v -> v.setValueCount(2));
		final Dictionary dictionary = new Dictionary(colors, colorCodes.getField().getDictionary());
		// The amount is declared long in both the field type and the format, while its vector is a
		// 38-digit decimal.
		final ArrowRecordBlock block = ArrowRecordBlock.createArrowRecordBlock(new VectorSchemaRoot(vectors),
				List.of(StandardTypes.NULLABLE_STRING, StandardTypes.NULLABLE_STRING, FieldType.ofLong(0)),
				new RecordFormat(new String[] {"name", "color", "amount"}, Types.TYPE_STRING, Types.TYPE_STRING,
						Types.TYPE_LONG),
				List.of(List.of(0), List.of(1), List.of(2)), Map.of(7L, dictionary));

		final ArrowCursor cursor = new ArrowCursor(block);
		assertTrue(cursor.next());
		final IRecordReader record = cursor.getRecord();
		assertNull(record.read(0));
		assertNull(record.read(1));
		// The hash of a null cell reads as 0.
		assertEquals(0, record.readHashCode(0));
		assertEquals(12345678901234567L, record.readLong(2));
		cursor.close();
		colors.close();
		allocator.close();
	}
}
