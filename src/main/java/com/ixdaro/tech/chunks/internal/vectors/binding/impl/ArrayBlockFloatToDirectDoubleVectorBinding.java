/*
 * Adds, subtracts, copies or combines the float elements of a block vector into the double
 * elements of a random-access left vector, in place. Every operation casts right to
 * IBlockVector<ArrayFloatVector> and left's random-access view to AVector, and checks the left
 * against the right's length. It then takes a block and position pair, re-reading both through the
 * volatile getters until ABlockVector.validateBlock accepts them. The offset from
 * ABlockVector.getBlockPosition places right element i at that offset plus i in the block, and
 * left element i is read as a double, combined and written back. Only applyAsDouble skips the
 * re-read loop, handing the whole call to slowApplyAsDouble when its first read fails validation.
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
public class ArrayBlockFloatToDirectDoubleVectorBinding extends AVectorBinding {


	/**
	 * Adds each right float, widened to double, to the left element at the same index. The right's
	 * length bounds the loop, so left elements past that length keep their values.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// These casts fix which vectors this binding accepts: a right that is not an IBlockVector,
		// or a left whose random-access view is not an AVector, fails here with
		// ClassCastException.
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
        final AVector lft = (AVector) left.toRandomAccessVector();
        final int rghtLen = rght.size();
        // Checks the left vector against indices 0 up to the right length before any element is
        // written.
        lft.checkIndex(0, rghtLen);

        ArrayFloatVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        // The first block and position are read through the plain getters. Only when validateBlock
        // rejects that pair does the loop re-read both through the volatile getters, spinning with
        // no pause or retry limit until a pair passes.
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        	while (!ABlockVector.validateBlock(
        			rghtBlock = rght.getBlockVolatile(),
        			rghtPosition = rght.getPositionVolatile())
        	) {}
        }

        // getBlockPosition turns the long position into the int offset of the right's first
        // element inside the block.
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        for (int i = 0; i < rghtLen; ++i) {
        	lft.writeDouble(i, lft.readDouble(i) + rghtBlock.readFloat(rghtBlockAddr + i));
        }

	}

	/**
	 * Adds only the positive part of each right value, since Math.max(0F, v) turns negatives into
	 * zero: left [1, 1] plus right [-2, 3] gives [1, 4].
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
        	lft.writeDouble(i, lft.readDouble(i) + Math.max(0F, rghtBlock.readFloat(rghtBlockAddr + i)));
        }

	}

	/**
	 * Adds only the negative part, since Math.min(0F, v) turns positives into zero: left [1, 1]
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
        	lft.writeDouble(i, lft.readDouble(i) + Math.min(0F, rghtBlock.readFloat(rghtBlockAddr + i)));
        }
	}

	/**
	 * Subtracts each right float, widened to double, from the left element at the same index.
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
        	lft.writeDouble(i, lft.readDouble(i) - rghtBlock.readFloat(rghtBlockAddr + i));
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
        	lft.writeDouble(i, lft.readDouble(i) - Math.max(0F, rghtBlock.readFloat(rghtBlockAddr + i)));
        }
	}

	/**
	 * Subtracts only negative right values, which raises the left: left [5, 5] minus right [-2, 3]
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
        	lft.writeDouble(i, lft.readDouble(i) - Math.min(0F, rghtBlock.readFloat(rghtBlockAddr + i)));
        }
	}

	/**
	 * Overwrites the first rghtLen left elements with the right floats widened to double, without
	 * reading the old left values.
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
        	lft.writeDouble(i, rghtBlock.readFloat(rghtBlockAddr + i));
        }
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * This binding offers no int, long or float combination, so these methods throw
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
    
	/**
	 * Optimistic path: it reads the block and position once and, if they validate, runs the
	 * operator without the re-read loop. A failed check hands the whole operation to
	 * slowApplyAsDouble, which repeats the casts, the length check and the reads from scratch.
	 */
	@Override
    public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    	final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
        final AVector lft = (AVector) left.toRandomAccessVector();
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayFloatVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        	slowApplyAsDouble(left, right, operator);
            return;
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        for (int i = 0; i < rghtLen; ++i) {
        	applyOperation(i, operator, rghtBlock, rghtBlockAddr, lft);
        }
    }

	@Override
    public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    	throw new UnsupportedOperationException("This method is not implemented for this class "
                + getClass().getName());
    }

	/**
     * Safe version of applyAsDouble. Used when applyAsDouble abort with optimistic lock, reading old data
     */
    protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    	final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
        final AVector lft = (AVector) left.toRandomAccessVector();
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayFloatVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        // Unlike applyAsDouble, this path waits for a valid block and position pair instead of
        // giving up.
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
     * Both apply paths use this method. It passes left element i as a double and the right float
     * at rghtBlockAddr + i to the operator, in that order, then stores the result at left index i.
     * With (a, b) -> a * b, left 2.0 and right 1.5f give 3.0.
     */
    public static void applyOperation(int i, DoubleBinaryOperator operator,
    		ArrayFloatVector rghtBlock, int rghtBlockAddr, IVector lft) {
    	lft.writeDouble(i, operator.applyAsDouble(
    			lft.readDouble(i),
    			rghtBlock.readFloat(rghtBlockAddr + i))
    	);
    }

}
