package com.ixdaro.tech.partitioning.api.builder;

import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.impl.IdentityFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.impl.ModuloFunctionDescription;
import com.ixdaro.tech.partitioning.internal.util.PartitioningParser;
import java.util.List;
import java.util.function.Function;

/**
 * Connects the partitioning steps of a parent builder to a {@link PartitioningDescriptionBuilder}:
 * each step adds to a copy of the current partitioning and hands it to the parent.
 *
 * @param <T> the parent step reached once a partitioning is added
 */
public class PartitioningDescriptionBuilderParentConnection<T> implements ICanPartition<T> {

	/** Gives the connection to continue from a partitioning. */
	protected final Function<PartitioningDescriptionBuilder, ? extends ICanPartition<T>> next;
	/** Hands a partitioning to the parent. */
	protected final Function<PartitioningDescriptionBuilder, T> resultConsumer;
	/** The current partitioning, {@code null} if none. */
	protected final PartitioningDescriptionBuilder current;
	/** The key fields of the parent, which a modulo over several fields defaults to. */
	protected final List<String> keyFields;

	/**
	 * @param next gives the connection to continue from a partitioning
	 * @param resultConsumer hands a partitioning to the parent
	 * @param current the current partitioning, {@code null} if none
	 * @param keyFields the key fields of the parent
	 */
	public PartitioningDescriptionBuilderParentConnection(
			final Function<PartitioningDescriptionBuilder, ? extends ICanPartition<T>> next,
			final Function<PartitioningDescriptionBuilder, T> resultConsumer,
			final PartitioningDescriptionBuilder current,
			final List<String> keyFields) {
		this.next = next;
		this.resultConsumer = resultConsumer;
		this.current = current;
		this.keyFields = keyFields;
	}

	protected PartitioningDescriptionBuilder copy() {
		return this.current == null ? new PartitioningDescriptionBuilder() : this.current.copy();
	}

	@Override
	public T withPartitioning(final String partitioning) {
		return this.resultConsumer.apply(copy().add(PartitioningParser.parsePartitioning(partitioning)));
	}

	@Override
	public T withValuePartitioningOn(final String field) {
		return this.resultConsumer.apply(copy().addSubPartitioning(field, IdentityFunctionDescription.INSTANCE));
	}

	@Override
	public T withModuloPartitioning(final String field, final int modulo) {
		return this.resultConsumer.apply(copy().addSubPartitioning(field, new ModuloFunctionDescription(modulo)));
	}

	@Override
	public T withModuloPartitioning(final int modulo, final String... fields) {
		final List<String> multiFields = fields.length == 0 ? this.keyFields : List.of(fields);
		return this.resultConsumer.apply(copy().setMultipleFieldsModulo(multiFields, modulo));
	}

	@Override
	public IPartitioningNodeDescriptionBuilder.ICanHaveSpecialPartitioningRule<T> withPartitioningOn(final String field) {
		return new NodeStep(copy().setNodeField(field));
	}

	/** Step adding special rules to a node. */
	protected class NodeStep implements IPartitioningNodeDescriptionBuilder.ICanHaveSpecialPartitioningRule<T> {

		protected final PartitioningDescriptionBuilder builder;

		protected NodeStep(final PartitioningDescriptionBuilder builder) {
			this.builder = builder;
		}

		@Override
		public IPartitioningNodeDescriptionBuilder.ICanHaveSpecialPartitioningRule<T> withSpecialPartitioningRule(
				final Object value, final String field, final IPartitioningFunctionDescription function) {
			return new NodeStep(this.builder.copy().addSpecialRule(value, field, function));
		}

		@Override
		public T done() {
			return PartitioningDescriptionBuilderParentConnection.this.resultConsumer.apply(this.builder);
		}

		@Override
		public T withPartitioning(final String partitioning) {
			return PartitioningDescriptionBuilderParentConnection.this.next.apply(this.builder).withPartitioning(partitioning);
		}

		@Override
		public T withValuePartitioningOn(final String field) {
			return PartitioningDescriptionBuilderParentConnection.this.next.apply(this.builder).withValuePartitioningOn(field);
		}

		@Override
		public T withModuloPartitioning(final String field, final int modulo) {
			return PartitioningDescriptionBuilderParentConnection.this.next.apply(this.builder).withModuloPartitioning(field, modulo);
		}

		@Override
		public T withModuloPartitioning(final int modulo, final String... fields) {
			return PartitioningDescriptionBuilderParentConnection.this.next.apply(this.builder).withModuloPartitioning(modulo, fields);
		}

		@Override
		public IPartitioningNodeDescriptionBuilder.ICanHaveSpecialPartitioningRule<T> withPartitioningOn(final String field) {
			return PartitioningDescriptionBuilderParentConnection.this.next.apply(this.builder).withPartitioningOn(field);
		}
	}
}
