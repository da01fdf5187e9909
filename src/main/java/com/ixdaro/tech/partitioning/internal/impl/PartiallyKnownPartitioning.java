package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.core.internal.trove.impl.QIntIntHashMap;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.partitioning.internal.IFieldNameSupplier;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.visitor.IPartitioningVisitor;

import gnu.trove.function.TIntFunction;
import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

import java.util.Objects;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * {@link IPartitioning} over a set of fields that is forced to hide a subset of them.
 *
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class PartiallyKnownPartitioning implements IPartitioning {

	private static final long serialVersionUID = 610L;

	/**
	 * Base partitioning before translation and hiding.
	 */
	protected final IPartitioning originalPartitioning;

	/**
	 * Supplies the field(s) to retain from the orginal partitioning.
	 */
	protected final TIntIntMap mapping;

	/**
	 * Partitioning obtained after hiding the fields that are not assumed to be part of the useful
	 * partitioning.
	 */
	protected final IPartitioning translatedPartitioning;

	/**
	 * Minimum field identifier that is associated to the unknown part of the partitioning (in
	 * {@link IPartitioning#translate(TIntIntMap)}. All the previous field identifiers
	 * are actually used by {@code translatedPartitioning}, all the higher ones belong to the
	 * "unknown" part of the partitioning.
	 */
	protected final int minUnknownFieldIdx;

	/**
	 * The translation that is applied to turn {@link #originalPartitioning} into
	 * {@link #translatedPartitioning}.
	 */
	protected final TIntIntMap translationMapping;

	/**
	 * From a partitioning and a field mapping, compute the new mapping and new translated
	 * partitioning.
	 *
	 * @param originalPartitioning the partitioning that is watched using the {@code fieldMapping}
	 * @param fieldMapping the field mapping that is used to watch {@code originalPartitioning}
	 * @return the watched partitioning.
	 */
	public static PartiallyKnownPartitioning from(IPartitioning originalPartitioning,
			TIntIntMap fieldMapping) {
		Objects.requireNonNull(originalPartitioning, "No partitioning provided");
		final QIntIntHashMap translationMapping =
				new QIntIntHashMap(fieldMapping.keys(), fieldMapping.values());
		int maxValue = Integer.MAX_VALUE;
		for (int field : originalPartitioning.getPartitioningFields()) {
			if (!fieldMapping.containsKey(field)) {
				// Hidden fields get ids counting down from Integer.MAX_VALUE, so they sort above
				// every visible id and are recognised by comparison with minUnknownFieldIdx.
				final int unknownIdx = maxValue--;
				// A visible field mapped to this id would be merged with the hidden one, so reject
				// it before the id is stored.
				if (fieldMapping.containsValue(unknownIdx)) {
					throw new IllegalStateException("Value chosen for unknown is actually used");
				}
				translationMapping.put(field, unknownIdx);
			}
		}
		// Lowest id handed to a hidden field; two hidden fields get MAX_VALUE and MAX_VALUE - 1,
		// so this is MAX_VALUE - 1. If nothing was hidden this overflows, but the check below then
		// throws, so that value is never stored.
		final int minUnknownFieldIdx = maxValue + 1;
		// A mapping that leaves every original field visible hides nothing and must not be
		// wrapped.
		if (translationMapping.equals(fieldMapping)) {
			throw new IllegalArgumentException(
					"There are no hidden fields in this partitioning, when picking " + fieldMapping
							+ " from " + originalPartitioning);
		}
		final IPartitioning translatedPartitioning =
				originalPartitioning.translate(translationMapping);
		return new PartiallyKnownPartitioning(
				// Base partitioning
				originalPartitioning,
				// Mapping to watch the originalPartitioning
				fieldMapping,
				// Partitioning translated to hide the watched fields
				translatedPartitioning,
				minUnknownFieldIdx,
				// Explicit field mapping
				translationMapping);
	}

	@Override
	public PartiallyKnownPartitioning translateAndHide(
			final TIntIntMap fieldMapping) {
		// Copy, so the translation mapping of this instance is not changed by the transformation
		// below.
		final QIntIntHashMap newTranslationMapping =
				new QIntIntHashMap(translationMapping.keys(), translationMapping.values());
		final class HideTransformation implements TIntFunction {

			/**
			 * New hidden ids continue downwards just below the current unknown range, so ids
			 * hidden earlier keep their values.
			 */
			int maxValue = minUnknownFieldIdx - 1;

			@Override
			public int execute(int value) {
				// Ids at or above minUnknownFieldIdx are already hidden and are not looked up in
				// the new mapping.
				if (value >= minUnknownFieldIdx) {
					// Value already hidden
					return value;
				}
				final int targetValue = fieldMapping.get(value);
				if (targetValue == fieldMapping.getNoEntryValue()) {
					// Assign the next unknown field
					return maxValue--;
				}
				return targetValue;
			}
		}
		;
		final HideTransformation transformation = new HideTransformation();
		newTranslationMapping.transformValues(transformation);
		// If no field was newly hidden this stays equal to minUnknownFieldIdx.
		final int newMinUnknownFieldIdx = transformation.maxValue + 1;
		if (newTranslationMapping.equals(fieldMapping)) {
			throw new IllegalArgumentException(
					"There are no hidden fields in this partitioning, when picking " + fieldMapping
							+ " from " + this);
		}

		final IPartitioning newTranslatedPartitioning =
				originalPartitioning.translate(newTranslationMapping);

		return new PartiallyKnownPartitioning(
				// Base partitioning
				originalPartitioning,
				// Fields chosen to retain from the original partitioning
				fieldMapping,
				// Partitioning translated then hidden to match fieldMapping
				newTranslatedPartitioning,
				// Minimum field identifier that is associated to the unknown part of the translatedPartitioning
				newMinUnknownFieldIdx,
				// Explicit field mapping
				newTranslationMapping);
	}

	/**
	 * @return the partitioning cardinality of the translated partitioning.
	 * @see IPartitioning#getCardinality()
	 */
	@Override
	public int getCardinality() {
		return this.translatedPartitioning.getCardinality();
	}

	/**
	 * @return the maximum partition id of the translated partitioning.
	 * @see IPartitioning#getMaxPartitionId()
	 */
	@Override
	public int getMaxPartitionId() {
		return this.translatedPartitioning.getMaxPartitionId();
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		return new DefaultMemoryStatistic.Builder().withName("Partitioning")
				.withCreatorClasses(this.getClass())
				.withChildren(this.translatedPartitioning.getMemoryStatistic(blockIdsCollector))
				.build();
	}

	/**
	 * Forwards the call to the translatedPartitioning partitioning.
	 *
	 * @param <T> the return type specific to every visitor
	 * @param visitor to be accepted by the current node
	 *
	 * @return the output object of the visitor
	 */
	@Override
	public <T> T accept(final IPartitioningVisitor<T> visitor) {
		// The visitor sees the translated partitioning, including the ids of hidden fields.
		return this.translatedPartitioning.accept(visitor);
	}

	/**
	 * The current partitioning is not able to compute the partition ID for an reader, as it contains some fields unknown to the current context.
	 */
	@Override
	public int getPartitionId(final IPositionalReader recordReader) {
		// Hidden fields have no value in the record, so no partition can be computed from it.
		throw new UnsupportedOperationException(
			"Some fields are not known in the context of this partitioning. One can only use this partition"
				+ " to deduce partition ids from an existing compatible partitioning.");
	}

	@Override
	public int getPartitionId(final IPartitioning other, final TIntIntMap fieldMapping, final int otherPartitionId) {
		checkInputFields(fieldMapping.values());
		return this.translatedPartitioning.getPartitionId(other, fieldMapping, otherPartitionId);
	}

	@Override
	public int[] getPartitioningFields() {
		// Only the visible field ids; hidden fields are not reported.
		return this.mapping.values();
	}

	@Override
	public boolean isImpliedBy(final IPartitioning other, final TIntIntMap fieldMapping) {
		checkInputFields(fieldMapping.values());
		return this.translatedPartitioning.isImpliedBy(other, fieldMapping);
	}

	/** It synchronizes the translated partitioning with the underlying one. */
	public void synchronizeWithOriginal() {
		final int translatedPartitioningMaxId = this.translatedPartitioning.getMaxPartitionId();
		final int startPartitionId = translatedPartitioningMaxId < 0 ? 0 : translatedPartitioningMaxId + 1;
		final int max = this.originalPartitioning.getMaxPartitionId();
		// Only partitions added to the original since the last call are visited; with none
		// translated yet (max < 0) it starts at 0.
		for (int partId = startPartitionId; partId <= max; ++partId) {
			// This call runs even with assertions disabled; only the id comparison below is
			// skipped.
			final int resultId =
				this.translatedPartitioning.getPartitionId(this.originalPartitioning, this.translationMapping, partId);
			// Translated and original partitions must keep the same ids.
			assert resultId == partId:
				"Partitioning not aligned with its underlying for partition " + partId + " -> " + resultId;
		}
	}

	@Override
	public boolean canSkipPartitions(final int[] fields) {
		checkInputFields(fields);
		return this.translatedPartitioning.canSkipPartitions(fields);
	}

	@Override
	public boolean isPartitionedByValue(final int field) {
		checkInputFields(new int[] { field });
		return this.translatedPartitioning.isPartitionedByValue(field);
	}

	@Override
	public TIntIntMap getPartitionedByValueMap(final int partitionId) {
		final TIntIntMap mapping = this.translatedPartitioning.getPartitionedByValueMap(partitionId);
		// Hidden field ids are dropped so callers only see visible fields.
		mapping.retainEntries((field, value) -> {
			// Field is not an unknown field.
			return field < this.minUnknownFieldIdx;
		});
		return mapping;
	}

	@Override
	public TIntSet getPossiblePartitionIds(final int[] fields, final int[] conditions) {
		checkInputFields(fields);
		return this.translatedPartitioning.getPossiblePartitionIds(fields, conditions);
	}

	@Override
	public int[] canBeReduced(final int[] selectedFields) {
		checkInputFields(selectedFields);
		return this.translatedPartitioning.canBeReduced(selectedFields);
	}

	@Override
	public IPartitioning createReducedPartitioning(final int[] selectedFields) {
		checkInputFields(selectedFields);
		return this.translatedPartitioning.createReducedPartitioning(selectedFields);
	}

	@Override
	public PartiallyKnownPartitioning translate(final TIntIntMap fieldMapping) {
		// Only visible fields may be translated.
		checkInputFields(fieldMapping.keys());
		final TIntIntMap newMapping = new QIntIntHashMap(this.mapping.keys(), this.mapping.values());
		// Only visible ids are rewritten; hidden fields are recomputed by from() starting again at
		// Integer.MAX_VALUE.
		newMapping.transformValues(currentIdx -> {
			final int translatedIdx = fieldMapping.get(currentIdx);
			// A negative target is rejected as a missing mapping.
			if (translatedIdx < 0) {
				throw new IllegalArgumentException(
					"Missing mapping for field " + currentIdx);
			}
			return translatedIdx;
		});

		// Keep same partitioning and update field mapping
		return PartiallyKnownPartitioning.from(
				this.originalPartitioning,
				newMapping);
	}

	@Override
	public String toHumanString(final IFieldNameSupplier fieldNameSupplier) {
		// Do not use translatedPartitioning here to avoid modified partitioning functions
		return this.originalPartitioning.toHumanString(
				new PartialRecordFormat(fieldNameSupplier, this.mapping));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{"
				+ toHumanString(PositionToStringFieldSupplier.INSTANCE) + "}";
	}

	/**
	 * Rejects any id in the hidden range; every delegating method calls this first so hidden ids
	 * never reach translatedPartitioning through this class.
	 */
	protected void checkInputFields(final int[] fields) {
		for (int field : fields) {
			if (field >= this.minUnknownFieldIdx) {
				throw new IllegalArgumentException(
					String.format("Field out of range: expect <%d> < %d", field, this.minUnknownFieldIdx));
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		PartiallyKnownPartitioning that = (PartiallyKnownPartitioning) o;
		// Only originalPartitioning and mapping are compared; hashCode must use the same pair.
		if (!this.originalPartitioning.equals(that.originalPartitioning)) {
			return false;
		}
		return this.mapping.equals(that.mapping);
	}

	@Override
	public int hashCode() {
		int result = this.originalPartitioning.hashCode();
		result = 31 * result + this.mapping.hashCode();
		return result;
	}

	/**
	 * {@link IFieldNameSupplier} that replaces names of unwatched fields.
	 *
	 */
	protected static class PartialRecordFormat implements IFieldNameSupplier {

		protected final IFieldNameSupplier fieldNameSupplier;

		protected final TIntIntMap fieldMapping;

		public PartialRecordFormat(final IFieldNameSupplier fieldNameSupplier,
				final TIntIntMap fieldMapping) {
			this.fieldNameSupplier = fieldNameSupplier;
			this.fieldMapping = fieldMapping;
		}

		@Override
		public String apply(int fieldIndex) {
			// Looks up the index in the mapping and names the mapped field; an index with no entry
			// is shown as unknown.
			final int mappedFieldIndex = this.fieldMapping.get(fieldIndex);
			return mappedFieldIndex != fieldMapping.getNoEntryValue() ?
					this.fieldNameSupplier.apply(mappedFieldIndex) :
					"__Unknown__";
		}

	}

}
