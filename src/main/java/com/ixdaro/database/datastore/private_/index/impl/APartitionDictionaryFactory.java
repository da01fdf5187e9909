/*
 * Creates dictionaries per partition, optionally wrapping each one as a shared concurrent delegate
 * and optionally caching one per partition id in an atomic array that grows by doubling. The
 * concurrency and cache modes must be chosen before the first create, because create sets a flag
 * after which the enable methods throw. Enabling concurrency always enables the cache, so each
 * partition then reuses a single wrapped dictionary. convertToConcurrentDictionaries switches an
 * existing non-concurrent factory over by wrapping dictionaries it is given, after checking they
 * match any cache. Cache access goes through synchronized methods because growth replaces the
 * whole array.
 */
package com.ixdaro.database.datastore.private_.index.impl;

import com.ixdaro.database.datastore.private_.index.IPartitionDictionaryFactory;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.ListUtil;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.IConcurrentDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.SharedDelegateDictionary;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract class APartitionDictionaryFactory implements IPartitionDictionaryFactory {

	/** Whether this factory creates concurrent dictionaries. */
	protected volatile boolean concurrentDic = false;
	/** Whether the cache of dictionaries per partition is enabled. */
	protected volatile boolean hasCache = false;
	/** Whether this factory has already created a dictionary. */
	protected volatile boolean hasCreatedDic = false;
	/**
	 * Initial cache capacity. It doubles whenever a larger partition id has to fit.
	 */
	private static final int INITIAL_LENGTH = 4;
	/**
	 * Indexed by partition id. The array is swapped for a larger one on growth, which is why reads
	 * and writes go through synchronized accessors.
	 */
	protected AtomicReferenceArray<IWritableDictionary<?>> cache;

	@Override
	public void enableConcurrentDictionaries() {
		// Once create has run, switching modes would mix plain dictionaries handed out earlier
		// with concurrent ones created later.
		if(hasCreatedDic) {
			throw new IllegalStateException("You can only tell the factory to create concurrent dictionaries if no dictionary has been created yet.");
		}
		unsafeEnableConcurrentDictionaries();
	}

	@Override
	public boolean isConcurrent() {
		return concurrentDic;
	}

	@Override
	public final synchronized List<IWritableDictionary<?>> convertToConcurrentDictionaries(List<IWritableDictionary<?>> dictionaries) {
		// If a cache exists it must match the list exactly. Slots below the list size must equal
		// the given entries and slots beyond it must be null. For example, with a cache of length
		// 4 and a list of 3, a non-null cache[3] throws.
		final int length = dictionaries.size();
		if(concurrentDic) {
			throw new IllegalStateException("The factory already creates concurrent dictionaries.");
		}
		if(hasCache) {
			if(cache.length() < length) {
				throw new IllegalArgumentException("The existing cache must have the same size than the provided dictionaries.");
			}
			for (int partitionId = 0; partitionId < cache.length(); partitionId++) {
				final IWritableDictionary<?> dic = cache.get(partitionId);
				final IWritableDictionary<?> provided = partitionId < length ? dictionaries.get(partitionId) : null;
				if(!Objects.equals(dic, provided)) {
					throw new IllegalArgumentException("The cached dictionaries cannot be different than the provided dictionaries.");
				}
			}
			// The existing cache is kept, since its entries are about to be overwritten with their
			// concurrent wrappers.
			concurrentDic = true;
		} else {
			// Without a cache this creates a fresh empty one of length 4.
			unsafeEnableConcurrentDictionaries();
		}
		// Grows the cache so index length-1 fits. An empty list gives -1, which leaves it
		// unchanged.
		maintainSize(length - 1);
		List<IWritableDictionary<?>> concurrentDictionaries = ListUtil.createList(length);
		for (int partitionId = 0; partitionId < length; partitionId++) {
			final IWritableDictionary<?> dic = dictionaries.get(partitionId);
			// Null entries are not wrapped, and their cache slots are left untouched.
			if(null != dic) {
				// toConcurrent throws for a dictionary that is already concurrent, so every
				// non-null input must be a plain dictionary.
				final IConcurrentDictionary<?> concurrentDictionary = toConcurrent(dic);
				setCache(partitionId, concurrentDictionary);
				concurrentDictionaries.set(partitionId, concurrentDictionary);
			}
		}
		return concurrentDictionaries;
	}

	private void unsafeEnableConcurrentDictionaries() {
		concurrentDic = true;
		// This always allocates a new array, dropping any entries the cache held before.
		unsafeEnableCache();
	}

	@Override
	public void enableCache() {
		if(hasCreatedDic) {
			throw new IllegalStateException("You can only tell the factory to useg cache if no dictionary has been created yet.");
		}
		unsafeEnableCache();
	}

	private void unsafeEnableCache() {
		this.hasCache = true;
		this.initializeCache(INITIAL_LENGTH);
	}

	private void initializeCache(int length) {
		this.cache = new AtomicReferenceArray<>(length);
	}

	@Override
	public IWritableDictionary<?> create(final int partitionId) {
		// The flag is set before anything else, so the enable methods reject mode changes from the
		// first create on.
		hasCreatedDic = true;
		if(hasCache) {
			// With the cache enabled, repeated calls for the same partition id return the same
			// dictionary.
			return getOrCreate(partitionId);
		} else {
			return createDictionary();
		}
	}

	private IWritableDictionary<?> createDictionary() {
		IWritableDictionary<?> dic = createNewDictionary();
		return concurrentDic ? toConcurrent(dic) : dic;
	}

	private IConcurrentDictionary<?> toConcurrent(final IWritableDictionary<?> dictionary) {
		// Order of checks: mode first, then null, then already-concurrent input.
		if(!concurrentDic) {
			throw new IllegalStateException("This factory is not supposed to create concurrent dictionaries.");
		}
		if(null == dictionary) {
			throw new NullPointerException("The provided dictionary cannot be null.");
		}
		if(dictionary instanceof IConcurrentDictionary) {
			throw new IllegalArgumentException("The provided dictionary cannot already be concurrent.");
		}
		return SharedDelegateDictionary.share(dictionary);
	}

	/**
	 * Creates a new dictionary.
	 *
	 * @return A new dictionary.
	 */
	protected abstract IWritableDictionary<?> createNewDictionary();

	/**
	 * Synchronized so two callers for the same partition cannot both see an empty slot and create
	 * two dictionaries. It grows first because getCache throws for ids past the capacity.
	 */
	private synchronized IWritableDictionary<?> getOrCreate(int partitionId) {
		maintainSize(partitionId);
		IWritableDictionary<?> dictionary = getCache(partitionId);
		if(null == dictionary) {
			dictionary = createDictionary();
			setCache(partitionId, dictionary);
		}
		return dictionary;
	}

	private void maintainSize(int partitionId) {
		int length = cache.length();
		// Doubles until the id fits. Length 4 with id 9 goes to 8, then 16. Old entries are copied
		// to the same indices, and negative ids cause no growth.
		if(partitionId >= length) {
			do {
				length <<= 1;
			} while(partitionId >= length);
			AtomicReferenceArray<IWritableDictionary<?>> previousCache = cache;
			// The new array replaces the field before copying, so setCache writes into the
			// enlarged cache. Both callers hold the factory lock during this.
			initializeCache(length);
			for(int i = 0; i < previousCache.length(); i++) {
				setCache(i, previousCache.get(i));
			}
		}
	}

	@Override
	public final synchronized IWritableDictionary<?> getCache(final int partitionId) {
		// A disabled cache reads as null here, whereas setCache throws in the same situation.
		if(!hasCache) {
			return null;
		} else {
			// No growth happens on reads, so ids beyond the current capacity throw instead of
			// returning null.
			if(cache.length() <= partitionId) {
				throw new IxdaRoRuntimeException("Cache length is shorter than the partition id.");
			}
			return cache.get(partitionId);
		}
	}

	@Override
	public final synchronized IWritableDictionary<?> setCache(final int partitionId, final IWritableDictionary<?> dictionary) {
		if(!hasCache) {
			throw new IllegalStateException("You cannot set a value in the cache if the cache is not enabled.");
		}
		if(cache.length() <= partitionId) {
			throw new IxdaRoRuntimeException("Cache length is shorter than the partition id.");
		}
		// Returns the dictionary previously stored for the partition, or null.
		return cache.getAndSet(partitionId, dictionary);
	}

	@Override
	public final synchronized IWritableDictionary<?> clearCache(final int partitionId) {
		// Clearing a disabled cache does nothing and returns null. Otherwise it returns the
		// removed dictionary.
		if(hasCache) {
			return setCache(partitionId, null);
		} else {
			return null;
		}
	}
}
