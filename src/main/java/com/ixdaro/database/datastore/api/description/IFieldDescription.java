/*
 * Describes one datastore field by adding allocation settings and a parser plugin key to the
 * generic table field; each deprecated accessor with a default forwards to the type returned by
 * getType(), so its answer cannot drift from that type.
 */
package com.ixdaro.database.datastore.api.description;

import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.core.api.annotations.DeprecatedApi;

/**
 * Describes a field of a datastore.
 *
 */
public interface IFieldDescription extends IDataTableField {

	/**
	 * Unlike the other deprecated accessors, this one has no default, so every implementation
	 * still has to supply it.
	 */
	@Deprecated(forRemoval = true, since = "6.1.0")
	@DeprecatedApi(forRemoval = "6.2.0", rationale = "Use getType()")
	String getDataType();

	/**
	 * Use {@link #getType()}.isNullable()
	 *
	 * @return isNullable
	 */
	@Deprecated(forRemoval = true, since = "6.1.0")
	@DeprecatedApi(forRemoval = "6.2.0", rationale = "Use getType().isNullable()")
	default boolean isNullable() {
		return getType().isNullable();
	}

	@Deprecated(forRemoval = true, since = "6.1.0")
	@DeprecatedApi(forRemoval = "6.2.0", rationale = "Use getType().supportEmptyString()")
	default boolean supportEmptyString() {
		return getType().supportEmptyString();
	}

	@Deprecated(forRemoval = true, since = "6.1.0")
	@DeprecatedApi(forRemoval = "6.2.0", rationale = "Use getType().getDefaultValue()")
	default Object getDefault() {
		return getType().getDefaultValue();
	}

	@Deprecated(forRemoval = true, since = "6.1.0")
	@DeprecatedApi(forRemoval = "6.2.0", rationale = "Use getType().getDataClass()")
	default Class<?> getContentClass() {
		// Reports the Java class held by the field's type.
		return getType().getDataClass();
	}

	IAllocationSettings getAllocationSettings();

	String getParserPluginKey();
}
