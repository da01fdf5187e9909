package com.ixdaro.tech.chunks.api.vectors;

import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;

import java.io.Serializable;

/**
 * A fixed-size vector of numbers (or objects) whose component type is a
 * {@link com.ixdaro.tech.chunks.api.types.Types} code.
 */
public interface IVector extends Serializable {

	/** Number of components. */
	int size();

	/** {@link com.ixdaro.tech.chunks.api.types.Types} code of the components. */
	int getComponentType();

	/** Id of the vector class in the vector bindings. */
	int getBindingId();

	Object read(int index);

	int readInt(int index);

	long readLong(int index);

	float readFloat(int index);

	double readDouble(int index);

	void write(int index, Object value);

	void writeInt(int index, int value);

	void writeLong(int index, long value);

	void writeFloat(int index, float value);

	void writeDouble(int index, double value);

	void addInt(int index, int addedValue);

	void addLong(int index, long addedValue);

	void addFloat(int index, float addedValue);

	void addDouble(int index, double addedValue);

	/** A random access view of this vector. */
	IRandomAccessVector toRandomAccessVector();

	/** The vector of {@code length} components starting at {@code start}. */
	IVector subVector(int start, int length);

	/** A copy of this vector held on the heap. */
	IVector cloneOnHeap();

	void copyTo(double[] dst);

	void copyTo(float[] dst);

	void copyTo(long[] dst);

	void copyTo(int[] dst);

	void copyFrom(double[] src);

	void copyFrom(float[] src);

	void copyFrom(long[] src);

	void copyFrom(int[] src);

	/** Copies the components of another vector into this one. */
	void copyFrom(IVector src);

	double[] toDoubleArray();

	float[] toFloatArray();

	long[] toLongArray();

	int[] toIntArray();

	/** Adds the components of {@code v} to this vector. */
	void plus(IVector v);

	/** Adds the positive components of {@code v} to this vector. */
	void plusPositiveValues(IVector v);

	/** Adds the negative components of {@code v} to this vector. */
	void plusNegativeValues(IVector v);

	/** Subtracts the components of {@code v} from this vector. */
	void minus(IVector v);

	void minusPositiveValues(IVector v);

	void minusNegativeValues(IVector v);

	/** A sorted copy of this vector. */
	ITransientVector sort();

	/** The k greatest components, greatest first. */
	IPrimitiveIterator topK(int k);

	int[] topKIndices(int k);

	/** The k lowest components, lowest first. */
	IPrimitiveIterator bottomK(int k);

	int[] bottomKIndices(int k);

	double quantileDouble(double r);

	float quantileFloat(double r);

	long quantileLong(double r);

	int quantileInt(double r);

	/** Index of the component at quantile {@code r}. */
	int quantileIndex(double r);

	double average();

	double variance();

	double sumDouble();

	float sumFloat();

	long sumLong();

	int sumInt();
}
