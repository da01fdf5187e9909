/*
 * Presents another IVector multiplied by a constant factor, read-only, and reports every element
 * as a double. Reads, statistics and copies go to the underlying vector and scale its result. The
 * order-based queries (sort, topK, bottomK, quantiles) use the underlying's result directly when
 * the factor is positive and its mirrored counterpart otherwise, because multiplying by a negative
 * number reverses order. The nested random-access and transient subclasses keep those capabilities
 * of the underlying vector. Two inner iterators scale top or bottom k results, either one value at
 * a time or by ordering and scaling all values up front.
 */
package com.ixdaro.tech.chunks.private_.vectors;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IRandomAccessVector;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;
import com.ixdaro.tech.chunks.internal.vectors.impl.ADelegateReadOnlyVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;

import java.util.NoSuchElementException;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * An IVector which scales an underlying IVector by a constant factor.
 */
public class ScaledVector extends ADelegateReadOnlyVector {

  /**
   * Transient view returned by sort(). It is also random-access because it extends
   * ScaledRandomAccessVector, and its mutating calls act on the underlying transient vector, which
   * the constructor's parameter type makes the cast rely on.
   */
  protected static class ScaledTransientVector extends ScaledRandomAccessVector implements ITransientVector {
    private static final long serialVersionUID = 60109L;

    public ScaledTransientVector(final ITransientVector underlying, final double scaleFactor) {
      super(underlying, scaleFactor);
    }

    @Override
    public void sortInPlace() {
      ((ITransientVector) this.underlying).sortInPlace();
      // Sorting the underlying ascending makes the scaled view descending when the factor is
      // negative, so the underlying is reversed to keep the view ascending. Example, factor -1 on
      // [3, 1, 2]: the sort gives [1, 2, 3], seen as [-1, -2, -3], and the reverse gives [3, 2,
      // 1], seen as [-3, -2, -1].
      if (this.scaleFactor < 0) {
        ((ITransientVector) this.underlying).reverse();
      }
    }

    /**
     * Scaling does not move elements, so reversing the underlying reverses this view exactly.
     */
    @Override
    public void reverse() {
      ((ITransientVector) this.underlying).reverse();
    }
  }

  /**
   * Random-access variant returned by toRandomAccessVector and extended for sort results; it
   * carries the same factor as its parent.
   */
  protected static class ScaledRandomAccessVector extends ScaledVector implements IRandomAccessVector {

    private static final long serialVersionUID = 60109L;

    public ScaledRandomAccessVector(final IRandomAccessVector underlying, final double scaleFactor) {
      super(underlying, scaleFactor);
    }

    /**
     * Overridden so that a slice of a random-access view stays random-access, with the same factor
     * applied.
     */
    @Override
    public IRandomAccessVector subVector(final int start, final int length) {
      return new ScaledRandomAccessVector(((IRandomAccessVector) this.underlying).subVector(start, length), this.scaleFactor);
    }
  }

  private static final long serialVersionUID = 60109L;

  /**
   * Registered once when the class is initialised. The nested subclasses do not override
   * getBindingId, so they report this same id.
   */
  private static final int BINDING_ID = VectorBindings.addVectorClass(ScaledVector.class);

  /**
   * Multiplier applied to every element; its sign chooses between the direct and the mirrored
   * paths in the ordering methods.
   */
  @Getter
  final double scaleFactor;

  public ScaledVector(final IVector underlying, final double scaleFactor) {
    super(underlying);
    this.scaleFactor = scaleFactor;
  }

  @Override
  public final int getComponentType() {
    // Always double, whatever the underlying component type, because every read goes through
    // Number.doubleValue before scaling.
    return Types.TYPE_DOUBLE;
  }

  @Override
  public Double read(final int position) {
    // The underlying element must be a Number, or the cast throws ClassCastException.
    final Number n = (Number) this.underlying.read(position);
    return n.doubleValue() * this.scaleFactor;
  }

  @Override
  public double readDouble(final int position) {
    // Goes through read, so the value is boxed and then unboxed.
    return this.read(position);
  }

