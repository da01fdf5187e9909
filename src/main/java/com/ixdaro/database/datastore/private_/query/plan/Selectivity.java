package com.ixdaro.database.datastore.private_.query.plan;

/** Describes the selectivity of an IN [NOT] IN condition. */
public enum Selectivity {
	EMPTY(0), UNIQUE(1), SMALL(2), UNKNOWN(3);

	private final int cost;

	Selectivity(final int cost) {

		this.cost = cost;
	}

	/**
	 * @param other The other selectivity.
	 * @return Whether this selectivity is more selective than another one.
	 */
	public boolean isMoreSelectiveThan(final Selectivity other) {
		// Strict comparison, so a selectivity is never more selective than itself. EMPTY (0) beats
		// every other value.
		return this.cost < other.cost;
	}
}
