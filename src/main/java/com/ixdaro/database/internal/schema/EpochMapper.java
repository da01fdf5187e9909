/*
 * Rewrites epochs from a set of source epochs to their replacements, held in an ordered map from
 * old epoch to new epoch. The constructor derives two id-level maps from it, one for live ids and
 * one for negative ids built as -1 minus the epoch id. Whole epochs are resolved through the epoch
 * map, and raw ids through the two id maps. Oldest and latest epochs, and the branches, come from
 * the map's keys, so they describe the source side.
 */
package com.ixdaro.database.internal.schema;

import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownBranchException;
import com.ixdaro.tech.mvcc.internal.structure.IEpochMapper;

import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/** Default implementation of {@link IEpochMapper}. */
public final class EpochMapper implements IEpochMapper {

  /** Map of mappings between old and new {@link IEpoch epochs}. */
  private final NavigableMap<IEpoch, IEpoch> epochMap;

  /**
   * Old epoch id mapped to new epoch id, ordered by id, for positive ids.
   */
  private final NavigableMap<Long, Long> liveMapping;

  /**
   * Same pairs stored as -1 - id on both sides; for example old 5 to new 12 is kept as -6 to -13.
   */
  private final NavigableMap<Long, Long> deletedMapping;

  /**
   * Constructor.
   *
   * @param epochMap Map containing remapping for the different epochs.
   */
  public EpochMapper(NavigableMap<IEpoch, IEpoch> epochMap) {
    this.epochMap = epochMap;

    // Two source epochs with the same id would collide here and be handled by the StreamUtil merge
    // function.
    this.liveMapping =
        epochMap.entrySet().stream()
            .collect(
                Collectors.toMap(
                    e -> e.getKey().getId(),
                    e -> e.getValue().getId(),
                    StreamUtil.uniqKeysMergeFunction(),
                    TreeMap::new));

    this.deletedMapping =
        epochMap.entrySet().stream()
            .collect(
                Collectors.toMap(
                    e -> -1L - e.getKey().getId(),
                    e -> -1L - e.getValue().getId(),
                    StreamUtil.uniqKeysMergeFunction(),
                    TreeMap::new));
  }

  @Override
  public IEpoch getRewrittenEpoch(IEpoch currentEpoch) {
    // Remapped epoch
    IEpoch newEpoch = this.epochMap.get(currentEpoch);
    // An exact key match wins before any ceiling lookup.
    if (null != newEpoch) {
      return newEpoch;
    }

    // Use the ceiling
    final Map.Entry<IEpoch, IEpoch> ceiling = this.epochMap.ceilingEntry(currentEpoch);
    // No source epoch at or above the given one means it cannot be rewritten.
    if (null == ceiling) {
      throw new IllegalArgumentException(
          "No remapped epoch for " + currentEpoch.toHumanString() + " : " + this.epochMap);
    }
    newEpoch = ceiling.getValue();
    // The ceiling may belong to another branch; that result is refused rather than returned.
    if (!newEpoch.getBranch().equals(currentEpoch.getBranch())) {
      throw new IllegalStateException(
          "Issue with branch: " + currentEpoch.toHumanString() + " " + ceiling);
    }
    return newEpoch;
  }

  @Override
  public IEpoch getRewrittenEpoch(String branch) {
    // With several new epochs on the same branch, findAny may return any one of them.
    return this.epochMap.values().stream()
        .filter(epoch -> epoch.getBranch().equals(branch))
        .findAny()
        .orElseThrow(() -> new UnknownBranchException(branch + ": " + epochMap.values()));
  }

  @Override
  public IEpoch getLatestEpoch() {
    // Greatest source key, not its rewritten value; an empty map throws NoSuchElementException.
    return this.epochMap.lastKey();
  }

  @Override
  public IEpoch getOldestEpoch() {
    return this.epochMap.firstKey();
  }

  @Override
  public Set<String> getBranches() {
    return this.epochMap.keySet().stream()
        .map(IEpoch::getBranch)
        .collect(Collectors.toUnmodifiableSet());
  }

  /**
   * Rewrite the epochId.
   *
   * @param epochId epoch ID to rewrite
   * @return rewritten epoch ID
   */
  @Override
  public long rewriteEpoch(long epochId) {
    // Values -1, 0 and Long.MAX_VALUE pass through unchanged.
    if (epochId == -1 || epochId == 0 || epochId == Long.MAX_VALUE) {
      return epochId;
    }

    if (epochId > 0) {
      // Nearest source id at or above the given one; with {5 to 12, 9 to 20}, id 7 finds 9 and
      // gives 20.
      final Map.Entry<Long, Long> entry = this.liveMapping.ceilingEntry(epochId);
      assert entry != null : epochId + " " + this.epochMap;
      return entry.getValue();
    } else {
      // With an oldest source id of 5 this bound is -6, so -2 to -5 all map to -1.
      long minOldEpochId = -1 - this.getOldestEpoch().getId();
      if (epochId > minOldEpochId) {
        return -1;
      }
      // Floor on the negated keys mirrors the ceiling on live ids: with keys -6 and -10, -8 finds
      // -10 and gives -21, that is -1 - 20.
      final Map.Entry<Long, Long> entry = this.deletedMapping.floorEntry(epochId);
      assert entry != null : epochId + " " + this.epochMap;
      return entry.getValue();
    }
  }
}