  @Override
  public ITransientVector sort() {
    // A factor of zero also takes the reversing branch, where all values read as zero, so order
    // does not matter. Example, factor -2: underlying [1, 3, 2] sorts to [1, 2, 3] and is reversed
    // to [3, 2, 1], seen as [-6, -4, -2], which is ascending.
    if (this.scaleFactor > 0) {
      return new ScaledTransientVector(this.underlying.sort(), this.scaleFactor);
    } else {
      final ITransientVector sortedUnderlying = this.underlying.sort();
      sortedUnderlying.reverse();
      return new ScaledTransientVector(sortedUnderlying, this.scaleFactor);
    }
  }

  @Override
  public IPrimitiveIterator topK(final int k) {
    // When the factor is not positive, the k greatest scaled values come from the k smallest
    // underlying values. Passing false leaves them ascending, so scaling turns them
    // greatest-first.
    if (this.scaleFactor > 0) {
      return new PositivelyScaledIterator(this.underlying.topK(k));
    } else {
      return new NegativelyScaledIterator(this.underlying.bottomK(k), false);
    }
  }

  @Override
  public int[] topKIndices(final int k) {
    // Indices need no scaling because positions are unchanged; only the choice between top and
    // bottom depends on the sign.
    if (this.scaleFactor > 0) {
      return this.underlying.topKIndices(k);
    } else {
      // Negation flips ordering, so the underlying's lowest-first order is greatest first here.
      final int[] topKIndices = this.underlying.bottomKIndices(k);
      return topKIndices;
    }
  }

  @Override
  public IPrimitiveIterator bottomK(final int k) {
    // Mirror of topK: the smallest scaled values come from the underlying's greatest, which are
    // reversed before scaling so they come out smallest-first.
    if (this.scaleFactor > 0) {
      return new PositivelyScaledIterator(this.underlying.bottomK(k));
    } else {
      return new NegativelyScaledIterator(this.underlying.topK(k), true);
    }
  }

  @Override
  public int[] bottomKIndices(final int k) {
    if (this.scaleFactor > 0) {
      return this.underlying.bottomKIndices(k);
    } else {
      final int[] bottomKIndices = this.underlying.topKIndices(k);
      return bottomKIndices;
    }
  }

  @Override
  public IRandomAccessVector toRandomAccessVector() {
    return new ScaledRandomAccessVector(this.underlying.toRandomAccessVector(), this.scaleFactor);
  }

  @Override
  public double average() {
    return this.underlying.average() * this.scaleFactor;
  }

  @Override
  public double variance() {
    // The factor enters squared because variance is quadratic in the values. For example, variance
    // 3 with factor -2 gives 12, and the sign is lost.
    return this.underlying.variance() * this.scaleFactor * this.scaleFactor;
  }

  @Override
  public double quantileDouble(final double r) {
    // For a non-positive factor, the r quantile of the scaled values is the (1 - r) quantile of
    // the underlying, then scaled. For example, r = 0.9 reads the underlying 0.1 quantile, which
    // becomes the high end after negation.
    if (this.scaleFactor > 0) {
      return this.underlying.quantileDouble(r) * this.scaleFactor;
    } else {
      return this.underlying.quantileDouble(1 - r) * this.scaleFactor;
    }
  }

  @Override
  public int quantileIndex(final double r) {
    // Same mirroring as quantileDouble, but the position is returned as it is, since scaling moves
    // no element.
    if (this.scaleFactor > 0) {
      return this.underlying.quantileIndex(r);
    } else {
      return this.underlying.quantileIndex(1 - r);
    }
  }

  @Override
  public IVector subVector(final int start, final int length) {
    return new ScaledVector(this.underlying.subVector(start, length), this.scaleFactor);
  }

  @Override
  public void copyTo(final double[] dst) {
    // The underlying values are copied first, then the copied slots of dst are scaled in place.
    this.underlying.copyTo(dst);
    // Only the slots the underlying could fill are scaled. For example, a dst of length 5 over 3
    // elements scales slots 0 to 2 and leaves 3 and 4 as they were.
    final int copied = Math.min(dst.length, this.underlying.size());
    for (int i = 0; i < copied; i++) {
      dst[i] *= this.scaleFactor;
    }
  }

