package com.ixdaro.tech.mvcc.internal.array.impl;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.array.IMultiVersionLongArray;
import com.ixdaro.tech.mvcc.internal.array.squash.ILongArrayTransition;
import com.ixdaro.tech.mvcc.internal.array.squash.ISquashableLongArrayVersion;
import com.ixdaro.tech.mvcc.internal.impl.AVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import gnu.trove.map.TIntLongMap;
import gnu.trove.map.hash.TIntLongHashMap;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A version of a transactional {@code long} array. The array holds the values of its last
 * version; an older version finds its own values in the transitions to the next versions.
 */
public class LongArrayVersion extends AVersion implements ISquashableLongArrayVersion {

	/** The array. */
	protected final ALongArray base;
	/** The size of the array in this version. */
	protected final int size;
	/** The transition to the next version, {@code null} for the last one. */
	protected volatile Transition transition;

	/**
	 * @param epoch the epoch of this version
	 * @param base the array
	 * @param size the size of the array in this version
	 */
	public LongArrayVersion(final IEpoch epoch, final ALongArray base, final int size) {
		super(epoch);
		this.base = base;
		this.size = size;
	}

	@Override
	public long getValue(final int index) {
		if (index < 0 || index >= this.size) {
			return this.base.getEmptyValue();
		}
		final long current = this.base.readInLimits(index, this.size);
		// The first transition that changed the index holds its value in this version.
		for (Transition t = this.transition; t != null; t = t.version.transition) {
			if (t.delta.containsKey(index)) {
				return t.delta.get(index);
			}
		}
		return current;
	}

	@Override
	public void transferValues(final int[] indices, final long[] values, final int length) {
		for (int i = 0; i < length; i++) {
			values[i] = getValue(indices[i]);
		}
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public long getEmptyValue() {
		return this.base.getEmptyValue();
	}

	@Override
	public ILongArrayTransition getTransition() {
		return this.transition;
	}

	/**
	 * Squashes the versions between the given version and this one: the given version then leads
	 * straight to this one, and the values only those versions held are discarded.
	 */
	@Override
	public void squash(
			final ISquashableLongArrayVersion versionBefore,
			final Set<ISquashableLongArrayVersion> versionsOnTheLeftToSquash) {
		if (!(versionBefore instanceof LongArrayVersion before) || before.base != this.base
				|| before.transition == null || before.transition.version == this) {
			return;
		}
		// The values of the indexes changed in between, as they were in the version before.
		final TIntLongMap merged = new TIntLongHashMap();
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
		final TIntLongMap valuesHere = new TIntLongHashMap(merged.size());
		merged.forEachKey(index -> {
			valuesHere.put(index, getValue(index));
			return true;
		});
		this.base.discardBetween(before, this, valuesHere);
		before.transition = new Transition(merged, this);
	}

	@Override
	public void squashAllAfter() {
		final IMultiVersionLongArray.IDiscardProcedure proc = this.base.getDiscardProcedure();
		if (proc == null) {
			return;
		}
		final long emptyValue = this.base.getEmptyValue();
		// Every value written after this version, in a later version or in the array, is discarded
		// unless it is the value of this version.
		final TIntLongMap valuesHere = new TIntLongHashMap();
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
					final long latest = this.base.getValue(index);
					if (latest != emptyValue && latest != valuesHere.get(index)) {
						proc.execute(latest);
					}
					return true;
				});
			}
		}
	}

	@Override
	public LongArrayVersion rewrite(
			final IEpoch newEpoch,
			final IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {
		final LongArrayVersion rewritten =
				new LongArrayVersion(newEpoch, rewriteContext.getRewrittenBase(this.base), this.size);
		final Transition t = this.transition;
		if (t != null) {
			final LongArrayVersion next = rewriteContext.getRewrittenVersionForTransition(t.version);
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
	protected static class Transition implements ILongArrayTransition {
		protected final TIntLongMap delta;
		protected final LongArrayVersion version;

		protected Transition(final TIntLongMap delta, final LongArrayVersion version) {
			this.delta = delta;
			this.version = version;
		}

		@Override
		public TIntLongMap getDelta() {
			return this.delta;
		}

		@Override
		public LongArrayVersion getVersion() {
			return this.version;
		}
	}
}
