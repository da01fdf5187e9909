package com.ixdaro.tech.partitioning.api;

import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.impl.ModuloFunctionDescription;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Partitioning by a modulo over several fields together, optionally combined with standalone
 * partitionings of other fields.
 */
@EqualsAndHashCode(callSuper = true)
public final class MultipleFieldsModuloPartitioningDescription extends PartitioningDescription {

	/** The standalone fields, each with its own function. */
	@Getter
	private final List<String> standaloneFields;
	/** The modulo over several fields. */
	@Getter
	private final MultipleFieldsModuloFunctionDescription multiFieldsModuloFunction;

	/**
	 * @param fields all the partitioning fields
	 * @param standaloneFields the standalone fields
	 * @param standaloneFunctions the function of each standalone field
	 * @param multiFieldsModuloFunction the modulo over several fields
	 */
	public MultipleFieldsModuloPartitioningDescription(
			final List<String> fields,
			final List<String> standaloneFields,
			final List<IPartitioningFunctionDescription> standaloneFunctions,
			final MultipleFieldsModuloFunctionDescription multiFieldsModuloFunction) {
		super(fields, standaloneFunctions);
		this.standaloneFields = List.copyOf(standaloneFields);
		this.multiFieldsModuloFunction = multiFieldsModuloFunction;
	}

	/**
	 * @return the function of each standalone field
	 */
	public List<IPartitioningFunctionDescription> getStandaloneFunctions() {
		return this.partitioningFunctions;
	}

	@Override
	public boolean isUsedForPartitioning(final String fieldName) {
		return this.multiFieldsModuloFunction.getFields().contains(fieldName)
				|| isUsedForPartitioning(fieldName, this.standaloneFields, this.partitioningFunctions);
	}

	@Override
	public String toHumanString() {
		final String standalone = IntStream.range(0, this.standaloneFields.size())
				.mapToObj(i -> this.partitioningFunctions.get(i).toHumanString(this.standaloneFields.get(i)))
				.collect(Collectors.joining(SEPARATOR));
		final String multi = this.multiFieldsModuloFunction.toHumanString();
		return standalone.isEmpty() ? multi : standalone + SEPARATOR + multi;
	}

	private static final String SEPARATOR = " | ";

	/**
	 * A modulo applied to several fields together.
	 */
	@EqualsAndHashCode
	public static final class MultipleFieldsModuloFunctionDescription {

		/** The fields. */
		@Getter
		private final List<String> fields;
		/** The number of partitions. */
		@Getter
		private final int cardinality;

		/**
		 * @param fields the fields
		 * @param cardinality the number of partitions
		 */
		public MultipleFieldsModuloFunctionDescription(final List<String> fields, final int cardinality) {
			ModuloFunctionDescription.validate(cardinality);
			this.fields = List.copyOf(fields);
			this.cardinality = cardinality;
		}

		/**
		 * @return a readable form, e.g. {@code modulo4(a, b)}
		 */
		public String toHumanString() {
			return "modulo" + this.cardinality + "(" + String.join(", ", this.fields) + ")";
		}

		@Override
		public String toString() {
			return toHumanString();
		}
	}
}
