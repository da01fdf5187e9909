package com.ixdaro.tech.arrow.internal.write;

import com.ixdaro.tech.chunks.api.types.Types;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.IntVector;

/**
 * {@link IArrowVectorFeeder} writing integers. Doing it manually is the fastest way to write a
 * primitive vector.
 */
public class IntegerArrowVectorFeeder implements IArrowVectorFeeder {

  /** Key of the plugin. */
  public static final String PLUGIN_KEY = ArrowVectorsUtil.getPluginKeyFrom(Types.TYPE_INT);

  /** Serial ID. */
  private static final long serialVersionUID = 51004L;

  /** The underlying {@link IntVector}. */
  private final IntVector vector;

  /**
   * Constructor.
   *
   * @param allocator buffer allocator
   * @param name name of the {@link IntVector}
   */
  public IntegerArrowVectorFeeder(final RootAllocator allocator, final String name) {
    this.vector = new IntVector(name, allocator);
  }

  @Override
  public FieldVector getVector() {
    return this.vector;
  }

  @Override
  public void write(final int index, final Object o) {
    // null marks the slot null. Any other value must be an Integer, otherwise the cast throws
    // ClassCastException.
    if (o == null) {
      this.vector.setNull(index);
    } else {
      // setSafe grows the buffers when the index is past the current capacity.
      this.vector.setSafe(index, (Integer) o);
    }
  }

  @Override
  public void reset() {
    this.vector.reset();
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }
}
