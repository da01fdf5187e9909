package com.ixdaro.tech.chunks.api.vectors;

/** A vector held on the heap only for a computation, which may be modified in place. */
public interface ITransientVector extends IRandomAccessVector {

	/** Sorts the components in place (ascending). */
	void sortInPlace();

	/** Reverses the order of the components in place. */
	void reverse();

	void scale(double v);

	void scale(float v);

	void scale(long v);

	void scale(int v);

	void translate(double v);

	void translate(float v);

	void translate(long v);

	void translate(int v);
}
