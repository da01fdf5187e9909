/*
 * Passes every read and write straight through to the underlying cursor, and swaps in the stored
 * default value only for object values that the predicate accepts. Typed writes skip the
 * predicate, so the default can be substituted only by write(Object) and by writeNull, which the
 * base class routes to writeDefault.
 */
package com.ixdaro.database.datastore.private_.arrays;

import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;

import java.util.function.Predicate;

/**
 * Implementation of {@link AArrayCursorWithDefaultValue} without {@link IDictionary}.
 *
 */
public class ArrayCursorWithDefaultValue extends AArrayCursorWithDefaultValue {

	public ArrayCursorWithDefaultValue(IArrayCursor underlying,
									   Predicate<Object> useDefault,
									   Object defaultValue) {
		super(underlying, useDefault, defaultValue);
	}

	@Override
	public Object read() {
		return this.underlying.read();
	}

	@Override
	public boolean readBoolean() {
		return this.underlying.readBoolean();
	}

	@Override
	public int readInt() {
		return this.underlying.readInt();
	}

	@Override
	public long readLong() {
		return this.underlying.readLong();
	}

	@Override
	public float readFloat() {
		return this.underlying.readFloat();
	}

	@Override
	public double readDouble() {
		return this.underlying.readDouble();
	}

	/**
	 * The predicate is tested on the raw value, so a null or any other value it accepts is stored
	 * as the default instead.
	 */
	@Override
	public void write(Object value) {
		if (this.useDefault.test(value)) {
			this.writeDefault();
		} else {
			this.underlying.write(value);
		}
	}

	/**
	 * Stores the default value as given, through the generic object write and with no conversion.
	 */
	@Override
	protected void writeDefault() {
		this.underlying.write(this.defaultValue);
	}

	@Override
	public void writeBoolean(boolean value) {
		this.underlying.writeBoolean(value);
	}

	@Override
	public void writeInt(int value) {
		this.underlying.writeInt(value);
	}

	@Override
	public void writeLong(long value) {
		this.underlying.writeLong(value);
	}

	@Override
	public void writeFloat(float value) {
		this.underlying.writeFloat(value);
	}

	@Override
	public void writeDouble(double value) {
		this.underlying.writeDouble(value);
	}
}
