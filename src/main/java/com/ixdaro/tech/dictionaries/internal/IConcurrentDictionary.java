package com.ixdaro.tech.dictionaries.internal;

import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.private_.impl.IDictionaryAction;

/**
 * A writable dictionary that several threads can map keys into at once.
 *
 * @param <K> the type of the keys
 */
public interface IConcurrentDictionary<K> extends IWritableDictionary<K> {

	/**
	 * Gives the position of the key, adding it when new.
	 *
	 * @param key the key
	 * @param mappingAction run when the key is added, may be null
	 * @param existingKeyAction run when the key was already there, may be null
	 * @return the position of the key
	 */
	long map(K key, IDictionaryAction<K> mappingAction, IDictionaryAction<K> existingKeyAction);

	@Override
	default boolean supportConcurrentWrites() {
		return true;
	}
}
