package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.impl.SchemaHelper;
import com.ixdaro.database.datastore.private_.record.flatten.IBeforeAddRecordFlattener;
import com.ixdaro.database.datastore.private_.record.flatten.impl.BeforeAddRecordFlattener;
import com.ixdaro.database.datastore.private_.record.flatten.impl.FlattenInstructionCreator;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.List;

/**
 * This class computes the flattening instructions and the output format once, then builds one
 * flattener per store partition that reuses them.
 */
public class RecordFlattenerFactory {

	/** Encapsulates all operations necessary for flattening a record. */
	private final int[] flatteningInstructions;
	/** The new format of the flattened records. */
	private final IRecordFormat flattenFormat;

	/**
	 * Creates a factory of record flatteners.
	 *
	 * @param baseStoreMetadata Metadata of the base store which is used to create the flatteners
	 * @param selectedFields The list of selected fields.
	 */
	public RecordFlattenerFactory(IStoreMetadata baseStoreMetadata,  final List<AliasedField> selectedFields) {
		// The instructions and the format both come from the same base store and field list, so
		// they must be derived together.
		this.flatteningInstructions = FlattenInstructionCreator.createInstructions(baseStoreMetadata, selectedFields);
		this.flattenFormat = SchemaHelper.getFormat(selectedFields, baseStoreMetadata);
	}

	/**
	 * Each call returns a new flattener for one partition. The same instruction array and format
	 * are passed to every flattener.
	 */
	public IBeforeAddRecordFlattener create(IDatastoreView datastoreView, String storeName, int partitionId) {
		return BeforeAddRecordFlattener.forPartition(datastoreView, storeName, partitionId, this.flatteningInstructions, this.flattenFormat);
	}
}
