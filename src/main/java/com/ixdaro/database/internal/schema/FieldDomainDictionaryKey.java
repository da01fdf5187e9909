package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * Key, within the dictionary domain of a database, of the dictionary of one field.
 */
@Getter
@EqualsAndHashCode
@ToString
public final class FieldDomainDictionaryKey implements IApplicationDictionaryProvider.IDomainDictionaryKey {

	/** The field. */
	@NonNull
	private final StoreField field;

	private FieldDomainDictionaryKey(@NonNull final StoreField field) {
		this.field = field;
	}

	/**
	 * @param field a field
	 * @return the key of its dictionary
	 */
	public static FieldDomainDictionaryKey of(final StoreField field) {
		return new FieldDomainDictionaryKey(field);
	}
}
