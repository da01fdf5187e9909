package com.ixdaro.database.datastore.private_.structure.action.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.private_.structure.action.IFieldTransformer;
import com.ixdaro.database.datastore.private_.structure.graph.FieldKey;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.cell.ICellFunction;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.internal.cell.impl.MultiTypeCell;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * An implementation for {@link IFieldTransformer}, which changes the {@link IDictionary} of a field, applies
 * user-defined transformations, or both.
 *
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class FieldTransformer implements IFieldTransformer {

	/** The specifier of the field being transformed. */
	private final FieldKey fieldKey;
	/** Lazy getter for {@link IStoreMetadata} of the field's store. */
	private final Supplier<IStoreMetadata> storeMetadata;

	/** An {@link IDictionary} that will automatically transform integers in dictionarized columns, by
	reading said dictionary. */
	private final IDictionary<?> previousDictionary;
	/**
	 * An {@link IWritableDictionary}, which will dictionarize the already transformed value, if it is not {@code
	 * null}.
	 */
	private final Supplier<IWritableDictionary<Object>> newDictionarySupplier;

	/**
	 * List of user transformations, applied with {@link ICellFunction#transform(IReadableCell,
	 * IWritableCell)}.
	 */
	private final List<ICellFunction> transformations;
	/** Internal, lazy instance of the transformation if previously computed with {@link #getOrCreateTransformation()}. */
	private ICellFunction compiledTransformation = null;

	/**
	 * Changes only the dictionary of the field; the list of user transformations is empty.
	 */
	public static FieldTransformer withDictionary(
			final FieldKey fieldKey,
			final Supplier<IStoreMetadata> storeMetadata,
			final IDictionary<?> previousDictionary,
			final Supplier<IWritableDictionary<Object>> newDictionarySupplier) {
		return new FieldTransformer(fieldKey, storeMetadata, previousDictionary, newDictionarySupplier, List.of());
	}

	/**
	 * Applies one user transformation and leaves dictionaries untouched, so both dictionary fields
	 * are null.
	 */
	public static FieldTransformer withTransformation(
			final FieldKey fieldKey,
			final Supplier<IStoreMetadata> storeMetadata,
			final ICellFunction transformation) {
		return new FieldTransformer(
				fieldKey,
				storeMetadata,
				null,
				null,
				List.of(transformation));
	}

	@Override
	public String getStoreName() {
		return fieldKey.getStore();
	}

	@Override
	public String getFieldName() {
		return fieldKey.getName();
	}

	/**
	 * Built once and cached; synchronized so concurrent first callers share a single instance. The
	 * two scratch cells are captured by the returned function, so every call of that function
	 * reuses the same two cells.
	 */
	@Override
	public synchronized ICellFunction getOrCreateTransformation() {
		if (compiledTransformation == null) {
			final MultiTypeCell cell1 = MultiTypeCell.empty();
			final MultiTypeCell cell2 = MultiTypeCell.empty();

			// The default value and the empty-string rule are resolved once here rather than on
			// every cell.
			final Object defaultValue = getDefaultValue();
			final boolean rejectEmptyString = rejectEmptyString();

			// Get the associated dictionary.
			final IWritableDictionary<Object> newDictionary =
					(newDictionarySupplier == null) ? null : newDictionarySupplier.get();

			// Make a function which first reads the underlying value in a dictionarized column, and
			// then write it back to the destination, provided it is in a dictionarized column too.
			this.compiledTransformation =
					(sourceCell, destinationCell) -> {
						// Start by reading the current value.
						MultiTypeCell readerCell = cell1;
						// The cells swap roles after each transformation, so the output of one
						// step is the input of the next. After the loop, readerCell always holds
						// the latest result; with two transformations, that result is back in
						// cell1.
						MultiTypeCell writerCell = cell2;

						if (previousDictionary != null) {
							// If the column was dictionarized, read the int position and then the
							// underlying, decoded value
							final int position = sourceCell.readInt();
							previousDictionary.copyInto(position, readerCell);
						} else {
							// Else, just copy the value.
							sourceCell.copyInto(readerCell);
						}

						// The default replaces null before the user transformations run, so they
						// see the default whenever one is defined.
						if (defaultValue != null && readerCell.isNull()) {
							readerCell.write(defaultValue);
						}

						// Then apply the transformations.
						for (final ICellFunction transformation : transformations) {
							transformation.transform(readerCell, writerCell);
							// Switch cells for the next round.
							final MultiTypeCell swap = readerCell;
							readerCell = writerCell;
							writerCell = swap;
						}

						// Checked after the transformations, so an empty string produced by a
						// transformation is also replaced.
						if (rejectEmptyString && !readerCell.isNull() && (readerCell.read().toString().isEmpty())) {
							// The field type does not accept empty strings: fall back to the default value.
							readerCell.write(defaultValue);
						}

						// With a new dictionary, the destination receives the value's position in
						// that dictionary, not the value itself.
						if (newDictionary != null) {
							// We have to retrieve the new position and write it in the destination.
							final int newDictionarizedValue = newDictionary.mapFromCell(readerCell);
							destinationCell.writeInt(newDictionarizedValue);
						} else {
							// The column isn't dictionarized, just write the value.
							destinationCell.writeFromCell(readerCell);
						}
					};
		}

		return compiledTransformation;
	}

	/**
	 * For a dictionarized target, the record-format default is read as an int position and decoded
	 * through the new dictionary. The returned value is therefore always a decoded value, which
	 * the function later maps again.
	 */
	private Object getDefaultValue() {
		final int fieldIndex = storeMetadata.get().getFieldIndex(getFieldName());
		final Object defaultValue =
				storeMetadata
						.get()
						.getStoreFormat()
						.getRecordFormat()
						.getDefault(fieldIndex);
		final IWritableDictionary<Object> newDictionary =
				(newDictionarySupplier == null) ? null : newDictionarySupplier.get();

		if (newDictionary != null) {
			return newDictionary.read((int) defaultValue);
		}

		return defaultValue;
	}

	private boolean rejectEmptyString() {
		final int fieldIndex = storeMetadata.get().getFieldIndex(getFieldName());
		final int type =
				storeMetadata.get().getStoreFormat().getRecordFormat().getType(fieldIndex);
		// True only for types that can hold strings but do not accept the empty string.
		return ContentType.fromType(type).canBeString() && !Types.supportEmptyString(type);
	}

	@Override
	public boolean isDictionaryChanged() {
		// True when either the source or the target side is dictionarized.
		return previousDictionary != null || newDictionarySupplier != null;
	}

	@Override
	public IFieldTransformer combine(final IFieldTransformer otherTransformer)
			throws IllegalArgumentException {

		// The result keeps this previous dictionary and prefers the other's new dictionary
		// supplier. It runs this transformer's transformations first, then the other's.
		if ((otherTransformer instanceof FieldTransformer)) {
			final FieldTransformer transformer = (FieldTransformer) otherTransformer;
			if (!fieldKey.equals(transformer.fieldKey)) {
				throw new IllegalArgumentException(
						"Cannot combine two transformers that do not impact the same field: "
								+ fieldKey
								+ " and "
								+ transformer.fieldKey
								+ ".");
			}
			// Only this previous dictionary is kept, so the other must read through the same one
			// or through none.
			assert transformer.previousDictionary == null
					|| transformer.previousDictionary == previousDictionary;

			return new FieldTransformer(
					this.fieldKey,
					this.storeMetadata,
					this.previousDictionary,
					getFirstDefined(transformer.newDictionarySupplier, this.newDictionarySupplier),
					Stream.concat(this.transformations.stream(), transformer.transformations.stream())
							.collect(Collectors.toList()));
		} else {
			throw new IllegalArgumentException(
					"Cannot combine "
							+ getClass().getSimpleName()
							+ " with "
							+ otherTransformer.getClass().getSimpleName()
							+ ".");
		}
	}

	/**
	 * Returns the first non-null argument, or null when all of them are null.
	 */
	@SafeVarargs
	private static <E> E getFirstDefined(final E... values) {
		return Stream.of(values).filter(Objects::nonNull).findFirst().orElse(null);
	}

	@Override
	public String toString() {
		// "o" marks a present dictionary on that side and "x" an absent one.
		return getClass().getSimpleName()
				+ "{fieldKey="
				+ fieldKey
				+ ", dictionary: "
				+ (previousDictionary == null ? "x" : "o")
				+ " -> "
				+ (newDictionarySupplier == null ? "x" : "o")
				+ ", transformations count="
				+ transformations.size()
				+ "}";
	}
}
