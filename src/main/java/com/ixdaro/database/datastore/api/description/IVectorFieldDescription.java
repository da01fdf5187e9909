package com.ixdaro.database.datastore.api.description;

/**
 * Describes a vector field of a datastore.
 * A vector field is an array of the specified component type.
 *
 *
 */
public interface IVectorFieldDescription extends IFieldDescription {

    /**
     * Vector fields always report themselves as not dictionarized unless an implementation
     * overrides this.
     */
    @Override
    default boolean isDictionarized() {
        return false;
    }

    /**
     * The maximum number of element the vector can hold.
     *
     * @return The maximum number of element the vector can hold.
     */
    int getSize();

	/**
	 * Swap flag and directory together describe the swapping chosen through the builder's swap
	 * overloads.
	 */
	boolean isSwapped();

	String getSwappingDirectory();

	/**
	 * @return the size of the vector block.
	 */
	int getVectorBlockSize();

	/**
	 * @return the parsing character delimiter.
	 */
	String getParsingSeparator();

    /**
     * @return Component type of the vector field.
     */
    int getComponentType();
}
