package com.ixdaro.database.datastore.private_.structure.action;

import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.datastore.internal.structure.IDatastoreSchemaUpdater;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.function.Supplier;

/**
 * An update action to initialize a field and execute a function on its field.
 */
public interface IInitializeFieldAction extends IUpdateStoreAction {
	
	/**
	 * @return the name of the field being initialized
	 */
	public String getFieldName();
	
	/**
	 * @return a selection to iterate over the field values
	 */
	public ISelection getSelection();
	
	/**
	 * @return a procedure to execute a cell function on the values of the field 
	 */
	public IDatastoreSchemaUpdater.IInitializeFieldProcedure getProcedure();

	/**
	 * @return the dictionary of the selected fields 
	 */
	public Supplier<IDictionaryProvider> getSelectedFieldsDictionaries();
	
	/**
	 * @return a supplier of a writable dictionary for the values of the field
	 */
	public Supplier<IWritableDictionary<Object>> getFieldDictionary();

	/**
	 * @return <code>true</code> if the procedure inputs joined field values to a
	 *         cell function<br>
	 *         <code>false</code> if the procedure inputs field values to a
	 *         serialization cell function
	 */
	public boolean needJoinedFields();

}
