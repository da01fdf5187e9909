package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.internal.IFieldNameSupplier;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.visitor.IPartitioningVisitor;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;
import java.io.Serial;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Base of the partitionings whose partitions are the combinations of the coordinates of
 * independent dimensions; a dimension gives a coordinate from one field (or from several fields
 * together).
 *
 * <p>When every dimension has a known cardinality, the partition id is the mixed-radix number of
 * the coordinates (first dimension lowest). A single dimension of unbounded cardinality (value
 * partitioning) uses its coordinate as partition id. Otherwise partition ids are given to the
 * combinations of coordinates in the order they are met.
 */
public abstract class ACartesianPartitioning implements IPartitioning {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The dimensions. */
	protected final Dimension[] dimensions;
	/** The partitioning fields, dimension by dimension. */
	protected final int[] partitioningFields;
	/** Weight of each coordinate in the partition id; {@code null} when ids are given on use. */
	protected final int[] weights;
	/** Cardinality, {@link #UNKNOWN_CARDINALITY} when unbounded. */
	protected final int cardinality;
	/** Coordinates of each given partition id, when ids are given on use. */
	protected final List<int[]> coordinatesById = new ArrayList<>();
	/** Partition id of each coordinate combination, when ids are given on use. */
	protected final Map<List<Integer>, Integer> idByCoordinates = new HashMap<>();
	/** Highest id seen, for a single unbounded dimension. */
	protected volatile int maxSeenId = -1;

	/**
	 * @param dimensions the dimensions
	 */
	protected ACartesianPartitioning(final Dimension... dimensions) {
		this.dimensions = dimensions;
		this.partitioningFields = Arrays.stream(dimensions).flatMapToInt(d -> Arrays.stream(d.fields)).toArray();
		boolean allKnown = true;
		long card = 1;
		for (final Dimension d : dimensions) {
			final int c = d.getCardinality();
			if (c <= 0) {
				allKnown = false;
			} else {
				card *= c;
			}
		}
		if (allKnown && card <= Integer.MAX_VALUE) {
			this.cardinality = (int) card;
			this.weights = new int[dimensions.length];
			int w = 1;
			for (int i = 0; i < dimensions.length; i++) {
				this.weights[i] = w;
				w *= dimensions[i].getCardinality();
			}
		} else {
			this.cardinality = UNKNOWN_CARDINALITY;
			this.weights = null;
		}
	}

	@Override
	public <T> T accept(final IPartitioningVisitor<T> visitor) {
		return visitor.visit(this);
	}

	/**
	 * Dimensions of one field each.
	 *
	 * @param fields the fields
	 * @param functions the function of each field
	 * @return the dimensions
	 */
	protected static Dimension[] fieldDimensions(final int[] fields, final IntIntFunction[] functions) {
		if (fields.length != functions.length) {
			throw new IllegalArgumentException(
					"As many functions as fields are expected: " + Arrays.toString(fields) + " " + Arrays.toString(functions));
		}
		return IntStream.range(0, fields.length)
				.mapToObj(i -> new Dimension(new int[] {fields[i]}, functions[i], null))
				.toArray(Dimension[]::new);
	}

	/**
	 * @return the dimensions of this partitioning
	 */
	public Dimension[] getDimensions() {
		return this.dimensions.clone();
	}

	// region Partition ids

	@Override
	public int getPartitionId(final IPositionalReader reader) {
		final int[] coordinates = new int[this.dimensions.length];
		for (int i = 0; i < coordinates.length; i++) {
			coordinates[i] = this.dimensions[i].coordinate(reader);
		}
		return getPartitionIdOfCoordinates(coordinates);
	}

