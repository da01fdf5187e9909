/*
 * Collects store, reference and dictionary-group descriptions through chained calls and turns them
 * into a DatastoreSchemaDescription on build. Each with* call appends to its own list and returns
 * this builder, so calls can be chained in any order before build.
 */
package com.ixdaro.database.datastore.private_.description.impl;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescriptionBuilder.IBuildableDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.IReferenceDescription;
import com.ixdaro.database.datastore.api.description.IStoreDescription;
import com.ixdaro.database.datastore.api.description.impl.DatastoreSchemaDescription;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Default implementation for {@link IBuildableDatastoreSchemaDescription}.
 *
 */
public class DatastoreSchemaDescriptionBuilder implements IBuildableDatastoreSchemaDescription {

  /**
   * LinkedList keeps insertion order, and nothing is deduplicated or null-checked, so adding the
   * same description twice records it twice.
   */
  protected final List<IStoreDescription> stores = new LinkedList<>();
  protected final Collection<IReferenceDescription> references = new LinkedList<>();
  protected final Collection<Set<StoreField>> dictionaryGroups = new LinkedList<>();

  @Override
  public IBuildableDatastoreSchemaDescription withStore(IStoreDescription sd) {
    this.stores.add(sd);
    return this;
  }

  @Override
  public IBuildableDatastoreSchemaDescription withReference(IReferenceDescription rd) {
    this.references.add(rd);
    return this;
  }

  @Override
  public IBuildableDatastoreSchemaDescription withDictionaryGroup(Set<StoreField> fields) {
    this.dictionaryGroups.add(fields);
    return this;
  }

  @Override
  public IDatastoreSchemaDescription build() {
    // Passes the builder's own collections, so calling build again after more with* calls hands
    // over the same collections, now larger.
    return new DatastoreSchemaDescription(stores, references, dictionaryGroups);
  }
}
