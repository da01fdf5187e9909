package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaMetadata;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.private_.impl.SchemaHelper;
import com.ixdaro.database.datastore.private_.query.IRecordQuery;
import com.ixdaro.database.datastore.private_.query.InvalidQueryException;

/** Tool class used to validate a query, will throw if it is not valid. */
public class QueryValidator {

	/** The schema on which the query will be ran. */
	protected final IDatastoreSchemaMetadata schema;

	/**
	 * Constructor.
	 *
	 * @param schema The schema on which the query will be ran.
	 */
	public QueryValidator(final IDatastoreSchemaMetadata schema) {
		this.schema = schema;
	}

	/**
	 * Validates a query, will throw if it is not valid.
	 *
	 * @param recordQuery Query to validate.
	 */
	public void validate(final IRecordQuery recordQuery) {
		// Condition errors are thrown first. Selected fields are resolved only once the condition
		// is valid, so one exception never mixes both kinds.
		final InvalidQueryExceptionBuilder exceptionBuilder = validateQuery(recordQuery);
		throwIfInvalid(exceptionBuilder);

		final String baseStore = recordQuery.getStoreName();
		for (final AliasedField field : recordQuery.getSelectedFields()) {
			try {
				// Any exception during resolution counts as an invalid result path. Every selected
				// field is checked before throwing, so all bad paths are reported together.
				SchemaHelper.resolve(this.schema, new ReachableField(baseStore, field.getFieldPath()));
			} catch (final Exception e) {
				exceptionBuilder.addInvalidResultPath(field);
			}
		}

		throwIfInvalid(exceptionBuilder);
	}

	/**
	 * Validates the datastore query and stores all possible errors in an
	 * {@link InvalidQueryExceptionBuilder}.
	 *
	 * @param conditionQuery The query to validate.
	 * @return the exception builder, guaranteed to contain all the errors of the query.
	 */
	private InvalidQueryExceptionBuilder validateQuery(final IRecordQuery conditionQuery) {
		final String baseStore = conditionQuery.getStoreName();
		// The builder collects errors instead of throwing at the first one, so the caller sees
		// every invalid path at once.
		final InvalidQueryExceptionBuilder exceptionBuilder = new InvalidQueryExceptionBuilder(baseStore, schema);

		// we check that all condition references exist
		final ICondition condition = conditionQuery.getCondition();
		validateCondition(baseStore, exceptionBuilder, condition);

		return exceptionBuilder;
	}

	/**
	 * Validates a condition.
	 */
	public void validateCondition(final String baseStore, final InvalidQueryExceptionBuilder exceptionBuilder, final ICondition condition) {
		// A null condition is treated as an error, not as a condition that matches everything.
		if (condition == null) {
			// error code for a missing condition
			exceptionBuilder.addErrorCode(1);
		} else {
			validateNonNullCondition(exceptionBuilder, condition, baseStore);
		}
	}

	/**
	 * Validate a non-null condition and stores possible errors in the given exception builder.
	 *
	 * @param exceptionBuilder The builder to use to store the errors.
	 * @param condition        The condition to validate.
	 * @param baseStore        The store on which the condition is based
	 */
	protected void validateNonNullCondition(
		final InvalidQueryExceptionBuilder exceptionBuilder,
		final ICondition condition,
		final String baseStore
	) {
		for (final FieldPath fieldPath : condition.getFieldPaths()) {
			// check that fieldPath is not null
			if (fieldPath == null) {
				// A null path is recorded under a placeholder so it still appears in the report.
				// It is then skipped so no ReachableField is built from null.
				exceptionBuilder.addInvalidSelectionPath(FieldPath.of("[NULL PATH]"));
				continue;
			}
			final ReachableField field = new ReachableField(baseStore, fieldPath);
			final IStoreMetadata store = SchemaHelper.getStoreMetadata(this.schema, field);

			// check that store exists
			if (store == null) {
				// A missing store and a missing field are both reported under the full field path.
				exceptionBuilder.addInvalidSelectionPath(fieldPath);
			}
			final String fieldName = field.getFieldName();
			// check that field exists
			if (store != null && store.getFieldIndex(fieldName) < 0) {
				exceptionBuilder.addInvalidSelectionPath(fieldPath);
			}
		}
	}

	/**
	 * If the exception contains errors, throw the exception.
	 *
	 * @param builder The builder containing the errors.
	 */
	protected void throwIfInvalid(final InvalidQueryExceptionBuilder builder) throws InvalidQueryException {
		// The builder is thrown only when it holds at least one error; otherwise validation
		// continues.
		if (builder.containsErrors()) {
			throw builder.buildException();
		}
	}

}