	/**
	 * @param coordinates a coordinate for each dimension
	 * @return the partition id of these coordinates (given now if ids are given on use)
	 */
	public int getPartitionIdOfCoordinates(final int[] coordinates) {
		if (this.weights != null) {
			int id = 0;
			for (int i = 0; i < coordinates.length; i++) {
				id += coordinates[i] * this.weights[i];
			}
			return id;
		}
		if (this.dimensions.length == 1) {
			final int id = coordinates[0];
			if (id > this.maxSeenId) {
				synchronized (this) {
					this.maxSeenId = Math.max(this.maxSeenId, id);
				}
			}
			return id;
		}
		final List<Integer> key = Arrays.stream(coordinates).boxed().toList();
		synchronized (this.idByCoordinates) {
			Integer id = this.idByCoordinates.get(key);
			if (id == null) {
				id = this.coordinatesById.size();
				this.coordinatesById.add(coordinates.clone());
				this.idByCoordinates.put(key, id);
			}
			return id;
		}
	}

	/**
	 * @param partitionId a partition id
	 * @return the coordinate of each dimension for that partition
	 */
	public int[] getCoordinates(final int partitionId) {
		final int[] coordinates = new int[this.dimensions.length];
		if (this.weights != null) {
			int rest = partitionId;
			for (int i = 0; i < coordinates.length; i++) {
				final int c = this.dimensions[i].getCardinality();
				coordinates[i] = rest % c;
				rest /= c;
			}
			return coordinates;
		}
		if (this.dimensions.length == 1) {
			coordinates[0] = partitionId;
			return coordinates;
		}
		synchronized (this.idByCoordinates) {
			if (partitionId < 0 || partitionId >= this.coordinatesById.size()) {
				throw new IllegalArgumentException("Unknown partition " + partitionId + " of " + this);
			}
			return this.coordinatesById.get(partitionId).clone();
		}
	}

	@Override
	public int getCardinality() {
		return this.cardinality;
	}

	@Override
	@SuppressWarnings("removal")
	public int getMaxPartitionId() {
		if (this.weights != null) {
			return this.cardinality - 1;
		}
		if (this.dimensions.length == 1) {
			return this.maxSeenId;
		}
		synchronized (this.idByCoordinates) {
			return this.coordinatesById.size() - 1;
		}
	}

	// endregion

	@Override
	public int[] getPartitioningFields() {
		return this.partitioningFields.clone();
	}

