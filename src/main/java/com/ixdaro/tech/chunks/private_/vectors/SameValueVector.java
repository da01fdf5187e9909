/*
 * Base for read-only vectors whose every slot holds one value: it keeps only the size and
 * component type, while each subclass holds the value. Reference counting, collection, sorting and
 * reversing are no-ops because there is no buffer to free and no order to change; bottom-k
 * delegates to top-k and variance is zero. SameValueVectorBinding runs binary operations with such
 * a vector as the constant operand. It reads the value once at index 0 and applies it across the
 * left vector's first size slots, choosing the typed path from the left vector's content type.
 */
package com.ixdaro.tech.chunks.private_.vectors;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.AllocationType;
import com.ixdaro.tech.chunks.api.vectors.IRandomAccessVector;
import com.ixdaro.tech.chunks.api.vectors.ISameValueVector;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AReadOnlyVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.vectors.IInternalVector;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.GenericVectorBinding;
import com.ixdaro.tech.chunks.private_.contributions.VectorBindingUtils;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * Represents a transient vector which values are all identical from one another.
 */
public abstract sealed class SameValueVector extends AReadOnlyVector
		implements ITransientVector, IInternalVector, ISameValueVector
		permits SameIntegerValueVector, SameLongValueVector, SameFloatValueVector, SameDoubleValueVector {

	private static final long serialVersionUID = 60100L;
	/**
	 * Number of slots; no per-slot storage exists, so memory use does not grow with it.
	 */
	final int size;
	final int componentType;

	SameValueVector(int size, int componentType) {
		this.size = size;
		this.componentType = componentType;
	}

	@Override
	public final int size() {
		return this.size;
	}

	@Override
	public final int getComponentType() {
		return this.componentType;
	}

	@Override
	public final void acquireReference() {
		// Nothing to do
	}

	@Override
	public final void releaseReference() {
		// Nothing to do
	}

	@Override
	public final void collect() {
		// Nothing to do
	}

	@Override
	public final ITransientVector sort() {
		// A constant sequence is already ordered, so the same read-only instance is returned
		// instead of a copy.
		return this;
	}

	@Override
	public final void sortInPlace() {
		// Already sorted
	}

	@Override
	public final void reverse() {
		// Nothing to do
	}

	@Override
	public final IPrimitiveIterator bottomK(int k) {
		// Min and max are identical
		return topK(k);
	}

	@Override
	public final int[] bottomKIndices(int k) {
		// Min and max are identical
		return topKIndices(k);
	}

	@Override
	public final double variance() {
		return 0.;
	}

	@Override
	public final int quantileIndex(final double r) {
		// Every index holds the quantile value, so the first slot is reported.
		return 0;
	}

	@Override
	public final int[] topKIndices(final int k) {
		// checkIndex rejects a k larger than size; the result is simply the first k positions,
		// e.g. k = 3 gives {0, 1, 2}, and k = 0 gives an empty array.
		checkIndex(0, k);
		final int[] res = new int[k];
		for (int i = 0; i < k; i++) {
			res[i] = i;
		}
		return res;
	}

	@Override
	public final IRandomAccessVector toRandomAccessVector() {
		return this;
	}

	@Override
	public final AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		// Reports zero for both footprint figures, since the vector owns no buffer.
		return new DefaultMemoryStatistic.Builder().withMemoryFootPrint(0L, 0L)
				.withCreatorClasses(this.getClass())
				.build();
	}

	@Override
	public final AllocationType getAllocation() {
		return AllocationType.DIRECT;
	}

	protected abstract static class ASameValuePrimitiveIterator implements IPrimitiveIterator {

		/**
		 * Remaining element count, decremented by the subclass next method; hasNext relies on it
		 * reaching zero.
		 */
		protected int size;
		protected int componentType;

		protected ASameValuePrimitiveIterator(final int size, final int componentType) {
			this.size = size;
			this.componentType = componentType;
		}

		@Override
		public boolean hasNext() {
			return this.size != 0;
		}

		/**
		 * Each typed next method throws here; a subclass overrides only the one matching its
		 * component type.
		 */
		@Override
		public double nextDouble() {
			throw new UnsupportedOperationException("This method is only available for a SameDoubleValueVector");
		}

		@Override
		public float nextFloat() {
			throw new UnsupportedOperationException("This method is only available for a SameFloatValueVector");
		}

		@Override
		public long nextLong() {
			throw new UnsupportedOperationException("This method is only available for a SameLongValueVector");
		}

		@Override
		public int nextInt() {
			throw new UnsupportedOperationException("This method is only available for a SameIntegerValueVector");
		}
	}

	protected static class SameValueVectorBinding extends GenericVectorBinding {

		private static final String ERROR_MESSAGE = "right vector is expected to be a SameValueVector, was ";
		/**
		 * Single shared instance that the subclasses register in their static initializers.
		 */
		protected static final SameValueVectorBinding BINDING_INSTANCE = new SameValueVectorBinding();

		@Override
		public void plus(final IVector left, final IVector right) {
			// The right vector must be constant; checkIndex makes sure left covers [0, srcLen),
			// and only those slots of left change. The value is read once at index 0 rather than
			// per slot.
			if(right instanceof SameValueVector sameValueVector){
				final int srcLen = right.size();
				checkIndex(left, 0, srcLen);
				switch (Types.getContentType(left.getComponentType())) {
					case 48 -> addInt(left, srcLen, sameValueVector.readInt(0));
					case 80 -> addFloat(left, srcLen, sameValueVector.readFloat(0));
					case 96 -> addDouble(left, srcLen, sameValueVector.readDouble(0));
					case 64 -> addLong(left, srcLen, sameValueVector.readLong(0));
					default -> throw unsupportedTypeException(left.getComponentType());
				}
			}
			else {
				throw new IxdaRoRuntimeException(ERROR_MESSAGE + right.getClass());
			}
		}

		/**
		 * Adds in place through the vector's own add method, one slot at a time; the other three
		 * helpers follow the same pattern for their types.
		 */
		private static void addDouble(final IVector randomAccessVector, final int size, final double value) {
			for (int i = 0; i < size; i++) {
				randomAccessVector.addDouble(i, value);
			}
		}

		private static void addFloat(final IVector randomAccessVector, final int size, final float value) {
			for (int i = 0; i < size; i++) {
				randomAccessVector.addFloat(i, value);
			}
		}

		private static void addLong(final IVector randomAccessVector, final int size, final long value) {
			for (int i = 0; i < size; i++) {
				randomAccessVector.addLong(i, value);
			}
		}

		private static void addInt(final IVector randomAccessVector, final int size, final int value) {
			for (int i = 0; i < size; i++) {
				randomAccessVector.addInt(i, value);
			}
		}

		@Override
		public void plusPositiveValues(final IVector left, final IVector right) {
			if(right instanceof SameValueVector sameValueVector){
				// The sign test goes through readDouble for every component type; a zero value
				// adds nothing, and a negative one leaves left unchanged.
				if (sameValueVector.readDouble(0) > 0) {
					plus(left, right);
				}
			} else {
				throw new IxdaRoRuntimeException(ERROR_MESSAGE + right.getClass());
			}
		}

		@Override
		public void plusNegativeValues(final IVector left, final IVector right) {
			if(right instanceof SameValueVector sameValueVector){
				// Mirror of plusPositiveValues: only a strictly negative value is added, e.g. a
				// value of 3 leaves left untouched.
				if (sameValueVector.readDouble(0) < 0) {
					plus(left, right);
				}
			}
			else {
				throw new IxdaRoRuntimeException(ERROR_MESSAGE + right.getClass());
			}
		}

		@Override
		public void minus(final IVector left, final IVector right) {
			if(right instanceof SameValueVector sameValueVector){
				final int srcLen = right.size();
				checkIndex(left, 0, srcLen);
				switch (Types.getContentType(left.getComponentType())) {
					// Subtraction reuses the add helpers with the negated value, e.g. left {5, 5}
					// minus a constant 2 becomes {3, 3}.
					case 48 -> addInt(left, srcLen, -sameValueVector.readInt(0));
					case 80 -> addFloat(left, srcLen, -sameValueVector.readFloat(0));
					case 96 -> addDouble(left, srcLen, -sameValueVector.readDouble(0));
					case 64 -> addLong(left, srcLen, -sameValueVector.readLong(0));
					default -> throw unsupportedTypeException(left.getComponentType());
				}
			}
			else {
				throw new IxdaRoRuntimeException(ERROR_MESSAGE + right.getClass());
			}
		}

		@Override
		public void minusPositiveValues(final IVector left, final IVector right) {
			if(right instanceof SameValueVector sameValueVector){
				// Only a strictly positive value is subtracted; zero or negative leaves left as it
				// was.
				if (sameValueVector.readDouble(0) > 0) {
					minus(left, right);
				}
			} else {
				throw new IxdaRoRuntimeException(ERROR_MESSAGE + right.getClass());
			}
		}

		@Override
		public void minusNegativeValues(final IVector left, final IVector right) {
			if(right instanceof SameValueVector sameValueVector){
				if (sameValueVector.readDouble(0) < 0) {
					minus(left, right);
				}
			}
			else {
				throw new IxdaRoRuntimeException(ERROR_MESSAGE + right.getClass());
			}
		}

		@Override
		public void copyFrom(final IVector left, final IVector right) {
			// Same dispatch as plus, but each slot of left is overwritten with the value instead
			// of incremented.
			if(right instanceof SameValueVector sameValueVector) {
				final int srcLen = right.size();
				checkIndex(left, 0, srcLen);
				switch (Types.getContentType(left.getComponentType())) {
					case 48 -> {
						final int intValue = sameValueVector.readInt(0);
						for (int i = 0; i < srcLen; i++) {
							left.writeInt(i, intValue);
						}
					}
					case 80 -> {
						final float floatValue = sameValueVector.readFloat(0);
						for (int i = 0; i < srcLen; i++) {
							left.writeFloat(i, floatValue);
						}
					}
					case 96 -> {
						final double doubleValue = sameValueVector.readDouble(0);
						for (int i = 0; i < srcLen; i++) {
							left.writeDouble(i, doubleValue);
						}
					}
					case 64 -> {
						final long longValue = sameValueVector.readLong(0);
						for (int i = 0; i < srcLen; i++) {
							left.writeLong(i, longValue);
						}
					}
					default -> throw unsupportedTypeException(left.getComponentType());
				}
			}
			else {
				throw new IxdaRoRuntimeException(ERROR_MESSAGE + right.getClass());
			}
		}

		@Override
		public boolean equals(final IVector v1, final IVector v2) {
			// Only v1 must be constant; v2 can be any vector, and it counts as equal when it has
			// the same size and component type and every one of its slots holds v1's value.
			if(v1 instanceof SameValueVector sameValueVector) {
				final int lgth = v1.size();
				if (lgth == v2.size() && v1.getComponentType() == v2.getComponentType()) {
					return
						switch (Types.getContentType(v1.getComponentType())) {
							case 48 -> VectorBindingUtils.isFilledWithIntValue(v2, lgth, sameValueVector.readInt(0));
							case 80 -> VectorBindingUtils.isFilledWithFloatValue(v2, lgth, sameValueVector.readFloat(0));
							case 96 ->
								VectorBindingUtils.isFilledWithDoubleValue(v2, lgth, sameValueVector.readDouble(0));
							case 64 -> VectorBindingUtils.isFilledWithLongValue(v2, lgth, sameValueVector.readLong(0));
							default -> throw unsupportedTypeException(v1.getComponentType());
						};
				}
				// A size or component type mismatch answers false without reading any slot.
				return false;
			}
			else {
				throw new IxdaRoRuntimeException("v1 is expected to be a SameValueVector, was " + v1.getClass());
			}
		}

		private static IxdaRoRuntimeException unsupportedTypeException(final int componentType) {
			// Uses the readable type name, not the numeric component type, in the message.
			return new IxdaRoRuntimeException("Unsupported type: " + Types.getTypeString(componentType));
		}
	}
}
