package com.ixdaro.database.internal.schema;

import com.ixdaro.database.internal.query.resolution.ReferencedTable;
import com.ixdaro.database.internal.query.resolution.SanitizedTableIdentifier;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Gives each table reached in a query a distinct alias: the base table its own sanitized name, a
 * joined table the sanitized path of joins, numbered when two would collide.
 */
public class ReferencedTableAliasDictionary {

	/** The alias of each table seen. */
	private final Map<ReferencedTable, SanitizedTableIdentifier> aliases = new HashMap<>();

	/** The aliases given. */
	private final Set<SanitizedTableIdentifier> usedAliases = new HashSet<>();

	/** The base tables whose tables were seen. */
	private final Set<String> usedBaseStores = new HashSet<>();

	/**
	 * @param table a table reached from a base table
	 * @return its alias, the same on every call
	 */
	public synchronized SanitizedTableIdentifier getName(final ReferencedTable table) {
		return this.aliases.computeIfAbsent(table, this::newAlias);
	}

	/**
	 * @param baseStore a base table
	 * @return whether a table reached from it has an alias
	 */
	public synchronized boolean hasBaseStoreBeenUsed(final String baseStore) {
		return this.usedBaseStores.contains(baseStore);
	}

	private SanitizedTableIdentifier newAlias(final ReferencedTable table) {
		this.usedBaseStores.add(table.getBaseStore());
		final String name = table.getPath().isEmpty()
				? table.getBaseStore()
				: table.getBaseStore() + "_" + String.join("_", table.getPath().asList());
		SanitizedTableIdentifier alias = new SanitizedTableIdentifier(name);
		for (int i = 1; this.usedAliases.contains(alias); i++) {
			alias = new SanitizedTableIdentifier(name + "_" + i);
		}
		this.usedAliases.add(alias);
		return alias;
	}
}
