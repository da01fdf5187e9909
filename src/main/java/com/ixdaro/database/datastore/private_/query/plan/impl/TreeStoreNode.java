package com.ixdaro.database.datastore.private_.query.plan.impl;

import com.ixdaro.database.datastore.private_.query.plan.ITreeStoreNode;

/**
 * Node of a tree of stores, named by its id (the root is 0, each node created while following a
 * reference gets the next id).
 *
 * @param id the id of the node
 */
public record TreeStoreNode(int id) implements ITreeStoreNode {

	@Override
	public String toString() {
		return "Node" + this.id;
	}
}
