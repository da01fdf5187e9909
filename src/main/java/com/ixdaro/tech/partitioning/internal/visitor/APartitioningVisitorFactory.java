package com.ixdaro.tech.partitioning.internal.visitor;

import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.ACartesianPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.ACartesianPartitioning.Dimension;
import com.ixdaro.tech.partitioning.internal.impl.APartitioningNode;
import com.ixdaro.tech.partitioning.internal.impl.AdaptivePartitioning;
import com.ixdaro.tech.partitioning.internal.impl.ConstantPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.HierarchicalPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.MultipleFieldsModuloPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.PartitioningUtil;
import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Double dispatch on two partitionings: {@code a.accept(b.accept(factory))} first binds the
 * factory to the kind of {@code b}, then dispatches on the kind of {@code a}.
 *
 * <p>The computations work on the dimensions of the partitionings: constant, single field,
 * cartesian and multiple fields modulo partitionings are all made of dimensions; for a
 * hierarchical partitioning, a partition gives a coordinate and a function per field.
 *
 * @param <R> the type of the final result
 */
public abstract class APartitioningVisitorFactory<R> implements IPartitioningVisitor<IPartitioningVisitor<R>> {

	/**
	 * Binds this factory to its first partitioning.
	 *
	 * @param first the partitioning whose {@code accept} received this factory
	 * @return the visitor of the second partitioning
	 */
	protected abstract IPartitioningVisitor<R> bind(IPartitioning first);

	@Override
	public IPartitioningVisitor<R> visit(final ACartesianPartitioning partitioning) {
		return bind(partitioning);
	}

	@Override
	public IPartitioningVisitor<R> visit(final MultipleFieldsModuloPartitioning partitioning) {
		return bind(partitioning);
	}

	@Override
	public IPartitioningVisitor<R> visit(final HierarchicalPartitioning partitioning) {
		return bind(partitioning);
	}

	@Override
	public IPartitioningVisitor<R> visit(final AdaptivePartitioning partitioning) {
		return bind(partitioning);
	}

	/**
	 * A visitor applying one computation to any kind of partitioning.
	 *
	 * @param <R> the type of the result
	 */
	protected abstract static class AGenericVisitor<R> implements IPartitioningVisitor<R> {

		protected abstract R apply(IPartitioning second);

		@Override
		public R visit(final ACartesianPartitioning partitioning) {
			return apply(partitioning);
		}

		@Override
		public R visit(final MultipleFieldsModuloPartitioning partitioning) {
			return apply(partitioning);
		}

		@Override
		public R visit(final HierarchicalPartitioning partitioning) {
			return apply(partitioning);
		}

		@Override
		public R visit(final AdaptivePartitioning partitioning) {
			return apply(partitioning);
		}
	}

	/**
	 * @param partitioning a partitioning
	 * @return its dimensions, {@code null} when it is not made of dimensions
	 */
	protected static Dimension[] dimensionsOf(final IPartitioning partitioning) {
		if (partitioning instanceof ACartesianPartitioning cartesian) {
			return cartesian.getDimensions();
		}
		if (partitioning instanceof MultipleFieldsModuloPartitioning multi) {
			return multi.getCombinedPartitioning().getDimensions();
		}
		return null;
	}

	/**
	 * @param dimension a dimension
	 * @param fieldMapping maps fields to other fields
	 * @return the mapped fields, {@code null} if one is not mapped
	 */
	protected static int[] mapFields(final Dimension dimension, final TIntIntMap fieldMapping) {
		final int[] fields = dimension.getFields();
		for (int i = 0; i < fields.length; i++) {
			if (!fieldMapping.containsKey(fields[i])) {
				return null;
			}
			fields[i] = fieldMapping.get(fields[i]);
		}
		return fields;
	}

	/**
	 * A partition of a partitioning seen field by field: the function and coordinate of each field
	 * (a coordinate below -1 encodes an exact value), mapped to other fields.
	 */
	protected static final class PartitionView {
		final List<int[]> fields = new ArrayList<>();
		final List<IntIntFunction> functions = new ArrayList<>();
		final List<Dimension> multiDimensions = new ArrayList<>();
		final List<Integer> coordinates = new ArrayList<>();

