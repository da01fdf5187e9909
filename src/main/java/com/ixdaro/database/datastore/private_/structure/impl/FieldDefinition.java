package com.ixdaro.database.datastore.private_.structure.impl;

import com.ixdaro.database.datastore.api.description.IFieldDescription;
import com.ixdaro.database.datastore.api.description.impl.FieldDescription;
import com.ixdaro.database.datastore.private_.structure.IDatastoreStructureDefinition;
import com.ixdaro.tech.chunks.api.types.FieldType;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.TypeValues;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.cell.ICellFunction;
import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.core.internal.cell.impl.MultiTypeCell;
import com.ixdaro.tech.dictionaries.internal.provider.impl.DictionaryConfiguration;

import lombok.Getter;

/**
 * {@link IDatastoreStructureDefinition Definition} of a {@link IFieldDescription field}.
 */
public class FieldDefinition implements IDatastoreStructureDefinition {

	@Getter
	protected final int index;
	@Getter
	protected final IFieldDescription description;
	@Getter
	protected final int type;

	/**
	 * Every copy method goes back through this constructor, so default filling and checks run
	 * again for each derived definition.
	 */
	public FieldDefinition(final int index, final IFieldDescription desc) {
		this.index = index;
		this.description = FieldDefinition.ensureDefaultValue(desc);
		// Must follow ensureDefaultValue. The check calls toString on the default of non-nullable
		// fields, which is only non-null after it has been filled.
		FieldDefinition.checkDefaultValue(this.description);
		// Reads the original desc. ensureDefaultValue changes only the default value, so the type
		// is the same either way.
		this.type = desc.getType().getUndictionarizedDataType();
	}

	private static IFieldDescription ensureDefaultValue(final IFieldDescription description) {
		// Only non-nullable fields need a default. Nullable fields keep a null default.
		if (!description.getType().isNullable() && description.getType().getDefaultValue() == null) {
			final Object defaultValue =
					TypeValues.getGlobalDefaultValue(description.getType().getUndictionarizedDataType());
			// The data type has no global default, so configuration fails instead of storing a
			// null default on a non-nullable field.
			if (defaultValue == null) {
				throw new ConfigurationException(
						"No default value for " + description.getName() + ".",
						"One must be manually defined.");
			} else {
				// Builds a new description, so the one passed in is left unchanged.
				return FieldDescription.from(description).defaultValue(defaultValue).build();
			}
		}
		return description;
	}

	private static void checkDefaultValue(final IFieldDescription description) {
		final IFieldType fieldType = description.getType();
		// Compares the default's toString, so any value that prints as an empty string is
		// rejected, not just an empty String.
		if (!fieldType.supportEmptyString()
				&& !fieldType.isNullable()
				&& fieldType.getDefaultValue().toString().isEmpty()) {
			throw new ConfigurationException(
					"Field "
							+ description.getName()
							+ " is configured to reject empty String but its default value is an empty String.",
					"Use a default value with #toString not returning an empty String.");
		}
	}

	/**
	 * @return the field name
	 */
	public String getName() {
		return this.description.getName();
	}

	/**
	 * @return the plugin key of the parser being used to read the field
	 */
	public String getParser() {
		return this.description.getParserPluginKey();
	}

	/**
	 * @return the type of the field in the {@link IChunk chunks} of the {@link IStorePartitionVersion}
	 *         s
	 */
	public int getContentType() {
		return Types.getContentType(this.description.getType().getUndictionarizedDataType());
	}

	/**
	 * @return <code>true</code> if this field is array
	 */
	public boolean isArray() {
		return this.description.getType().isArray();
	}

	/**
	 * Returns whether the field is primitive.
	 *
	 * @return whether the field is primitive
	 */
	public boolean isPrimitive() {
		return this.description.getType().isPrimitive();
	}

	/**
	 * Returns whether the field is nullable.
	 *
	 * @return whether the field is nullable
	 */
	public boolean isNullable() {
		return this.description.getType().isNullable();
	}

