/*
 * Collects partitioning parts step by step and turns them into one description in build.
 * Standalone fields and their functions sit in two parallel lists, while at most one special part
 * is allowed: a modulo over several fields, a hierarchy node with its special rules, or an
 * adaptive part, which checkSingleSpecialPart guards. add breaks an existing description back into
 * these parts, and copy lets callers branch from a state without changing it.
 */
package com.ixdaro.tech.partitioning.api.builder;

import com.ixdaro.tech.partitioning.api.AdaptivePartitioningDescription;
import com.ixdaro.tech.partitioning.api.ConstantPartitioningDescription;
import com.ixdaro.tech.partitioning.api.HierarchicalPartitioningDescription;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.partitioning.api.MultipleFieldsModuloPartitioningDescription;
import com.ixdaro.tech.partitioning.api.PartitioningDescription;
import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.impl.IdentityFunctionDescription;
import com.ixdaro.tech.partitioning.api.node.PartitioningNodeDescription;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds an {@link IPartitioningDescription}: standalone fields with their functions, and at
 * most one modulo over several fields or one hierarchical node.
 */
public class PartitioningDescriptionBuilder {

	/**
	 * Index i of fields goes with index i of functions; addSubPartitioning appends to both
	 * together.
	 */
	protected final List<String> fields = new ArrayList<>();
	protected final List<IPartitioningFunctionDescription> functions = new ArrayList<>();
	protected List<String> multiFields;
	protected int multiModulo;
	protected String nodeField;
	/**
	 * Keyed by node field value; insertion order is kept and becomes the order of the fields taken
	 * from the rules in build.
	 */
	protected final Map<Object, PartitioningNodeDescription> specialRules = new LinkedHashMap<>();
	protected List<String> adaptiveFields;

	/** Creates an empty builder (constant partitioning). */
	public PartitioningDescriptionBuilder() {
	}

	/**
	 * @return a builder with the same content
	 */
	public PartitioningDescriptionBuilder copy() {
		final PartitioningDescriptionBuilder copy = new PartitioningDescriptionBuilder();
		// New lists and a new map are made, so later additions to the copy leave this builder
		// unchanged; the stored elements and the multiFields and adaptiveFields lists are shared.
		copy.fields.addAll(this.fields);
		copy.functions.addAll(this.functions);
		copy.multiFields = this.multiFields;
		copy.multiModulo = this.multiModulo;
		copy.nodeField = this.nodeField;
		copy.specialRules.putAll(this.specialRules);
		copy.adaptiveFields = this.adaptiveFields;
		return copy;
	}

	/**
	 * @param field a standalone field
	 * @param function its function
	 * @return this builder
	 */
	public PartitioningDescriptionBuilder addSubPartitioning(
			final String field, final IPartitioningFunctionDescription function) {
		// A field is accepted once among the standalone fields; it is not checked against the
		// multi fields or the node field.
		if (this.fields.contains(field)) {
			throw new IllegalArgumentException("The field " + field + " is already partitioned");
		}
		this.fields.add(field);
		this.functions.add(function);
		return this;
	}

	/**
	 * @param multiFields fields partitioned together
	 * @param modulo the number of partitions
	 * @return this builder
	 */
	public PartitioningDescriptionBuilder setMultipleFieldsModulo(final List<String> multiFields, final int modulo) {
		checkSingleSpecialPart();
		this.multiFields = List.copyOf(multiFields);
		// The modulo is not checked here; the MultipleFieldsModuloFunctionDescription made in
		// build validates it.
		this.multiModulo = modulo;
		return this;
	}

	/**
	 * @param field the field of the root node of a hierarchical partitioning
	 * @return this builder
	 */
	public PartitioningDescriptionBuilder setNodeField(final String field) {
		checkSingleSpecialPart();
		this.nodeField = field;
		return this;
	}

	/**
	 * @param value a value of the node field
	 * @param field the field partitioning the records with that value
	 * @param function its function
	 * @return this builder
	 */
	public PartitioningDescriptionBuilder addSpecialRule(
			final Object value, final String field, final IPartitioningFunctionDescription function) {
		if (this.nodeField == null) {
			throw new IllegalStateException("No partitioning node was started");
		}
		// Putting the same value again replaces its rule; each rule is a node on one field with
		// one function and no rules of its own.
		this.specialRules.put(value, new PartitioningNodeDescription(List.of(field), List.of(function), Map.of()));
		return this;
	}

