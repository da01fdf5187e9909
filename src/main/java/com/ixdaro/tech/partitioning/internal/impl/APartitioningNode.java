package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.core.internal.trove.IIntIntMultiMap;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.internal.IFieldNameSupplier;
import gnu.trove.list.TIntList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.set.TIntSet;
import java.io.Serial;
import java.io.Serializable;
import java.util.Arrays;

/**
 * A node of a hierarchical partitioning. Its first field is the node field: a record whose node
 * field holds a value with a child goes on with that child; any other record is partitioned by
 * the default rule, each field of the node by its function.
 *
 * <p>Coordinates are given per hierarchy field: {@link #WILDCARD} for a field the record's branch
 * does not use, the function's output under the default rule, and for the node field of a
 * branch with a child, the value encoded by {@link #encodeValue(int)} (always below -1).
 */
public abstract class APartitioningNode implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Line separator of the readable forms. */
	protected static final String LINE_SEPARATOR = System.lineSeparator();

	/** Coordinate of a field the branch does not use. */
	public static final int WILDCARD = -1;

	/** The fields, the node field first, the others sorted. */
	protected final int[] fields;
	/** The function of each field. */
	protected final IntIntFunction[] functions;
	/** The child of each value of the node field that has one. */
	protected final TIntObjectMap<APartitioningNode> children;
	/** The dictionary of the node field, giving the values of the children. */
	protected final IDictionary<Object> dict;

	/**
	 * @param fields the fields, the node field first
	 * @param functions the function of each field
	 * @param children the child of each value of the node field that has one
	 * @param dict the dictionary of the node field
	 */
	protected APartitioningNode(
			final int[] fields,
			final IntIntFunction[] functions,
			final TIntObjectMap<APartitioningNode> children,
			final IDictionary<Object> dict) {
		this.fields = fields;
		this.functions = functions;
		this.children = children;
		this.dict = dict;
	}

	/**
	 * @param value a value of the node field
	 * @return its coordinate in a branch with a child
	 */
	public static int encodeValue(final int value) {
		return -2 - value;
	}

	/**
	 * @param coordinate a coordinate below -1
	 * @return the value it encodes
	 */
	public static int decodeValue(final int coordinate) {
		return -2 - coordinate;
	}

	/**
	 * @param <T> the type of the result
	 * @param visitor the walker
	 * @return the result of the walker
	 */
	public abstract <T> T accept(PartitioningNodeWalkers.APartitioningNodeWalker<T> visitor);

	/**
	 * @param selectedFields the fields to keep
	 * @return this node reduced to the given fields
	 */
	protected abstract APartitioningNode createReducedPartitioning(int[] selectedFields);

	/**
	 * @param fieldMapping maps the fields
	 * @return this node on the mapped fields
	 */
	public abstract APartitioningNode translate(TIntIntMap fieldMapping);

	/**
	 * @param otherNode a node
	 * @param fieldMapping maps the other node's fields to this node's fields
	 * @return whether each partition of the other node lies in one partition of this node
	 */
	protected boolean isImpliedBy(final APartitioningNode otherNode, final TIntIntMap fieldMapping) {
		if (otherNode.fields.length == 0 || otherNode.fields.length != this.fields.length) {
			return false;
		}
		for (int i = 0; i < this.fields.length; i++) {
			final int mapped = fieldMapping.containsKey(otherNode.fields[i]) ? fieldMapping.get(otherNode.fields[i]) : -1;
			if (mapped != this.fields[i] || !this.functions[i].isFunctionOf(otherNode.functions[i])) {
				return false;
			}
		}
		if (!Arrays.equals(this.children.keys(), otherNode.children.keys())) {
			final int[] mine = this.children.keys();
			final int[] theirs = otherNode.children.keys();
			Arrays.sort(mine);
			Arrays.sort(theirs);
			if (!Arrays.equals(mine, theirs)) {
				return false;
			}
		}
		for (final int key : this.children.keys()) {
			if (!this.children.get(key).isImpliedBy(otherNode.children.get(key), fieldMapping)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Computes the coordinates of a record.
	 *
	 * @param recordReader the record
	 * @param coordinates the coordinates, one per hierarchy field, filled
	 * @param partitioningFields the hierarchy fields
	 */
	protected void calculateCoordinates(
			final IPositionalReader recordReader,
			final int[] coordinates,
			final int[] partitioningFields) {
		final int value = recordReader.readInt(this.fields[0]);
		final APartitioningNode child = this.children.get(value);
		if (child != null) {
			coordinates[indexOf(partitioningFields, this.fields[0])] = encodeValue(value);
			child.calculateCoordinates(recordReader, coordinates, partitioningFields);
			return;
		}
		for (int i = 0; i < this.fields.length; i++) {
			coordinates[indexOf(partitioningFields, this.fields[i])] =
					this.functions[i].compute(recordReader.readInt(this.fields[i]));
		}
	}

	/**
	 * Computes the coordinates of a partition of another partitioning.
	 *
	 * @param otherFields the fields of the other partitioning, mapped to this node's fields
	 * @param otherFunctions the function of each of those fields in the partition
	 * @param otherCoordinates the coordinate of each of those fields in the partition
	 * @param partitioningFields the hierarchy fields
	 * @param thisCoordinates the coordinates, one per hierarchy field, filled
	 */
	protected void calculateCoordinatesForPartitionFromAnotherPartitioning(
			final int[] otherFields,
			final IntIntFunction[] otherFunctions,
			final int[] otherCoordinates,
			final int[] partitioningFields,
			final int[] thisCoordinates) {
		final int pos0 = indexOf(otherFields, this.fields[0]);
		if (pos0 < 0) {
			throw new IllegalStateException("The field " + this.fields[0] + " is not known from the other partitioning");
		}
		final int value = valueOf(otherFunctions[pos0], otherCoordinates[pos0]);
		if (value >= 0 && this.children.containsKey(value)) {
			thisCoordinates[indexOf(partitioningFields, this.fields[0])] = encodeValue(value);
			this.children.get(value).calculateCoordinatesForPartitionFromAnotherPartitioning(
					otherFields, otherFunctions, otherCoordinates, partitioningFields, thisCoordinates);
			return;
		}
		if (value < 0 && !this.children.isEmpty()) {
			throw new IllegalStateException("The value of field " + this.fields[0] + " is not known from the other partitioning");
		}
		for (int i = 0; i < this.fields.length; i++) {
			final int pos = indexOf(otherFields, this.fields[i]);
			if (pos < 0) {
				throw new IllegalStateException("The field " + this.fields[i] + " is not known from the other partitioning");
			}
			thisCoordinates[indexOf(partitioningFields, this.fields[i])] =
					coordinateFrom(this.functions[i], otherFunctions[pos], otherCoordinates[pos]);
		}
	}

	/**
	 * Computes the coordinates of the partitions records with only some known fields can be in.
	 *
	 * @param coordinatesWithWildCard the coordinates so far
	 * @param fields the hierarchy fields
	 * @param knownFields the known fields
	 * @param knownValues the value of each known field
	 * @param fromReducedPartitioning whether the known fields come from a reduced partitioning
	 * @return the coordinates, {@link #WILDCARD} for what is not known
	 */
	public int[] calculateCoordinatesForPartialRecordsUsingDefaultPartitioningRule(
			final int[] coordinatesWithWildCard,
			final int[] fields,
			final int[] knownFields,
			final int[] knownValues,
			final boolean fromReducedPartitioning) {
		final int[] result = Arrays.copyOf(coordinatesWithWildCard, coordinatesWithWildCard.length);
		final int pos0 = indexOf(knownFields, this.fields[0]);
		if (pos0 >= 0 && this.children.containsKey(knownValues[pos0])) {
			result[indexOf(fields, this.fields[0])] = encodeValue(knownValues[pos0]);
			return this.children.get(knownValues[pos0]).calculateCoordinatesForPartialRecordsUsingDefaultPartitioningRule(
					result, fields, knownFields, knownValues, fromReducedPartitioning);
		}
		for (int i = 0; i < this.fields.length; i++) {
			final int pos = indexOf(knownFields, this.fields[i]);
			if (pos >= 0 && knownValues[pos] >= 0) {
				result[indexOf(fields, this.fields[i])] = this.functions[i].compute(knownValues[pos]);
			}
		}
		return result;
	}

	/**
	 * Gives the function of each hierarchy field in the branch of the given coordinates.
	 *
	 * @param functions the functions, one per hierarchy field, filled ({@code null} if unused)
	 * @param hierarchyFields the hierarchy fields
	 * @param coordinates the coordinates of a partition
	 */
	protected void getPartitioningFunctions(
			final IntIntFunction[] functions,
			final int[] hierarchyFields,
			final int[] coordinates) {
		final int pos0 = indexOf(hierarchyFields, this.fields[0]);
		if (coordinates[pos0] < WILDCARD) {
			functions[pos0] = PartitioningUtil.IdentityFunction.INSTANCE;
			this.children.get(decodeValue(coordinates[pos0]))
					.getPartitioningFunctions(functions, hierarchyFields, coordinates);
			return;
		}
		for (int i = 0; i < this.fields.length; i++) {
			functions[indexOf(hierarchyFields, this.fields[i])] = this.functions[i];
		}
	}

	/**
	 * Keeps, among the candidates, the fields partitioned by value in every branch under this
	 * node that uses them.
	 *
	 * @param candidates the candidate fields, reduced
	 * @param visitedFields the fields met so far, completed
	 */
	protected void getPartitionedByValueFromCandidates(final TIntList candidates, final TIntSet visitedFields) {
		for (int i = 0; i < this.fields.length; i++) {
			visitedFields.add(this.fields[i]);
			if (!this.functions[i].isInvertible()) {
				candidates.remove(this.fields[i]);
			}
		}
		this.children.forEachValue(child -> {
			child.getPartitionedByValueFromCandidates(candidates, visitedFields);
			return true;
		});
	}

	/**
	 * @param removeCondition the values of the fields of a removal
	 * @return whether the removal can drop whole partitions
	 */
	protected boolean canDropPartition(final IIntIntMultiMap<TIntList> removeCondition) {
		return removeCondition.forEachKey(field -> {
			final int pos = indexOf(this.fields, field);
			return pos >= 0 && this.functions[pos].isInvertible();
		});
	}

	/**
	 * Appends the readable form of this node.
	 *
	 * @param fieldNameSupplier gives the field names
	 * @param sb the builder
	 * @param indentLevel the indentation
	 */
	protected void toHumanString(final IFieldNameSupplier fieldNameSupplier, final StringBuilder sb, final int indentLevel) {
		for (int i = 0; i < this.fields.length; i++) {
			if (i > 0) {
				sb.append(" | ");
			}
			sb.append(this.functions[i].toHumanString(java.util.List.of(fieldNameSupplier.apply(this.fields[i]))));
		}
		sb.append(LINE_SEPARATOR);
		final int[] keys = this.children.keys();
		Arrays.sort(keys);
		for (final int key : keys) {
			sb.append("  ".repeat(indentLevel + 1))
					.append(fieldNameSupplier.apply(this.fields[0]))
					.append(" = ")
					.append(this.dict == null ? String.valueOf(key) : String.valueOf(this.dict.read(key)))
					.append(": ");
			this.children.get(key).toHumanString(fieldNameSupplier, sb, indentLevel + 1);
		}
	}

	/**
	 * @return the fields of this node, the node field first
	 */
	public int[] getFields() {
		return this.fields.clone();
	}

	/** The value a coordinate gives, -1 if it does not give it. */
	static int valueOf(final IntIntFunction function, final int coordinate) {
		if (coordinate < WILDCARD) {
			return decodeValue(coordinate);
		}
		if (coordinate >= 0 && function != null && function.isInvertible()) {
			return function.inverse(coordinate);
		}
		return -1;
	}

	/** The coordinate of a function from the coordinate of another function. */
	static int coordinateFrom(final IntIntFunction function, final IntIntFunction otherFunction, final int otherCoordinate) {
		final int value = valueOf(otherFunction, otherCoordinate);
		if (value >= 0) {
			return function.compute(value);
		}
		if (otherFunction != null && otherCoordinate >= 0 && function.isFunctionOf(otherFunction)) {
			return function.compute(otherFunction, otherCoordinate);
		}
		throw new IllegalStateException(function + " cannot be computed from " + otherFunction);
	}

	static int indexOf(final int[] array, final int value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) {
				return i;
			}
		}
		return -1;
	}
}
