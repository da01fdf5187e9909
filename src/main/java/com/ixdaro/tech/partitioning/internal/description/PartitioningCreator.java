/*
 * Turns a partitioning description into an IPartitioning by dispatching on its concrete type
 * through PartitioningDescriptionVisitor.switchOnType and resolving every field name to a record
 * field index with the given format. A constant description yields the shared ConstantPartitioning
 * instance. Hierarchical and multi-field modulo descriptions both first build a
 * CartesianSubPartitioning from their standalone fields and functions, then wrap it with their own
 * extra part. Adaptive descriptions keep only field indices. A plain description becomes a
 * single-field or Cartesian partitioning depending on its field count. The dictionary provider is
 * passed on only along the hierarchical path.
 */
package com.ixdaro.tech.partitioning.internal.description;

import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.partitioning.api.AdaptivePartitioningDescription;
import com.ixdaro.tech.partitioning.api.HierarchicalPartitioningDescription;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.partitioning.api.MultipleFieldsModuloPartitioningDescription;
import com.ixdaro.tech.partitioning.api.PartitioningDescription;
import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.IPartitioningFormat;
import com.ixdaro.tech.partitioning.internal.impl.APartitioningWithCartesianAsSubPartitioning.CartesianSubPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.AdaptivePartitioning;
import com.ixdaro.tech.partitioning.internal.impl.CartesianProductPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.ConstantPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.HierarchicalPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.MultipleFieldsModuloPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.MultipleFieldsModuloPartitioning.MultipleFieldsModuloFunction;
import com.ixdaro.tech.partitioning.internal.impl.PartitioningUtil;
import com.ixdaro.tech.partitioning.internal.visitor.SinglePartitioning;

import java.util.List;
import java.util.function.Function;

/** Creates any partitioning provided it is not backed by partitioning indices. */
public final class PartitioningCreator {

	/**
	 * Holds static factory methods only, so it is never instantiated.
	 */
	private PartitioningCreator() {
	}

	/**
	 * This does not support partitioning indices.
	 *
	 * @param partitioningDescription Description of the partitioning.
	 * @param format Description of the source format.
	 * @param dictionaryManager Provider of dictionaries
	 * @return The partitioning instance
	 */
	@SuppressWarnings("TypeName")
	public static IPartitioning createPartitioning(
			final IPartitioningDescription partitioningDescription,
			final IPartitioningFormat format,
			final Function<String, ? extends IWritableDictionary<?>> dictionaryManager
	) {
		// The lambdas are given in the parameter order of switchOnType, which differs from the
		// order in which the visitor tests the types. The constant handler ignores its description
		// because the constant partitioning needs no configuration.
		return PartitioningDescriptionVisitor.switchOnType(
				partitioningDescription,
				desc -> ConstantPartitioning.INSTANCE,
				hierarchical -> createHierarchicalPartitioning(hierarchical, format, dictionaryManager),
				multi -> createMultiFieldsModuloPartitioning(multi, format),
				adaptive -> createAdaptivePartitioning(adaptive, format),
				singleOrCartesian -> createSingleOrCartesianPartitioning(singleOrCartesian, format)
		);
	}

	@SuppressWarnings("TypeName")
	private static IPartitioning createSingleOrCartesianPartitioning(
			final PartitioningDescription partitioningDescription,
			final IPartitioningFormat format) {
		// Fields and functions are read as parallel lists: the function at position i partitions
		// the field at position i.
		final List<String> fields = partitioningDescription.getPartitioningFields();
		final List<IPartitioningFunctionDescription> functions = partitioningDescription.getPartitioningFunctions();

		// Exactly one field gives a SinglePartitioning on that field's record index, paired with
		// the first function; for example, fields [a] give a single partitioning on the index of
		// a.
		if (fields.size() == 1) {
			return new SinglePartitioning(
					format.getRecordFieldIndex(fields.get(0)),
					functions.get(0).toFunction()
			);
		}
		// Any other field count, for example fields [a, b], is handed to the shared Cartesian
		// builder, with the CartesianProductPartitioning constructor as the factory for the
		// result.
		return PartitioningUtil.createCartesianPartition(
				fields, functions, format, CartesianProductPartitioning::new
		);
	}

	@SuppressWarnings("TypeName")
	private static IPartitioning createHierarchicalPartitioning(
			final HierarchicalPartitioningDescription hierarchical,
			final IPartitioningFormat format,
			final Function<String, ? extends IWritableDictionary<?>> dictionaryManager) {
		// The standalone fields form the Cartesian sub-part, and the root node tree is built
		// separately, using the dictionary provider for its nodes.
		final CartesianSubPartitioning cartesianPart = PartitioningUtil.createCartesianPartition(
				hierarchical.getStandaloneFields(),
				hierarchical.getStandaloneFunctions(), format, CartesianSubPartitioning::new
		);
		return HierarchicalPartitioning.from(
				cartesianPart,
				PartitioningNodeCreator.createPartitioningNode(
						hierarchical.getRootNode(),
						format,
						dictionaryManager
				)
		);
	}

	private static IPartitioning createMultiFieldsModuloPartitioning(
			final MultipleFieldsModuloPartitioningDescription multi,
			final IPartitioningFormat format) {
		// The same standalone Cartesian sub-part as in the hierarchical case is built, then
		// combined with the multi-field modulo function.
		final CartesianSubPartitioning cartesianPart = PartitioningUtil.createCartesianPartition(
				multi.getStandaloneFields(),
				multi.getStandaloneFunctions(), format, CartesianSubPartitioning::new
		);
		return new MultipleFieldsModuloPartitioning(
				cartesianPart,
				toMultipleFieldsModuloFunction(multi.getMultiFieldsModuloFunction(), format)
		);
	}

	private static IPartitioning createAdaptivePartitioning(
			final AdaptivePartitioningDescription adaptive, final IPartitioningFormat format) {
		// Field names are resolved in list order, so the index array keeps the order in which the
		// description lists its fields.
		final int[] intFields = adaptive.getPartitioningFields().stream()
				.mapToInt(format::getRecordFieldIndex)
				.toArray();
		return new AdaptivePartitioning(intFields);
	}

	/**
	 * Package-private so other creators in this package can reuse it; it resolves each field name
	 * to an index and pairs the indices with a modulo function built from the description's
	 * cardinality.
	 */
	static MultipleFieldsModuloFunction toMultipleFieldsModuloFunction(
			final MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription functionDescription,
			final IPartitioningFormat format
	) {
		return new MultipleFieldsModuloFunction(
				functionDescription.getFields().stream().
						mapToInt(format::getRecordFieldIndex)
						.toArray(),
				PartitioningUtil.createModuloFunction(functionDescription.getCardinality()));
	}

}
