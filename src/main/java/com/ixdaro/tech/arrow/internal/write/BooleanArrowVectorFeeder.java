package com.ixdaro.tech.arrow.internal.write;

import com.ixdaro.tech.chunks.api.types.Types;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.BitVector;
import org.apache.arrow.vector.FieldVector;

/**
 * {@link IArrowVectorFeeder} on top of a {@link BitVector}.
 */
public class BooleanArrowVectorFeeder implements IArrowVectorFeeder {

  /** Key of the plugin. */
  public static final String PLUGIN_KEY = ArrowVectorsUtil.getPluginKeyFrom(Types.TYPE_BOOLEAN);

  /** Serial ID. */
  private static final long serialVersionUID = 51004L;

  /** The underlying {@link BitVector}. */
  private final BitVector vector;

  /**
   * Constructor.
   *
   * @param allocator buffer allocator
   * @param name name of the {@link FieldVector}
   */
  public BooleanArrowVectorFeeder(final RootAllocator allocator, final String name) {
    this.vector = new BitVector(name, allocator);
  }

  @Override
  public FieldVector getVector() {
    return this.vector;
  }

  @Override
  public void write(final int index, final Object o) {
    // null marks the slot null. true and false set the bit, and setSafe grows the buffers when the
    // index is past capacity.
    if (o == null) {
      this.vector.setNull(index);
    } else if ((Boolean) o) {
      this.vector.setSafeToOne(index);
    } else {
      this.vector.setSafe(index, 0);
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
