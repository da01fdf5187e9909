/*
 * Wraps another internal vector and forwards size, component type, reference counting, collection,
 * allocation and memory statistics to it. hashCode, average and cloneOnHeap are computed here from
 * the values read back, so subclasses that override the read methods see their transformed values
 * used. hashCode and average read through toRandomAccessVector, which subclasses may override.
 * Each numeric method switches on the content type of the component type, handles the int, long,
 * float and double cases, and rejects any other type with IllegalArgumentException.
 */
package com.ixdaro.tech.chunks.internal.vectors.impl;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.AllocationType;
import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IRandomAccessVector;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AReadOnlyVector;
import com.ixdaro.tech.chunks.internal.vectors.IDelegateVector;
import com.ixdaro.tech.chunks.internal.vectors.IInternalVector;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * Simple delegate pattern over {@link AReadOnlyVector AReadOnlyVectors}, also computing
 * average and hashcode for number vectors.
 *
 */
public abstract class ADelegateReadOnlyVector extends AReadOnlyVector implements IDelegateVector, IInternalVector {

  /** Serial version UID. */
  private static final long serialVersionUID = 60104L;

  /**
   * The underlying vector that should delegate method calls.
   */
  protected final IInternalVector underlying;

  /**
   * Only IInternalVector inputs are accepted, because later calls such as getMemoryStatistic and
   * collect need that interface. A null argument fails the instanceof test and then throws
   * NullPointerException when its class name is read.
   */
  protected ADelegateReadOnlyVector(IVector underlying) {
    if (underlying instanceof IInternalVector) {
      this.underlying = (IInternalVector) underlying;
    } else {
      throw new IxdaRoRuntimeException("Wrapped vector must implement "
          + IInternalVector.class.getSimpleName()
          + ". The input is of type "
          + underlying.getClass().getSimpleName());
    }
  }

  @Override
  public int size() {
    return this.underlying.size();
  }

  @Override
  public int getComponentType() {
    return this.underlying.getComponentType();
  }

  /**
   * Reference counting is forwarded, so the wrapper and the wrapped vector share one count.
   */
  @Override
  public void acquireReference() {
    this.underlying.acquireReference();
  }

  @Override
  public void releaseReference() {
    this.underlying.releaseReference();
  }

  @Override
  public void collect() {
    this.underlying.collect();
  }

  @Override
  public IVector getUnderlying() {
    return this.underlying;
  }

  /**
   * Reports the wrapped vector's statistic as its only child and records the concrete wrapper
   * class as the creator.
   */
  @Override
  public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    return new DefaultMemoryStatistic.Builder()
        .withChild(AMemoryStatistic.checkType(
            this.underlying.getMemoryStatistic(blockIdsCollector)))
        .withCreatorClasses(getClass())
        .build();
  }

  /**
   * Materialises the values as read through this vector into a new array vector of the same
   * numeric kind. For example, a float wrapper yields floatVector(toFloatArray()).
   */
  @Override
  public IVector cloneOnHeap() {
    ITransientVector vector;
    switch (Types.getContentType(getComponentType())) {
      case 96: // double
        vector = ArrayVectorUtils.doubleVector(toDoubleArray());
        break;
      case 80: // float
        vector = ArrayVectorUtils.floatVector(toFloatArray());
        break;
      case 64: // long
        vector = ArrayVectorUtils.longVector(toLongArray());
        break;
      case 48: // int
        vector = ArrayVectorUtils.intVector(toIntArray());
        break;
      default:
        throw illegalType();
    }
    return vector;
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o);
  }

  /**
   * Folds each element hash as result = 31 * result + val, starting from 0, so an empty vector
   * hashes to 0. For ints [1, 2] the result is 31 * 1 + 2 = 33. Doubles and longs use their boxed
   * hashCode, and floats use floatToIntBits.
   */
  @Override
  public int hashCode() {
    IRandomAccessVector v = toRandomAccessVector();
    int size = size();
    int result = 0;
    int val;
    switch (Types.getContentType(getComponentType())) {
      case 96: // double
        for (int i = 0; i < size; i++) {
          double dval = v.readDouble(i);
          //noinspection UnboxingImmediatelyAfterBoxing
          val = Double.valueOf(dval).hashCode();
          result = 31 * result + val;
        }
        break;
      case 80: // float
        for (int i = 0; i < size; i++) {
          float fval = v.readFloat(i);
          val = Float.floatToIntBits(fval);
          result = 31 * result + val;
        }
        break;
      case 64: // long
        for (int i = 0; i < size; i++) {
          long lval = v.readLong(i);
          //noinspection UnboxingImmediatelyAfterBoxing
          val = Long.valueOf(lval).hashCode();
          result = 31 * result + val;
        }
        break;
      case 48: // int
        for (int i = 0; i < size; i++) {
          int ival = v.readInt(i);
          result = 31 * result + ival;
        }
        break;
      default:
        throw illegalType();
    }
    return result;
  }

  @Override
  public double average() {
    IRandomAccessVector v = toRandomAccessVector();
    int size = size();
    double sum = 0;
    switch (Types.getContentType(getComponentType())) {
      case 96: // double
        for (int i = 0; i < size; i++) {
          double val = v.readDouble(i);
          sum += val;
        }
        break;
      case 80: // float
        for (int i = 0; i < size; i++) {
          float val = v.readFloat(i);
          sum += val;
        }
        break;
      case 64: // long
        for (int i = 0; i < size; i++) {
          long val = v.readLong(i);
          sum += val;
        }
        break;
      case 48: // int
        for (int i = 0; i < size; i++) {
          int val = v.readInt(i);
          sum += val;
        }
        break;
      default:
        throw illegalType();
    }
    return sum / size();
  }

  @Override
  public AllocationType getAllocation() {
    return this.underlying.getAllocation();
  }

  /**
   * Only builds the exception; each caller throws it from its default branch.
   */
  private IllegalArgumentException illegalType() {
    return new IllegalArgumentException(
        getClass().getSimpleName()
            + " can only wrap number vectors, but type was"
            + Types.getTypeString(underlying.getComponentType())
    );
  }
}
