package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.internal.IStoreFormat;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.pool.IPartitionThreadPoolProvider;
import com.ixdaro.database.datastore.private_.structure.impl.IDatastoreNumaNodeSelector;
import com.ixdaro.tech.core.internal.monitoring.JmxAttribute;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import gnu.trove.list.TIntList;

import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;

/**
 * Holder for the store metadata.
 */
@FieldDefaults(level = AccessLevel.PROTECTED, makeFinal = true)
public class StoreMetadata implements IStoreMetadata {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Store id. */
	int id;

	/** Store format. */
	IStoreFormat format;

	/** References. */
	List<IReferenceMetadata> referencesMetadata;

	/** Store partitioning. */
	IPartitioning partitioning;

	/** Partition thread pool provider. */
	transient IPartitionThreadPoolProvider poolProvider;

	/** Unique indexed fields. */
	TIntList[] uniqueFields;

	/** Secondary indexed fields. */
	TIntList[] secondaryFields;

	/** The update policy of the store. */
	boolean updateOnlyIfDifferent;

	/** Parser plugins. */
	@NonFinal
	Map<String, String> parsers;

	/** the size of the chunks */
	@Getter
	int chunkSize;

	/**
	 * Constructor.
	 *
	 * @param id                    the id
	 * @param format                the format
	 * @param parsers               the parser plugins used
	 * @param uniqueFields          the unique fields
	 * @param secondaryFields       the secondary indexed fields, not unique
	 * @param partitioning          the partitioning
	 * @param poolProvider          the pool provider for partition tasks
	 * @param updateOnlyIfDifferent the update policy
	 * @param chunkSize             the size of the chunks
	 * @param referenceMetadata     the references metadata
	 */
	public StoreMetadata(final int id,
						 final IStoreFormat format,
						 final Map<String, String> parsers,
						 final TIntList[] uniqueFields,
						 final TIntList[] secondaryFields,
						 final IPartitioning partitioning,
						 final IPartitionThreadPoolProvider poolProvider,
						 final boolean updateOnlyIfDifferent,
						 final int chunkSize,
						 final List<IReferenceMetadata> referenceMetadata) {
		// Checked only when assertions are enabled; without them a null partitioning is stored as
		// is.
		assert partitioning != null;
		this.id = id;
		this.format = format;
		this.uniqueFields = uniqueFields;
		this.secondaryFields = secondaryFields;
		this.partitioning = partitioning;
		this.poolProvider = poolProvider;
		this.updateOnlyIfDifferent = updateOnlyIfDifferent;
		this.chunkSize = chunkSize;
		// The map, arrays and list are kept as passed, without copies, and the getters hand them
		// out unchanged.
		this.parsers = parsers;
		this.referencesMetadata = referenceMetadata;
	}

	@Override
	@JmxAttribute
	public int getId() {
		return this.id;
	}

	@Override
	@JmxAttribute
	public String getName() {
		return this.format.getStoreName();
	}

	@Override
	public IStoreFormat getStoreFormat() {
		return this.format;
	}

	@Override
	public List<IReferenceMetadata> getReferencesMetadata() {
		return referencesMetadata;
	}

	@Override
	public Map<String, String> getParserPlugins() {
		return this.parsers;
	}

	@Override
	public TIntList[] getUniqueFields() {
		return this.uniqueFields;
	}

	@Override
	public TIntList[] getSecondaryFields() {
		return this.secondaryFields;
	}

	@Override
	public IPartitioning getPartitioning() {
		return this.partitioning;
	}

	/**
	 * poolProvider is transient, so after Java deserialization this returns null.
	 */
	@Override
	public IPartitionThreadPoolProvider getPartitionThreadPoolProvider() {
		return poolProvider;
	}

	@Override
	public boolean updateOnlyIfDifferent() {
		return this.updateOnlyIfDifferent;
	}

	/**
	 * Delegates to the pool provider, so it throws NullPointerException when that provider is
	 * null.
	 */
	@Override
	public IDatastoreNumaNodeSelector getNumaSelector() {
		return getPartitionThreadPoolProvider().getNumaSelector();
	}

	@Override
	public String toString() {
		// The name comes from format, so format must be non-null here.
		return this.getClass().getSimpleName() + " '" + this.getName() + "' [id=" + this.id + ", format=" + this.format + "]";
	}
}
