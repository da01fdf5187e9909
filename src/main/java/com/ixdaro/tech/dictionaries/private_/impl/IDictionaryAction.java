package com.ixdaro.tech.dictionaries.private_.impl;

/**
 * An action run by a concurrent dictionary when it maps a key.
 *
 * @param <K> the type of the keys
 */
@FunctionalInterface
public interface IDictionaryAction<K> {

	/**
	 * @param key the mapped key
	 * @param position its position in the dictionary
	 */
	void apply(K key, int position);
}
