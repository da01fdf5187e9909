package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaMetadata;
import com.ixdaro.database.datastore.private_.query.InvalidQueryException;

import java.util.Collection;
import java.util.LinkedList;

/**
 * A class that allows to aggregate the errors collected during the compilation of a query to
 * generate the corresponding {@link InvalidQueryException}.
 */
public class InvalidQueryExceptionBuilder {
	protected final IDatastoreSchemaMetadata schema;
	protected final Collection<FieldPath> selectionPaths;
	protected final Collection<AliasedField> resultPaths;
	protected final String pathStart;
	/**
	 * Error codes are summed; 0 means no code-level error.
	 */
	protected int errorCodes = 0;

	/**
	 * Constructor.
	 *
	 * @param baseStore the base store of the query.
	 * @param schema the {@link IDatastoreSchemaMetadata} of the query.
	 */
	public InvalidQueryExceptionBuilder(
		final String baseStore,
		final IDatastoreSchemaMetadata schema) {

		pathStart = baseStore;
		this.schema = schema;
		// Insertion order and duplicates are kept.
		selectionPaths = new LinkedList<>();
		resultPaths = new LinkedList<>();
	}

	/**
	 * Adds a path to the collection of paths in case of invalid selection.
	 *
	 * @param path the selection path to be added.
	 */
	public void addInvalidSelectionPath(final FieldPath path) {
		this.selectionPaths.add(path);
	}

	/**
	 * Adds a field to the collection of paths in case of invalid result selection.
	 *
	 * @param field the result field to be added.
	 */
	public void addInvalidResultPath(final AliasedField field) {
		this.resultPaths.add(field);
	}

	/**
	 * @return whether the current state of the invalid query contains any error.
	 */
	public boolean containsErrors() {
		// Any invalid path or a non-zero code total counts as an error.
		return !resultPaths.isEmpty() || !selectionPaths.isEmpty() || errorCodes != 0;
	}

	/**
	 * Adds an error code of the current state of the invalid query.
	 *
	 * @param code the error code to be added.
	 */
	public void addErrorCode(final int code) {
		// Codes are added, so adding the same code twice gives double its value rather than the
		// code itself. A code of 0 does not make containsErrors true.
		this.errorCodes += code;
	}

	/**
	 * @return the associated {@link InvalidQueryException}.
	 */
	public InvalidQueryException buildException() {
		// Can be called whether or not containsErrors returns true.
		return new InvalidQueryException(schema, pathStart, selectionPaths, resultPaths, errorCodes);
	};
}