		static PartitionView of(final IPartitioning partitioning, final int partitionId, final TIntIntMap fieldMapping) {
			final PartitionView view = new PartitionView();
			final Dimension[] dims = dimensionsOf(partitioning);
			if (dims != null) {
				final int[] coordinates = partitioning instanceof MultipleFieldsModuloPartitioning multi
						? multi.getCombinedPartitioning().getCoordinates(partitionId)
						: ((ACartesianPartitioning) partitioning).getCoordinates(partitionId);
				for (int i = 0; i < dims.length; i++) {
					final int[] mapped = mapFields(dims[i], fieldMapping);
					if (mapped != null) {
						view.fields.add(mapped);
						view.functions.add(dims[i].getFunction());
						view.multiDimensions.add(dims[i].getFunction() == null ? dims[i] : null);
						view.coordinates.add(coordinates[i]);
					}
				}
				return view;
			}
			if (partitioning instanceof HierarchicalPartitioning hierarchical) {
				final int[] coordinates = hierarchical.getCoordinates(partitionId);
				final Dimension[] subDims = hierarchical.getCartesianSubPartitioning().getDimensions();
				for (int i = 0; i < subDims.length; i++) {
					final int[] mapped = mapFields(subDims[i], fieldMapping);
					if (mapped != null) {
						view.fields.add(mapped);
						view.functions.add(subDims[i].getFunction());
						view.multiDimensions.add(null);
						view.coordinates.add(coordinates[i]);
					}
				}
				final int[] hierarchyFields = hierarchical.getHierarchyFields();
				final IntIntFunction[] functions = hierarchical.getHierarchyFunctions(partitionId);
				for (int i = 0; i < hierarchyFields.length; i++) {
					final int coordinate = coordinates[subDims.length + i];
					if (coordinate != APartitioningNode.WILDCARD && fieldMapping.containsKey(hierarchyFields[i])) {
						view.fields.add(new int[] {fieldMapping.get(hierarchyFields[i])});
						view.functions.add(functions[i]);
						view.multiDimensions.add(null);
						view.coordinates.add(coordinate);
					}
				}
				return view;
			}
			throw new UnsupportedOperationException("The partitions of " + partitioning + " cannot be described");
		}

		/** The coordinate of a dimension computed from this view. */
		int coordinateOf(final Dimension dimension, final int[] mappedFields) {
			for (int i = 0; i < this.fields.size(); i++) {
				if (!Arrays.equals(this.fields.get(i), mappedFields)) {
					continue;
				}
				if (dimension.getFunction() != null && this.functions.get(i) == null) {
					continue;
				}
				if (dimension.getFunction() == null) {
					final Dimension other = this.multiDimensions.get(i);
					if (other != null && dimension.getMultiModulo().isFunctionOf(other.getMultiModulo())) {
						return dimension.getMultiModulo().compute(other.getMultiModulo(), this.coordinates.get(i));
					}
					continue;
				}
				final int value = valueOf(this.functions.get(i), this.coordinates.get(i));
				if (value >= 0) {
					return dimension.getFunction().compute(value);
				}
				if (dimension.getFunction().isFunctionOf(this.functions.get(i))) {
					return dimension.getFunction().compute(this.functions.get(i), this.coordinates.get(i));
				}
			}
			throw new IllegalStateException(
					"The partitioning on " + Arrays.toString(mappedFields) + " is not implied by the other partitioning");
		}

		private static int valueOf(final IntIntFunction function, final int coordinate) {
			if (coordinate < APartitioningNode.WILDCARD) {
				return APartitioningNode.decodeValue(coordinate);
			}
			return function.isInvertible() ? function.inverse(coordinate) : -1;
		}

		int[] singleFields() {
			return this.fields.stream().filter(f -> f.length == 1).mapToInt(f -> f[0]).toArray();
		}
	}

	/** Whether one dimension can be computed from another one, on mapped fields. */
	protected static boolean implies(final Dimension finer, final int[] finerMappedFields, final Dimension coarser) {
		if (finerMappedFields == null || !Arrays.equals(finerMappedFields, coarser.getFields())) {
			return false;
		}
		if (coarser.getFunction() != null && finer.getFunction() != null) {
			return coarser.getFunction().isFunctionOf(finer.getFunction());
		}
		return coarser.getFunction() == null && finer.getFunction() == null
				&& coarser.getMultiModulo().isFunctionOf(finer.getMultiModulo());
	}

	/**
	 * Checks whether the second partitioning is implied by the first one, i.e. each partition of
	 * the first lies in one partition of the second. The field mapping maps the fields of the
	 * first to the fields of the second.
	 */
	public static class PartitioningImplicationCheckerFactory extends APartitioningVisitorFactory<Boolean> {

