package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.internal.IFieldNameSupplier;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.visitor.IPartitioningVisitor;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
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

/**
 * Hierarchical partitioning: the cartesian partitioning of standalone fields combined with a tree
 * of nodes, where the partitioning of a record depends on the values of the node fields.
 * Partition ids are given to the combinations of coordinates in the order they are met.
 */
public class HierarchicalPartitioning extends APartitioningWithCartesianAsSubPartitioning {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The root of the tree. */
	protected final APartitioningNode root;
	/** The fields of the tree, sorted. */
	protected final int[] hierarchyFields;
	/** Coordinates of each partition id: standalone dimensions, then hierarchy fields. */
	protected final List<int[]> coordinatesById = new ArrayList<>();
	/** Partition id of each combination of coordinates. */
	protected final Map<List<Integer>, Integer> idByCoordinates = new HashMap<>();

	/**
	 * @param cartesianSubPartitioning the partitioning of the standalone fields
	 * @param root the root of the tree
	 */
	protected HierarchicalPartitioning(final CartesianSubPartitioning cartesianSubPartitioning, final APartitioningNode root) {
		super(cartesianSubPartitioning);
		this.root = root;
		this.hierarchyFields = PartitioningNodeWalkers.collectFields(root).toArray();
		Arrays.sort(this.hierarchyFields);
	}

	/**
	 * @param cartesianPart the partitioning of the standalone fields
	 * @param root the root of the tree
	 * @return the hierarchical partitioning
	 */
	public static HierarchicalPartitioning from(final CartesianSubPartitioning cartesianPart, final APartitioningNode root) {
		return new HierarchicalPartitioning(cartesianPart, root);
	}

	/** @return the fields of the tree, sorted */
	public int[] getHierarchyFields() {
		return this.hierarchyFields.clone();
	}

