/*
 * Applies element-wise operations from a right vector, read as floats, onto a left block vector
 * stored in an ArrayDoubleVector. Each operation acquires a fence from the base binding, converts
 * right to a random-access AVector, checks left's indices from 0 up to right's size, and resolves
 * left's backing block and position. It then turns that position into an int offset and walks
 * right's elements, touching left at offset + i. The fence is released in finally whenever it is
 * non-null, so it is also released when a cast, the index check or the operator throws.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Implementation of {@link IVectorBinding} for {@link ArrayDoubleVector} vector.
 */
public class DirectFloatToArrayBlockDoubleVectorBinding extends AVectorBinding {

  /**
   * Adds right[i] to the left element at block offset lftBlockAddr + i; for example, a left value
   * of 1.0 and a right value of 0.5F leave 1.5.
   */
  @Override
  public void plus(final IVector left, final IVector right) {
    // acquireFence may return null, which is why every finally block below checks for null before
    // calling releaseFence.
    final Object fence = acquireFence();
    try {
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

      // Right's size, not left's, bounds the loop, so checkIndex is run against that range before
      // any block is read or element changed.
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      // The plain getters are tried first; only if validateBlock rejects that pair does the loop
      // switch to the volatile getters. It re-reads both values on each pass, so they are always
      // validated together, and it only exits once a pair passes.
      ArrayDoubleVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      // getBlockPosition turns the long position into the int start offset inside the block, so
      // left's element i is stored at lftBlockAddr + i.
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      for (int i = 0; i < rghtLen; i++) {
        lftBlock.addDouble(lftBlockAddr + i, rght.readFloat(i));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only the positive part of each right value: 3F adds 3.0, while -2.5F is clamped by
   * Math.max to 0 and leaves the element as it was.
   */
  @Override
  public void plusPositiveValues(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      ArrayDoubleVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      for (int i = 0; i < rghtLen; i++) {
        lftBlock.addDouble(lftBlockAddr + i, Math.max(0F, rght.readFloat(i)));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only the negative part of each right value: -3F adds -3.0, while 2F is clamped by
   * Math.min to 0 and adds nothing.
   */
  @Override
  public void plusNegativeValues(
      final IVector left,
      final IVector right
  ) {
    final Object fence = acquireFence();
    try {
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      ArrayDoubleVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      for (int i = 0; i < rghtLen; i++) {
        lftBlock.addDouble(lftBlockAddr + i, Math.min(0F, rght.readFloat(i)));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts by negating each float before addDouble, so a right value of 4F lowers the left
   * element by 4.0.
   */
  @Override
  public void minus(
      final IVector left,
      final IVector right
  ) {
    final Object fence = acquireFence();
    try {
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      ArrayDoubleVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      for (int i = 0; i < rghtLen; i++) {
        lftBlock.addDouble(lftBlockAddr + i, -rght.readFloat(i));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only the positive part: 4F lowers the element by 4.0, while -1F becomes
   * -Math.max(0F, -1F) = -0.0 and leaves it unchanged.
   */
  @Override
  public void minusPositiveValues(
      final IVector left,
      final IVector right
  ) {
    final Object fence = acquireFence();
    try {
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      ArrayDoubleVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      for (int i = 0; i < rghtLen; i++) {
        lftBlock.addDouble(lftBlockAddr + i, -Math.max(0F, rght.readFloat(i)));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only the negative part, which raises the element: -2.5F gives -Math.min(0F, -2.5F) =
   * 2.5 added, while 3F gives -0.0 and leaves it unchanged.
   */
  @Override
  public void minusNegativeValues(
      final IVector left,
      final IVector right
  ) {
    final Object fence = acquireFence();
    try {
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      ArrayDoubleVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      for (int i = 0; i < rghtLen; i++) {
        lftBlock.addDouble(lftBlockAddr + i, -Math.min(0F, rght.readFloat(i)));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Overwrites rather than adds, using writeDouble at each offset; left elements at or beyond
   * right's size are not touched.
   */
  @Override
  public void copyFrom(
      final IVector left,
      final IVector right
  ) {
    final Object fence = acquireFence();
    try {
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      ArrayDoubleVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      for (int i = 0; i < rghtLen; i++) {
        lftBlock.writeDouble(lftBlockAddr + i, rght.readFloat(i));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public boolean equals(final IVector left, final IVector right) {
    return false;
  }

  /**
   * The int, long and float operator variants all throw, so on this binding only applyAsDouble
   * accepts an operator.
   */
  @Override
  public void applyAsInt(final IVector left, final IVector right,
      final IntBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public void applyAsLong(final IVector left, final IVector right,
      final LongBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Fast path: block and position are read once with the plain getters, and the loop runs only if
   * that first pair validates.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void applyAsDouble(
      final IVector left,
      final IVector right,
      final DoubleBinaryOperator operator
  ) {
    final Object fence = acquireFence();
    try {
      final AVector rght = (AVector) right.toRandomAccessVector();
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      final ArrayDoubleVector lftBlock = lft.getBlock();
      final long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        // An invalid pair is handed to the slow path instead of retrying here. It acquires its own
        // fence and repeats the conversion and index check, while this method's fence stays held
        // until its finally runs after the return.
        slowApplyAsDouble(left, right, operator);
        return;
      }

      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      for (int i = 0; i < rghtLen; i++) {
        applyOperation(i, operator, rght, lftBlock, lftBlockAddr);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void applyAsFloat(final IVector left, final IVector right,
      final FloatBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Does the same work as applyAsDouble but spins on the volatile getters until validateBlock
   * accepts a pair, so it never gives up on an invalid first read.
   */
  @SuppressWarnings("unchecked")
  protected void slowApplyAsDouble(
      final IVector left,
      final IVector right,
      final DoubleBinaryOperator operator
  ) {
    final Object fence = acquireFence();
    try {
      final AVector rght = (AVector) right.toRandomAccessVector();
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      ArrayDoubleVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      for (int i = 0; i < rghtLen; i++) {
        applyOperation(i, operator, rght, lftBlock, lftBlockAddr);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Does a read-modify-write of one element: it passes the current double at lftBlockAddr + i and
   * right's float to the operator and writes the result back. With (a, b) -> a * b, a left value
   * of 2.0 and a right value of 1.5F store 3.0. It takes an already resolved block and offset, so
   * callers must validate them first.
   */
  public static void applyOperation(
      final int i,
      final DoubleBinaryOperator operator,
      final IVector rght,
      final ArrayDoubleVector lftBlock,
      final int lftBlockAddr
  ) {
    lftBlock.writeDouble(
        lftBlockAddr + i,
        operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), rght.readFloat(i))
    );
  }
}
