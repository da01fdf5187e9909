package com.ixdaro.database.datastore.private_.structure.graph;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Edge between a store and a reference in the structure graph, holding the fields of the store
 * that the reference maps.
 */
@ToString
@EqualsAndHashCode
@RequiredArgsConstructor
public final class ReferenceEdge {

	/** The mapped fields of the store at this end of the reference. */
	@NonNull
	private final List<String> fields;
}
