package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the vector classes (each gets a binding id) and of the bindings between them.
 * A binding registered for (left id, right id) wins; else one registered for any left and the
 * right id; else the {@link GenericVectorBinding}.
 */
public final class VectorBindings {

	/** Stands for "any class" on the left side. */
	public static final int ANY = -1;

	private static final Map<Class<?>, Integer> IDS = new ConcurrentHashMap<>();

	private static final Map<Long, AVectorBinding> BINDINGS = new ConcurrentHashMap<>();

	private VectorBindings() {}

	/** Registers a vector class (once) and returns its binding id. */
	public static int addVectorClass(final Class<? extends IVector> vectorClass) {
		synchronized (IDS) {
			return IDS.computeIfAbsent(vectorClass, c -> IDS.size());
		}
	}

	private static long key(final int leftId, final int rightId) {
		return ((long) leftId << 32) | (rightId & 0xFFFFFFFFL);
	}

	/** Registers the binding used between two binding ids ({@link #ANY} on the left for all). */
	public static void addBinding(final int leftId, final int rightId, final AVectorBinding binding) {
		BINDINGS.put(key(leftId, rightId), binding);
	}

	/** The binding to use for an operation of {@code right} on {@code left}. */
	public static AVectorBinding getBinding(final IVector left, final IVector right) {
		final int rightId = right.getBindingId();
		AVectorBinding binding = BINDINGS.get(key(left.getBindingId(), rightId));
		if (binding == null) {
			binding = BINDINGS.get(key(ANY, rightId));
		}
		return binding == null ? GenericVectorBinding.INSTANCE : binding;
	}
}
