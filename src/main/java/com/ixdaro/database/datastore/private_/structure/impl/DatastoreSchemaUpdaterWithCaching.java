/*
 * Wraps another schema updater and caches the schema description it reports, so repeated reads of
 * the current schema cost one delegate call until something changes. Every method that alters the
 * structure forwards to the delegate first and then clears the cached description, so the next
 * read rebuilds it from the updated state. Read-only queries, planning, freezing and support
 * checks are forwarded without touching the cache. Local updates run against this wrapper rather
 * than the delegate, so their changes also clear the cache.
 */
package com.ixdaro.database.datastore.private_.structure.impl;

import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.IFieldDescription;
import com.ixdaro.database.datastore.api.description.IReferenceDescription;
import com.ixdaro.database.datastore.api.description.IStoreDescription;
import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.internal.structure.IDatastoreSchemaUpdater;
import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreSchemaUpdater;
import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreStructure;
import com.ixdaro.database.datastore.private_.structure.IStructureUpdatePlan;
import com.ixdaro.database.internal.schema.IDomainDictionaryTransaction;
import com.ixdaro.database.internal.schema.TableJoin;
import com.ixdaro.database.internal.schema.impl.IncompatibleDatabasesForJoinException;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.core.api.cell.ICellFunction;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.partitioning.api.numa.INumaSelectorDescription;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Facilities for {@link IDatastoreSchemaUpdater} that provides with caching capability.
 */
@RequiredArgsConstructor(staticName = "wrap")
public final class DatastoreSchemaUpdaterWithCaching implements IInternalDatastoreSchemaUpdater {

  /**
   * Updater that does the actual work; the getter lets callers reach the unwrapped instance.
   */
  @Getter private final IInternalDatastoreSchemaUpdater delegate;
  /** Cached schema for {@link #getCurrentSchema()}. */
  private final AtomicReference<IDatastoreSchemaDescription> cachedDescription =
      new AtomicReference<>(null);

  @Override
  public IDatastoreSchemaDescription getCurrentSchema() {
    // Fills the cache lazily: a null slot means no valid description, so the delegate is asked and
    // its result stored, while a non-null slot is returned as it is. Under contention updateAndGet
    // may run the function more than once, so the delegate can be queried repeatedly, and a null
    // from the delegate leaves the slot empty so the next call asks again.
    return this.cachedDescription.updateAndGet(
        description -> description != null ? description : this.delegate.getCurrentSchema());
  }

  /** Cancel the cache of the schema. */
  private void resetCache() {
    // Clearing rather than recomputing keeps each change cheap; the description is rebuilt only
    // when it is next requested.
    this.cachedDescription.set(null);
  }

  // Local Updates

  @Override
  public void removeTable(final String tableName) {
    this.delegate.removeTable(tableName);
    // The cache is cleared after the delegate call, not before: a read landing between an earlier
    // clear and the change would otherwise cache the old schema again. If the delegate throws, the
    // cache is left untouched.
    this.resetCache();
  }

  @Override
  public void removeField(final StoreField field) throws UnsupportedOperationException {
    // Same delegate-then-clear order as every mutating method below; a new mutating method needs
    // the same pair of calls, or readers keep seeing a stale description.
    this.delegate.removeField(field);
    this.resetCache();
  }

  @Override
  public void removeJoin(final String sourceTable, final String joinName) {
    this.delegate.removeJoin(sourceTable, joinName);
    this.resetCache();
  }

  @Override
  public void dictionarizeField(final StoreField field) {
    this.delegate.dictionarizeField(field);
    this.resetCache();
  }

  @Override
  public void dictionarizeField(final ReachableField field) {
    this.delegate.dictionarizeField(field);
    this.resetCache();
  }

  @Override
  public void rejectEmptyString(StoreField field) {
    this.delegate.rejectEmptyString(field);
    this.resetCache();
  }

  @Override
  public void makeFieldNonNullable(StoreField field, Optional<Object> defaultValue) {
    this.delegate.makeFieldNonNullable(field, defaultValue);
    this.resetCache();
  }

  // Global Updates

  @Override
  public void addStore(final IStoreDescription desc) {
    this.delegate.addStore(desc);
    this.resetCache();
  }

  @Override
  public void addField(final String storeName, final IFieldDescription field) {
    this.delegate.addField(storeName, field);
    this.resetCache();
  }

  @Override
  public void addField(
      final String storeName,
      final IFieldDescription field,
      final ISelection selection,
      final IDatastoreSchemaUpdater.IInitializeFieldProcedure procedure) {
    this.delegate.addField(storeName, field, selection, procedure);
    this.resetCache();
  }

