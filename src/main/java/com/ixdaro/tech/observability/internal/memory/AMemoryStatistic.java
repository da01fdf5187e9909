package com.ixdaro.tech.observability.internal.memory;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.observability.api.memory.IMemoryStatistic;
import com.ixdaro.tech.observability.api.memory.IStatisticAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base statistic: a named node with attributes, children and its own (shallow) on-heap and
 * off-heap sizes. Retained sizes add the retained sizes of the children.
 */
public abstract class AMemoryStatistic implements IMemoryStatistic {

	/** Attribute holding the simple names of the creator classes. */
	public static final String CREATOR_CLASSES_ATTRIBUTE = "creatorClasses";

	/** Name of the statistic. */
	protected String name;

	/** Parent statistic, null for a root. */
	protected AMemoryStatistic parent;

	/** Children statistics. */
	protected final List<AMemoryStatistic> children = new ArrayList<>();

	/** Attributes (mutable, callers add entries to it). */
	protected final Map<String, IStatisticAttribute> attributes = new LinkedHashMap<>();

	/** Shallow off-heap size, -1 if unknown. */
	protected long shallowOffHeap = -1;

	/** Shallow on-heap size, -1 if unknown. */
	protected long shallowOnHeap = -1;

	/**
	 * Casts a statistic given as {@link IMemoryStatistic} to this class.
	 *
	 * @param statistic the statistic, may be null
	 * @return the same statistic
	 * @throws IllegalArgumentException if it is not an {@link AMemoryStatistic}
	 */
	public static AMemoryStatistic checkType(final IMemoryStatistic statistic) {
		if (statistic == null || statistic instanceof AMemoryStatistic) {
			return (AMemoryStatistic) statistic;
		}
		throw new IllegalArgumentException("Unexpected statistic type " + statistic.getClass().getName()
				+ ", expected a " + AMemoryStatistic.class.getSimpleName());
	}

	/**
	 * Off-heap size of an array of primitive values stored directly in memory.
	 *
	 * @param componentType the {@link Types} code of the elements
	 * @param length the number of elements
	 * @return the size in bytes
	 */
	public static long arrayDirectFootPrint(final int componentType, final int length) {
		final long elementSize;
		if (componentType == Types.TYPE_LONG || componentType == Types.TYPE_DOUBLE) {
			elementSize = Long.BYTES;
		} else if (componentType == Types.TYPE_INT || componentType == Types.TYPE_FLOAT) {
			elementSize = Integer.BYTES;
		} else {
			throw new IllegalArgumentException("No direct storage for component type " + componentType);
		}
		return elementSize * length;
	}

	@Override
	public IMemoryStatistic getChildByName(final String name) {
		for (final AMemoryStatistic child : this.children) {
			if (name.equals(child.getName())) {
				return child;
			}
		}
		return null;
	}

	@Override
	public Collection<AMemoryStatistic> getChildren() {
		return Collections.unmodifiableList(this.children);
	}

	@Override
	public Map<String, IStatisticAttribute> getAttributes() {
		return this.attributes;
	}

	@Override
	public IMemoryStatistic getParent() {
		return this.parent;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public AMemoryStatistic setName(final String name) {
		this.name = name;
		return this;
	}

	/**
	 * Adds a child to this statistic.
	 *
	 * @param child the child, ignored if null
	 * @return this
	 */
	public AMemoryStatistic append(final AMemoryStatistic child) {
		if (child != null) {
			child.parent = this;
			this.children.add(child);
		}
		return this;
	}

	@Override
	public long getShallowOffHeap() {
		return this.shallowOffHeap;
	}

	@Override
	public long getShallowOnHeap() {
		return this.shallowOnHeap;
	}

	@Override
	public long getRetainedOffHeap() {
		long total = Math.max(0, this.shallowOffHeap);
		for (final AMemoryStatistic child : this.children) {
			total += Math.max(0, child.getRetainedOffHeap());
		}
		return total;
	}

	@Override
	public long getRetainedOnHeap() {
		long total = Math.max(0, this.shallowOnHeap);
		for (final AMemoryStatistic child : this.children) {
			total += Math.max(0, child.getRetainedOnHeap());
		}
		return total;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[name=" + this.name + ", attributes=" + this.attributes.keySet()
				+ ", children=" + this.children.size() + ", retainedOffHeap=" + getRetainedOffHeap()
				+ ", retainedOnHeap=" + getRetainedOnHeap() + "]";
	}
}
