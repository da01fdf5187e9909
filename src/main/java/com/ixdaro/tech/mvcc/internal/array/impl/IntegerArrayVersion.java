package com.ixdaro.tech.mvcc.internal.array.impl;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.array.IMultiVersionIntegerArray;
import com.ixdaro.tech.mvcc.internal.array.squash.IIntegerArrayTransition;
import com.ixdaro.tech.mvcc.internal.array.squash.ISquashableIntegerArrayVersion;
import com.ixdaro.tech.mvcc.internal.impl.AVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A version of a transactional {@code int} array. The array holds the values of its last
 * version; an older version finds its own values in the transitions to the next versions.
 */
public class IntegerArrayVersion extends AVersion implements ISquashableIntegerArrayVersion {

	/** The array. */
	protected final AIntegerArray base;
	/** The size of the array in this version. */
	protected final int size;
	/** The transition to the next version, {@code null} for the last one. */
	protected volatile Transition transition;

	/**
	 * @param epoch the epoch of this version
	 * @param base the array
	 * @param size the size of the array in this version
	 */
	public IntegerArrayVersion(final IEpoch epoch, final AIntegerArray base, final int size) {
		super(epoch);
		this.base = base;
		this.size = size;
	}

	@Override
	public int getValue(final int index) {
		if (index < 0 || index >= this.size) {
			return this.base.getEmptyValue();
		}
		final int current = this.base.readInLimits(index, this.size);
		// The first transition that changed the index holds its value in this version.
		for (Transition t = this.transition; t != null; t = t.version.transition) {
			if (t.delta.containsKey(index)) {
				return t.delta.get(index);
			}
		}
		return current;
	}

	@Override
	public void transferValues(final int[] indices, final int[] values, final int length) {
		for (int i = 0; i < length; i++) {
			values[i] = getValue(indices[i]);
		}
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public int getEmptyValue() {
		return this.base.getEmptyValue();
	}

	@Override
	public IIntegerArrayTransition getTransition() {
		return this.transition;
	}

	/**
	 * Links this version to the next one.
	 *
	 * @param delta the values, in this version, of the indexes the next version changes
	 * @param next the next version
	 */
	protected void setTransition(final TIntIntMap delta, final IntegerArrayVersion next) {
		this.transition = new Transition(delta, next);
	}

	/**
	 * Squashes the versions between the given version and this one: the given version then leads
	 * straight to this one, and the values only those versions held are discarded.
	 */
	@Override
	public void squash(
			final ISquashableIntegerArrayVersion versionBefore,
			final Set<ISquashableIntegerArrayVersion> versionsOnTheLeftToSquash) {
		if (!(versionBefore instanceof IntegerArrayVersion before) || before.base != this.base
				|| before.transition == null || before.transition.version == this) {
			return;
		}
		// The values of the indexes changed in between, as they were in the version before.
		final TIntIntMap merged = new TIntIntHashMap();
		Transition t = before.transition;
		while (t != null) {
			t.delta.forEachEntry((index, value) -> {
				if (!merged.containsKey(index)) {
					merged.put(index, value);
				}
				return true;
			});
			if (t.version == this) {
				break;
			}
			t = t.version.transition;
		}
		if (t == null) {
			return;
		}
		// Values held only by the versions in between are discarded, unless this version holds them.
		final TIntIntMap valuesHere = new TIntIntHashMap(merged.size());
		merged.forEachKey(index -> {
			valuesHere.put(index, getValue(index));
			return true;
		});
		this.base.discardBetween(before, this, valuesHere);
		before.transition = new Transition(merged, this);
	}

	@Override
	public void squashAllAfter() {
		final IMultiVersionIntegerArray.IDiscardProcedure proc = this.base.getDiscardProcedure();
		if (proc == null) {
			return;
		}
		final int emptyValue = this.base.getEmptyValue();
		// Every value written after this version, in a later version or in the array, is discarded
		// unless it is the value of this version.
		final TIntIntMap valuesHere = new TIntIntHashMap();
		for (Transition t = this.transition; t != null; t = t.version.transition) {
			final Transition current = t;
			t.delta.forEachEntry((index, value) -> {
				if (!valuesHere.containsKey(index)) {
					valuesHere.put(index, value);
				} else if (value != emptyValue && value != valuesHere.get(index)) {
					proc.execute(value);
				}
				return true;
			});
			if (current.version.transition == null) {
				valuesHere.forEachKey(index -> {
					final int latest = this.base.getValue(index);
					if (latest != emptyValue && latest != valuesHere.get(index)) {
						proc.execute(latest);
					}
					return true;
				});
			}
		}
	}

	@Override
	public IntegerArrayVersion rewrite(
			final IEpoch newEpoch,
			final IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {
		final IntegerArrayVersion rewritten =
				new IntegerArrayVersion(newEpoch, rewriteContext.getRewrittenBase(this.base), this.size);
		final Transition t = this.transition;
		if (t != null) {
			final IntegerArrayVersion next = rewriteContext.getRewrittenVersionForTransition(t.version);
			if (next != null) {
				rewritten.transition = new Transition(t.delta, next);
			}
		}
		return rewritten;
	}

	@Override
	public void registerUnderlyingBases(final Consumer<Object> baseConsumer) {
		baseConsumer.accept(this.base);
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IMemoryCollector blockIdsCollector) {
		return this.base.getMemoryStatistic(this, blockIdsCollector);
	}

	/**
	 * @return the statistic of the transition of this version
	 */
	public AMemoryStatistic getTransitionMemoryStatistic() {
		final Transition t = this.transition;
		return new DefaultMemoryStatistic.Builder()
				.withName("transition")
				.withCreatorClasses(getClass())
				.withAttribute("size", t == null ? 0 : t.delta.size())
				.build();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + this.epoch.toHumanString() + ", size=" + this.size + "]";
	}

	/** Transition of a version to its next version. */
	protected static class Transition implements IIntegerArrayTransition {
		protected final TIntIntMap delta;
		protected final IntegerArrayVersion version;

		protected Transition(final TIntIntMap delta, final IntegerArrayVersion version) {
			this.delta = delta;
			this.version = version;
		}

		@Override
		public TIntIntMap getDelta() {
			return this.delta;
		}

		@Override
		public IntegerArrayVersion getVersion() {
			return this.version;
		}
	}
}
