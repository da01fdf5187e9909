package com.ixdaro.tech.dictionaries.internal.provider.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.IFieldType;

import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * What a dictionary is made for: the type of its values and how its arrays are allocated.
 */
@Getter
@EqualsAndHashCode
@ToString
public class DictionaryConfiguration {

	/** The type of the values. */
	private final IFieldType fieldType;

	/** The allocation settings of array values, may be null. */
	private final IAllocationSettings allocationSettings;

	public DictionaryConfiguration(final IFieldType fieldType, final IAllocationSettings allocationSettings) {
		this.fieldType = fieldType;
		this.allocationSettings = allocationSettings;
	}

	/**
	 * @return whether a dictionary made for the other configuration serves this one as it is: same
	 *         content type, nullability and allocation settings
	 */
	public boolean isCompatible(final DictionaryConfiguration other) {
		return this.fieldType.getContentType() == other.fieldType.getContentType()
				&& this.fieldType.isNullable() == other.fieldType.isNullable()
				&& Objects.equals(this.allocationSettings, other.allocationSettings);
	}

	/**
	 * @return the configuration of a dictionary serving both: nullable when one of them is
	 * @throws IllegalArgumentException when their content types differ
	 */
	public static DictionaryConfiguration merge(final DictionaryConfiguration first, final DictionaryConfiguration second) {
		if (first.fieldType.getContentType() != second.fieldType.getContentType()) {
			throw new IllegalArgumentException("Cannot share a dictionary between " + first + " and " + second);
		}
		final IFieldType type = first.fieldType.isNullable() || !second.fieldType.isNullable()
				? first.fieldType
				: second.fieldType;
		final IAllocationSettings settings =
				first.allocationSettings != null ? first.allocationSettings : second.allocationSettings;
		return type == first.fieldType && settings == first.allocationSettings
				? first
				: new DictionaryConfiguration(type, settings);
	}
}
