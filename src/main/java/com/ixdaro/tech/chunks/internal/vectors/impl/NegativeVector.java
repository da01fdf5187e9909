package com.ixdaro.tech.chunks.internal.vectors.impl;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IRandomAccessVector;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.GenericVectorBinding;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;
import com.ixdaro.tech.chunks.private_.contributions.VectorBindingUtils;

/**
 * A wrapper class implementing Field operations for a vector. All {@link #read(int)} and
 * plus/minus(Object/IVector) methods are delegated to the wrapped vector but only negative
 * values are kept, other values being returned as zero.
 *
 * This can be used for example with {@link #sum()} to get the sum of negative values. {@link
 * Vectors}.
 *
 */
public class NegativeVector extends ADelegateReadOnlyVector {

  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 60104L;

  /**
   * Corresponding binding id.
   */
  protected static final int BINDING_ID;

  static {
    // Runs once at class load: registers the class to get the id returned by getBindingId and
    // attaches NegativeVectorBinding for vector arithmetic.
    BINDING_ID = VectorBindings.addVectorClass(NegativeVector.class);
    VectorBindingUtils.addUnidirectionalBindings(
        NegativeVector.class,
        NegativeVectorBinding.BINDING_INSTANCE
    );
  }

  /**
   * Constructor for an {@link NegativeVector} wrapping a {@link
   * com.ixdaro.tech.chunks.api.vectors.IVector}. Should not be instantiated directly outside of this
   * library.
   *
   * @param underlying the wrapped number vector
   */
  public NegativeVector(IVector underlying) {
    super(underlying);
    switch (Types.getContentType(underlying.getComponentType())) {
      case 96: // double
      case 80: // float
      case 64: // long
      case 48: // int
        break;
      default:
        throw new IllegalArgumentException(
            "Negative vectors can only wrap number vectors, was " + underlying);
    }
  }

  /**
   * Values below zero are kept; zero, positive values and NaN all read as zero, boxed in this
   * vector's own number type.
   */
  @Override
  public Object read(int position) {
    Number v = (Number) this.underlying.read(position);
    if (v.doubleValue() < 0) {
      return v;
    } else {
      return getObjectZero();
    }
  }

  @Override
  public double readDouble(int position) {
    double v = this.underlying.readDouble(position);
    if (v < 0) {
      return v;
    } else {
      return 0;
    }
  }

  @Override
  public float readFloat(int position) {
    float v = this.underlying.readFloat(position);
    if (v < 0) {
      return v;
    } else {
      return 0;
    }
  }

  @Override
  public long readLong(int position) {
    long v = this.underlying.readLong(position);
    if (v < 0) {
      return v;
    } else {
      return 0;
    }
  }

  @Override
  public int readInt(int position) {
    int v = this.underlying.readInt(position);
    if (v < 0) {
      return v;
    } else {
      return 0;
    }
  }

  /**
   * The wrapped vector fills dst first; copied entries above zero are then overwritten, and the
   * other entries stay as they are.
   */
  @Override
  public void copyTo(double[] dst) {
    this.underlying.copyTo(dst);
    for (int i = 0; i < Math.min(dst.length, size()); i++) {
      if (dst[i] > 0) {
        dst[i] = 0;
      }
    }
  }

  @Override
  public void copyTo(float[] dst) {
    this.underlying.copyTo(dst);
    for (int i = 0; i < Math.min(dst.length, size()); i++) {
      if (dst[i] > 0) {
        dst[i] = 0;
      }
    }
  }

  @Override
  public void copyTo(long[] dst) {
    this.underlying.copyTo(dst);
    for (int i = 0; i < Math.min(dst.length, size()); i++) {
      if (dst[i] > 0) {
        dst[i] = 0;
      }
    }
  }

  @Override
  public void copyTo(int[] dst) {
    this.underlying.copyTo(dst);
    for (int i = 0; i < Math.min(dst.length, size()); i++) {
      if (dst[i] > 0) {
        dst[i] = 0;
      }
    }
  }

