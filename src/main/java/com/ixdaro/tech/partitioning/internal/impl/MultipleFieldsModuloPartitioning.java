package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.internal.IFieldNameSupplier;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.visitor.IPartitioningVisitor;
import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;
import java.io.Serial;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * Partitioning by a modulo over several fields together, combined with the cartesian
 * partitioning of standalone fields. The coordinate of the modulo comes last.
 */
public class MultipleFieldsModuloPartitioning extends APartitioningWithCartesianAsSubPartitioning {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The modulo over several fields. */
	protected final MultipleFieldsModuloFunction function;
	/** The standalone dimensions and the modulo dimension. */
	protected final ACartesianPartitioning combined;

	/**
	 * @param cartesianSubPartitioning the partitioning of the standalone fields
	 * @param function the modulo over several fields
	 */
	public MultipleFieldsModuloPartitioning(
			final CartesianSubPartitioning cartesianSubPartitioning,
			final MultipleFieldsModuloFunction function) {
		super(cartesianSubPartitioning);
		this.function = function;
		final ACartesianPartitioning.Dimension[] sub = cartesianSubPartitioning.getDimensions();
		final ACartesianPartitioning.Dimension[] all = Arrays.copyOf(sub, sub.length + 1);
		all[sub.length] = new ACartesianPartitioning.Dimension(function.fields, null, function);
		this.combined = new ACartesianPartitioning.GenericCartesianPartitioning(all);
	}

	/**
	 * @return the standalone and modulo dimensions, as a cartesian partitioning
	 */
	public ACartesianPartitioning getCombinedPartitioning() {
		return this.combined;
	}

	@Override
	public <T> T accept(final IPartitioningVisitor<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	@SuppressWarnings("removal")
	public int getMaxPartitionId() {
		return this.combined.getMaxPartitionId();
	}

	@Override
	public int getCardinality() {
		return this.combined.getCardinality();
	}

	@Override
	public int getPartitionId(final IPositionalReader reader) {
		return this.combined.getPartitionId(reader);
	}

	@Override
	public int[] getPartitioningFields() {
		return this.combined.getPartitioningFields();
	}

	@Override
	public boolean canSkipPartitions(final int[] fields) {
		return this.combined.canSkipPartitions(fields);
	}

	@Override
	public boolean isPartitionedByValue(final int field) {
		return this.combined.isPartitionedByValue(field);
	}

	@Override
	public TIntIntMap getPartitionedByValueMap(final int partitionId) {
		return this.combined.getPartitionedByValueMap(partitionId);
	}

	@Override
	public TIntSet getPossiblePartitionIds(final int[] fields, final int[] values) {
		return this.combined.getPossiblePartitionIds(fields, values);
	}

	@Override
	public IPartitioning createReducedPartitioning(final int[] fields) {
		return this.combined.createReducedPartitioning(fields);
	}

	@Override
	public IPartitioning translate(final TIntIntMap fieldMapping) {
		// The dimensions keep their order, so that a partition keeps its id.
		return new MultipleFieldsModuloPartitioning(
				new CartesianSubPartitioning(
						IPartitioning.translateFields(this.cartesianSubPartitioning.getPartitioningFields(), fieldMapping),
						Arrays.stream(this.cartesianSubPartitioning.getDimensions())
								.map(ACartesianPartitioning.Dimension::getFunction)
								.toArray(IntIntFunction[]::new)),
				this.function.withFields(IPartitioning.translateFields(this.function.fields, fieldMapping)));
	}

	@Override
	public String toHumanString(final IFieldNameSupplier cursorFields) {
		return this.combined.toHumanString(cursorFields);
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IMemoryCollector blockIdsCollector) {
		return this.combined.getMemoryStatistic(blockIdsCollector);
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof MultipleFieldsModuloPartitioning m
				&& this.cartesianSubPartitioning.equals(m.cartesianSubPartitioning)
				&& this.function.equals(m.function);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.cartesianSubPartitioning, this.function);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + toHumanString(PositionToStringFieldSupplier.INSTANCE) + "}";
	}

	/**
	 * A modulo of the values of several fields together.
	 */
	public static class MultipleFieldsModuloFunction implements Serializable {

		@Serial
		private static final long serialVersionUID = 1L;

		/** The fields. */
		protected final int[] fields;
		/** The modulo. */
		protected final IntIntFunction modulo;

		/**
		 * @param fields the fields
		 * @param modulo the modulo applied to the combination of their values
		 */
		public MultipleFieldsModuloFunction(final int[] fields, final IntIntFunction modulo) {
			this.fields = fields.clone();
			this.modulo = modulo;
		}

		/**
		 * @param reader a record
		 * @return the coordinate of the record
		 */
		public int compute(final IPositionalReader reader) {
			final int[] values = new int[this.fields.length];
			for (int i = 0; i < values.length; i++) {
				values[i] = reader.readInt(this.fields[i]);
			}
			return computeFromValues(values);
		}

		/**
		 * @param values the values of the fields, in the order of the fields
		 * @return the coordinate
		 */
		public int computeFromValues(final int[] values) {
			int combined = 0;
			for (final int value : values) {
				combined = 31 * combined + value;
			}
			return this.modulo.compute(combined & Integer.MAX_VALUE);
		}

		/**
		 * @return the number of coordinates
		 */
		public int getCardinality() {
			return this.modulo.getCardinality();
		}

		/**
		 * @return the fields
		 */
		public int[] getFields() {
			return this.fields.clone();
		}

		MultipleFieldsModuloFunction withFields(final int[] newFields) {
			return new MultipleFieldsModuloFunction(newFields, this.modulo);
		}

		@Override
		public boolean equals(final Object o) {
			return o instanceof MultipleFieldsModuloFunction f && Arrays.equals(this.fields, f.fields)
					&& this.modulo.equals(f.modulo);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(this.fields) * 31 + this.modulo.hashCode();
		}

		@Override
		public String toString() {
			return "modulo" + getCardinality() + Arrays.toString(this.fields);
		}
	}
}
