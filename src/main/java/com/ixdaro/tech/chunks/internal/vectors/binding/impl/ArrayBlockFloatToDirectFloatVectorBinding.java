/*
 * Runs the same element-wise plus, minus, copy and operator steps as the double binding, but reads
 * and writes the left vector's elements as floats, and adds a bitwise equality check. Each method
 * casts right to IBlockVector<ArrayFloatVector> and left's random-access view to AVector, and
 * checks the left against the right's length. It then reads a block and position pair and, while
 * ABlockVector.validateBlock rejects it, re-reads both through the volatile getters. Right element
 * i sits at getBlockPosition(position) plus i in the block and is paired with left element i. Only
 * applyAsFloat tries a single read, falling back to slowApplyAsFloat when that read fails
 * validation.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayFloatVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Implementation of {@link AVectorBinding} to perform multiple operation
 */
public class ArrayBlockFloatToDirectFloatVectorBinding extends AVectorBinding {


	/**
	 * Adds each right float to the left float at the same index. The right's length bounds the
	 * loop, so a longer left keeps its tail unchanged.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// A right that is not an IBlockVector, or a left whose random-access view is not an
		// AVector, fails at these casts with ClassCastException.
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
        final AVector lft = (AVector) left.toRandomAccessVector();
        final int rghtLen = rght.size();
        // Checks the left vector against indices 0 up to the right length before any element is
        // written.
        lft.checkIndex(0, rghtLen);

        ArrayFloatVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        // When the plainly read pair fails validateBlock, both values are re-read through the
        // volatile getters in a loop with no pause or limit until validateBlock accepts them.
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        	while (!ABlockVector.validateBlock(
        			rghtBlock = rght.getBlockVolatile(),
        			rghtPosition = rght.getPositionVolatile())
        	) {}
        }

        // This int offset plus i is where right element i is read inside the block.
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        for (int i = 0; i < rghtLen; ++i) {
        	lft.writeFloat(i, lft.readFloat(i) + rghtBlock.readFloat(rghtBlockAddr + i));
        }

	}

	/**
	 * Only positive right values are added, since Math.max(0F, v) zeroes negatives: left [1, 1]
	 * plus right [-2, 3] gives [1, 4].
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
        final AVector lft = (AVector) left.toRandomAccessVector();
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayFloatVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        	while (!ABlockVector.validateBlock(
        			rghtBlock = rght.getBlockVolatile(),
        			rghtPosition = rght.getPositionVolatile())
        	) {}
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        for (int i = 0; i < rghtLen; ++i) {
        	lft.writeFloat(i, lft.readFloat(i) + Math.max(0F, rghtBlock.readFloat(rghtBlockAddr + i)));
        }

	}

	/**
	 * Only negative right values are added, since Math.min(0F, v) zeroes positives: left [1, 1]
	 * plus right [-2, 3] gives [-1, 1].
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
        final AVector lft = (AVector) left.toRandomAccessVector();
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayFloatVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        	while (!ABlockVector.validateBlock(
        			rghtBlock = rght.getBlockVolatile(),
        			rghtPosition = rght.getPositionVolatile())
        	) {}
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        for (int i = 0; i < rghtLen; ++i) {
        	lft.writeFloat(i, lft.readFloat(i) + Math.min(0F, rghtBlock.readFloat(rghtBlockAddr + i)));
        }
	}

	/**
	 * Subtracts each right float from the left float at the same index.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
        final AVector lft = (AVector) left.toRandomAccessVector();
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayFloatVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        	while (!ABlockVector.validateBlock(
        			rghtBlock = rght.getBlockVolatile(),
        			rghtPosition = rght.getPositionVolatile())
        	) {}
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        for (int i = 0; i < rghtLen; ++i) {
        	lft.writeFloat(i, lft.readFloat(i) - rghtBlock.readFloat(rghtBlockAddr + i));
        }
	}

	/**
	 * Subtracts only positive right values: left [5, 5] minus right [-2, 3] gives [5, 2].
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
        final AVector lft = (AVector) left.toRandomAccessVector();
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayFloatVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        	while (!ABlockVector.validateBlock(
        			rghtBlock = rght.getBlockVolatile(),
        			rghtPosition = rght.getPositionVolatile())
        	) {}
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        for (int i = 0; i < rghtLen; ++i) {
        	lft.writeFloat(i, lft.readFloat(i) - Math.max(0F, rghtBlock.readFloat(rghtBlockAddr + i)));
        }
	}

	/**
	 * Subtracts only negative right values, raising the left: left [5, 5] minus right [-2, 3]
	 * gives [7, 5].
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
        final AVector lft = (AVector) left.toRandomAccessVector();
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayFloatVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        	while (!ABlockVector.validateBlock(
        			rghtBlock = rght.getBlockVolatile(),
        			rghtPosition = rght.getPositionVolatile())
        	) {}
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        for (int i = 0; i < rghtLen; ++i) {
        	lft.writeFloat(i, lft.readFloat(i) - Math.min(0F, rghtBlock.readFloat(rghtBlockAddr + i)));
        }
	}

	/**
	 * Overwrites the first rghtLen left floats with the right's floats, without reading the old
	 * left values.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
        final AVector lft = (AVector) left.toRandomAccessVector();
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayFloatVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        	while (!ABlockVector.validateBlock(
        			rghtBlock = rght.getBlockVolatile(),
        			rghtPosition = rght.getPositionVolatile())
        	) {}
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        for (int i = 0; i < rghtLen; ++i) {
        	lft.writeFloat(i, rghtBlock.readFloat(rghtBlockAddr + i));
        }
	}

	/**
	 * Reports true only when both vectors have the same size and every element pair has the same
	 * float bits.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		// A size mismatch returns false before the casts, so such a call never reaches them.
		if (right.size() != left.size()) return false;
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
        final AVector lft = (AVector) left.toRandomAccessVector();
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayFloatVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        	while (!ABlockVector.validateBlock(
        			rghtBlock = rght.getBlockVolatile(),
        			rghtPosition = rght.getPositionVolatile())
        	) {}
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        for (int i = 0; i < rghtLen; ++i) {
        	// Bit patterns are compared instead of using ==, so a NaN matches any NaN, because
        	// floatToIntBits maps every NaN to one pattern, while 0.0f and -0.0f count as
        	// different. The first mismatch returns false at once.
        	if (Float.floatToIntBits(rghtBlock.readFloat(rghtBlockAddr + i)) != Float.floatToIntBits(lft.readFloat(i))) return false;
        }
        // This is reached only after all rghtLen pairs matched, so two empty vectors compare
        // equal.
        return true;
	}

	/**
	 * This binding offers no int, long or double combination, so these methods throw
	 * UnsupportedOperationException naming the runtime class.
	 */
	@Override
    public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    	throw new UnsupportedOperationException("This method is not implemented for this class "
                + getClass().getName());
    }

    @Override
    public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    	throw new UnsupportedOperationException("This method is not implemented for this class "
                + getClass().getName());
    }
    
	@Override
    public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    	throw new UnsupportedOperationException("This method is not implemented for this class "
                + getClass().getName());
    }

	/**
	 * Optimistic path: it reads the block and position once and, if they validate, applies the
	 * operator directly. On a failed check it returns after slowApplyAsFloat has redone the casts,
	 * the length check, the reads and the loop.
	 */
	@Override
    public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    	final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
        final AVector lft = (AVector) left.toRandomAccessVector();
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayFloatVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        	slowApplyAsFloat(left, right, operator);
            return;
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        for (int i = 0; i < rghtLen; ++i) {
        	applyOperation(i, operator, rghtBlock, rghtBlockAddr, lft);
        }
    }

	/**
     * Safe version of applyAsFloat. Used when applyAsFloat abort with optimistic lock, reading old data
     */
    protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    	final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
        final AVector lft = (AVector) left.toRandomAccessVector();
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayFloatVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        // Unlike applyAsFloat, this path spins on the volatile getters until it holds a valid
        // block and position pair.
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        	while (!ABlockVector.validateBlock(
        			rghtBlock = rght.getBlockVolatile(),
        			rghtPosition = rght.getPositionVolatile())
        	) {}
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        for (int i = 0; i < rghtLen; ++i) {
        	applyOperation(i, operator, rghtBlock, rghtBlockAddr, lft);
        }
    }

    /**
     * Both apply paths use this method. It passes left float i and the right float at
     * rghtBlockAddr + i to the operator, in that order, and writes the result to left index i.
     * With (a, b) -> a - b, left 2.5f and right 1.0f give 1.5f.
     */
    public static void applyOperation(int i, FloatBinaryOperator operator,
    		ArrayFloatVector rghtBlock, int rghtBlockAddr, IVector lft) {
    	lft.writeFloat(i, operator.applyAsFloat(
    			lft.readFloat(i),
    			rghtBlock.readFloat(rghtBlockAddr + i))
    	);
    }

}
