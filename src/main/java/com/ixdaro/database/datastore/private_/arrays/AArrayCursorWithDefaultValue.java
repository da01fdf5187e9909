package com.ixdaro.database.datastore.private_.arrays;

import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

/**
 * Implementation of {@link IArrayCursor} where writes are proxied to an underlying {@link IArrayCursor}, optionally
 * through an {@link IDictionary}, and a default value is written when required.
 *
 */
@RequiredArgsConstructor
public abstract class AArrayCursorWithDefaultValue implements IArrayCursor {

	protected final IArrayCursor underlying;
	protected final Predicate<Object> useDefault;
	protected final Object defaultValue;

	/**
	 * Creates an {@link AArrayCursorWithDefaultValue}.
	 *
	 * @param underlying   Underlying array cursor.
	 * @param useDefault   {@link Predicate} to use the default value.
	 * @param defaultValue Default value.
	 * @param dictionary   Field associated dictionary, can be {@code null}.
	 * @return The {@link AArrayCursorWithDefaultValue}.
	 */
	public static AArrayCursorWithDefaultValue create(IArrayCursor underlying,
													  Predicate<Object> useDefault,
													  Object defaultValue,
													  IWritableDictionary<Object> dictionary) {
		// A non-null dictionary selects the variant that stores dictionary indices as ints in the
		// underlying cursor. A null dictionary selects the variant that writes values as given.
		if (dictionary != null) {
			return new DictionaryProxyArrayCursorWithDefaultValue(underlying, useDefault, defaultValue, dictionary);
		} else {
			return new ArrayCursorWithDefaultValue(underlying, useDefault, defaultValue);
		}
	}

	/**
	 * Position, nullness and copyInto go straight to the underlying cursor, so they see the stored
	 * slot and not a decoded dictionary value.
	 */
	@Override
	public int getPosition() {
		return this.underlying.getPosition();
	}

	@Override
	public void moveToPosition(int i) {
		this.underlying.moveToPosition(i);
	}

	@Override
	public boolean isNull() {
		return this.underlying.isNull();
	}

	@Override
	public void copyInto(ICellWriter destination) {
		this.underlying.copyInto(destination);
	}

	/**
	 * The underlying cursor never receives a null here. It receives the default instead, so a null
	 * and a default read back the same.
	 */
	@Override
	public void writeNull() {
		this.writeDefault();
	}

	/**
	 * Writes the default value.
	 */
	protected abstract void writeDefault();

}
