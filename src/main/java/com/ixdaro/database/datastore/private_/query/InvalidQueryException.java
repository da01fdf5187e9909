package com.ixdaro.database.datastore.private_.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaMetadata;
import com.ixdaro.database.datastore.private_.impl.SchemaHelper;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;

import java.util.Collection;

/**
 * Exception thrown when a query is invalid (such as, not using a field belonging to the store).
 *
 */
public class InvalidQueryException extends IllegalArgumentException {

	/**
	 * Error code set if the condition is <code>null</code>.
	 */
	public static final int CODE_NULL_CONDITION = 1;
	/**
	 * Error code set if the base store is unknown. If this error code is set then neither selection
	 * nor result paths errors are reported.
	 */
	public static final int CODE_UNKOWN_BASE_STORE = 2;
	private static final long serialVersionUID = 60_000L;
	private final Collection<FieldPath> invalidSelectionPaths;
	private final Collection<AliasedField> invalidResultPaths;
	private final String baseStore;
	/**
	 * Bit mask of the CODE_ constants, which are distinct bits. For example, 3 means both a null
	 * condition and an unknown base store.
	 */
	private final int errorCodes;

	/**
	 * Constructor of {@link InvalidQueryException}.
	 *
	 * @param schema the schema of the datastore
	 * @param base the name of the store the selection starts from
	 * @param invalidSelectionPaths selection paths that are invalid
	 * @param invalidResultPaths result paths that are invalid
	 * @param codes a bit-mask of error codes
	 */
	public InvalidQueryException(final IDatastoreSchemaMetadata schema,
			final String base,
			final Collection<FieldPath> invalidSelectionPaths,
			final Collection<AliasedField> invalidResultPaths,
			final int codes) {
		// createMessage is static so it can build the message before this instance's fields are
		// assigned, since super must be called first.
		super(createMessage(schema, base, invalidSelectionPaths, invalidResultPaths, codes));
		this.errorCodes = codes;
		this.baseStore = base;
		this.invalidSelectionPaths = invalidSelectionPaths;
		this.invalidResultPaths = invalidResultPaths;
	}

	/**
	 * @return the selection paths that were not part of the schema
	 * @see #getInvalidResultPaths()
	 */
	public Collection<FieldPath> getInvalidSelectionPaths() {
		return this.invalidSelectionPaths;
	}

	/**
	 * @return the result paths that were not part of the schema
	 * @see #getInvalidSelectionPaths()
	 */
	public Collection<AliasedField> getInvalidResultPaths() {
		return this.invalidResultPaths;
	}

	/**
	 * @return the value (ORed) codes describing the error
	 */
	public int getErrorCodes() {
		return this.errorCodes;
	}

	/**
	 * Create the message corresponding to the invalidity of the query.
	 *
	 * @param schema the schema of the datastore
	 * @param base the name of the base store
	 * @param invalidSelectionPaths invalid selection paths
	 * @param invalidResultPaths invalid result paths
	 * @param errorCodes {@link #getErrorCodes() the error codes of the query}
	 * @return the message detailing the problems of the query
	 */
	protected static String createMessage(final IDatastoreSchemaMetadata schema,
			final String base,
			final Collection<FieldPath> invalidSelectionPaths,
			final Collection<AliasedField> invalidResultPaths,
			final int errorCodes) {
		final StringBuilder sb = new StringBuilder();
		sb.append("The query cannot be compiled since it contains errors.");

		if ((errorCodes & CODE_NULL_CONDITION) != 0) {
			sb.append("The condition of the query is null.");
		}

		// With an unknown base store, neither path list is reported, because each path explanation
		// is resolved from that store.
		if ((errorCodes & CODE_UNKOWN_BASE_STORE) != 0) {
			sb.append(" The reference store of this query: '" + base + "' is unknown, use one of "
					+ schema.getStoreNames() + ".");
		} else {
			// The two appendField overloads take the base store and the collection in swapped
			// positions. In the same order, their erased signatures would clash. The argument
			// order here selects the overload.
			appendField("selection", schema, invalidSelectionPaths, base, sb);
			appendField("result", schema, base, invalidResultPaths, sb);
		}

		return sb.toString();
	}

	/**
	 * Add a paragraph to the description of a {@link InvalidQueryException invalid query}.
	 *
	 * @param title the kind of field list to report
	 * @param schema the schema of the datastore
	 * @param baseStore the base store used in the paths
	 * @param invalidPaths invalid paths
	 * @param sb the builder being completed
	 */
	protected static void appendField(final String title,
			final IDatastoreSchemaMetadata schema,
			final String baseStore,
			final Collection<AliasedField> invalidPaths,
			final StringBuilder sb) {
		// An empty collection adds nothing, but the collection itself must not be null.
		if (!invalidPaths.isEmpty()) {
			sb.append(" The following " + title + " paths are incorrect: ");
			// Separates entries with commas. For example, two paths give " The following result
			// paths are incorrect: a (...), b (...)."
			boolean first = true;
			for (final AliasedField invalidPath : invalidPaths) {
				if (!first) {
					sb.append(", ");
				}
				// The aliased field is printed as a whole, while the explanation checks only its
				// field path from the base store.
				sb.append(invalidPath).append(" (")
						.append(SchemaHelper.explainPathError(schema,
								new ReachableField(baseStore, invalidPath.getFieldPath())))
						.append(")");
				first = false;
			}
			sb.append(".");
		}
	}

	/**
	 * Add a paragraph to the description of a {@link InvalidQueryException invalid query}.
	 *
	 * @param title the kind of field list to report
	 * @param schema the schema of the datastore
	 * @param invalidPaths invalid paths
	 * @param baseStore the base store used in the paths
	 * @param sb the builder being completed
	 */
	private static void appendField(final String title, final IDatastoreSchemaMetadata schema,
			final Collection<FieldPath> invalidPaths,
			final String baseStore,
			final StringBuilder sb) {
		if (!invalidPaths.isEmpty()) {
			sb.append(" The following " + title + " paths are incorrect: ");
			boolean first = true;
			for (final FieldPath invalidPath : invalidPaths) {
				if (!first) {
					sb.append(", ");
				}
				// Field paths are printed through their expression form rather than their default
				// string.
				sb.append(DeprecatedDatabaseApi.getExpression(invalidPath)).append(" (")
						.append(SchemaHelper.explainPathError(schema,
								new ReachableField(baseStore, invalidPath)))
						.append(")");
				first = false;
			}
			sb.append(".");
		}
	}

}
