package com.ixdaro.database.api.types.impl;

import com.ixdaro.database.api.types.ILiteralType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.registry.Registry;

import lombok.EqualsAndHashCode;
import lombok.NonNull;

/**
 * A literal type: a name, a content type, whether it is an array, and the key of its parser.
 */
@EqualsAndHashCode
public class LiteralType implements ILiteralType {

	/** The name of the type (for an array type, of its elements). */
	protected final String literal;

	/** The content type code. */
	protected final int contentType;

	/** Whether the values are arrays. */
	protected final boolean isArray;

	/** The key of the parser. */
	protected final String parserPluginKey;

	/** Whether the values are stored as primitives. */
	protected final boolean isPrimitive;

	/** The class of the values. */
	protected final Class<?> contentClass;

	/**
	 * @param literal the name of the type (for an array type, of its elements)
	 * @param contentType the content type code
	 * @param isArray whether the values are arrays
	 * @param parserPluginKey the key of the parser
	 * @param isPrimitive whether the values are stored as primitives
	 */
	public LiteralType(
			final String literal,
			final int contentType,
			final boolean isArray,
			final String parserPluginKey,
			final boolean isPrimitive) {
		this.literal = literal;
		this.contentType = contentType;
		this.isArray = isArray;
		this.parserPluginKey = parserPluginKey;
		this.isPrimitive = isPrimitive;
		// An array type holds vectors; a scalar one holds values of its content type.
		this.contentClass = Types.getTypeClass(Types.createType(contentType, false, false, false, isArray, isPrimitive));
	}

	/**
	 * An object type for a class.
	 *
	 * @param clazz the class of the values
	 * @param parserPluginKey the key of the parser
	 * @param <T> the class of the values
	 */
	public <T> LiteralType(@NonNull final Class<T> clazz, final String parserPluginKey) {
		this.literal = clazz.getSimpleName();
		this.contentType = Types.CONTENT_OBJECT;
		this.isArray = false;
		this.parserPluginKey = parserPluginKey;
		this.isPrimitive = false;
		this.contentClass = clazz;
	}

	/**
	 * Finds the name of the registered type of a class.
	 *
	 * @param dataClass a class of values
	 * @return the name of the registered scalar type of that class
	 * @throws IllegalArgumentException when no type has that class
	 */
	public static String getLiteralPluginKey(final Class<?> dataClass) {
		for (final ILiteralType type : Registry.getPlugin(ILiteralType.class).values()) {
			if (!type.isArray() && type.getContentClass().equals(dataClass)) {
				return type.key();
			}
		}
		throw new IllegalArgumentException("No literal type is registered for " + dataClass + ".");
	}

	/**
	 * @param dataType the name of a type
	 * @return the registered type of that name
	 * @throws IllegalArgumentException when no type has that name
	 */
	public static ILiteralType checkAndGetType(final String dataType) {
		final ILiteralType type = dataType == null ? null : Registry.getPlugin(ILiteralType.class).valueOf(dataType);
		if (type == null) {
			throw new IllegalArgumentException("Unknown literal type '" + dataType + "'. Use one of "
					+ Registry.getPlugin(ILiteralType.class).keys() + ".");
		}
		return type;
	}

	/** The plugin key is the parser key ("string", "int[]", "localDate"), as the parsed variants carry it. */
	@Override
	public String key() {
		return this.parserPluginKey;
	}

	@Override
	public Class<?> getContentClass() {
		return this.contentClass;
	}

	@Override
	public int getType() {
		return Types.createType(this.contentType, false, false, false, this.isArray, this.isPrimitive);
	}

	@Override
	public int getContentType() {
		return this.contentType;
	}

	@Override
	public String getParser() {
		return this.parserPluginKey;
	}

	@Override
	public boolean isArray() {
		return this.isArray;
	}

	@Override
	public String toString() {
		return key();
	}
}
