package com.ixdaro.tech.mvcc.internal;

import com.ixdaro.tech.mvcc.api.IHistoryNode;
import com.ixdaro.tech.mvcc.api.IVersion;

/**
 * Node of a version history that gives access to a version, the previous node and the owning
 * history node.
 * 
 * @param <V>
 *            Version type
 * @param <P>
 *            Previous {@link IVersionNode} of same type as current
 * 
 */
public interface IVersionNode<V extends IVersion, P extends IVersionNode<V, P>> {

	/**
	 * Return the version associated to the node
	 * 
	 * @return {@link IVersion} that this node holds
	 */
	V getVersion();

	/**
	 * Returns the previous node.
	 * 
	 * @return previous {@link IVersionNode}
	 */
	P getPrevious();

	/**
	 * Returns the history node owning this node.
	 * 
	 * @return owner
	 */
	IHistoryNode getHistoryNode();
}
