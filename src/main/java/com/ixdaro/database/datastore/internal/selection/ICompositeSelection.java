package com.ixdaro.database.datastore.internal.selection;

import com.ixdaro.database.api.selection.ISelection;

import java.util.List;

/**
 * A selection that is composed of multiple {@link ISelection elemental selections} but is of a single instance and
 * has a single set of fields.
 */
public interface ICompositeSelection {

	/** @return The elemental selections composing this client selection. */
	public List<ISelection> getSelections();

	/**
	 * @return The priority of the selection. The higher the priority, the more "important" the query is.
	 */
	public default int getPriority() {
		// The baseline priority is zero. Implementations return a higher value for more important
		// queries.
		return 0;
	}
}
