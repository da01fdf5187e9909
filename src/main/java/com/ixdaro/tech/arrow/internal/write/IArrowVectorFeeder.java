package com.ixdaro.tech.arrow.internal.write;

import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;

import org.apache.arrow.vector.FieldVector;

/**
 * Interface for classes allowing to write {@link FieldVector}. Classes implementing it should be a
 * {@link Plugin}.
 */
public interface IArrowVectorFeeder extends IExtendedPluginValue {

  /**
   * @return the {@link FieldVector} being fed.
   */
  FieldVector getVector();

  /**
   * Writes the given <code>value</code> at the given <code>position</code> in the {@link IArrowVectorFeeder}
   * .
   *
   * @param position the value goes to
   * @param value the value to write in the vector
   */
  void write(final int position, final Object value);

  /**
   * Reset the vector.
   */
  void reset();

  /**
   * Factory class for this system.
   *
   * @param type the feeder type to build
   * @param name of the {@link FieldVector}
   * @return a new {@link IArrowVectorFeeder}
   */
  static IArrowVectorFeeder create(final String type, final String name) {
    // The argument order differs: this method takes (type, name), but createVector takes (name,
    // type). Types with no registered feeder get a string feeder.
    return ArrowVectorsUtil.createVector(name, type);
  }
}