  @Override
  public void changeDefaultValue(StoreField fieldName, Object defaultValue) {
    this.delegate.changeDefaultValue(fieldName, defaultValue);
    this.resetCache();
  }

  @Override
  public void changeFieldType(
      StoreField fieldName, IFieldType fieldType, ICellFunction transformation) {
    this.delegate.changeFieldType(fieldName, fieldType, transformation);
    this.resetCache();
  }

  @Override
  public void changeFieldType(StoreField fieldName, String type, ICellFunction transformation) {
    this.delegate.changeFieldType(fieldName, type, transformation);
    this.resetCache();
  }

  @Override
  public void addJoin(final TableJoin join) throws IncompatibleDatabasesForJoinException {
    this.delegate.addJoin(join);
    this.resetCache();
  }

  @Override
  public void addJoin(IReferenceDescription join) {
    this.delegate.addJoin(join);
    this.resetCache();
  }

  @Override
  public void useSameDictionary(final StoreField field1, final StoreField field2) {
    this.delegate.useSameDictionary(field1, field2);
    this.resetCache();
  }

  @Override
  public void useSameDictionary(final StoreField field1, final ReachableField field2) {
    this.delegate.useSameDictionary(field1, field2);
    this.resetCache();
  }

  @Override
  public void useSameDictionary(final ReachableField field1, final ReachableField field2) {
    this.delegate.useSameDictionary(field1, field2);
    this.resetCache();
  }

  @Override
  public void addSecondaryIndex(final String storeName, final Collection<String> fields) {
    this.delegate.addSecondaryIndex(storeName, fields);
    this.resetCache();
  }

  @Override
  public void changePartitioning(
      final String storeName, final IPartitioningDescription partitioningDesc) {
    this.delegate.changePartitioning(storeName, partitioningDesc);
    this.resetCache();
  }

  @Override
  public void removePartitioning(final String storeName) {
    this.delegate.removePartitioning(storeName);
    this.resetCache();
  }

  @Override
  public void rebuildFieldDictionary(final String storeName, final Collection<String> fields) {
    this.delegate.rebuildFieldDictionary(storeName, fields);
    this.resetCache();
  }

  @Override
  public void rebuildAllFieldDictionaries(final String storeName) {
    this.delegate.rebuildAllFieldDictionaries(storeName);
    this.resetCache();
  }

  @Override
  public void rebuildIndex(final String storeName, final Set<String> fields) {
    this.delegate.rebuildIndex(storeName, fields);
    this.resetCache();
  }

  @Override
  public IDomainDictionaryTransaction getCurrentDictionaryTransaction() {
    // Reading the dictionary transaction changes no schema, so the cache is kept.
    return this.delegate.getCurrentDictionaryTransaction();
  }

  @Override
  public IInternalDatastoreStructure freeze() {
    // Freezing and plan building are forwarded as they are and keep the cached description.
    return this.delegate.freeze();
  }

  @Override
  public IStructureUpdatePlan buildPlan() {
    return this.delegate.buildPlan();
  }

  @Override
  public void checkUnsupportedOperation(final IMultiVersionDatastoreSchema schema) {
    // Only validates against the given schema, so there is no cache reset.
    this.delegate.checkUnsupportedOperation(schema);
  }

  @Override
  public void updateLocalSchema(Consumer<? super IDatastoreSchemaUpdater> localSchemaUpdate) {
    // Passes this wrapper instead of the delegate, so each change the consumer makes goes through
    // the methods above and clears the cache.
    localSchemaUpdate.accept(this);
  }

  @Override
  public IApplicationDictionaryProvider.GlobalDictionaryKey getDictionaryKey(StoreField storeField) {
    // Dictionary key lookups and NUMA selector queries are forwarded without affecting the cache.
    return this.delegate.getDictionaryKey(storeField);
  }

  @Override
  public boolean hasNumaSelector() {
    return this.delegate.hasNumaSelector();
  }

  @Override
  public void updateNumaSelector(final String storeName, final INumaSelectorDescription desc) {
    this.delegate.updateNumaSelector(storeName, desc);
    // A NUMA selector change alters the description, so it clears the cache like the other
    // updates.
    this.resetCache();
  }

  @Override
  public Optional<IPartitioningDescription> getPartitioningDescription(
      final String storeName) {
    // Query only; the cache is left as it is.
    return this.delegate.getPartitioningDescription(storeName);
  }
}
