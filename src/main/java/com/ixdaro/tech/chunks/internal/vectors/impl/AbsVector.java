package com.ixdaro.tech.chunks.internal.vectors.impl;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IRandomAccessVector;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.GenericVectorBinding;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;
import com.ixdaro.tech.chunks.private_.contributions.VectorBindingUtils;

/**
 * A wrapper class implementing Field operations for a vector. All {@link #read(int)} and
 * plus/minus(Object/IVector) methods are delegated to the wrapped vector but values are returned
 * with their absolute value.
 *
 * This can be used for example with {@link #sum()} to get the sum of absolute values. {@link
 * Vectors}
 *
 */
public class AbsVector extends ADelegateReadOnlyVector {

  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 50801L;

  /**
   * Corresponding binding id.
   */
  protected static final int BINDING_ID;

  static {
    BINDING_ID = VectorBindings.addVectorClass(AbsVector.class);
    VectorBindingUtils.addUnidirectionalBindings(AbsVector.class, AbsVectorBinding.BINDING_INSTANCE);
  }

  /**
   * Constructor for an {@link com.ixdaro.tech.chunks.internal.vectors.impl.AbsVector} wrapping a {@link
   * com.ixdaro.tech.chunks.api.vectors.IVector}. Should not be instantiated directly
   * outside of this library.
   *
   * @param underlying the wrapped number vector
   */
  public AbsVector(IVector underlying) {
    // The superclass check runs first, so a vector that is not an IInternalVector fails before the
    // number-type check.
    super(underlying);
    switch (Types.getContentType(underlying.getComponentType())) {
      case 48: // int
      case 64: // long
      case 80: // float
      case 96: // double
        break;
      default:
        throw new IllegalArgumentException(
            "Abs vectors can only wrap number vectors, was " + underlying);
    }
  }

  /**
   * The sign test goes through doubleValue; a negative value is negated and boxed in this vector's
   * own number type. -0.0 passes the test and is returned unchanged.
   */
  @Override
  public Object read(int position) {
    Number n = (Number) this.underlying.read(position);
    if (n.doubleValue() >= 0) {
      return n;
    } else {
      return getOppositeObject(n);
    }
  }

  @Override
  public double readDouble(int position) {
    return Math.abs(this.underlying.readDouble(position));
  }

  @Override
  public float readFloat(int position) {
    return Math.abs(this.underlying.readFloat(position));
  }

  @Override
  public long readLong(int position) {
    return Math.abs(this.underlying.readLong(position));
  }

  /**
   * Math.abs(Integer.MIN_VALUE) is still Integer.MIN_VALUE; the same holds for Long.MIN_VALUE in
   * readLong.
   */
  @Override
  public int readInt(int position) {
    return Math.abs(this.underlying.readInt(position));
  }

  /**
   * Negates a boxed number according to the component type of this vector.
   *
   * @return the opposite of the given number, boxed
   */
  protected Object getOppositeObject(Number n) {
    switch (Types.getContentType(getComponentType())) {
      case 96: // double
        return -n.doubleValue();
      case 80: // float
        return -n.floatValue();
      case 64: // long
        return -n.longValue();
      case 48: // int
        return -n.intValue();
    }

    throw new IllegalArgumentException("Abs vectors can only wrap number vectors, was "
                                           + this.underlying);
  }

  /**
   * Copies the absolute values into a new array vector, so sorting, top/bottom-k and quantiles
   * below rank absolute values. Indices from the copy match positions in this vector.
   */
  protected ITransientVector cloneAsTransient() {
    switch (Types.getContentType(this.underlying.getComponentType())) {
      case 80: { // float
        return ArrayVectorUtils.floatVector(toFloatArray());
      }
      case 96: { // double
        return ArrayVectorUtils.doubleVector(toDoubleArray());
      }
      case 64: { // long
        return ArrayVectorUtils.longVector(toLongArray());
      }
      case 48: { // int
        return ArrayVectorUtils.intVector(toIntArray());
      }
      default:
        throw new IllegalStateException(
            "Underlying structures should be a number vector, was " + this.underlying);
    }
  }

  @Override
  public ITransientVector sort() {
    ITransientVector res = cloneAsTransient();
    res.sortInPlace();
    return res;
  }

  @Override
  public IPrimitiveIterator topK(int k) {
    return cloneAsTransient().topK(k);
  }

  @Override
  public int[] topKIndices(int k) {
    return cloneAsTransient().topKIndices(k);
  }

  @Override
  public IPrimitiveIterator bottomK(int k) {
    return cloneAsTransient().bottomK(k);
  }

  @Override
  public int[] bottomKIndices(int k) {
    return cloneAsTransient().bottomKIndices(k);
  }

