package com.ixdaro.database.api.schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * A path of joins followed from a base table, given by the names of the joins.
 */
@EqualsAndHashCode
public final class JoinPath implements Iterable<String> {

	/** The empty path: the base table itself. */
	public static final JoinPath EMPTY = new JoinPath(List.of());

	/** The join names, in the order they are followed. */
	private final List<String> joins;

	private JoinPath(final List<String> joins) {
		this.joins = List.copyOf(joins);
	}

	/**
	 * Creates a path from join names.
	 *
	 * @param joins the names of the joins, in order
	 * @return the path
	 */
	public static JoinPath of(final String... joins) {
		return joins.length == 0 ? EMPTY : new JoinPath(List.of(joins));
	}

	/** @return the join names, in order */
	public List<String> asList() {
		return this.joins;
	}

	/** @return whether this path has no join */
	public boolean isEmpty() {
		return this.joins.isEmpty();
	}

	/**
	 * Returns a new path made of this path followed by one more join.
	 *
	 * @param join the name of the join to add
	 * @return the longer path
	 */
	public JoinPath append(final String join) {
		final List<String> longer = new ArrayList<>(this.joins);
		longer.add(join);
		return new JoinPath(longer);
	}

	@Override
	public Iterator<String> iterator() {
		return this.joins.iterator();
	}

	@Override
	public String toString() {
		return String.join("/", this.joins);
	}
}
