package com.ixdaro.database.datastore.api.type.impl;

import com.ixdaro.database.api.types.impl.LiteralType;
import com.ixdaro.tech.core.api.registry.IVariablePluginValue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ArrayVariableLiteralType extends LiteralType implements IVariablePluginValue {

	/**
	 * Constructor. Creates a Literal type for an array.
	 *
	 * @param literal The name of the Java class of the elements in the array.
	 * @param contentType The type of the elements in the array.
	 * @param isArray A boolean indicating whether the type is an array.
	 * @param plugin The parser plugin key, if any, or <code>null</code> if none.
	 * @param isPrimitive A boolean indicating whether the type is a primitive.
	 */
	public ArrayVariableLiteralType(
			final String literal,
			final int contentType,
			final boolean isArray,
			final String plugin,
			final boolean isPrimitive) {
		super(literal, contentType, isArray, plugin, isPrimitive);
	}

	/**
	 * Returns a new instance keyed by the whole description when the description matches this
	 * literal, and null otherwise. The whole string must match, ignoring case. For a literal
	 * "double", "double[]", "DOUBLE[10]" and "double[10][x]" match, but "double[10" and "double10"
	 * do not.
	 */
	@Override
	public IVariablePluginValue parseKey(final String description) {
		// A null description means this type does not handle the key. It returns null rather than
		// throwing.
		if (description == null) {
			return null;
		}
		/*
		 * Checks if the description matches the pattern
		 * LITERAL[<number_of_elements>][<parameter>], both brackets contents being optional.
		 */
		final Pattern p = Pattern.compile(this.literal + "\\[(\\d+)?](?:\\[(.+)])?", Pattern.CASE_INSENSITIVE);
		final Matcher match = p.matcher(description);
		if (match.matches()) {
			// Keeps literal, content type, array and primitive flags. The full description becomes
			// the plugin key, so the size and parameter parts stay available from the key.
			return new ArrayVariableLiteralType(this.literal, this.contentType, this.isArray, description, this.isPrimitive);
		}
		return null;
	}
}
