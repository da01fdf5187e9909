package com.ixdaro.database.datastore.private_.selection;

import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.api.IRecordFormat;

/**
 * Interface for classes representing the metadata of a selection.
 *
 */
public interface ISelectionMetadata {

	 /**
	 * Gets the corresponding selection.
	 * @return The selection
	 */
	  ISelection getSelection();

	  /**
	   * @return The {@link IRecordFormat} of the records in the selection
	   */
	  IRecordFormat getRecordFormat();

	  /**
	   * @return The ID of the {@code IStore} on which the selection has been built.
	   */
	  int getBaseStoreId();

	  /**
	   * @return The {@link IDictionaryProvider} containing the dictionary used to encoded the values in the selection.
	   */
	  IDictionaryProvider getDictionaries();

}
