package com.ixdaro.database.datastore.private_.structure;

import java.util.function.Supplier;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
public class LazyResource<T> {

	/**
	 * Resource represented by this instance.
	 */
	protected T resource;
	
	/**
	 * Flag to signify if lazy initialization has been done.
	 */
	protected boolean initialized = false;
	
	/**
	 * Synchronized so the builder runs at most once per instance. A null result still counts as
	 * initialized and is returned from then on.
	 */
	public synchronized T getOrCreate(Supplier<T> builder) {
		if (initialized)
			return resource;
		
		T newResource = builder.get();
		resource = newResource;
		initialized = true;

		return newResource;
	}
}
