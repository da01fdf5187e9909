package com.ixdaro.database.datastore.api.description;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.tech.core.internal.util.ArrayUtil;

import java.util.Set;

/**
 * Builder for {@link IDatastoreSchemaDescription}.
 *
 */
public interface IDatastoreSchemaDescriptionBuilder {

	/**
	 * Adds a store to the schema description.
	 *
	 * @param store the store to add.
	 * @return the next step of the builder.
	 */
	IBuildableDatastoreSchemaDescription withStore(IStoreDescription store);

	/**
	 * Adds a store built by the given builder to the schema description.
	 *
	 * @param builder the store builder to use to create the store to add.
	 * @return the next step of the builder.
	 */
	default IBuildableDatastoreSchemaDescription withStore(IStoreDescriptionBuilder.ICanBuild builder){
		// The store is built immediately, so store build errors surface here rather than when the
		// schema is built.
		return withStore(builder.build());
	}

	/**
	 * Builder for the next step in creation.
	 */
	interface IBuildableDatastoreSchemaDescription extends IDatastoreSchemaDescriptionBuilder{

		/**
		 * Adds a join to the schema description.
		 *
		 * @param referenceDescription the join to add.
		 * @return the next step of the builder.
		 */
		IBuildableDatastoreSchemaDescription withReference(IReferenceDescription referenceDescription);

        /**
         * Add a dictionarized fields group.
         *
         * Fields in a dictionarized fields group will share the same dictionary.
         *
         * @param dictionarizedFields a set of dictionarized fields
         * @return the current builder.
         */
        IBuildableDatastoreSchemaDescription withDictionaryGroup(Set<StoreField> dictionarizedFields);

        /**
         * Add a dictionarized fields belonging to the same dictionary group.
		 * @see #withDictionaryGroup(Set)
         *
         * @param first first dictionarized fields.
         * @param second second dictionarized fields.
         * @return the current builder.
         */
        default IBuildableDatastoreSchemaDescription withSameDictionary(StoreField first, StoreField second) {
            // Shortcut for a group of exactly two fields; for larger groups, call
            // withDictionaryGroup directly.
            return withDictionaryGroup(ArrayUtil.mutableSet(first, second));
        }

        /**
         * Add a dictionarized fields belonging to the same dictionary group.
		 * @see #withDictionaryGroup(Set)
         *
         * @param firstTable first dictionarized field table name.
         * @param firstField first dictionarized field.
         * @param secondTable second dictionarized field table name.
         * @param secondField second dictionarized field.
         * @return the current builder.
         */
        default IBuildableDatastoreSchemaDescription withSameDictionary(String firstTable, String firstField, String secondTable, String secondField) {
            // Builds both StoreField values from table and field names, then delegates to the
            // two-field form.
            return withSameDictionary(
                    new StoreField(firstTable, firstField),
                    new StoreField(secondTable, secondField)
            );
        }

		/**
		 * Returns the described schema.
		 * @return the described schema.
		 */
		IDatastoreSchemaDescription build();
	}
}
