package com.ixdaro.tech.jdbc.internal.read;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.sql.Array;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;

/** Utility class to perform conversions on arrays retrieved via JDBC. */
public class JdbcReaderUtils {

	/**
	 * Used when getObjectArrayVector receives a primitive array; that array's class is appended.
	 */
	static final String INVALID_CLASS_ERROR =
			"Content of the array should be of type Object[], but found ";

	private JdbcReaderUtils() {
		// Nothing to do here
	}

	/** Enumeration to specify the behavior when encountering an array with only {@code null}s. */
	public enum ArrayWithOnlyNullBehavior {
		/** Indicates that an exception should be thrown. */
		THROW,
		/**
		 * Indicates that an array with only {@code null}s is equivalent to a {@code null} array. In other
		 * words, the whole array will be reduced to a {@code null} scalar.
		 */
		RETURN_NULL
	}

	/**
	 * Retrieves the content of the {@link Array} as a double vector.
	 *
	 * @param jdbcArray the array whose vector representation is required
	 * @param arrayWithOnlyNullBehavior the behavior to adopt when encountering an array with only
	 *     {@code null}s
	 * @return the vector representation of the array
	 * @throws SQLException if any error occurs while retrieving the {@link Array} content
	 */
	public static IVector getDoubleArrayVector(
			Array jdbcArray, ArrayWithOnlyNullBehavior arrayWithOnlyNullBehavior)
			throws SQLException {
		// getArray is called once; its result is either a boxed Object[] or a primitive array, and
		// getVector picks the matching reader.
		return getVector(
				jdbcArray.getArray(),
				boxedValues -> ArrayVectorUtils.doubleVector(objectArrayToDoubleArray(boxedValues)),
				primitiveArray -> ArrayVectorUtils.doubleVector((double[]) primitiveArray),
				arrayWithOnlyNullBehavior);
	}

	/**
	 * Retrieves the content of the {@link Array} as a float vector.
	 *
	 * @param jdbcArray the array whose vector representation is required
	 * @param arrayWithOnlyNullBehavior the behavior to adopt when encountering an array with only
	 *     {@code null}s
	 * @return the vector representation of the array
	 * @throws SQLException if any error occurs while retrieving the {@link Array} content
	 */
	public static IVector getFloatArrayVector(
			Array jdbcArray, ArrayWithOnlyNullBehavior arrayWithOnlyNullBehavior)
			throws SQLException {
		return getVector(
				jdbcArray.getArray(),
				boxedValues -> ArrayVectorUtils.floatVector(objectArrayToFloatArray(boxedValues)),
				primitiveArray -> ArrayVectorUtils.floatVector((float[]) primitiveArray),
				arrayWithOnlyNullBehavior);
	}

	/**
	 * Retrieves the content of the {@link Array} as a int vector.
	 *
	 * @param jdbcArray the array whose vector representation is required
	 * @param arrayWithOnlyNullBehavior the behavior to adopt when encountering an array with only
	 *     {@code null}s
	 * @return the vector representation of the array
	 * @throws SQLException if any error occurs while retrieving the {@link Array} content
	 */
	public static IVector getIntArrayVector(
			Array jdbcArray, ArrayWithOnlyNullBehavior arrayWithOnlyNullBehavior)
			throws SQLException {
		return getVector(
				jdbcArray.getArray(),
				boxedValues -> ArrayVectorUtils.intVector(objectArrayToIntArray(boxedValues)),
				primitiveArray -> ArrayVectorUtils.intVector((int[]) primitiveArray),
				arrayWithOnlyNullBehavior);
	}

	/**
	 * Retrieves the content of the {@link Array} as a long vector.
	 *
	 * @param jdbcArray the array whose vector representation is required
	 * @param arrayWithOnlyNullBehavior the behavior to adopt when encountering an array with only
	 *     {@code null}s
	 * @return the vector representation of the array
	 * @throws SQLException if any error occurs while retrieving the {@link Array} content
	 */
	public static IVector getLongArrayVector(
			Array jdbcArray, ArrayWithOnlyNullBehavior arrayWithOnlyNullBehavior)
			throws SQLException {
		return getVector(
				jdbcArray.getArray(),
				boxedValues -> ArrayVectorUtils.longVector(objectArrayToLongArray(boxedValues)),
				primitiveArray -> ArrayVectorUtils.longVector((long[]) primitiveArray),
				arrayWithOnlyNullBehavior);
	}

	/**
	 * Retrieves the content of the {@link Array} as an object vector.
	 *
	 * @param jdbcArray the array whose vector representation is required
	 * @return the vector representation of the array
	 * @throws SQLException if any error occurs while retrieving the {@link Array} content
	 */
	public static IVector getObjectArrayVector(Array jdbcArray) throws SQLException {
		// Primitive arrays are rejected because objectVector needs an Object[]; THROW means no
		// all-null check, so null-filled arrays are kept.
		return getVector(
				jdbcArray.getArray(),
				ArrayVectorUtils::objectVector,
				primitiveArray -> {
					throw new IxdaRoRuntimeException(
							INVALID_CLASS_ERROR + primitiveArray.getClass());
				},
				ArrayWithOnlyNullBehavior.THROW);
	}

