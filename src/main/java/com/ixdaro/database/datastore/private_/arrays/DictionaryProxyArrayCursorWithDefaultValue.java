/*
 * Presents a dictionarized field through a cursor whose underlying slots hold int dictionary
 * positions. Writes map each value to its position with the dictionary and store that int, and
 * reads fetch the int and resolve it back through the dictionary. Default substitution happens
 * only in write(Object) and writeNull, and the default is stored as it is, so it must already be a
 * dictionary position rather than a raw value.
 */
package com.ixdaro.database.datastore.private_.arrays;

import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.function.Predicate;

import lombok.NonNull;

/**
 * Implementation of {@link AArrayCursorWithDefaultValue} with {@link IDictionary}.
 *
 */
public class DictionaryProxyArrayCursorWithDefaultValue extends AArrayCursorWithDefaultValue {

	/**
	 * {@link IWritableDictionary} of the field associated to this {@link IArrayCursor}.
	 */
	protected final IWritableDictionary<Object> dictionary;

	public DictionaryProxyArrayCursorWithDefaultValue(IArrayCursor underlying,
													  Predicate<Object> useDefault,
													  Object defaultValue,
													  @NonNull IWritableDictionary<Object> dictionary) {
		super(underlying, useDefault, defaultValue);
		// The default is written straight into the int slot without mapping, so it has to be an
		// Integer already; the assertion checks this only when assertions are enabled.
		assert defaultValue.getClass().equals(Integer.class) : defaultValue.getClass();
		this.dictionary = dictionary;
	}

	@Override
	public Object read() {
		return this.dictionary.read(this.underlying.readInt());
	}

	@Override
	public boolean readBoolean() {
		return (boolean) this.dictionary.read(this.underlying.readInt());
	}

	@Override
	public int readInt() {
		return this.dictionary.readInt(this.underlying.readInt());
	}

	@Override
	public long readLong() {
		return this.dictionary.readLong(this.underlying.readInt());
	}

	@Override
	public float readFloat() {
		return this.dictionary.readFloat(this.underlying.readInt());
	}

	@Override
	public double readDouble() {
		return this.dictionary.readDouble(this.underlying.readInt());
	}

	/**
	 * Values the predicate accepts bypass the dictionary; any other value goes through map, and
	 * only the resulting position reaches the underlying cursor.
	 */
	@Override
	public void write(Object value) {
		if (this.useDefault.test(value)) {
			this.writeDefault();
		} else {
			this.underlying.writeInt(this.dictionary.map(value));
		}
	}

	@Override
	protected void writeDefault() {
		this.underlying.writeInt((int) this.defaultValue);
	}

	/**
	 * The boolean is boxed and mapped through the generic map call, matching readBoolean, which
	 * casts the generic read back to boolean.
	 */
	@Override
	public void writeBoolean(boolean value) {
		this.underlying.writeInt(this.dictionary.map(value));
	}

	@Override
	public void writeInt(int value) {
		this.underlying.writeInt(this.dictionary.mapInt(value));
	}

	@Override
	public void writeLong(long value) {
		this.underlying.writeInt(this.dictionary.mapLong(value));
	}

	@Override
	public void writeFloat(float value) {
		this.underlying.writeInt(this.dictionary.mapFloat(value));
	}

	@Override
	public void writeDouble(double value) {
		this.underlying.writeInt(this.dictionary.mapDouble(value));
	}
}
