package com.ixdaro.tech.arrow.internal.read.record.vector;

import com.ixdaro.tech.arrow.internal.read.record.ArrowVectorReader;
import com.ixdaro.tech.chunks.api.vectors.IVector;

import org.apache.arrow.vector.ValueVector;
import org.apache.arrow.vector.complex.ListVector;

/**
 * {@link ArrowVectorReader} for {@link ListVector}.
 *
 * For each position in the ListVector, an IVector is read and returned.
 *
 * @param <InnerT>
 *            type of the vector underlying the ListVector
 */
public abstract class AArrayArrowVectorReader<InnerT extends ValueVector>
		extends
			ArrowVectorReader {

	/** The list vector that is read. */
	protected final ListVector vector;

	/** The underlying vector. */
	protected final InnerT innerVector;

	/**
	 * Constructor.
	 *
	 * @param vector
	 *            list vector from which to read
	 * @param innerVector
	 *            vector underlying the ListVector
	 */
	protected AArrayArrowVectorReader(final ListVector vector, final InnerT innerVector) {
		this.vector = vector;
		this.innerVector = innerVector;
	}

	@Override
	protected ListVector getUnderlyingVector() {
		return this.vector;
	}

	@Override
	public IVector read(final int position) {
		// The start and end offsets of this list entry in the inner vector are end-exclusive.
		final int first = this.vector.getElementStartIndex(position);
		final int last = this.vector.getElementEndIndex(position);
		// For example, start 4 and end 7 give size 3, covering inner positions 4, 5 and 6. An
		// empty list gives size 0.
		final int size = last - first;
		// Subclasses read the inner vector from first for size elements.
		return this.createVector(first, size);
	}

	/**
	 * Creates a Vector containing the values from the {@link ListVector} starting at the <code>first</code>
	 * position and whose <code>size</code> is equal to the given <code>size</code>.
	 *
	 * @param first
	 *            first position to read in the ListVector
	 * @param size
	 *            size of the wanted vector.
	 * @return the required vector.
	 */
	protected abstract IVector createVector(final int first, final int size);

}