	/**
	 * Adds a whole description.
	 *
	 * @param description a description
	 * @return this builder
	 */
	public PartitioningDescriptionBuilder add(final IPartitioningDescription description) {
		// The multi case must be tested before the plain case because it extends
		// PartitioningDescription; hierarchical descriptions are excluded from the plain case and,
		// like any other type and null, reach the throw, while a constant description adds
		// nothing.
		if (description instanceof AdaptivePartitioningDescription adaptive) {
			checkSingleSpecialPart();
			this.adaptiveFields = adaptive.getPartitioningFields();
		} else if (description instanceof MultipleFieldsModuloPartitioningDescription multi) {
			for (int i = 0; i < multi.getStandaloneFields().size(); i++) {
				addSubPartitioning(multi.getStandaloneFields().get(i), multi.getStandaloneFunctions().get(i));
			}
			setMultipleFieldsModulo(multi.getMultiFieldsModuloFunction().getFields(),
					multi.getMultiFieldsModuloFunction().getCardinality());
		} else if (description instanceof PartitioningDescription plain
				&& !(description instanceof HierarchicalPartitioningDescription)) {
			for (int i = 0; i < plain.getPartitioningFields().size(); i++) {
				addSubPartitioning(plain.getPartitioningFields().get(i), plain.getPartitioningFunctions().get(i));
			}
		} else if (!(description instanceof ConstantPartitioningDescription)) {
			throw new IllegalArgumentException("Cannot add " + description);
		}
		return this;
	}

	private void checkSingleSpecialPart() {
		// Called before each special part is set, so setting the same part twice also throws, e.g.
		// two calls to setNodeField.
		if (this.multiFields != null || this.nodeField != null || this.adaptiveFields != null) {
			throw new IllegalStateException(
					"A partitioning has at most one modulo over several fields, one hierarchy or one adaptive part");
		}
	}

	/**
	 * @return the description
	 */
	public IPartitioningDescription build() {
		// checkSingleSpecialPart leaves at most one of the adaptive, node and multi parts set, so
		// the order of these branches picks no winner.
		if (this.adaptiveFields != null) {
			if (!this.fields.isEmpty()) {
				throw new IllegalStateException("An adaptive partitioning cannot have other fields");
			}
			return new AdaptivePartitioningDescription(this.adaptiveFields);
		}
		if (this.nodeField != null) {
			final PartitioningNodeDescription root = new PartitioningNodeDescription(
					List.of(this.nodeField), List.of(IdentityFunctionDescription.INSTANCE), this.specialRules);
			final List<String> hierarchyFields = new ArrayList<>();
			hierarchyFields.add(this.nodeField);
			for (final PartitioningNodeDescription rule : this.specialRules.values()) {
				for (final String f : rule.getFields()) {
					if (!hierarchyFields.contains(f)) {
						hierarchyFields.add(f);
					}
				}
			}
			// Example: standalone [a], node b, rules x to c and y to a give hierarchy fields [b,
			// c, a] and all fields [a, b, c].
			final List<String> all = new ArrayList<>(this.fields);
			hierarchyFields.stream().filter(f -> !all.contains(f)).forEach(all::add);
			return new HierarchicalPartitioningDescription(all, this.fields, this.functions, root, hierarchyFields);
		}
		if (this.multiFields != null) {
			// Standalone fields come first, then the multi fields not already among them:
			// standalone [a] with multi [a, b] gives [a, b].
			final List<String> all = new ArrayList<>(this.fields);
			this.multiFields.stream().filter(f -> !all.contains(f)).forEach(all::add);
			return new MultipleFieldsModuloPartitioningDescription(
					all,
					this.fields,
					this.functions,
					new MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription(
							this.multiFields, this.multiModulo));
		}
		// With no parts at all the shared constant description is returned.
		if (this.fields.isEmpty()) {
			return ConstantPartitioningDescription.INSTANCE;
		}
		return new PartitioningDescription(this.fields, this.functions);
	}
}
