/*
 * Describes a dictionary over a set of index fields and lazily builds its partition dictionary
 * factory. getOrCreateFactory chooses the factory kind from the number of fields and can enable
 * concurrent dictionaries. The result is held in a LazyResource, which toString skips.
 */
package com.ixdaro.database.datastore.private_.structure.impl;

import com.ixdaro.database.datastore.private_.index.IPartitionDictionaryFactory;
import com.ixdaro.database.datastore.private_.index.impl.DictionaryPartitionFactory;
import com.ixdaro.database.datastore.private_.index.impl.GroupDictionaryPartitionFactory;
import com.ixdaro.database.datastore.private_.structure.IDatastoreStructureDefinition;
import com.ixdaro.database.datastore.private_.structure.LazyResource;
import com.ixdaro.database.datastore.private_.structure.graph.DictionaryKey;
import com.ixdaro.tech.chunks.internal.impl.Chunks;

import java.util.Set;
import java.util.logging.Logger;

import lombok.Getter;
import lombok.ToString;

/**
 * Definition of an index dictionary.
 *
 * @see IndexDefinition
 */
@ToString(exclude = "factory")
public class IndexDictionaryDefinition implements IDatastoreStructureDefinition {

	static final Logger LOGGER = Logger.getLogger(IndexDictionaryDefinition.class.getName());

	/** Key of the dictionary */
	protected final DictionaryKey dictionaryKey;

	@Getter
	protected final Set<String> fieldNames;
	protected final boolean compress;

	protected final LazyResource<IPartitionDictionaryFactory> factory = new LazyResource<>();

	public IndexDictionaryDefinition(
			final DictionaryKey dictionaryKey, final Set<String> fieldNames, boolean compress) {
		super();
		this.dictionaryKey = dictionaryKey;
		this.fieldNames = fieldNames;
		this.compress = compress;
	}

	/**
	 * shareDictionary is read inside the supplier, so it matters only for the call whose supplier
	 * actually builds the factory.
	 */
	public IPartitionDictionaryFactory getOrCreateFactory(boolean shareDictionary) {
		return this.factory.getOrCreate(
				() -> {
					LOGGER.fine(
							String.format("Creating point dictionary factory with key: %s", this.dictionaryKey));

					final IPartitionDictionaryFactory factory;
					// Exactly one field uses a single dictionary with the default chunk size. Any
					// other count, zero included, uses the group factory sized by the field count;
					// for example, three fields give a group of 3 with the compress flag.
					if (this.fieldNames.size() == 1) {
						factory = new DictionaryPartitionFactory(Chunks.DEFAULT_CHUNK_SIZE);
					} else {
						factory =
								new GroupDictionaryPartitionFactory(this.compress, this.fieldNames.size());
					}

					if (shareDictionary) {
						factory.enableConcurrentDictionaries();
					}

					return factory;
				});
	}
}