  /**
   * Clamping with min(x, 0) keeps order, so sorting the wrapped vector and clamping the result is
   * the same as sorting the clamped values.
   */
  @Override
  public ITransientVector sort() {
    return new NegativeTransientVector(this.underlying.sort());
  }

  @Override
  public IPrimitiveIterator topK(int k) {
    return new NegativePrimitiveIterator(this.underlying.topK(k));
  }

  /**
   * Indices come straight from the wrapped vector; they point to the same positions here. Among
   * entries clamped to zero, ties follow the wrapped vector's order.
   */
  @Override
  public int[] topKIndices(int k) {
    return this.underlying.topKIndices(k);
  }

  @Override
  public IPrimitiveIterator bottomK(int k) {
    return new NegativePrimitiveIterator(this.underlying.bottomK(k));
  }

  @Override
  public int[] bottomKIndices(int k) {
    return this.underlying.bottomKIndices(k);
  }

  @Override
  public IRandomAccessVector toRandomAccessVector() {
    return new NegativeRandomAccessVector(this.underlying.toRandomAccessVector());
  }

  /**
   * Same formula as the average of squares minus the squared average. For example underlying [-2,
   * 3] reads as [-2, 0]: norm 4, mean -1, 4 / 2 - 1 = 1.
   */
  @Override
  public double variance() {
    double average = average();
    return Vectors.squaredEuclideanNorm(this) / size() - average * average;
  }

  /**
   * Clamping keeps order, so the quantile of the clamped values is the clamped quantile of the
   * wrapped vector. For example an underlying quantile of 5 gives 0.
   */
  @Override
  public double quantileDouble(double r) {
    double q = this.underlying.quantileDouble(r);
    if (q < 0) {
      return q;
    } else {
      return 0;
    }
  }

  @Override
  public float quantileFloat(double r) {
    float q = this.underlying.quantileFloat(r);
    if (q < 0) {
      return q;
    } else {
      return 0;
    }
  }

  @Override
  public long quantileLong(double r) {
    long q = this.underlying.quantileLong(r);
    if (q < 0) {
      return q;
    } else {
      return 0;
    }
  }

  @Override
  public int quantileInt(double r) {
    int q = this.underlying.quantileInt(r);
    if (q < 0) {
      return q;
    } else {
      return 0;
    }
  }

  /**
   * Clamping keeps order, so the quantile position of the wrapped vector is also a quantile
   * position here.
   */
  @Override
  public int quantileIndex(double r) {
    return this.underlying.quantileIndex(r);
  }

  @Override
  public IVector subVector(int start, int length) {
    return new NegativeVector(this.underlying.subVector(start, length));
  }

  @Override
  public int getBindingId() {
    return BINDING_ID;
  }

  /**
   * Returns zero boxed according to the component type of this vector.
   *
   * @return a Number with value zero
   */
  protected Object getObjectZero() {
    // Zero is boxed in the same wrapper type the wrapped vector would return, so read always gives
    // one Number type. The throw is reachable only for non-number types, which the constructor
    // rejects.
    switch (Types.getContentType(getComponentType())) {
      case 96: // double
        return 0.0;
      case 80: // float
        return 0.0F;
      case 64: // long
        return 0L;
      case 48: // int
        return 0;
    }

    throw new IllegalArgumentException("Negative vectors can only wrap number vectors, was"
                                           + this.underlying);
  }

  /**
   * Binding for {@link NegativeVector}.
   */
  public static class NegativeVectorBinding extends GenericVectorBinding {

    /**
     * The singleton.
     */
    protected static final NegativeVectorBinding BINDING_INSTANCE = new NegativeVectorBinding();

    protected NegativeVectorBinding() {
      super();
    }

