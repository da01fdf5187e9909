/*
 * Applies element-wise add, subtract, copy, compare and int-operator updates from any vector into
 * a block-backed vector, writing straight into its ArrayIntegerVector block. Each operation takes
 * a fence from the base class, converts the right operand to a random-access AVector, range-checks
 * the left vector, then obtains a block and position pair that ABlockVector.validateBlock accepts,
 * rereading through the volatile getters until it does. The position is turned into an in-block
 * offset, and right element i lands at that offset plus i. Left is the only vector modified; right
 * is only read through readInt.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayIntegerVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class DirectIntegerToArrayBlockIntegerVectorBinding extends AVectorBinding {
	@Override
	public void plus(final IVector left, final IVector right) {
		// The fence may be null, so the finally block releases it only when one was returned;
		// exceptions from the casts or the range check below still pass through that finally.
		Object fence = this.acquireFence();
		try{
			// Right is read only through readInt on its random-access form, so any IVector whose
			// toRandomAccessVector returns an AVector can serve as the source.
			final AVector rght = (AVector)right.toRandomAccessVector();
			// Unchecked cast: left must be a block vector whose blocks are ArrayIntegerVector,
			// otherwise a ClassCastException is raised before anything is written.
			final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>)left;
			int rghtLen = rght.size();
			// The range check covers start 0 and the full right-hand length and runs before any
			// element of left is touched.
			lft.checkIndex(0, rghtLen);
			// Plain reads are tried first; only when the block and position do not validate as a
			// pair does the loop below switch to the volatile getters and spin until a consistent
			// pair is seen.
			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// Example: if the position maps to offset 40 and right has 3 elements, offsets 40, 41
			// and 42 of the block are updated; left elements past the right-hand length are
			// untouched.
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Each right element is added in place to the matching block element; an empty
				// right vector leads to no writes.
				lftBlock.addInt(lftBlockAddr + i, rght.readInt(i));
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
			final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>)left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Negative right values contribute nothing: right {5, -3, 0} adds 5, 0 and 0.
				lftBlock.addInt(lftBlockAddr + i, Math.max(0, rght.readInt(i)));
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
			final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>)left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Only negative right values take effect: right {5, -3, 0} adds 0, -3 and 0.
				lftBlock.addInt(lftBlockAddr + i, Math.min(0, rght.readInt(i)));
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
			final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>)left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Negation is int arithmetic, so Integer.MIN_VALUE negates to itself and is added
				// unchanged.
				lftBlock.addInt(lftBlockAddr + i, -rght.readInt(i));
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
			final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>)left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Only positive right values are subtracted: right {5, -3, 0} adds -5, 0 and 0.
				lftBlock.addInt(lftBlockAddr + i, -Math.max(0, rght.readInt(i)));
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
			final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>)left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Only negative right values are subtracted: right {5, -3, 0} adds 0, 3 and 0; for
				// Integer.MIN_VALUE the negation in int yields Integer.MIN_VALUE again.
				lftBlock.addInt(lftBlockAddr + i, -Math.min(0, rght.readInt(i)));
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
			final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>)left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Overwrites rather than adds, so the first rghtLen elements of left end up equal
				// to right regardless of their prior values.
				lftBlock.writeInt(lftBlockAddr + i, rght.readInt(i));
			}
		}finally {
			if(fence!=null){
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(final IVector left, final IVector right) {
		Object fence = this.acquireFence();
		try{
			// Sizes are compared before any conversion or cast, so vectors of different length
			// return false without touching the block; two empty vectors reach the loop with zero
			// iterations and compare equal.
			if(right.size()!=left.size()){
				return false;
			}
			final AVector rght = (AVector)right.toRandomAccessVector();
			final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>)left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Returns false at the first differing element; the finally still releases the
				// fence on this early return.
				if(rght.readInt(i)!=lftBlock.readInt(lftBlockAddr + i)){
					return false;
				}
			}
			return true;
		}finally {
			if(fence!=null){
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		Object fence = this.acquireFence();
		try{
			final AVector rght = (AVector)right.toRandomAccessVector();
			final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>)left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// Here a failed first validation does not spin in place: it delegates to
			// slowApplyAsInt, which takes its own fence and redoes conversion, range check and the
			// retry loop, while this method's fence is released by the finally after the return.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsInt(left, right, operator);
				return;
			}
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// The operator is called once per element in index order, so a stateful operator
				// sees elements 0 to rghtLen-1 in sequence.
				applyOperation(i, operator, rght, lftBlock, lftBlockAddr);
			}
		}finally {
			if(fence!=null){
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		// This binding accepts only int operators; the long, double and float variants throw
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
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
	 * Retrying path for applyAsInt: same steps as the other operations, spinning on the volatile
	 * getters until the block and position pair validates.
	 */
	protected void slowApplyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		Object fence = this.acquireFence();
		try{
			final AVector rght = (AVector)right.toRandomAccessVector();
			final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>)left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayIntegerVector lftBlock = lft.getBlock();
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
	 * Reads the current left element, calls the operator with the left value first and the right
	 * value second, and writes the result back; with (a, b) -> a * b, left 4 and right 3, the
	 * element becomes 12.
	 */
	public static void applyOperation(final int i, final IntBinaryOperator operator, final IVector rght, final ArrayIntegerVector lftBlock, final int lftBlockAddr) {
		lftBlock.writeInt(lftBlockAddr + i, operator.applyAsInt(lftBlock.readInt(lftBlockAddr + i), rght.readInt(i)));
	}
}
