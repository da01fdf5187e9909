package com.ixdaro.database.datastore.private_.selection;

import com.ixdaro.database.datastore.internal.selection.ISelectionListener;

/**
 * A selection listener that states whether it maintains branch (shadow) data itself. Callers read
 * this through isShadowAware.
 */
public interface IShadowAwareSelectionListener extends ISelectionListener {

	/**
	 * Indicates whether the listener works with branch data.
	 * <p>
	 * If a listener is aware of the shadow, it can for example update its data in
	 * a dedicated shadow space to allow incoming epoch dependent queries to directly
	 * access the branch data.
	 *
	 * @return {@code true} if the listener takes care of updating shadow data,
	 *           {@code false} otherwise.
	 */
	public boolean isShadowAware();

}