	@Override
	public <T> T accept(final IPartitioningVisitor<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	public int getPartitionId(final IPositionalReader reader) {
		final int[] sub = this.cartesianSubPartitioning.getCoordinates(this.cartesianSubPartitioning.getPartitionId(reader));
		final int[] nodeCoordinates = new int[this.hierarchyFields.length];
		Arrays.fill(nodeCoordinates, APartitioningNode.WILDCARD);
		this.root.calculateCoordinates(reader, nodeCoordinates, this.hierarchyFields);
		return getPartitionIdOfCoordinates(concat(sub, nodeCoordinates));
	}

	/**
	 * @param coordinates the standalone coordinates then the hierarchy coordinates
	 * @return the partition id, given now if these coordinates are new
	 */
	public int getPartitionIdOfCoordinates(final int[] coordinates) {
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
	 * @return its standalone coordinates then its hierarchy coordinates
	 */
	public int[] getCoordinates(final int partitionId) {
		synchronized (this.idByCoordinates) {
			if (partitionId < 0 || partitionId >= this.coordinatesById.size()) {
				throw new IllegalArgumentException("Unknown partition " + partitionId + " of " + this);
			}
			return this.coordinatesById.get(partitionId).clone();
		}
	}

	/**
	 * @param partitionId a partition id
	 * @return the function of each hierarchy field in the branch of that partition
	 */
	public IntIntFunction[] getHierarchyFunctions(final int partitionId) {
		final int[] all = getCoordinates(partitionId);
		final int subCount = this.cartesianSubPartitioning.getDimensions().length;
		final IntIntFunction[] functions = new IntIntFunction[this.hierarchyFields.length];
		this.root.getPartitioningFunctions(functions, this.hierarchyFields, Arrays.copyOfRange(all, subCount, all.length));
		return functions;
	}

	/**
	 * Computes the hierarchy coordinates of a partition of another partitioning.
	 *
	 * @param otherFields the fields of the other partitioning, mapped to this one's fields
	 * @param otherFunctions the function of each of those fields in the partition
	 * @param otherCoordinates the coordinate of each of those fields in the partition
	 * @return the hierarchy coordinates
	 */
	public int[] getHierarchyCoordinatesFrom(
			final int[] otherFields, final IntIntFunction[] otherFunctions, final int[] otherCoordinates) {
		final int[] coordinates = new int[this.hierarchyFields.length];
		Arrays.fill(coordinates, APartitioningNode.WILDCARD);
		this.root.calculateCoordinatesForPartitionFromAnotherPartitioning(
				otherFields, otherFunctions, otherCoordinates, this.hierarchyFields, coordinates);
		return coordinates;
	}

	@Override
	@SuppressWarnings("removal")
	public int getMaxPartitionId() {
		synchronized (this.idByCoordinates) {
			return this.coordinatesById.size() - 1;
		}
	}

	@Override
	public int getCardinality() {
		return this.root instanceof SinglePartitionPartitioningNode ? this.cartesianSubPartitioning.getCardinality()
				: UNKNOWN_CARDINALITY;
	}

	@Override
	public int[] getPartitioningFields() {
		return concat(this.cartesianSubPartitioning.getPartitioningFields(), this.hierarchyFields);
	}

	@Override
	public boolean canSkipPartitions(final int[] fields) {
		return this.cartesianSubPartitioning.canSkipPartitions(fields)
				|| (this.hierarchyFields.length > 0 && APartitioningNode.indexOf(fields, this.root.fields[0]) >= 0);
	}

	@Override
	public boolean isPartitionedByValue(final int field) {
		if (this.cartesianSubPartitioning.isPartitionedByValue(field)) {
			return true;
		}
		if (APartitioningNode.indexOf(this.hierarchyFields, field) < 0) {
			return false;
		}
		final TIntList candidates = new TIntArrayList(new int[] {field});
		this.root.getPartitionedByValueFromCandidates(candidates, new TIntHashSet());
		return !candidates.isEmpty();
	}

	@Override
	public TIntIntMap getPartitionedByValueMap(final int partitionId) {
		final TIntIntMap result = new TIntIntHashMap(this.cartesianSubPartitioning.getPartitionedByValueMap(
				this.cartesianSubPartitioning.getPartitionIdOfCoordinates(subCoordinates(getCoordinates(partitionId)))));
		final int[] all = getCoordinates(partitionId);
		final int subCount = all.length - this.hierarchyFields.length;
		final IntIntFunction[] functions = getHierarchyFunctions(partitionId);
		for (int i = 0; i < this.hierarchyFields.length; i++) {
			final int value = APartitioningNode.valueOf(functions[i], all[subCount + i]);
			if (value >= 0) {
				result.put(this.hierarchyFields[i], value);
			}
		}
		return result;
	}

	@Override
	public TIntSet getPossiblePartitionIds(final int[] fields, final int[] values) {
		final ACartesianPartitioning.Dimension[] dims = this.cartesianSubPartitioning.getDimensions();
		final int[] partial = new int[dims.length + this.hierarchyFields.length];
		for (int i = 0; i < dims.length; i++) {
			partial[i] = dims[i].coordinate(fields, values);
		}
		final int[] wildcards = new int[this.hierarchyFields.length];
		Arrays.fill(wildcards, APartitioningNode.WILDCARD);
		final int[] nodePart = this.root.calculateCoordinatesForPartialRecordsUsingDefaultPartitioningRule(
				wildcards, this.hierarchyFields, fields, values, false);
		System.arraycopy(nodePart, 0, partial, dims.length, nodePart.length);
		final TIntSet result = new TIntHashSet();
		synchronized (this.idByCoordinates) {
			for (int id = 0; id < this.coordinatesById.size(); id++) {
				final int[] coordinates = this.coordinatesById.get(id);
				boolean match = true;
				for (int i = 0; i < coordinates.length && match; i++) {
					match = partial[i] == APartitioningNode.WILDCARD
							|| coordinates[i] == APartitioningNode.WILDCARD
							|| partial[i] == coordinates[i];
				}
				if (match) {
					result.add(id);
				}
			}
		}
		return result;
	}

	@Override
	public IPartitioning createReducedPartitioning(final int[] fields) {
		final IPartitioning reducedSub = this.cartesianSubPartitioning.createReducedPartitioning(fields);
		final APartitioningNode reducedRoot = this.root.createReducedPartitioning(fields);
		if (reducedRoot instanceof SinglePartitionPartitioningNode) {
			return reducedSub;
		}
		return from(asSub(reducedSub), reducedRoot);
	}

	@Override
	public IPartitioning translate(final TIntIntMap fieldMapping) {
		return from(asSub(this.cartesianSubPartitioning.translate(fieldMapping)), this.root.translate(fieldMapping));
	}

	private static CartesianSubPartitioning asSub(final IPartitioning partitioning) {
		if (partitioning instanceof CartesianSubPartitioning sub) {
			return sub;
		}
		final ACartesianPartitioning cartesian = (ACartesianPartitioning) partitioning;
		final ACartesianPartitioning.Dimension[] dims = cartesian.getDimensions();
		return new CartesianSubPartitioning(
				Arrays.stream(dims).mapToInt(d -> d.getFields()[0]).toArray(),
				Arrays.stream(dims).map(ACartesianPartitioning.Dimension::getFunction).toArray(IntIntFunction[]::new));
	}

	private int[] subCoordinates(final int[] all) {
		return Arrays.copyOf(all, all.length - this.hierarchyFields.length);
	}

	@Override
	public String toHumanString(final IFieldNameSupplier cursorFields) {
		final StringBuilder sb = new StringBuilder();
		if (this.cartesianSubPartitioning.getDimensions().length > 0) {
			sb.append(this.cartesianSubPartitioning.toHumanString(cursorFields)).append(" | ");
		}
		this.root.toHumanString(cursorFields, sb, 0);
		return sb.toString().strip();
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IMemoryCollector blockIdsCollector) {
		return new DefaultMemoryStatistic.Builder()
				.withName("Partitioning")
				.withCreatorClasses(getClass())
				.withAttribute("partitionCount", getMaxPartitionId() + 1)
				.build();
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof HierarchicalPartitioning h
				&& this.cartesianSubPartitioning.equals(h.cartesianSubPartitioning)
				&& toHumanString(PositionToStringFieldSupplier.INSTANCE)
						.equals(h.toHumanString(PositionToStringFieldSupplier.INSTANCE));
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.cartesianSubPartitioning, Arrays.hashCode(this.hierarchyFields));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + toHumanString(PositionToStringFieldSupplier.INSTANCE) + "}";
	}

	static int[] concat(final int[] a, final int[] b) {
		final int[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}
}