	/**
	 * Dispatches on the runtime array type: Object[] goes through the all-null check then the
	 * boxed reader; anything else goes to the primitive reader, whose cast throws
	 * ClassCastException if the element type differs.
	 */
	private static IVector getVector(
			Object jdbcValue,
			Function<Object[], IVector> objectArrayReader,
			Function<Object, IVector> primitiveArrayReader,
			ArrayWithOnlyNullBehavior arrayWithOnlyNullBehavior) {
		if (jdbcValue instanceof Object[]) {
			final Object[] objectArray = (Object[]) jdbcValue;
			// if JDBC array only contains nulls
			if (arrayWithOnlyNullBehavior == ArrayWithOnlyNullBehavior.RETURN_NULL
					&& fullOfNulls(objectArray)) {
				// With RETURN_NULL, [null, null] gives null, [] gives an empty vector, and [1,
				// null] continues to the boxed reader.
				return null;
			}

			// For the numeric readers every element must be a non-null Number; objectVector
			// accepts any elements.
			return objectArrayReader.apply(objectArray);
		} else {
			// Otherwise it is a primitive array
			return primitiveArrayReader.apply(jdbcValue);
		}
	}

	/**
	 * Precondition: every element is a non-null Number, otherwise unboxing or the cast throws.
	 * Example: Integer 7 becomes 7.0.
	 */
	private static double[] objectArrayToDoubleArray(final Object[] objectArray) {
		final double[] primitiveArray = new double[objectArray.length];
		// Arrays typed as Number[] are read without a cast on each element
		if (objectArray instanceof Number[]) {
			final Number[] boxedValues = (Number[]) objectArray;
			for (int i = 0; i < objectArray.length; i++) {
				primitiveArray[i] = boxedValues[i].doubleValue();
			}
		} else {
			// This path casts each element to Number, so a String element throws
			// ClassCastException.
			for (int i = 0; i < primitiveArray.length; i++) {
				primitiveArray[i] = ((Number) objectArray[i]).doubleValue();
			}
		}
		return primitiveArray;
	}

	/**
	 * Same rules as the double conversion; floatValue may round, so a Double 0.1 becomes the
	 * nearest float.
	 */
	private static float[] objectArrayToFloatArray(final Object[] objectArray) {
		final float[] primitiveArray = new float[objectArray.length];
		// Arrays typed as Number[] are read without a cast on each element
		if (objectArray instanceof Number[]) {
			final Number[] boxedValues = (Number[]) objectArray;
			for (int i = 0; i < objectArray.length; i++) {
				primitiveArray[i] = boxedValues[i].floatValue();
			}
		} else {
			for (int i = 0; i < primitiveArray.length; i++) {
				primitiveArray[i] = ((Number) objectArray[i]).floatValue();
			}
		}
		return primitiveArray;
	}

	/**
	 * intValue narrows: a Double 3.9 becomes 3 and a Long 4294967297 (2^32 + 1) becomes 1.
	 */
	private static int[] objectArrayToIntArray(final Object[] objectArray) {
		final int[] primitiveArray = new int[objectArray.length];
		// Arrays typed as Number[] are read without a cast on each element
		if (objectArray instanceof Number[]) {
			final Number[] boxedValues = (Number[]) objectArray;
			for (int i = 0; i < objectArray.length; i++) {
				primitiveArray[i] = boxedValues[i].intValue();
			}
		} else {
			for (int i = 0; i < primitiveArray.length; i++) {
				primitiveArray[i] = ((Number) objectArray[i]).intValue();
			}
		}
		return primitiveArray;
	}

	/**
	 * longValue drops fractions: a value of 2.5 becomes 2; integral values within long range stay
	 * exact.
	 */
	private static long[] objectArrayToLongArray(final Object[] objectArray) {
		final long[] primitiveArray = new long[objectArray.length];
		// Arrays typed as Number[] are read without a cast on each element
		if (objectArray instanceof Number[]) {
			final Number[] boxedValues = (Number[]) objectArray;
			for (int i = 0; i < objectArray.length; i++) {
				primitiveArray[i] = boxedValues[i].longValue();
			}
		} else {
			for (int i = 0; i < primitiveArray.length; i++) {
				primitiveArray[i] = ((Number) objectArray[i]).longValue();
			}
		}
		return primitiveArray;
	}

	/**
	 * An empty array is not full of nulls, so with RETURN_NULL it still yields an empty vector
	 * instead of null.
	 */
	private static boolean fullOfNulls(final Object[] objectArray) {
		return objectArray.length > 0 && Arrays.stream(objectArray).allMatch(Objects::isNull);
	}
}
