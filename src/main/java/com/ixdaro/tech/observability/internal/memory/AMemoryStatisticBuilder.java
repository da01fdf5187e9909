package com.ixdaro.tech.observability.internal.memory;

import com.ixdaro.tech.observability.internal.memory.attributes.AStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.LongStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.StringArrayStatisticAttribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builder of a statistic of type {@code T}.
 *
 * @param <T> the type of the built statistic
 */
public abstract class AMemoryStatisticBuilder<T extends AMemoryStatistic> implements IMemoryStatisticBuilder {

	/** Attribute set by {@link #withCurrentDate()}. */
	public static final String DATE_ATTRIBUTE = "date";

	private String name;
	private final List<AMemoryStatistic> children = new ArrayList<>();
	private final Map<String, Object> attributes = new LinkedHashMap<>();
	private final List<String> creatorClasses = new ArrayList<>();
	private long offHeap = -1;
	private long onHeap = -1;

	/** @return a new empty statistic of the built type */
	protected abstract T createStatistic();

	public AMemoryStatisticBuilder<T> withName(final String name) {
		this.name = name;
		return this;
	}

	@Override
	public AMemoryStatisticBuilder<T> withChild(final AMemoryStatistic child) {
		if (child != null) {
			this.children.add(child);
		}
		return this;
	}

	/** Adds several children, null ones are ignored. */
	public AMemoryStatisticBuilder<T> withChildren(final AMemoryStatistic... children) {
		return withChildren(Arrays.asList(children));
	}

	/** Adds several children, null ones are ignored. */
	public AMemoryStatisticBuilder<T> withChildren(final Collection<? extends AMemoryStatistic> children) {
		children.forEach(this::withChild);
		return this;
	}

	public AMemoryStatisticBuilder<T> withCreatorClasses(final Class<?>... classes) {
		for (final Class<?> clazz : classes) {
			this.creatorClasses.add(clazz.getName());
		}
		return this;
	}

	/**
	 * Sets the shallow sizes of the statistic.
	 *
	 * @param offHeap off-heap bytes
	 * @param onHeap on-heap bytes
	 */
	public AMemoryStatisticBuilder<T> withMemoryFootPrint(final long offHeap, final long onHeap) {
		this.offHeap = offHeap;
		this.onHeap = onHeap;
		return this;
	}

	/** Records the current time (epoch milliseconds) as the {@value #DATE_ATTRIBUTE} attribute. */
	public AMemoryStatisticBuilder<T> withCurrentDate() {
		this.attributes.put(DATE_ATTRIBUTE, new LongStatisticAttribute(System.currentTimeMillis()));
		return this;
	}

	/**
	 * Adds an attribute; the value is wrapped in the attribute of its type.
	 *
	 * @param name name of the attribute
	 * @param value its value
	 */
	public AMemoryStatisticBuilder<T> withAttribute(final String name, final Object value) {
		this.attributes.put(name, value);
		return this;
	}

	@Override
	public T build() {
		final T statistic = createStatistic();
		statistic.setName(this.name);
		statistic.shallowOffHeap = this.offHeap;
		statistic.shallowOnHeap = this.onHeap;
		this.attributes.forEach((key, value) -> statistic.getAttributes().put(key, AStatisticAttribute.of(value)));
		if (!this.creatorClasses.isEmpty()) {
			statistic.getAttributes().put(AMemoryStatistic.CREATOR_CLASSES_ATTRIBUTE,
					new StringArrayStatisticAttribute(this.creatorClasses.toArray(new String[0])));
		}
		this.children.forEach(statistic::append);
		return statistic;
	}
}
