package com.ixdaro.database.datastore.private_.structure.action;

import com.ixdaro.tech.core.api.cell.ICellFunction;

/**
 * Encapsulates the transformation of a field in a store caused by a datastore update.
 *
 */
public interface IFieldTransformer {

	/**
	 * @return the name of the store which the field belongs to
	 */
	public String getStoreName();

	/**
	 * @return the name of the field
	 */
	public String getFieldName();

	/**
	 * @return a cell function modifying the field after updating the structure of the datastore
	 */
	public ICellFunction getOrCreateTransformation();

	/**
	 * @return <code>true</code> if the dictionary of the field has changed due to the update
	 */
	public boolean isDictionaryChanged();

	/**
	 * Combines this transformation with another transformation {@code other} on the same field. 
	 * Returns a new field transformer with the combined operation, or throws {@link IllegalArgumentException} if
	 * the transformations cannot be combined.
	 *    
	 * @param other the second field transformer
	 * @return a new field transformer with combined transformation
	 * @throws IllegalArgumentException if the combination of this and <code>other</code> field transformation is not possible       
	 */
	public IFieldTransformer combine(IFieldTransformer other) throws IllegalArgumentException;

}
