package com.ixdaro.database.datastore.private_.reference.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.index.IPartitionDictionaryFactory;
import com.ixdaro.database.datastore.private_.reference.IMultiVersionConcreteReference;
import com.ixdaro.tech.mvcc.api.IEpoch;

/**
 * Factory of concrete reference which does not use indexes.
 *
 */
public class NoIndexConcreteReferenceFactory extends AConcreteReferenceFactory {

	/**
	 * Constructor.
	 *
	 * @param metadata Reference metadata
	 * @param dictionaryFactory Factory of target index dictionary
	 */
	public NoIndexConcreteReferenceFactory(
			final IReferenceMetadata metadata,
			final IPartitionDictionaryFactory dictionaryFactory) {
		super(metadata, dictionaryFactory);
	}

	// javadoc inherited from super
	@Override
	public IMultiVersionConcreteReference create(
			final IStoreMetadata ownerMetadata,
			final int ownerPartitionId,
			final int targetPartitionId,
			final IEpoch epoch) {
		// Every call builds a fresh reference with its own mapper created for the given target
		// partition. References to different target partitions therefore never share a mapper.
		return new MultiVersionNoIndexConcreteReference(
				metadata,
				ownerMetadata,
				ownerPartitionId,
				targetPartitionId,
				createMapper(targetPartitionId),
				epoch);
	}

}
