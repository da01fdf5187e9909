/*
 * Gives record readers their shared behavior on top of the abstract field reads (getFormat,
 * isNull, read and the typed reads), leaving subclasses only to supply those reads. Transfer to an
 * acceptor, record hashing and content equality are passed to Records. Display builds on toTuple.
 */
package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.records.api.IRecordAcceptor;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.private_.encoding.PrimitiveEncoding;

import java.util.Arrays;
import java.util.Objects;

/**
 * Base of the record readers: transfer, hashing, equality (same format and content) and display
 * built on the field reads.
 */
public abstract class ARecordReader implements IRecordReader {

	@Override
	public void transfer(final IRecordAcceptor acceptor) {
		Records.transfer(this, acceptor);
	}

	@Override
	public void transfer(final Object[] tuple) {
		// The tuple must hold at least the format's field count, or an
		// ArrayIndexOutOfBoundsException is thrown. Each slot gets the object read of its field,
		// and slots past the count are left untouched.
		final int count = getFormat().getFieldCount();
		for (int f = 0; f < count; f++) {
			tuple[f] = read(f);
		}
	}

	@Override
	public int readHashCode(final int fieldIndex) {
		// A null field hashes to 0, the same as Objects.hashCode(null), and no typed read is tried
		// on it.
		if (isNull(fieldIndex)) {
			return 0;
		}
		final int type = getFormat().getType(fieldIndex);
		// A primitive physical type is hashed from its typed read without boxing, e.g. an int
		// field holding 7 gives Integer.hashCode(7) = 7. Other types hash the object returned by
		// read.
		return switch (Types.getPhysicalType(type)) {
			case Types.CONTENT_BOOLEAN -> PrimitiveEncoding.hashCode(readBoolean(fieldIndex));
			case Types.CONTENT_INT -> PrimitiveEncoding.hashCode(readInt(fieldIndex));
			case Types.CONTENT_LONG -> PrimitiveEncoding.hashCode(readLong(fieldIndex));
			case Types.CONTENT_FLOAT -> PrimitiveEncoding.hashCode(readFloat(fieldIndex));
			case Types.CONTENT_DOUBLE -> PrimitiveEncoding.hashCode(readDouble(fieldIndex));
			default -> Objects.hashCode(read(fieldIndex));
		};
	}

	@Override
	public boolean equals(final Object other) {
		if (this == other) {
			return true;
		}
		// Any IRecordReader can compare equal, not only subclasses of this one, because the
		// comparison is left to Records.sameContent.
		return other instanceof IRecordReader reader && Records.sameContent(this, reader);
	}

	@Override
	public int hashCode() {
		return Records.hashCode(this);
	}

	@Override
	public String toString() {
		return Arrays.toString(toTuple());
	}
}
