/*
 * Mirrors the integer binding for a block-backed vector whose blocks are ArrayLongVector: right
 * elements are still read with readInt and widened to long before being added to or written into
 * the block. Each operation follows the same sequence of fence, random-access conversion of right,
 * range check on left, a block and position pair accepted by validateBlock (retrying through the
 * volatile getters), and addressing at block offset plus i. Of the operator methods only
 * applyAsLong does work; the others throw, and equals returns false without reading either vector.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayLongVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class DirectIntegerToArrayBlockLongVectorBinding extends AVectorBinding {
	@Override
	public void plus(final IVector left, final IVector right) {
		Object fence = this.acquireFence();
		try{
			final AVector rght = (AVector)right.toRandomAccessVector();
			// Unchecked cast: left must be a block vector over ArrayLongVector, otherwise a
			// ClassCastException is raised before any write.
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>)left;
			int rghtLen = rght.size();
			// The range check spans start 0 and the right-hand length and happens before the block
			// is touched.
			lft.checkIndex(0, rghtLen);
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// Plain reads first; if the pair does not validate, the volatile getters are reread
			// until validateBlock accepts them together.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// The block offset is an int, so element i is addressed as offset plus i; with offset
			// 8 and three right elements, offsets 8, 9 and 10 change.
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// The int read from right is widened to long for addLong, so the accumulated value
				// uses the block's long range.
				lftBlock.addLong(lftBlockAddr + i, rght.readInt(i));
			}
		}finally {
			if(fence!=null){
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		Object fence = this.acquireFence();
		try{
			final AVector rght = (AVector)right.toRandomAccessVector();
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>)left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Negative right values contribute 0: right {5, -3} adds 5 and 0.
				lftBlock.addLong(lftBlockAddr + i, Math.max(0, rght.readInt(i)));
			}
		}finally {
			if(fence!=null){
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		Object fence = this.acquireFence();
		try{
			final AVector rght = (AVector)right.toRandomAccessVector();
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>)left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Only negative right values take effect: right {5, -3} adds 0 and -3.
				lftBlock.addLong(lftBlockAddr + i, Math.min(0, rght.readInt(i)));
			}
		}finally {
			if(fence!=null){
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public void minus(final IVector left, final IVector right) {
		Object fence = this.acquireFence();
		try{
			final AVector rght = (AVector)right.toRandomAccessVector();
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>)left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Negation happens in int before widening, so Integer.MIN_VALUE is added as
				// -2147483648 rather than its positive counterpart.
				lftBlock.addLong(lftBlockAddr + i, -rght.readInt(i));
			}
		}finally {
			if(fence!=null){
				this.releaseFence(fence);
			}
		}

	}

	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		Object fence = this.acquireFence();
		try{
			final AVector rght = (AVector)right.toRandomAccessVector();
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>)left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Only positive right values are subtracted: right {5, -3} adds -5 and 0.
				lftBlock.addLong(lftBlockAddr + i, -Math.max(0, rght.readInt(i)));
			}
		}finally {
			if(fence!=null){
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		Object fence = this.acquireFence();
		try{
			final AVector rght = (AVector)right.toRandomAccessVector();
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>)left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Only negative right values are subtracted: right {5, -3} adds 0 and 3; the
				// negation is done in int before widening.
				lftBlock.addLong(lftBlockAddr + i, -Math.min(0, rght.readInt(i)));
			}
		}finally {
			if(fence!=null){
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public void copyFrom(final IVector left, final IVector right) {
		Object fence = this.acquireFence();
		try{
			final AVector rght = (AVector)right.toRandomAccessVector();
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>)left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Overwrites with the widened int value, so -7 in right becomes -7 in the long
				// block.
				lftBlock.writeLong(lftBlockAddr + i, rght.readInt(i));
			}
		}finally {
			if(fence!=null){
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(final IVector left, final IVector right) {
		// Returns false for every pair of arguments; no fence is taken and neither vector is read.
		return false;
	}

	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		// This binding accepts only long operators; the int, double and float variants throw
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
	}

	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		Object fence = this.acquireFence();
		try{
			final AVector rght = (AVector)right.toRandomAccessVector();
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>)left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// A failed first validation hands over to slowApplyAsLong, which takes its own fence
			// and retries; this method's fence is still released by the finally after the return.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsLong(left, right, operator);
				return;
			}
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rght, lftBlock, lftBlockAddr);
			}
		}finally {
			if(fence!=null){
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
	}

	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
	}

	/**
	 * Retrying path for applyAsLong: same setup as the other operations, spinning on the volatile
	 * getters until the block and position pair validates before applying the operator.
	 */
	protected void slowApplyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		Object fence = this.acquireFence();
		try{
			final AVector rght = (AVector)right.toRandomAccessVector();
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>)left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayLongVector lftBlock = lft.getBlock();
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
		}finally {
			if(fence!=null){
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Reads the current long element, passes it as the first operand with the right int widened to
	 * long as the second, and writes the result back; with (a, b) -> a - b, left 10 and right 3,
	 * the element becomes 7.
	 */
	public static void applyOperation(final int i, final LongBinaryOperator operator, final IVector rght, final ArrayLongVector lftBlock, final int lftBlockAddr) {
		lftBlock.writeLong(lftBlockAddr + i, operator.applyAsLong(lftBlock.readLong(lftBlockAddr + i), rght.readInt(i)));
	}
}
