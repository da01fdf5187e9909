package com.ixdaro.database.datastore.private_.record.impl;

import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaQueryMetadata;
import com.ixdaro.database.datastore.private_.impl.SchemaHelper;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;

/**
 * {@link IDictionaryProvider} giving, for the position of a field of a selection, the dictionary
 * of that field (reached from the base store of the selection).
 */
public class DictionaryProviderFromSelection implements IDictionaryProvider {

	/** The selection. */
	protected final ISelection selection;

	/** The schema metadata, to resolve a reachable field to its dictionary. */
	protected final IDatastoreSchemaQueryMetadata metadata;

	/**
	 * @param selection the selection
	 * @param metadata the schema metadata
	 */
	public DictionaryProviderFromSelection(final ISelection selection, final IDatastoreSchemaQueryMetadata metadata) {
		this.selection = selection;
		this.metadata = metadata;
	}

	@Override
	public IDictionary<?> getDictionary(final int fieldIndex) {
		return SchemaHelper.getDictionary(
				this.metadata,
				new ReachableField(this.selection.getBaseStore(), this.selection.getFields().get(fieldIndex).getFieldPath()));
	}
}
