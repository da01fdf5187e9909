package com.ixdaro.database.datastore.api.description;

import java.util.List;

/**
 * The description of an optimization, i.e. an improvement that is added on fields.
 *
 */
public interface IOptimizationDescription {

	/**
	 * Returns the names of the fields the optimization is based on. It belongs to the store fields.
	 *
	 * @return list of field names.
	 */
	List<String> getFieldsNames();

	/**
	 * Returns the type of optimization.
	 *
	 * @return type of optimization.
	 */
	Optimization getType();

	/**
	 * Supported type of optimizations.
	 */
	enum Optimization {

		/**
		 * Both kinds currently require a dictionarized main field; a new constant must pass its
		 * own requirement.
		 */
		SECONDARY_INDEX(true),
		UNIQUE_INDEX(true);

		/**
		 * Whether the main field needs to be dictionarized.
		 */
		private final boolean requireDictionary;

		/**
		 * Enum constructors are private anyway; the flag is fixed per constant.
		 */
		private Optimization(final boolean requireDictionary) {
			this.requireDictionary = requireDictionary;
		}

		/**
		 * Tells whether the main field needs to be dictionarized for the
		 * optimization to be created.
		 *
		 * @return whether the main field needs to be dictionarized.
		 */
		public boolean requireDictionary() {
			return this.requireDictionary;
		}
	}
}