  @Override
  public int getBindingId() {
    return BINDING_ID;
  }


  /**
   * Used only for positive factors, where order is preserved, so each value is scaled as it is
   * read from the underlying iterator.
   */
  @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
  private class PositivelyScaledIterator implements IPrimitiveIterator {
    private final IPrimitiveIterator underlyingIterator;

    @Override
    public boolean hasNext() {
      return this.underlyingIterator.hasNext();
    }

    /**
     * Only nextDouble is supported here, since scaled values are doubles.
     */
    @Override
    public int nextInt() {
      throw new UnsupportedOperationException("This method is not available.");
    }

    @Override
    public long nextLong() {
      throw new UnsupportedOperationException("This method is not available.");
    }

    @Override
    public float nextFloat() {
      throw new UnsupportedOperationException("This method is not available.");
    }

    @Override
    public double nextDouble() {
      if (this.hasNext()) {
        return this.underlyingIterator.nextDouble() * ScaledVector.this.scaleFactor;
      } else {
        throw new NoSuchElementException("Cannot access next double in the vector.");
      }
    }

    @Override
    public ITransientVector getUnderlyingArray() {
      final ITransientVector underlyingArray = this.underlyingIterator.getUnderlyingArray();
      if (underlyingArray.getComponentType() == Types.TYPE_DOUBLE) {
        underlyingArray.scale(ScaledVector.this.scaleFactor);
        return underlyingArray;
      } else {
        final ITransientVector underlyingVector = new ArrayDoubleVector(underlyingArray.toDoubleArray());
        underlyingVector.scale(ScaledVector.this.scaleFactor);
        return underlyingVector;
      }
    }
  }

  /**
   * Copies the underlying values, orders them and applies the (non-positive) scale factor up front.
   */
  private class NegativelyScaledIterator implements IPrimitiveIterator {
    /**
     * Scaled values, already in the order nextDouble returns them.
     */
    private final double[] allValues;
    private final int size;
    /**
     * Index of the next value to return. hasNext turns false once it reaches size, which happens
     * at once for an empty input.
     */
    private int currentPosition;

    /**
     * Values are ordered and scaled here so that nextDouble only reads. Example, factor -1: topK
     * takes underlying [1, 2, 3] and yields [-1, -2, -3]; bottomK takes [7, 8, 9], reverses to [9,
     * 8, 7] and yields [-9, -8, -7].
     */
    private NegativelyScaledIterator(final IPrimitiveIterator underlyingIterator, final boolean reverseOrder) {
      final ITransientVector transientVector = underlyingIterator.getUnderlyingArray();
      transientVector.sortInPlace();
      if (reverseOrder) {
        transientVector.reverse();
      }
      this.size = transientVector.size();
      this.allValues = new double[this.size];
      this.currentPosition = 0;
      transientVector.copyTo(this.allValues);
      for (int i = 0; i < this.size; i++) {
        this.allValues[i] *= ScaledVector.this.scaleFactor;
      }
    }

    @Override
    public boolean hasNext() {
      return this.currentPosition < this.size;
    }

    @Override
    public int nextInt() {
      throw new UnsupportedOperationException("This method is not available.");
    }

    @Override
    public long nextLong() {
      throw new UnsupportedOperationException("This method is not available.");
    }

    @Override
    public float nextFloat() {
      throw new UnsupportedOperationException("This method is not available.");
    }

    @Override
    public double nextDouble() {
      if (this.hasNext()) {
        final double value = this.allValues[this.currentPosition];
        this.currentPosition++;
        return value;
      } else {
        throw new NoSuchElementException("Cannot access next double in the vector.");
      }
    }

    @Override
    public ITransientVector getUnderlyingArray() {
      // Built from every value, including those already returned by nextDouble.
      return new ArrayDoubleVector(this.allValues);
    }
  }
}