	/**
	 * Returns whether the field is dictionarized.
	 *
	 * @return whether the field is dictionarized
	 */
	public boolean isDictionarized() {
		return this.description.isDictionarized();
	}

	/**
	 * @return the class of the content of the field before dictionarization
	 */
	public Class<?> getContentClass() {
		return this.description.getType().getDataClass();
	}

	/**
	 * @return the default value of the field type.
	 */
	public Object getDefaultValue() {
		return this.description.getType().getDefaultValue();
	}

	/**
	 * Returns whether this field has the given type.
	 *
	 * @param dataType the type to check
	 * @return whether field has given type
	 */
	public boolean hasType(final String dataType) {
		return description.getDataType().equals(dataType);
	}

	/** Create a copy of this definition with the {@link IFieldType#isDictionarized()} set to true. */
	protected FieldDefinition dictionarize() {
		return new FieldDefinition(
				this.index, FieldDescription.from(this.description).isDictionarized(true).build());
	}

	/** Create a copy of this definition with the {@link IFieldType#supportEmptyString()} set to true. */
	protected FieldDefinition supportEmptyString() {
		return new FieldDefinition(
				this.index, FieldDescription.from(this.description).supportEmptyString(true).build());
	}

	/** Create a copy of this definition with the {@link IFieldType#supportEmptyString()} set to false. */
	protected FieldDefinition rejectEmptyString() {
		// Fails in the constructor if the current default prints as an empty string.
		return new FieldDefinition(
				this.index, FieldDescription.from(this.description).supportEmptyString(false).build());
	}

	/** Create a non-nullable copy of this definition using the given default value. */
	protected FieldDefinition makeNonNullable(final Object defaultValue) {
		// With a null defaultValue, the constructor fills in the type's global default or throws.
		return new FieldDefinition(
				this.index,
				FieldDescription.from(this.description).nullable(false).defaultValue(defaultValue).build());
	}

	protected FieldDefinition changeDefaultValue(final Object defaultValue) {
		return new FieldDefinition(
				this.index, FieldDescription.from(this.description).defaultValue(defaultValue).build());
	}

	protected FieldDefinition changeType(
			final String newDataType, final ICellFunction transformer) {
		// The content class and allocation settings are reset to the new type's defaults. The
		// other settings are copied from the current description.
		final FieldDescription.FieldDescriptionBuilder builder = FieldDescription.from(this.description)
				.dataType(newDataType)
				.contentClass(FieldDescription.getDefaultContentClass(newDataType))
				.allocationSettings(FieldDescription.getDefaultAllocationSettings(newDataType));

		// Only non-nullable fields get a converted default. Otherwise the copied default is kept
		// as it is.
		if (!isNullable()) {
			final Object transformedDefaultValue = transformDefaultValue(getDefaultValue(), transformer);
			// A null converted default would break the rule that non-nullable fields always have a
			// default.
			if (null == transformedDefaultValue) {
				throw new ConfigurationException(
						"The converted default value of " + this.description.getName() + " cannot be null",
						"Look at the default value transformer.");
			}
			builder.defaultValue(transformedDefaultValue);
		}

		return new FieldDefinition(this.index, builder.build());
	}

	private Object transformDefaultValue(final Object value, final ICellFunction transformer) {
		// The default goes through the same cell function as the field's data, from a one-value
		// reader into an empty writer.
		final MultiTypeCell reader = MultiTypeCell.of(value);
		final MultiTypeCell writer = MultiTypeCell.empty();
		transformer.transform(reader, writer);
		return writer.read();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName()
				+ " [description="
				+ this.description
				+ ", index="
				+ this.index
				+ ", contentType="
				+ this.description.getType().getContentType()
				+ "]";
	}

	/**
	 * @return the configuration of the dictionary for this column
	 */
	protected DictionaryConfiguration getDictionaryConfig() {
		// The dictionary is built over the nullable form of the field type, whatever the field's
		// own nullability.
		final IFieldType nullableType = FieldType.setNullable(this.description.getType());
		return new DictionaryConfiguration(nullableType, this.getDescription().getAllocationSettings());
	}

}
