/*
 * Presents a directed multigraph of store versions, keyed by String, in which each vertex value
 * read through the vertex-lookup methods is passed through schemaVersion.getUserStore before it is
 * returned. Those methods are values, entrySet, get, put and remove. Edges, keys, sizes,
 * containment and structural queries go to the underlying graph unchanged. Writes (put, putAll,
 * addNode, addEdge, moveKey, clear) go straight into the underlying graph with the values the
 * caller gives. values and entrySet build a fresh collection on each call, so changing the
 * returned collection never touches the graph.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.internal.IStoreVersion;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.tech.core.internal.graph.IDirectedGraph;
import com.ixdaro.tech.core.internal.graph.IDirectedMultiGraph;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * IDirectedMultiGraph using UserStoreVersions as vertices
 *
 */
public class UserStoreGraph implements IDirectedMultiGraph<String, IStoreVersion, IReferenceMetadata> {
	
	/**
	 * This field is used only to turn each stored store version into its user view through
	 * getUserStore.
	 */
	protected final DatastoreSchemaVersion schemaVersion;
	protected final IDirectedMultiGraph<String, IStoreVersion, IReferenceMetadata> underlying;

	public UserStoreGraph(IDirectedMultiGraph<String, IStoreVersion, IReferenceMetadata> underlying,
			DatastoreSchemaVersion schemaVersion) {
		this.underlying = underlying;
		this.schemaVersion = schemaVersion;
	}

	@Override
	public Collection<IStoreVersion> values() {
		// A HashSet drops any views that compare equal and keeps no order. So with two vertices
		// whose views are equal, values() has size 1 while size() still reports 2.
		Collection<IStoreVersion> values = new HashSet<>();
		for (IStoreVersion sv : underlying.values()) {
			values.add(schemaVersion.getUserStore(sv));
		}
		return values;
	}

	@Override
	public Set<Map.Entry<String, IStoreVersion>> entrySet() {
		// The map is a copy, so entries removed or replaced through the returned set do not affect
		// the underlying graph.
		Map<String, IStoreVersion> result = new HashMap<>();
		for (Map.Entry<String, IStoreVersion> e : underlying.entrySet()) {
			result.put(e.getKey(), schemaVersion.getUserStore(e.getValue()));
		}
		return result.entrySet();
	}

	@Override
	public IStoreVersion get(Object key) {
		// Whatever the underlying graph returns goes through getUserStore, including its result
		// for a key it does not hold.
		IStoreVersion sv = underlying.get(key);
		return schemaVersion.getUserStore(sv);
	}

	@Override
	public IStoreVersion put(String key, IStoreVersion value) {
		// The caller's value is stored as given, and only the previous value that the underlying
		// graph returns is converted.
		IStoreVersion sv = underlying.put(key, value);
		return schemaVersion.getUserStore(sv);
	}

	@Override
	public IStoreVersion remove(Object key) {
		IStoreVersion sv = underlying.remove(key);
		return schemaVersion.getUserStore(sv);
	}

	@Override
	public void addEdge(String from, String to, IReferenceMetadata edge) {
		// Edges carry reference metadata and not store versions, so they need no conversion.
		underlying.addEdge(from, to, edge);
		
	}

	@Override
	public Collection<IReferenceMetadata> getSingleEdges() {
		return underlying.getSingleEdges();
	}

	@Override
	public void addNode(String key, IStoreVersion value) {
		underlying.addNode(key, value);
	}

	@Override
	public Collection<IReferenceMetadata> setEdge(String from, String to, Collection<IReferenceMetadata> edge) {
		return underlying.setEdge(from, to, edge);
	}

	@Override
	public void removeEdge(String from, String to) {
		underlying.removeEdge(from, to);
	}

	@Override
	public Collection<IReferenceMetadata> getEdge(String from, String to) {
		return underlying.getEdge(from, to);
	}

	@Override
	public Collection<Collection<IReferenceMetadata>> getEdges() {
		return underlying.getEdges();
	}

	@Override
	public String getTo(String from, Collection<IReferenceMetadata> edge) {
		return underlying.getTo(from, edge);
	}

	@Override
	public Map<String, Collection<IReferenceMetadata>> getEdgesFrom(String from) {
		return underlying.getEdgesFrom(from);
	}

	@Override
	public Map<String, Collection<IReferenceMetadata>> getEdgesTo(String to) {
		return underlying.getEdgesTo(to);
	}

	@Override
	public Set<String> getReachers(Set<String> included) {
		return underlying.getReachers(included);
	}

	@Override
	public Set<String> getReached(Set<String> included) {
		return underlying.getReached(included);
	}

	@Override
	public boolean hasEdge(String from, String to) {
		return underlying.hasEdge(from, to);
	}

	@Override
	public void moveKey(String from, String to) {
		underlying.moveKey(from, to);
	}

	@Override
	public IDirectedGraph<String, IStoreVersion, Collection<IReferenceMetadata>>
	filterEdges(Predicate<Collection<IReferenceMetadata>> filter) {
		// The filtered graph comes straight from the underlying graph, so its vertex values are
		// not passed through getUserStore.
		return underlying.filterEdges(filter);
	}

	@Override
	public boolean isAcyclic() {
		return underlying.isAcyclic();
	}

	@Override
	public int size() {
		return underlying.size();
	}

	@Override
	public boolean isEmpty() {
		return underlying.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return underlying.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		// This compares against the values the underlying graph stores, not against the converted
		// views that values() returns.
		return underlying.containsValue(value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends IStoreVersion> m) {
		underlying.putAll(m);
	}

	@Override
	public void clear() {
		underlying.clear();
	}

	@Override
	public Set<String> keySet() {
		return underlying.keySet();
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hashing are those of the underlying graph, so this wrapper equals whatever
		// the underlying graph equals and hashes the same way.
		return underlying.equals(o);
	}

	@Override
	public int hashCode() {
		return underlying.hashCode();
	}
}