    /**
     * left += min(right, 0) is the same as adding only the negative values of the wrapped vector.
     */
    @Override
    public void plus(IVector left, IVector right) {
      // right is assumed to be a NegativeVector
      left.plusNegativeValues(((NegativeVector) right).underlying);
    }

    /**
     * Every value read here is zero or negative, so positive values add nothing.
     */
    @Override
    public void plusPositiveValues(IVector left, IVector right) {
      // nothing, there are no positive values
    }

    @Override
    public void plusNegativeValues(IVector left, IVector right) {
      // right is assumed to be a NegativeVector
      left.plusNegativeValues(((NegativeVector) right).underlying);
    }

    /**
     * left -= min(right, 0) is the same as subtracting only the negative values of the wrapped
     * vector.
     */
    @Override
    public void minus(IVector left, IVector right) {
      // right is assumed to be a NegativeVector
      left.minusNegativeValues(((NegativeVector) right).underlying);
    }

    @Override
    public void minusPositiveValues(IVector left, IVector right) {
      // nothing, there are no positive values
    }

    @Override
    public void minusNegativeValues(IVector left, IVector right) {
      // right is assumed to be a NegativeVector
      left.minusNegativeValues(((NegativeVector) right).underlying);
    }

  }

  /**
   * Wrapper for {@link IPrimitiveIterator}.
   */
  protected static class NegativePrimitiveIterator implements IPrimitiveIterator {

    /**
     * The underlying.
     */
    protected final IPrimitiveIterator underlying;

    /**
     * Constructor.
     */
    public NegativePrimitiveIterator(IPrimitiveIterator underlying) {
      this.underlying = underlying;
    }

    @Override
    public boolean hasNext() {
      return this.underlying.hasNext();
    }

    /**
     * Each value is clamped on the way out, matching readInt and the other readers of the
     * enclosing vector.
     */
    @Override
    public int nextInt() {
      int value = this.underlying.nextInt();
      return value < 0 ? value : 0;
    }

    @Override
    public long nextLong() {
      long value = this.underlying.nextLong();
      return value < 0 ? value : 0;
    }

    @Override
    public float nextFloat() {
      float value = this.underlying.nextFloat();
      return value < 0 ? value : 0;
    }

    @Override
    public double nextDouble() {
      double value = this.underlying.nextDouble();
      return value < 0 ? value : 0;
    }

    /**
     * The array view is wrapped too, so it shows the same clamped values as the iterator.
     */
    @Override
    public ITransientVector getUnderlyingArray() {
      return new NegativeTransientVector(this.underlying.getUnderlyingArray());
    }

  }

  /**
   * An implementation of {@link NegativeVector} for {@link IRandomAccessVector}.
   */
  protected static class NegativeRandomAccessVector
      extends NegativeVector
      implements IRandomAccessVector {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 60104L;

    public NegativeRandomAccessVector(IRandomAccessVector underlying) {
      super(underlying);
    }

    // for correct static type only
    @Override
    public IRandomAccessVector subVector(int start, int length) {
      return new NegativeRandomAccessVector(((IRandomAccessVector) this.underlying).subVector(start, length));
    }

  }

  /**
   * An implementation of {@link NegativeVector} for {@link ITransientVector}.
   */
  protected static class NegativeTransientVector extends NegativeVector implements ITransientVector {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 60104L;

    public NegativeTransientVector(ITransientVector underlying) {
      super(underlying);
    }

    /**
     * Sorting the wrapped vector keeps this view sorted, since clamping keeps order.
     */
    @Override
    public void sortInPlace() {
      ((ITransientVector) this.underlying).sortInPlace();
    }

    @Override
    public void reverse() {
      ((ITransientVector) this.underlying).reverse();
    }

    // for correct static type only
    @Override
    public IRandomAccessVector subVector(int start, int length) {
      return new NegativeRandomAccessVector(((IRandomAccessVector) this.underlying).subVector(start, length));
    }

  }
}
