/*
 * Describes an update action that adds stores; it has no state, so it takes part in visitor
 * dispatch and compares with other actions only by type.
 */
package com.ixdaro.database.datastore.private_.structure.action.impl;

import com.ixdaro.database.datastore.private_.structure.IUpdateActionVisitor;
import com.ixdaro.database.datastore.private_.structure.action.IAddStoresAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateAction;

/**
 * Simple implementation of {@link IAddStoresAction}.
 *
 */
public class AddStoresAction implements IAddStoresAction {

	@Override
	public void accept(final IUpdateActionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public boolean implies(final IUpdateAction otherAction) {
		// Any other add-stores action is implied, whatever its contents, since this one carries no
		// fields.
		return otherAction instanceof IAddStoresAction;
	}

}
