package com.ixdaro.database.datastore.internal.selection.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaQueryMetadata;
import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.private_.impl.SchemaHelper;
import com.ixdaro.database.datastore.private_.record.impl.DictionaryProviderFromSelection;
import com.ixdaro.database.datastore.private_.selection.ISelectionMetadata;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of {@link ISelectionMetadata}.
 *
 * <p>Instances of this class only contain the essential information about a selection. In
 * particular, it does not have any listener. Whether the selection has any listener or not is
 * irrelevant for {@link SelectionMetadata this class} instances.
 *
 */
public class SelectionMetadata implements ISelectionMetadata {

  /** The definition of the selection. */
  protected final ISelection selection;

  /** The schema in which the selection was created. */
  protected final IDatastoreSchemaQueryMetadata schema;

  /** The id of the store the selection is based on. */
  protected final int baseStoreId;

  /** The format of the records of the selection. */
  protected final IRecordFormat recordFormat;

  /**
   * Creates an instance from a {@link ISelection selection} and the {@link IMultiVersionDatastoreSchema
   * schema} in which the selection was created.
   *
   * @param selection The definition of the selection.
   * @param schema The schema with which the selection was created.
   */
  public SelectionMetadata(ISelection selection, IMultiVersionDatastoreSchema schema) {
    super();

    this.selection = selection;
    // Only the query metadata is kept, not the multi-version schema. The base store lookup and
    // getDictionaries both read from it.
    this.schema = schema.getQueryMetadata();
    // Must come after the assignment above, because the store id is looked up through this.schema.
    // The base store name comes from the selection itself.
    this.baseStoreId = this.schema.getMetadata().getStoreId(selection.getBaseStore());
    // createViewFormat is overridable and is called from this constructor. An override therefore
    // runs before any subclass field is initialised. An IllegalArgumentException it throws aborts
    // construction.
    this.recordFormat = createViewFormat(schema, selection);

    // sanity check
    List<String> fields = new ArrayList<>(selection.getFields().size());
    for (AliasedField field : selection.getFields()) {
      fields.add(DeprecatedDatabaseApi.getExpression(field));
    }
  }

  /**
   * Creates the format of the {@link ISelection selection}.
   *
   * <p>The format depends on the selection: both the store and the selected fields change the way
   * the schema metadata is created. The base store remains the start of the stars described by the
   * selection, the format starts from this point.
   *
   * @param schema the schema in which the selection is created.
   * @param selection the selection, whose format is to be made.
   * @return the built format.
   */
  protected IRecordFormat createViewFormat(final IMultiVersionDatastoreSchema schema, final ISelection selection)
      throws IllegalArgumentException {
    // Reads the query metadata from the schema argument, the same way the constructor obtains
    // this.schema.
    return SchemaHelper.getFormat(schema.getQueryMetadata(), selection);
  }

  @Override
  public ISelection getSelection() {
    return this.selection;
  }

  @Override
  public int getBaseStoreId() {
    return this.baseStoreId;
  }

  @Override
  public IRecordFormat getRecordFormat() {
    return this.recordFormat;
  }

  @Override
  public IDictionaryProvider getDictionaries() {
    // A new provider is built on every call from the selection and the stored query metadata.
    // Nothing is cached here.
    return new DictionaryProviderFromSelection(selection, schema);
  }

  @Override
  public String toString() {
    return "SelectionMetadata [selection=" + selection + ", baseStoreId=" + baseStoreId + ", recordFormat="
        + recordFormat + "]";
  }

}