	/**
	 * @param fields some fields
	 * @return whether knowing these fields fixes a coordinate, so that some partitions are skipped
	 */
	@Override
	public boolean canSkipPartitions(final int[] fields) {
		for (final Dimension d : this.dimensions) {
			if (d.isDeterminedBy(fields) && d.getCardinality() != 1) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isPartitionedByValue(final int field) {
		for (final Dimension d : this.dimensions) {
			if (d.fields.length == 1 && d.fields[0] == field && d.function != null && d.function.isInvertible()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public TIntIntMap getPartitionedByValueMap(final int partitionId) {
		final TIntIntMap result = new TIntIntHashMap();
		final int[] coordinates = getCoordinates(partitionId);
		for (int i = 0; i < this.dimensions.length; i++) {
			final Dimension d = this.dimensions[i];
			if (d.fields.length == 1 && d.function != null && d.function.isInvertible()) {
				result.put(d.fields[0], d.function.inverse(coordinates[i]));
			}
		}
		return result;
	}

	@Override
	public TIntSet getPossiblePartitionIds(final int[] fields, final int[] values) {
		// The coordinate of each dimension the values fix, -1 otherwise.
		final int[] fixed = new int[this.dimensions.length];
		boolean anyFixed = false;
		for (int i = 0; i < this.dimensions.length; i++) {
			fixed[i] = this.dimensions[i].coordinate(fields, values);
			anyFixed |= fixed[i] >= 0;
		}
		final TIntSet result = new TIntHashSet();
		if (this.dimensions.length == 1 && this.weights == null && anyFixed) {
			result.add(fixed[0]);
			return result;
		}
		final int max = getMaxPartitionId();
		for (int id = 0; id <= max; id++) {
			final int[] coordinates = getCoordinates(id);
			boolean match = true;
			for (int i = 0; i < coordinates.length && match; i++) {
				match = fixed[i] < 0 || fixed[i] == coordinates[i];
			}
			if (match) {
				result.add(id);
			}
		}
		return result;
	}

	@Override
	public IPartitioning createReducedPartitioning(final int[] fields) {
		final List<Dimension> kept = new ArrayList<>();
		for (final Dimension d : this.dimensions) {
			if (d.isDeterminedBy(fields)) {
				kept.add(d);
			}
		}
		return create(kept.toArray(new Dimension[0]));
	}

	@Override
	public IPartitioning translate(final TIntIntMap fieldMapping) {
		final Dimension[] translated = Arrays.stream(this.dimensions)
				.map(d -> d.translate(fieldMapping))
				.toArray(Dimension[]::new);
		// The dimensions keep their order, so that a partition keeps its id.
		final IPartitioning result = create(translated);
		if (this.weights == null && result instanceof ACartesianPartitioning r) {
			r.maxSeenId = this.maxSeenId;
			synchronized (this.idByCoordinates) {
				r.coordinatesById.addAll(this.coordinatesById);
				r.idByCoordinates.putAll(this.idByCoordinates);
			}
		}
		return result;
	}

	/**
	 * Creates the plain partitioning of the given dimensions.
	 *
	 * @param dims dimensions
	 * @return constant, single or cartesian partitioning
	 */
	public static IPartitioning create(final Dimension[] dims) {
		if (dims.length == 0) {
			return ConstantPartitioning.INSTANCE;
		}
		if (dims.length == 1 && dims[0].fields.length == 1) {
			return new com.ixdaro.tech.partitioning.internal.visitor.SinglePartitioning(
					dims[0].fields[0], dims[0].function);
		}
		if (Arrays.stream(dims).allMatch(d -> d.fields.length == 1)) {
			return new CartesianProductPartitioning(
					Arrays.stream(dims).mapToInt(d -> d.fields[0]).toArray(),
					Arrays.stream(dims).map(d -> d.function).toArray(IntIntFunction[]::new));
		}
		return new GenericCartesianPartitioning(dims);
	}

	/**
	 * The most detailed dimension computable from both given dimensions, on the same fields.
	 *
	 * @param a a dimension
	 * @param b a dimension on the same fields
	 * @return the common dimension, {@code null} if there is none
	 */
	public static Dimension commonDimension(final Dimension a, final Dimension b) {
		final IntIntFunction fa = a.function != null ? a.function : a.getMultiModulo();
		final IntIntFunction fb = b.function != null ? b.function : b.getMultiModulo();
		if ((a.function == null) != (b.function == null)) {
			return null;
		}
		final IntIntFunction common;
		if (fa.isFunctionOf(fb)) {
			common = fa;
		} else if (fb.isFunctionOf(fa)) {
			common = fb;
		} else if (fa instanceof PartitioningUtil.ModuloFunction ma && fb instanceof PartitioningUtil.ModuloFunction mb) {
			final int gcd = java.math.BigInteger.valueOf(ma.getModulo()).gcd(java.math.BigInteger.valueOf(mb.getModulo())).intValue();
			if (gcd <= 1) {
				return null;
			}
			common = PartitioningUtil.createModuloFunction(gcd);
		} else {
			return null;
		}
		if (a.function != null) {
			return new Dimension(a.fields, common, null);
		}
		return new Dimension(a.fields, null,
				new MultipleFieldsModuloPartitioning.MultipleFieldsModuloFunction(a.fields, common));
	}

	@Override
	public String toHumanString(final IFieldNameSupplier cursorFields) {
		if (this.dimensions.length == 0) {
			return "Constant";
		}
		return Arrays.stream(this.dimensions)
				.map(d -> d.toHumanString(cursorFields))
				.collect(Collectors.joining(" | "));
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IMemoryCollector blockIdsCollector) {
		return new DefaultMemoryStatistic.Builder()
				.withName("Partitioning")
				.withCreatorClasses(getClass())
				.withAttribute("partitioning", toString())
				.build();
	}

	@Override
	public boolean equals(final Object o) {
		return o != null && o.getClass() == getClass()
				&& Arrays.equals(this.dimensions, ((ACartesianPartitioning) o).dimensions);
	}

	@Override
	public int hashCode() {
		return 31 * getClass().hashCode() + Arrays.hashCode(this.dimensions);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + toHumanString(PositionToStringFieldSupplier.INSTANCE) + "}";
	}

	/**
	 * A dimension: a coordinate computed from one field by a function, or from several fields by a
	 * {@link MultipleFieldsModuloPartitioning.MultipleFieldsModuloFunction}.
	 */
	public static final class Dimension implements java.io.Serializable {

		@Serial
		private static final long serialVersionUID = 1L;

		/** The fields. */
		final int[] fields;
		/** The function, for a one field dimension. */
		final IntIntFunction function;
		/** The function, for a several fields dimension. */
		final MultipleFieldsModuloPartitioning.MultipleFieldsModuloFunction multiFunction;

		Dimension(final int[] fields, final IntIntFunction function,
				final MultipleFieldsModuloPartitioning.MultipleFieldsModuloFunction multiFunction) {
			this.fields = fields;
			this.function = function;
			this.multiFunction = multiFunction;
		}

		/** @return the fields */
		public int[] getFields() {
			return this.fields.clone();
		}

		/** @return the function of a one field dimension, {@code null} otherwise */
		public IntIntFunction getFunction() {
			return this.function;
		}

		/** @return the modulo of a several fields dimension, {@code null} otherwise */
		public IntIntFunction getMultiModulo() {
			return this.multiFunction == null ? null : this.multiFunction.modulo;
		}

		int getCardinality() {
			return this.function != null ? this.function.getCardinality() : this.multiFunction.getCardinality();
		}

		int coordinate(final IPositionalReader reader) {
			return this.function != null
					? this.function.compute(reader.readInt(this.fields[0]))
					: this.multiFunction.compute(reader);
		}

		/** The coordinate the given values fix, -1 if they do not fix it. */
		int coordinate(final int[] fields, final int[] values) {
			final int[] own = new int[this.fields.length];
			for (int i = 0; i < this.fields.length; i++) {
				final int pos = indexOf(fields, this.fields[i]);
				if (pos < 0 || values[pos] < 0) {
					return -1;
				}
				own[i] = values[pos];
			}
			return this.function != null ? this.function.compute(own[0]) : this.multiFunction.computeFromValues(own);
		}

		boolean isDeterminedBy(final int[] fields) {
			for (final int f : this.fields) {
				if (indexOf(fields, f) < 0) {
					return false;
				}
			}
			return true;
		}

		Dimension translate(final TIntIntMap fieldMapping) {
			final int[] newFields = IPartitioning.translateFields(this.fields, fieldMapping);
			return new Dimension(newFields, this.function,
					this.multiFunction == null ? null : this.multiFunction.withFields(newFields));
		}

		String toHumanString(final IFieldNameSupplier names) {
			final List<String> fieldNames = Arrays.stream(this.fields).mapToObj(names::apply).toList();
			return this.function != null
					? this.function.toHumanString(fieldNames)
					: "modulo" + this.multiFunction.getCardinality() + "(" + String.join(", ", fieldNames) + ")";
		}

		private static int indexOf(final int[] array, final int value) {
			for (int i = 0; i < array.length; i++) {
				if (array[i] == value) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public boolean equals(final Object o) {
			return o instanceof Dimension d && Arrays.equals(this.fields, d.fields)
					&& Objects.equals(this.function, d.function)
					&& Objects.equals(this.multiFunction, d.multiFunction);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(this.fields) * 31 + Objects.hashCode(this.function);
		}

		@Override
		public String toString() {
			return toHumanString(PositionToStringFieldSupplier.INSTANCE);
		}
	}

	/** Cartesian partitioning of any dimensions, made by reduction or translation. */
	static final class GenericCartesianPartitioning extends ACartesianPartitioning {

		@Serial
		private static final long serialVersionUID = 1L;

		GenericCartesianPartitioning(final Dimension[] dimensions) {
			super(dimensions);
		}
	}
}
