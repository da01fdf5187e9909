package com.ixdaro.database.internal;

import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Class to extract an {@link IInternalDatabase} from an {@link IDatabase} using reflection.
 */
public class BackdoorGetter {

	private BackdoorGetter() {
		// Class with only static methods
	}

	/**
	 * Extracts and returns the {@link IInternalDatabase} referenced by a plugging database by calling its method
	 * annotated with {@link Backdoor}.
	 *
	 * @param userDatabase to unwrap
	 *
	 * @return the referenced {@link IInternalDatabase}
	 * @throws IllegalStateException if the plugging database is not compatible with this method.
	 */
	public static IInternalDatabase access(final IDatabase userDatabase) {
		// An internal database is returned as it is, with no reflection.
		if (userDatabase instanceof IInternalDatabase internalDatabase) {
			return internalDatabase;
		}

		// Only methods declared by the runtime class itself are searched; inherited methods are
		// ignored.
		final List<Method> methods = Arrays.stream(userDatabase.getClass().getDeclaredMethods())
				.filter(m -> m.isAnnotationPresent(Backdoor.class))
				.toList();
		if (methods.isEmpty()) {
			throw new IllegalStateException("No method");
		}
		// Exactly one annotated method is required; zero or several throw IllegalStateException.
		if (methods.size() == 1) {
			final Method method = methods.get(0);
			// This is needed for non-public methods such as the package-private
			// DatabaseAdapter.getUnderlying.
			if (!method.trySetAccessible()) {
				throw new IllegalStateException("Cannot make method " + method
						+ " accessible to extract the private database.");
			}
			// check the return type and its parameters
			final MethodHandle handle = checkMethodType(method);
			try {
				// invokeExact requires the exact type (IDatabase)IInternalDatabase, which asType
				// in checkMethodType provides.
				return (IInternalDatabase) handle.invokeExact(userDatabase);
			} catch (final Throwable e) {
				throw new IxdaRoRuntimeException(e);
			}
		}
		throw new IllegalStateException("Too many methods");
	}

	private static MethodHandle checkMethodType(final Method method) {
		final MethodType wantedType = MethodType.methodType(
				IInternalDatabase.class,
				IDatabase.class
		);
		final MethodHandle handle;
		try {
			handle = MethodHandles.lookup().unreflect(method);
		} catch (final IllegalAccessException e) {
			throw new IxdaRoRuntimeException(e);
		}
		if (!IInternalDatabase.class.isAssignableFrom(handle.type().returnType())) {
			throw new IllegalStateException(
					"Backdoored method " + method
							+ " should return an IInternalDatabase"
			);
		}
		// An unreflected instance method takes its receiver as the first parameter, so an instance
		// method without arguments has exactly one parameter, and zero parameters means static.
		if (handle.type().parameterCount() > 1) {
			throw new IllegalStateException(
					"Backdoored method "
							+ method
							+ " should not have parameters"
			);
		}
		if (handle.type().parameterCount() == 0) {
			throw new IllegalStateException(
					"Backdoored method "
							+ method
							+ " should not be static"
			);
		}
		return handle.asType(wantedType);
	}

}
