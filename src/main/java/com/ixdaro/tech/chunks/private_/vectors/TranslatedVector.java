/*
 * Presents another IVector with a constant added to every element, read-only, and reports every
 * element as a double. Adding a constant never changes the order of elements, so sort, topK,
 * bottomK, their index variants, quantileIndex and variance go straight to the underlying vector,
 * and only value results are shifted. The nested random-access and transient subclasses keep those
 * capabilities of the underlying. An inner iterator shifts each top or bottom k value as it is
 * read.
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
 * An IVector which translates an underlying IVector by a constant.
 */
public class TranslatedVector extends ADelegateReadOnlyVector {

  /**
   * Transient view returned by sort(). It is also random-access through
   * TranslatedRandomAccessVector, and its mutating calls act on the underlying transient vector.
   */
  protected static class TranslatedTransientVector
      extends TranslatedRandomAccessVector
      implements ITransientVector {
    private static final long serialVersionUID = 60109L;

    public TranslatedTransientVector(final ITransientVector underlying, final double scaleFactor) {
      super(underlying, scaleFactor);
    }

    /**
     * No reverse is needed, unlike the scaled case: ascending underlying values stay ascending
     * after the same constant is added.
     */
    @Override
    public void sortInPlace() {
      ((ITransientVector) this.underlying).sortInPlace();
    }

    @Override
    public void reverse() {
      ((ITransientVector) this.underlying).reverse();
    }
  }

  protected static class TranslatedRandomAccessVector
      extends TranslatedVector implements IRandomAccessVector {

    private static final long serialVersionUID = 60109L;

    public TranslatedRandomAccessVector(final IRandomAccessVector underlying, final double scaleFactor) {
      super(underlying, scaleFactor);
    }

    /**
     * Keeps slices random-access, carrying the same constant.
     */
    @Override
    public IRandomAccessVector subVector(final int start, final int length) {
      return new TranslatedRandomAccessVector(((IRandomAccessVector) this.underlying).subVector(start, length), this.translationFactor);
    }
  }

  private static final long serialVersionUID = 60109L;

  /**
   * Registered at class initialisation. The nested subclasses inherit getBindingId and report this
   * id.
   */
  private static final int BINDING_ID = VectorBindings.addVectorClass(TranslatedVector.class);

  /**
   * Constant added to every element; its sign makes no difference to ordering.
   */
  @Getter
  final double translationFactor;

  public TranslatedVector(final IVector underlying, final double translationFactor) {
    super(underlying);
    this.translationFactor = translationFactor;
  }

  @Override
  public final int getComponentType() {
    // Always double, since every read passes through Number.doubleValue before the addition.
    return Types.TYPE_DOUBLE;
  }

  @Override
  public Double read(final int position) {
    final Number n = (Number) this.underlying.read(position);
    return n.doubleValue() + this.translationFactor;
  }

  @Override
  public double readDouble(final int position) {
    return this.read(position);
  }

  @Override
  public ITransientVector sort() {
    return new TranslatedTransientVector(this.underlying.sort(), this.translationFactor);
  }

  @Override
  public IPrimitiveIterator topK(final int k) {
    return new TranslatedIterator(this.underlying.topK(k));
  }

  @Override
  public int[] topKIndices(final int k) {
    // The largest values keep their positions after translation, so indices are passed through
    // unchanged; the same holds for bottomKIndices and quantileIndex.
    return this.underlying.topKIndices(k);
  }

  @Override
  public IPrimitiveIterator bottomK(final int k) {
    return new TranslatedIterator(this.underlying.bottomK(k));
  }

  @Override
  public int[] bottomKIndices(final int k) {
    return this.underlying.bottomKIndices(k);
  }

  @Override
  public IRandomAccessVector toRandomAccessVector() {
    return new TranslatedRandomAccessVector(this.underlying.toRandomAccessVector(), this.translationFactor);
  }

  @Override
  public double average() {
    // Example: underlying [1, 2, 3] with constant 10 reads as [11, 12, 13], so the average 2
    // becomes 12.
    return this.underlying.average() + this.translationFactor;
  }

  @Override
  public double variance() {
    // Shifting every value by the same amount leaves each deviation from the average unchanged, so
    // [1, 2, 3] and [11, 12, 13] have equal variance.
    return this.underlying.variance();
  }

  @Override
  public double quantileDouble(final double r) {
    // Translation keeps ranks, so the r quantile is the underlying's r quantile plus the constant,
    // with no mirroring.
    return this.underlying.quantileDouble(r) + this.translationFactor;
  }

  @Override
  public int quantileIndex(final double r) {
    return this.underlying.quantileIndex(r);
  }

  @Override
  public IVector subVector(final int start, final int length) {
    return new TranslatedVector(this.underlying.subVector(start, length), this.translationFactor);
  }

  @Override
  public void copyTo(final double[] dst) {
    // The underlying values are copied first, then the constant is added to every copied slot.
    this.underlying.copyTo(dst);
    // Only the slots the underlying could fill are shifted; slots past its size keep their
    // previous contents.
    final int copied = Math.min(dst.length, this.underlying.size());
    for (int i = 0; i < copied; i++) {
      dst[i] += this.translationFactor;
    }
  }

  @Override
  public int getBindingId() {
    return BINDING_ID;
  }


  /**
   * Wraps the underlying top or bottom k iterator, keeps its order and adds the constant to each
   * value as it is read.
   */
  @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
  private class TranslatedIterator implements IPrimitiveIterator {
    private final IPrimitiveIterator underlyingIterator;

    @Override
    public boolean hasNext() {
      return this.underlyingIterator.hasNext();
    }

    /**
     * Only nextDouble is supported here, as shifted values are doubles.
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
        return this.underlyingIterator.nextDouble() + TranslatedVector.this.translationFactor;
      } else {
        throw new NoSuchElementException("Cannot access next double in the vector.");
      }
    }

    @Override
    public ITransientVector getUnderlyingArray() {
      // A double vector from the underlying iterator is translated in place and returned. Other
      // component types are first copied into an ArrayDoubleVector, so the shifted values are held
      // as doubles.
      final ITransientVector underlyingArray = this.underlyingIterator.getUnderlyingArray();
      if (underlyingArray.getComponentType() == Types.TYPE_DOUBLE) {
        underlyingArray.translate(TranslatedVector.this.translationFactor);
        return underlyingArray;
      } else {
        final ITransientVector underlyingVector = new ArrayDoubleVector(underlyingArray.toDoubleArray());
        underlyingVector.translate(TranslatedVector.this.translationFactor);
        return underlyingVector;
      }
    }
  }
}