		protected final TIntIntMap fieldMapping;

		/**
		 * @param fieldMapping maps the fields of the finer partitioning to the coarser one
		 */
		public PartitioningImplicationCheckerFactory(final TIntIntMap fieldMapping) {
			this.fieldMapping = fieldMapping;
		}

		@Override
		protected IPartitioningVisitor<Boolean> bind(final IPartitioning coarser) {
			return new AGenericVisitor<>() {
				@Override
				protected Boolean apply(final IPartitioning finer) {
					return isImplied(coarser, finer);
				}
			};
		}

		protected boolean isImplied(final IPartitioning coarser, final IPartitioning finer) {
			final Dimension[] coarserDims = dimensionsOf(coarser);
			if (coarserDims != null && coarserDims.length == 0) {
				return true;
			}
			if (coarser instanceof HierarchicalPartitioning hierarchical) {
				return finer instanceof HierarchicalPartitioning
						&& hierarchical.equals(finer.translate(this.fieldMapping));
			}
			if (coarser instanceof AdaptivePartitioning) {
				return coarser.equals(finer.translate(this.fieldMapping));
			}
			Dimension[] finerDims = dimensionsOf(finer);
			if (finerDims == null && finer instanceof HierarchicalPartitioning hierarchical) {
				finerDims = hierarchical.getCartesianSubPartitioning().getDimensions();
			}
			if (finerDims == null) {
				return false;
			}
			for (final Dimension c : coarserDims) {
				boolean found = false;
				for (final Dimension f : finerDims) {
					if (implies(f, mapFields(f, this.fieldMapping), c)) {
						found = true;
						break;
					}
				}
				if (!found) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Gives the partition of the second partitioning (the coarser) that holds a partition of the
	 * first one. The field mapping maps the fields of the first to the fields of the second.
	 */
	public static class ImpliedPartitionRetrieverFactory extends APartitioningVisitorFactory<Integer> {

		protected final TIntIntMap fieldMapping;
		protected final int otherPartitionId;

		/**
		 * @param fieldMapping maps the fields of the finer partitioning to the coarser one
		 * @param otherPartitionId the partition of the finer partitioning
		 */
		public ImpliedPartitionRetrieverFactory(final TIntIntMap fieldMapping, final int otherPartitionId) {
			this.fieldMapping = fieldMapping;
			this.otherPartitionId = otherPartitionId;
		}

		@Override
		protected IPartitioningVisitor<Integer> bind(final IPartitioning coarser) {
			return new AGenericVisitor<>() {
				@Override
				protected Integer apply(final IPartitioning finer) {
					return retrieve(coarser, finer);
				}
			};
		}

		protected int retrieve(final IPartitioning coarser, final IPartitioning finer) {
			final Dimension[] coarserDims = dimensionsOf(coarser);
			if (coarserDims != null && coarserDims.length == 0) {
				return 0;
			}
			if (coarser.equals(finer) && isIdentity(coarser.getPartitioningFields())) {
				return this.otherPartitionId;
			}
			final PartitionView view = PartitionView.of(finer, this.otherPartitionId, this.fieldMapping);
			if (coarserDims != null) {
				final int[] coordinates = new int[coarserDims.length];
				for (int i = 0; i < coarserDims.length; i++) {
					coordinates[i] = view.coordinateOf(coarserDims[i], coarserDims[i].getFields());
				}
				final ACartesianPartitioning cartesian = coarser instanceof MultipleFieldsModuloPartitioning multi
						? multi.getCombinedPartitioning()
						: (ACartesianPartitioning) coarser;
				return cartesian.getPartitionIdOfCoordinates(coordinates);
			}
			if (coarser instanceof HierarchicalPartitioning hierarchical) {
				final Dimension[] subDims = hierarchical.getCartesianSubPartitioning().getDimensions();
				final int[] hierarchyFields = hierarchical.getHierarchyFields();
				final int[] coordinates = new int[subDims.length + hierarchyFields.length];
				for (int i = 0; i < subDims.length; i++) {
					coordinates[i] = view.coordinateOf(subDims[i], subDims[i].getFields());
				}
				final int[] otherFields = view.singleFields();
				final IntIntFunction[] otherFunctions = new IntIntFunction[otherFields.length];
				final int[] otherCoordinates = new int[otherFields.length];
				for (int i = 0, j = 0; i < view.fields.size(); i++) {
					if (view.fields.get(i).length == 1) {
						otherFunctions[j] = view.functions.get(i);
						otherCoordinates[j] = view.coordinates.get(i);
						j++;
					}
				}
				final int[] nodeCoordinates =
						hierarchical.getHierarchyCoordinatesFrom(otherFields, otherFunctions, otherCoordinates);
				System.arraycopy(nodeCoordinates, 0, coordinates, subDims.length, nodeCoordinates.length);
				return hierarchical.getPartitionIdOfCoordinates(coordinates);
			}
			throw new UnsupportedOperationException("No partition of " + coarser + " can be deduced from " + finer);
		}

		private boolean isIdentity(final int[] fields) {
			for (final int f : fields) {
				if (!this.fieldMapping.containsKey(f) || this.fieldMapping.get(f) != f) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Gives the partitions of the first partitioning (the original one) that lie in a partition of
	 * the second (a reduced partitioning of it).
	 */
	public static class OriginalPartitionRetrieverFactory extends APartitioningVisitorFactory<TIntSet> {

		protected final int partitionId;

		/**
		 * @param partitionId the partition of the reduced partitioning
		 */
		public OriginalPartitionRetrieverFactory(final int partitionId) {
			this.partitionId = partitionId;
		}

		@Override
		@SuppressWarnings("removal")
		protected IPartitioningVisitor<TIntSet> bind(final IPartitioning original) {
			return new AGenericVisitor<>() {
				@Override
				protected TIntSet apply(final IPartitioning reduced) {
					final TIntIntMap identity = PartitioningUtil.createIdentityMapping(original.getPartitioningFields());
					final TIntSet result = new TIntHashSet();
					final int max = original.getMaxPartitionId();
					for (int id = 0; id <= max; id++) {
						if (reduced.getPartitionId(original, identity, id) == OriginalPartitionRetrieverFactory.this.partitionId) {
							result.add(id);
						}
					}
					return result;
				}
			};
		}
	}

	/**
	 * Computes the greatest common partitioning of two partitionings on some fields: the most
	 * detailed partitioning implied by both.
	 */
	public static class GreatestCommonPartitioningCalculatorFactory extends APartitioningVisitorFactory<IPartitioning> {

		protected final TIntSet partitioningFields;

		/**
		 * @param partitioningFields the fields the common partitioning may use
		 */
		public GreatestCommonPartitioningCalculatorFactory(final TIntSet partitioningFields) {
			this.partitioningFields = partitioningFields;
		}

		@Override
		protected IPartitioningVisitor<IPartitioning> bind(final IPartitioning second) {
			return new AGenericVisitor<>() {
				@Override
				protected IPartitioning apply(final IPartitioning first) {
					return common(first, second);
				}
			};
		}

		protected IPartitioning common(final IPartitioning p1, final IPartitioning p2) {
			final Dimension[] d1 = commonDimensionsOf(p1);
			final Dimension[] d2 = commonDimensionsOf(p2);
			final List<Dimension> result = new ArrayList<>();
			for (final Dimension a : d1) {
				if (!usable(a)) {
					continue;
				}
				for (final Dimension b : d2) {
					if (!Arrays.equals(a.getFields(), b.getFields())) {
						continue;
					}
					final Dimension c = ACartesianPartitioning.commonDimension(a, b);
					if (c != null) {
						result.add(c);
					}
					break;
				}
			}
			result.sort(Comparator.comparingInt((Dimension d) -> d.getFields().length)
					.thenComparingInt(d -> d.getFields()[0]));
			final IPartitioning common = ACartesianPartitioning.create(result.toArray(new Dimension[0]));
			return common.getPartitioningFields().length == 0 ? ConstantPartitioning.INSTANCE : common;
		}

		private boolean usable(final Dimension d) {
			for (final int f : d.getFields()) {
				if (!this.partitioningFields.contains(f)) {
					return false;
				}
			}
			return true;
		}

		private static Dimension[] commonDimensionsOf(final IPartitioning p) {
			final Dimension[] dims = dimensionsOf(p);
			if (dims != null) {
				return dims;
			}
			if (p instanceof HierarchicalPartitioning hierarchical) {
				return hierarchical.getCartesianSubPartitioning().getDimensions();
			}
			return new Dimension[0];
		}
	}
}