  @Override
  public IRandomAccessVector toRandomAccessVector() {
    return new AbsRandomAccessVector(this.underlying.toRandomAccessVector());
  }

  /**
   * Variance as mean of squares minus squared mean. For example underlying [-1, 3] reads as [1,
   * 3]: norm 10, 10 / 2 - 2 * 2 = 1.
   */
  @Override
  public double variance() {
    double average = average();
    return Vectors.squaredEuclideanNorm(this) / size() - average * average;
  }

  @Override
  public double quantileDouble(double r) {
    return cloneAsTransient().quantileDouble(r);
  }

  @Override
  public float quantileFloat(double r) {
    return cloneAsTransient().quantileFloat(r);
  }

  @Override
  public long quantileLong(double r) {
    return cloneAsTransient().quantileLong(r);
  }

  @Override
  public int quantileInt(double r) {
    return cloneAsTransient().quantileInt(r);
  }

  @Override
  public int quantileIndex(double r) {
    return cloneAsTransient().quantileIndex(r);
  }

  /**
   * The sub-range is taken on the wrapped vector and wrapped again, so absolute values still
   * apply.
   */
  @Override
  public IVector subVector(int start, int length) {
    return new AbsVector(this.underlying.subVector(start, length));
  }

  /**
   * The wrapped vector fills dst first, then negative entries are flipped in place over the copied
   * slots.
   */
  @Override
  public void copyTo(double[] dst) {
    this.underlying.copyTo(dst);
    for (int i = 0; i < Math.min(dst.length, size()); i++) {
      if (dst[i] < 0) {
        dst[i] = -dst[i];
      }
    }
  }

  @Override
  public void copyTo(float[] dst) {
    this.underlying.copyTo(dst);
    for (int i = 0; i < Math.min(dst.length, size()); i++) {
      if (dst[i] < 0) {
        dst[i] = -dst[i];
      }
    }
  }

  @Override
  public void copyTo(long[] dst) {
    this.underlying.copyTo(dst);
    for (int i = 0; i < Math.min(dst.length, size()); i++) {
      if (dst[i] < 0) {
        dst[i] = -dst[i];
      }
    }
  }

  @Override
  public void copyTo(int[] dst) {
    this.underlying.copyTo(dst);
    for (int i = 0; i < Math.min(dst.length, size()); i++) {
      if (dst[i] < 0) {
        dst[i] = -dst[i];
      }
    }
  }

  @Override
  public int getBindingId() {
    return BINDING_ID;
  }

  /**
   * Binding for {@link AbsVector}.
   */
  protected static class AbsVectorBinding extends GenericVectorBinding {

    /**
     * The singleton.
     */
    protected static final AbsVectorBinding BINDING_INSTANCE = new AbsVectorBinding();

    /**
     * left += |right| is done as adding the positive values of the wrapped vector and subtracting
     * its negative ones. For example [2, -3] adds 2, then subtracts -3.
     */
    @Override
    public void plus(IVector left, IVector right) {
      // right is assumed to be an AbsVector
      left.plusPositiveValues(((AbsVector) right).underlying);
      left.minusNegativeValues(((AbsVector) right).underlying);
    }

    /**
     * Every value read here is non-negative, so adding only positive values is the same as a full
     * plus.
     */
    @Override
    public void plusPositiveValues(IVector left, IVector right) {
      // right is assumed to be an AbsVector
      plus(left, right);
    }

    @Override
    public void plusNegativeValues(IVector left, IVector right) {
      // nothing, all values are positive already
    }

    /**
     * left -= |right|: positive values of the wrapped vector are subtracted and negative ones
     * added back.
     */
    @Override
    public void minus(IVector left, IVector right) {
      // right is assumed to be an AbsVector
      left.minusPositiveValues(((AbsVector) right).underlying);
      left.plusNegativeValues(((AbsVector) right).underlying);
    }

    @Override
    public void minusPositiveValues(IVector left, IVector right) {
      minus(left, right);
    }

    @Override
    public void minusNegativeValues(IVector left, IVector right) {
      // nothing, all values are positive already
    }

  }

  /**
   * An implementation of {@link AbsVector} for {@link IRandomAccessVector}.
   */
  protected static class AbsRandomAccessVector extends AbsVector implements IRandomAccessVector {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 50801L;

    public AbsRandomAccessVector(IRandomAccessVector underlying) {
      super(underlying);
    }

    // for correct static type only
    @Override
    public IRandomAccessVector subVector(int start, int length) {
      // The cast holds because the constructor only accepts an IRandomAccessVector.
      return new AbsRandomAccessVector(((IRandomAccessVector) this.underlying).subVector(start, length));
    }

  }
}
