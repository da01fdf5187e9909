/*
 * Checks how field types map to type codes and content types, and how the Types helpers derive
 * physical types, byte lengths and dictionarized codes. It also checks that key values are
 * validated against a type code.
 */
package com.ixdaro.tech.chunks.api.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class TypesTest {

	/** The field types give the type codes the stores and sources use. */
	@Test
	void fieldTypesToTypeCodes() {
		// Each standard field type reports the undictionarized type code that matches it,
		// including the nullable and array codes.
		assertEquals(Types.TYPE_INT, StandardTypes.INTEGER.getUndictionarizedDataType());
		assertEquals(Types.TYPE_STRING_NULLABLE, StandardTypes.NULLABLE_STRING.getUndictionarizedDataType());
		assertEquals(Types.TYPE_DOUBLE_ARRAY, StandardTypes.DOUBLE_ARRAY.getUndictionarizedDataType());
		assertEquals(ContentType.OBJECT, StandardTypes.TIMESTAMP.getContentType());
		// The timestamp type defaults to the epoch instant, while nullable long has no default at
		// all.
		assertEquals(Instant.EPOCH, StandardTypes.TIMESTAMP.getDefaultValue());
		assertNull(StandardTypes.NULLABLE_LONG.getDefaultValue());
		assertEquals(ContentType.LONG_ARRAY, ContentType.fromClass(long[].class));
		assertEquals(ContentType.FLOAT, ContentType.fromType(Types.TYPE_FLOAT_NULLABLE));
		// Resolving the inner type of an int array gives the scalar int content type.
		assertEquals(ContentType.INTEGER, ContentType.INTEGER_ARRAY.resolveArrayInnerType());
	}

	/** Dictionarized fields are stored as ints, arrays as objects, other fields as themselves. */
	@Test
	void physicalTypes() {
		// Dictionarizing the string code gives a code stored as a 4-byte primitive int, and
		// undictionarizing restores the original code.
		final int dictionarized = Types.dictionarize(Types.TYPE_STRING);
		assertEquals(Types.CONTENT_INT, Types.getPhysicalType(dictionarized));
		assertTrue(Types.storedAsPrimitive(dictionarized));
		assertEquals(4, Types.getLength(dictionarized));
		assertEquals(Types.TYPE_STRING, Types.undictionarize(dictionarized));
		// Arrays are stored physically as objects.
		assertEquals(Types.CONTENT_OBJECT, Types.getPhysicalType(Types.TYPE_LONG_ARRAY));
		// Primitive arrays such as long arrays are off-heap vectors, but object arrays are not.
		assertTrue(Types.isOffHeapVector(Types.TYPE_LONG_ARRAY));
		assertFalse(Types.isOffHeapVector(Types.TYPE_OBJECT_ARRAY));
		assertEquals(8, Types.getLength(Types.TYPE_DOUBLE_NULLABLE));
		// A string has no fixed byte length, so asking for one throws.
		assertThrows(IllegalArgumentException.class, () -> Types.getLength(Types.TYPE_STRING));
	}

	/** An object-content type accepts a default of another class than its data class, and keeps it. */
	@Test
	void objectContentTypeKeepsADefaultOfAnotherClass() {
		// The data class is long but the default is the Integer 7, and it is kept as an Integer,
		// which is why it equals 7.
		final IFieldType type = FieldType.builder().dataClass(long.class).contentType(ContentType.OBJECT)
				.defaultValue(7).build();
		assertEquals(7, type.getDefaultValue());
	}

	/** Key values are checked against the field type. */
	@Test
	void validateValueType() {
		// A Long matches the long code, and null passes for the nullable long code.
		Types.validateValueType("m", "key[0]", 3L, Types.TYPE_LONG);
		Types.validateValueType("m", "key[0]", null, Types.TYPE_LONG_NULLABLE);
		// An Integer is not accepted for a long field, and null is not accepted for a non-nullable
		// int.
		assertThrows(IllegalArgumentException.class, () -> Types.validateValueType("m", "key[0]", 3, Types.TYPE_LONG));
		assertThrows(IllegalArgumentException.class, () -> Types.validateValueType("m", "key[0]", null, Types.TYPE_INT));
	}
}
