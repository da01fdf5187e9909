/*
 * Builds an IReferenceDescription linking a source store to a target store through field mappings,
 * optionally without indexing the owner. The builder implements every staged interface itself and
 * each step returns this, so the stage types only steer which method comes next. Fields never set
 * are passed to build as null.
 */
package com.ixdaro.database.datastore.private_.description.impl;

import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.datastore.api.description.IReferenceDescription;
import com.ixdaro.database.datastore.api.description.IReferenceDescriptionBuilder;
import com.ixdaro.database.datastore.api.description.impl.ReferenceDescription;

import java.util.HashSet;
import java.util.Set;

/**
 * {@link IReferenceDescriptionBuilder} making use {@link ReferenceDescription}.
 *
 */
public class ReferenceDescriptionBuilder implements IReferenceDescriptionBuilder,
    IReferenceDescriptionBuilder.IHasFromStore, IReferenceDescriptionBuilder.IHasStores,
    IReferenceDescriptionBuilder.IHasName, IReferenceDescriptionBuilder.IHasMapping {

  protected String fromStore;
  protected String toStore;
  protected String name;
  protected final Set<ITableJoin.FieldMapping> mapping;
  /**
   * Owner indexing stays on unless dontIndexOwner is called, and nothing here turns it back on.
   */
  protected boolean isOwnerIndexed = true;

  /**
   * Constructor.
   */
  public ReferenceDescriptionBuilder() {
    this.mapping = new HashSet<>();
  }

  @Override
  public IReferenceDescription build() {
    // Set.copyOf takes an unmodifiable snapshot, so mappings added after build do not change an
    // already built description.
    return new ReferenceDescription(fromStore, toStore, name, Set.copyOf(this.mapping),
        this.isOwnerIndexed);
  }

  @Override
  public IHasMapping withMapping(final String fromField, final String toField) {
    // Mappings go into a HashSet, so the order of withMapping calls is not kept.
    this.mapping.add(new ITableJoin.FieldMapping(fromField, toField));
    return this;
  }

  @Override
  public IHasName withName(final String name) {
    this.name = name;
    return this;
  }

  @Override
  public IHasStores toStore(final String storeName) {
    this.toStore = storeName;
    return this;
  }

  @Override
  public IReferenceDescriptionBuilder.IHasFromStore fromStore(final String storeName) {
    this.fromStore = storeName;
    return this;
  }

  @Override
  public IHasMapping dontIndexOwner() {
    this.isOwnerIndexed = false;
    return this;
  }
}
