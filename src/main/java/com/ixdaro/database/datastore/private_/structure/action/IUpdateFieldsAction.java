package com.ixdaro.database.datastore.private_.structure.action;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.core.api.cell.ICellFunction;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Action to update the field of a store during an update of the datastore.
 */
public interface IUpdateFieldsAction extends IUpdateStoreAction {

	/**
	 * The format is read when the supplier is called, not when this method is called, so it
	 * reflects the metadata at that moment.
	 */
	public default Supplier<IRecordFormat> getRecordFormat() {
		return () -> getStoreMetadata().get().getStoreFormat().getRecordFormat();
	}

	public Supplier<IAllocationSettings[]> getAllocationSettings();

	public IntPredicate getInitializedFieldPredicate();

	public List<IFieldTransformer> getFieldTransformers();

	/**
	 * Maps each field's index in the record format to its transformation. Two transformers on the
	 * same field make toUnmodifiableMap throw IllegalStateException, so they must be combined
	 * first. A null transformation throws NullPointerException.
	 */
	default Map<Integer, ICellFunction> getChunkTransformations(){
		IRecordFormat recordFormat = getRecordFormat().get();
		return getFieldTransformers().stream()
				.collect(Collectors.toUnmodifiableMap(
						transformer -> recordFormat.getFieldIndex(transformer.getFieldName()),
						IFieldTransformer::getOrCreateTransformation));
	}

	public default Set<String> getTransformedFieldNames() {
		return getFieldTransformers().stream()
				.map(IFieldTransformer::getFieldName)
				.collect(Collectors.toUnmodifiableSet());
	}

	/**
	 * @return <code>true</code> if the dictionary has changed for at least one field transformation
	 */
	public default boolean isDictionaryChanged() {
		// An empty transformer list yields false.
		return getFieldTransformers().stream()
				.anyMatch(IFieldTransformer::isDictionaryChanged);
	}

	/**
	 * Combines this action with another action <code>other</code>, if possible. 
	 * 
	 * Throws an {@link IllegalArgumentException} if the actions cannot be combined.
	 * 
	 * @param other the second action
	 * @return a new action with combined transformations
	 * @throws IllegalArgumentException if this and <code>other</code> actions cannot be combined
	 */
	public IUpdateFieldsAction combine(IUpdateFieldsAction other) throws IllegalArgumentException;
	
}
