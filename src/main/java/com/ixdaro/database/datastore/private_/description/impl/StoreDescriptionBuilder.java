/*
 * Assembles a store description through a staged fluent API. The outer builder holds all mutable
 * state: name, ordered fields, key fields, partitioning, optimizations, flags, listener and
 * selector. The inner stage classes mostly forward to its protected methods and return the next
 * stage type, which limits the calls available at each point. Several calls (asKeyField, indexed,
 * dictionarized, allocation settings) act on whichever field was added last, so call order
 * matters. Vector wrappers must call endVector before control leaves them, and build() turns
 * either an explicit partitioning or a key-field modulo into one partitioning description passed
 * with everything else to StoreDescription.
 */
package com.ixdaro.database.datastore.private_.description.impl;

import com.ixdaro.database.api.types.ILiteralType;
import com.ixdaro.database.api.types.impl.LiteralType;
import com.ixdaro.database.datastore.api.description.IDuplicateKeyHandler;
import com.ixdaro.database.datastore.api.description.IFieldDescription;
import com.ixdaro.database.datastore.api.description.IOptimizationDescription;
import com.ixdaro.database.datastore.api.description.IStoreDescription;
import com.ixdaro.database.datastore.api.description.IStoreDescriptionBuilder;
import com.ixdaro.database.datastore.api.description.impl.DuplicateKeyHandlers;
import com.ixdaro.database.datastore.api.description.impl.FieldDescription;
import com.ixdaro.database.datastore.api.description.impl.OptimizationDescription;
import com.ixdaro.database.datastore.api.description.impl.StoreDescription;
import com.ixdaro.database.datastore.api.description.impl.VectorFieldDescription;
import com.ixdaro.database.datastore.private_.record.UnknownKeyException;
import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.impl.VectorsAllocationSettings;
import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.util.FileSystemUtils;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.partitioning.api.MultipleFieldsModuloPartitioningDescription;
import com.ixdaro.tech.partitioning.api.builder.ICanPartition;
import com.ixdaro.tech.partitioning.api.builder.IPartitioningNodeDescriptionBuilder;
import com.ixdaro.tech.partitioning.api.builder.PartitioningDescriptionBuilder;
import com.ixdaro.tech.partitioning.api.builder.PartitioningDescriptionBuilderParentConnection;
import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.impl.ModuloFunctionDescription;
import com.ixdaro.tech.partitioning.api.numa.CustomNumaSelectorDescription;
import com.ixdaro.tech.partitioning.api.numa.INumaSelectorDescription;
import com.ixdaro.tech.partitioning.api.numa.NumaSelectorFromJoinDescription;
import com.ixdaro.tech.partitioning.api.numa.NumaSelectorFromTableDescription;
import com.ixdaro.tech.partitioning.internal.util.PartitioningParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A simple helper with a fluent API to easily build {@link StoreDescription} objects.
 *
 * <p>Used to allow the user to easily create a new datastore by using a descriptor object rather
 * than calling low-level methods.
 *
 */
public class StoreDescriptionBuilder implements IStoreDescriptionBuilder {

  /** The default type of field when the user specifies a field without its type. */
  protected static final String DEFAULT_FIELD_TYPE = "string";

  /** Name of the store to create. */
  protected String storeName;

  /** Fields in the store. The ordering on the entries is the definition order. */
  protected final LinkedHashMap<String, IFieldDescription> fields;
  /** List of the key fields. */
  protected final List<String> keyFields;

  /** How to partition the data into chunks when using static key fields. */
  protected PartitioningDescriptionBuilder partitioning;

  /**
   * Moduloing that can be set to apply directly on over the key fields if the key fields are known
   * when the field modulo is specified.
   */
  protected int keyModuloPartitioning = -1;
  /** All optimizations that should be applied on stores feeded by the store to create. */
  protected final Collection<IOptimizationDescription> optimizations;

  /**
   * A flag that indicated that the feed to this store should update only stores that will actually
   * change the store content when pushed.
   */
  protected boolean updateOnlyIfDifferent = false;
  /** The size of the chunks the data manager will allocate. */
  protected int chunkSize = Chunks.DEFAULT_CHUNK_SIZE;
  /** The behavior the datastore should have when encountering duplicate keys. */
  protected IDuplicateKeyHandler duplicateKeyHandler = DuplicateKeyHandlers.DEFAULT_DUPLICATE_KEY_SELECTOR;
  /** The listener to call when a store attempts to remove an unknown entry. */
  protected IRemoveUnknownKeyListener removeUnknownKey =
      RemoveUnknownKeyListeners.DEFAULT_REMOVE_UNKNOWN_KEY_LISTENER;

  /** Additional properties for supporting store */
  protected Properties properties = new Properties();

  /** Behaviour for the Numa Selector. */
  protected INumaSelectorDescription numaNodeSelector = null;

  /** Whether the indexes on this store should be compressed or not */
  protected boolean compressIndexes = false;

  /** Constructor. */
  public StoreDescriptionBuilder() {
    // Insertion order is kept here and relied on twice: getLastAddedField reads the newest key,
    // and build() emits fields in this order. Replacing an existing key via compute keeps its
    // position because the map uses insertion order, not access order.
    this.fields = new LinkedHashMap<>();
    // Key fields are appended in the order asKeyField or withKeyFields is called; no deduplication
    // is done, so marking the same field twice lists it twice.
    this.keyFields = new LinkedList<>();
    // Filled by indexed() with single-field secondary indexes and by withIndexOn with multi-field
    // ones, in call order.
    this.optimizations = new LinkedList<>();
  }

  /**
   * Stores the name on this outer builder and hands back a new Named stage; every stage object
   * created afterwards writes into this same outer state.
   */
  @Override
  public IStoreDescriptionBuilder.INamed withStoreName(String name) {
    this.storeName = name;
    return new StoreDescriptionBuilder.Named();
  }

  /**
   * The value -1 in keyModuloPartitioning means no key modulo was set, so a non-null partitioning
   * is only rejected when a key modulo exists. Passing null is always accepted. Both build paths
   * run this just before build(), which is where a conflict between a stage-local partitioning and
   * a key modulo is finally caught.
   */
  protected void setPartitioning(final PartitioningDescriptionBuilder partitioning) {
    if (this.keyModuloPartitioning != -1 && null != partitioning) {
      throw new ConfigurationException(
          "Could not combine another partitioning with a modulo partitioning over the key fields.",
          "Use either the multiple fields modulo partitioning or the other partitioning");
    }
    this.partitioning = partitioning;
  }

  /**
   * Fluent builder for stores with a name.
   */
  protected class Named implements IStoreDescriptionBuilder.INamed {

    /**
     * A field added without a type gets DEFAULT_FIELD_TYPE ("string"); each overload here returns
     * a fresh UnkeyedTaggable over the same outer state.
     */
    @Override
    public IStoreDescriptionBuilder.IUnkeyedTaggable withField(String name) {
      StoreDescriptionBuilder.this.withField(name, DEFAULT_FIELD_TYPE);
      return new UnkeyedTaggable();
    }

    @Override
    public IStoreDescriptionBuilder.IUnkeyedTaggable withField(String name, String type) {
      StoreDescriptionBuilder.this.withField(name, type);
      return new UnkeyedTaggable();
    }

    @Override
    public IStoreDescriptionBuilder.IUnkeyedTaggable withField(String name, final Class<?> contentClass) {
      StoreDescriptionBuilder.this.withField(name, contentClass);
      return new UnkeyedTaggable();
    }

    @Override
    public IStoreDescriptionBuilder.IUnkeyedTaggable withField(String name, String type, Object defaultValue) {
      StoreDescriptionBuilder.this.withField(name, type, defaultValue);
      return new UnkeyedTaggable();
    }

    @Override
    public IStoreDescriptionBuilder.IUnkeyedTaggable withField(IFieldDescription desc) {
      StoreDescriptionBuilder.this.withField(desc);
      return new UnkeyedTaggable();
    }

    @Override
    public IStoreDescriptionBuilder.IUnkeyedTaggable withNullableField(String name, String type) {
      // Nullable is forced to true with no default value, unlike the three-argument overload where
      // nullability is inferred from the default.
      StoreDescriptionBuilder.this.withField(name, type, null, true);
      return new UnkeyedTaggable();
    }

    @Override
    public IStoreDescriptionBuilder.IUnkeyedVectorField withVectorField(String name, String type) {
      // The vector field is registered first and the unkeyed stage is kept, so leaving the vector
      // wrapper returns to the unkeyed stage.
      return wrapInVectorField(new UnkeyedTaggable(), name, type);
    }
  }

  protected IStoreDescriptionBuilder.IUnkeyedVectorField wrapInVectorField(
      final IStoreDescriptionBuilder.IUnkeyedTaggable taggable,
      final String fieldName,
      final String type) {
    // The vector description object itself is what goes into the fields map, so it becomes the
    // last added field and later setter calls on it change that map entry.
    final var vectorDesc = new VectorFieldDescription(fieldName, type);
    this.withField(vectorDesc);
    // The wrapper keeps the stage it came from so that, once the vector is ended, calls continue
    // on that stage.
    return new UnkeyedFieldToVector(taggable, vectorDesc);
  }

  protected IStoreDescriptionBuilder.IKeyedVectorField wrapInVectorField(
      final IStoreDescriptionBuilder.IKeyedTaggable taggable,
      final String fieldName,
      final String type) {
    // Same as the unkeyed variant, but leaving the wrapper returns to a keyed stage.
    final var vectorDesc = new VectorFieldDescription(fieldName, type);
    this.withField(vectorDesc);
    return new KeyedTaggableFieldToVector(taggable, vectorDesc);
  }

  /**
   * Every override calls endVector first, so the allocation settings land on this vector field
   * before another field can become the last added one, and only then delegates to the keyed
   * stage.
   */
  protected class KeyedTaggableFieldToVector
      extends CanAddFieldToVector<IStoreDescriptionBuilder.IKeyedTaggable, KeyedTaggableFieldToVector>
      implements IStoreDescriptionBuilder.IKeyedVectorField {
    public KeyedTaggableFieldToVector(
        final IStoreDescriptionBuilder.IKeyedTaggable canAdd,
        VectorFieldDescription vectorDesc) {
      super(canAdd, vectorDesc);
    }

    /*
             Methods taken from the common interface call endVector() first,
             so that the vector allocation settings are not lost.
        */

    @Override
    public IStoreDescription build() {
      endVector();
      return canAdd.build();
    }

    @Override
    public IStoreDescriptionBuilder.IKeyed withIndexOn(String ... fieldsNames) {
      endVector();
      return canAdd.withIndexOn(fieldsNames);
    }

    @Override
    public IStoreDescriptionBuilder.IKeyed updateOnlyIfDifferent() {
      endVector();
      return canAdd.updateOnlyIfDifferent();
    }

    @Override
    public IStoreDescriptionBuilder.IKeyed withChunkSize(int chunkSize) {
      endVector();
      return canAdd.withChunkSize(chunkSize);
    }

    @Override
    public IStoreDescriptionBuilder.IKeyed withProperty(String key, String value) {
      endVector();
      return canAdd.withProperty(key, value);
    }

    @Override
    public IStoreDescriptionBuilder.IKeyed withProperties(Properties properties) {
      endVector();
      return canAdd.withProperties(properties);
    }

    @Override
    public IStoreDescriptionBuilder.IKeyed asKeyField() {
      endVector();
      return canAdd.asKeyField();
    }

    @Override
    public IStoreDescriptionBuilder.IKeyed withDuplicateKeyHandler(IDuplicateKeyHandler selector) {
      endVector();
      return canAdd.withDuplicateKeyHandler(selector);
    }

    @Override
    public IStoreDescriptionBuilder.IKeyedUntaggable dictionarized() {
      endVector();
      return canAdd.dictionarized();
    }

    @Override
    public IStoreDescriptionBuilder.IKeyedUntaggable indexed() {
      endVector();
      return canAdd.indexed();
    }

    @Override
    public IStoreDescriptionBuilder.IOnRemoveUnknownKey<IStoreDescriptionBuilder.IKeyed> onRemovingUnknownKey() {
      endVector();
      return canAdd.onRemovingUnknownKey();
    }

    @Override
    public IStoreDescriptionBuilder.INumaBehavior<IStoreDescriptionBuilder.IKeyed> withNumaNodeSelector() {
      endVector();
      return canAdd.withNumaNodeSelector();
    }

    @Override
    public IStoreDescriptionBuilder.IKeyedVectorField withVectorField(String name, String type) {
      endVector();
      return wrapInVectorField(canAdd, name, type);
    }

    @Override
    public IStoreDescriptionBuilder.IStaticKeyFields withPartitioning(String partitioning) {
      endVector();
      return canAdd.withPartitioning(partitioning);
    }

    @Override
    public IStoreDescriptionBuilder.IStaticKeyFields withValuePartitioningOn(String field) {
      endVector();
      return canAdd.withValuePartitioningOn(field);
    }

    @Override
    public IStoreDescriptionBuilder.IStaticKeyFields withModuloPartitioning(String field, int modulo) {
      endVector();
      return canAdd.withModuloPartitioning(field, modulo);
    }

    @Override
    public IStoreDescriptionBuilder.IStaticKeyFields withModuloPartitioning(int modulo, String... fields) {
      // A single field is routed to the one-field modulo overload: withModuloPartitioning(4, "a")
      // becomes withModuloPartitioning("a", 4). Two or more fields use the multiple-fields form.
      if (fields.length == 1) {
        endVector();
        return canAdd.withModuloPartitioning(fields[0], modulo);
      }
      endVector();
      return canAdd.withModuloPartitioning(modulo,fields);
    }

    @Override
    public IStoreDescriptionBuilder.IStaticKeyFields withKeyModuloPartitioning(int modulo) {
      endVector();
      return canAdd.withKeyModuloPartitioning(modulo);
    }

    @Override
    public IPartitioningNodeDescriptionBuilder.ICanHaveSpecialPartitioningRule<IStoreDescriptionBuilder.IStaticKeyFields> withPartitioningOn(String field) {
      endVector();
      return canAdd.withPartitioningOn(field);
    }

    @Override
    public IStoreDescriptionBuilder.IKeyed compressIndexes() {
      endVector();
      return canAdd.compressIndexes();
    }
  }

  /**
   * Unkeyed counterpart of KeyedTaggableFieldToVector: each exit first attaches the vector
   * allocation settings, then forwards to the unkeyed stage.
   */
  protected class UnkeyedFieldToVector
      extends CanAddFieldToVector<IStoreDescriptionBuilder.IUnkeyedTaggable, UnkeyedFieldToVector>
      implements IStoreDescriptionBuilder.IUnkeyedVectorField {
    public UnkeyedFieldToVector(
        final IStoreDescriptionBuilder.IUnkeyedTaggable canAdd,
        VectorFieldDescription vectorDesc) {
      super(canAdd, vectorDesc);
    }

    @Override
    public IStoreDescriptionBuilder.IKeyed asKeyField() {
      endVector();
      return canAdd.asKeyField();
    }

    @Override
    public IStoreDescriptionBuilder.IKeyed withDuplicateKeyHandler(IDuplicateKeyHandler selector) {
      endVector();
      return canAdd.withDuplicateKeyHandler(selector);
    }

    @Override
    public IStoreDescriptionBuilder.IStaticKeyFields withKeyFields(String ... keyFields) {
      endVector();
      // Ends the vector before the key fields are recorded, which moves the flow to the static-key
      // stage.
      return canAdd.withKeyFields(keyFields);
    }

    @Override
    public IStoreDescriptionBuilder.IStaticKeyFields withoutKey() {
      endVector();
      return canAdd.withoutKey();
    }

    @Override
    public IStoreDescriptionBuilder.IUnkeyedUntaggable dictionarized() {
      endVector();
      return canAdd.dictionarized();
    }

    @Override
    public IStoreDescriptionBuilder.IUnkeyedUntaggable indexed() {
      endVector();
      return canAdd.indexed();
    }

    @Override
    public IStoreDescriptionBuilder.IUnkeyedVectorField withVectorField(String name, String type) {
      endVector();
      return wrapInVectorField(canAdd, name, type);
    }
  }

  /**
   * R is the stage returned when the vector definition is left; T is the concrete wrapper type
   * returned by the vector setters so chained calls keep the wrapper's full interface.
   */
  protected abstract class CanAddFieldToVector<
      R extends IStoreDescriptionBuilder.ICanAddField<R>,
      T extends IStoreDescriptionBuilder.IVectorField<R>
      >
      implements IStoreDescriptionBuilder.IVectorField<R> {

    /**
     * The same object that sits in the outer fields map; the setters below mutate it in place.
     */
    final VectorFieldDescription vectorDesc;
    final R canAdd;

    protected CanAddFieldToVector(final R canAdd, VectorFieldDescription vectorDesc) {
      this.vectorDesc = vectorDesc;
      this.canAdd = canAdd;
    }

    @Override
    public R withField(String name) {
      // endVector must run before the new field is added, because it attaches settings to the last
      // added field; after the add, the settings would go to the new field instead.
      this.endVector();
      return canAdd.withField(name);
    }

    @Override
    public R withField(String name, String type) {
      (this).endVector();
      return canAdd.withField(name, type);
    }

    @Override
    public R withField(String name, Class<?> contentClass) {
      (this).endVector();
      return canAdd.withField(name, contentClass);
    }

    @Override
    public R withField(String name, String type, Object defaultValue) {
      (this).endVector();
      return canAdd.withField(name, type, defaultValue);
    }

    @Override
    public R withField(IFieldDescription desc) {
      (this).endVector();
      return canAdd.withField(desc);
    }

    @Override
    public R withNullableField(String name, String type) {
      (this).endVector();
      return canAdd.withNullableField(name, type);
    }

    @Override
    public T withVectorBlockSize(int vectorBlockSize) {
      // Setters change vectorDesc directly and return the wrapper so more vector options can be
      // chained.
      vectorDesc.setVectorBlockSize(vectorBlockSize);
      return returnThis();
    }

    @Override
    public T ofSize(int size) {
      vectorDesc.setSize(size);
      return returnThis();
    }

    @Override
    public T withDelimiter(String delimiter) {
      vectorDesc.setParsingSeparator(delimiter);
      return returnThis();
    }

    @Override
    public T swap() {
      vectorDesc.setSwapped(true);
      return returnThis();
    }

    @Override
    public T swap(String path) {
      // Records the directory, then sets the swapped flag through swap().
      vectorDesc.setSwappingDirectory(path);
      return swap();
    }

    @Override
    public T swap(String path, boolean cleanDirectory) {
      // The directory is cleaned immediately while the builder is being configured, not when the
      // description is built.
      if (cleanDirectory) {
        FileSystemUtils.cleanDirectory(path);
      }
      return swap(path);
    }

    @Override
    public T withDefaultValue(final Object defaultValue) {
      vectorDesc.setDefaultValue(defaultValue);
      return returnThis();
    }

    /**
     * Packs the swap directory, block size and component type into allocation settings and stores
     * them on the last added field, which is this vector only if no other field was added since.
     * Other vector options, such as size, delimiter and default value, stay on vectorDesc and are
     * not part of these settings.
     */
    protected void endVector(){
      withAllocationSettings(new VectorsAllocationSettings(
          vectorDesc.getSwappingDirectory(),
          vectorDesc.getVectorBlockSize(),
          vectorDesc.getComponentType()
      ));
    }

    protected T returnThis(){
      // Unchecked cast; it holds because each concrete subclass passes its own type as T.
      return (T) this;
    }
  }

  /**
   * Replaces the last added field's description with a copy that carries the given settings; the
   * key is unchanged, so the field keeps its position.
   */
  protected void withAllocationSettings(final IAllocationSettings settings){
    final String currentField = getLastAddedField();
    fields.compute(currentField,
        (__, prevFd) ->
            FieldDescription.from(prevFd).allocationSettings(settings).build()
    );
  }

  /**
   * Builder for adding taggings to tag-able stores which hold only non-key fields.
   */
  protected class UnkeyedTaggable implements IStoreDescriptionBuilder.IUnkeyedTaggable {

    @Override
    public IStoreDescriptionBuilder.IStaticKeyFields withoutKey() {
      // An empty key list adds nothing, so the store is moved to the static-key stage with no key
      // fields.
      return withKeyFields();
    }

    @Override
    public IStoreDescriptionBuilder.IStaticKeyFields withKeyFields(String ... keyFields) {
      // The new StaticKeyFields stage starts from the outer builder's partitioning as it is at
      // this moment.
      StoreDescriptionBuilder.this.withKeyFields(keyFields);
      return new StaticKeyFields(StoreDescriptionBuilder.this.partitioning);
    }

    @Override
    public IStoreDescriptionBuilder.IKeyed asKeyField() {
      // Marks the field added just before this call as a key and moves to the keyed stage.
      StoreDescriptionBuilder.this.asKeyField();
      return new KeyedTaggable();
    }

    @Override
    public IStoreDescriptionBuilder.IKeyed withDuplicateKeyHandler(IDuplicateKeyHandler selector) {
      // Setting a duplicate key handler also moves the flow to the keyed stage.
      StoreDescriptionBuilder.this.withDuplicateKeyHandler(selector);
      return new KeyedTaggable();
    }

    @Override
    public IStoreDescriptionBuilder.IUnkeyedUntaggable indexed() {
      // Returns this same object typed as the untaggable interface, which hides the tagging calls
      // for the current field.
      StoreDescriptionBuilder.this.indexed();
      return this;
    }

    @Override
    public IStoreDescriptionBuilder.IUnkeyedUntaggable dictionarized() {
      StoreDescriptionBuilder.this.dictionarized();
      return this;
    }


    @Override
    public IStoreDescriptionBuilder.IUnkeyedTaggable withField(String name) {
      // Adds the field and stays on this stage, so a following tagging call such as indexed()
      // applies to this new field.
      StoreDescriptionBuilder.this.withField(name, DEFAULT_FIELD_TYPE);
      return this;
    }

    @Override
    public IStoreDescriptionBuilder.IUnkeyedTaggable withField(String name, String type, Object defaultValue) {
      StoreDescriptionBuilder.this.withField(name, type, defaultValue);
      return this;
    }

    @Override
    public IStoreDescriptionBuilder.IUnkeyedTaggable withField(String name, Class<?> contentClass) {
      StoreDescriptionBuilder.this.withField(name, contentClass);
      return this;
    }

    @Override
    public IStoreDescriptionBuilder.IUnkeyedTaggable withField(String name, String type) {
      StoreDescriptionBuilder.this.withField(name, type);
      return this;
    }

    @Override
    public IStoreDescriptionBuilder.IUnkeyedTaggable withField(IFieldDescription desc) {
      StoreDescriptionBuilder.this.withField(desc);
      return this;
    }

    @Override
    public IStoreDescriptionBuilder.IUnkeyedTaggable withNullableField(String name, String type) {
      StoreDescriptionBuilder.this.withField(name, type, null, true);
      return this;
    }

    @Override
    public IStoreDescriptionBuilder.IUnkeyedVectorField withVectorField(String name, String type) {
      // Passes this stage as the return point for when the vector definition ends.
      return wrapInVectorField(this, name, type);
    }

  }

  /**
   * Builder for adding taggings to tag-able stores which contain key fields.
   */
  protected class KeyedTaggable implements IStoreDescriptionBuilder.IKeyedTaggable {


    @Override
    public IStoreDescriptionBuilder.IKeyed asKeyField() {
      // Adds the last added field to the key list; unlike UnkeyedTaggable it returns this same
      // object.
      StoreDescriptionBuilder.this.asKeyField();
      return this;
    }

    @Override
    public IStoreDescriptionBuilder.IKeyed withDuplicateKeyHandler(IDuplicateKeyHandler selector) {
      StoreDescriptionBuilder.this.withDuplicateKeyHandler(selector);
      return this;
    }

    @Override
    public IStoreDescriptionBuilder.IKeyedUntaggable indexed() {
      StoreDescriptionBuilder.this.indexed();
      return this;
    }

    @Override
    public IStoreDescriptionBuilder.IKeyedUntaggable dictionarized() {
      StoreDescriptionBuilder.this.dictionarized();
      return this;
    }

    @Override
    public IStoreDescriptionBuilder.IKeyedTaggable withIndexOn(String ... fieldsNames) {
      StoreDescriptionBuilder.this.withIndexOn(fieldsNames);
      return this;
    }

    @Override
    public IStoreDescription build() {
      // Passes the outer builder its own partitioning again so the check against a key modulo
      // still runs before building.
      StoreDescriptionBuilder.this.setPartitioning(StoreDescriptionBuilder.this.partitioning);
      return StoreDescriptionBuilder.this.build();
    }

    @Override
    public IStoreDescriptionBuilder.IKeyedTaggable withField(String name) {
      StoreDescriptionBuilder.this.withField(name, DEFAULT_FIELD_TYPE);
      return this;
    }

    @Override
    public IStoreDescriptionBuilder.IKeyedTaggable withField(String name, String type, Object defaultValue) {
      StoreDescriptionBuilder.this.withField(name, type, defaultValue);
      return this;
    }

    @Override
    public IStoreDescriptionBuilder.IKeyedTaggable withField(String name, Class<?> contentClass) {
      StoreDescriptionBuilder.this.withField(name, contentClass);
      return this;
    }


    @Override
    public IStoreDescriptionBuilder.IKeyedTaggable withField(String name, String type) {
      StoreDescriptionBuilder.this.withField(name, type);
      return this;
    }

    @Override
    public IStoreDescriptionBuilder.IKeyedTaggable withField(IFieldDescription desc) {
      StoreDescriptionBuilder.this.withField(desc);
      return this;
    }

    @Override
    public IStoreDescriptionBuilder.IKeyedTaggable withNullableField(String name, String type) {
      StoreDescriptionBuilder.this.withField(name, type, null, true);
      return this;
    }

    @Override
    public IStoreDescriptionBuilder.IKeyedVectorField withVectorField(
        String name,
        String type) {
      return wrapInVectorField(this, name, type);
    }

    @Override
    public IStoreDescriptionBuilder.IKeyedTaggable
    updateOnlyIfDifferent() {
      StoreDescriptionBuilder.this.updateOnlyIfDifferent();
      return this;
    }

    @Override
    public IStoreDescriptionBuilder.IKeyedTaggable withChunkSize(int chunkSize) {
      StoreDescriptionBuilder.this.withChunkSize(chunkSize);
      return this;
    }


    @Override
    public IStoreDescriptionBuilder.IOnRemoveUnknownKey<IStoreDescriptionBuilder.IKeyed> onRemovingUnknownKey() {
      // The listener choice object writes the outer listener and returns this stage.
      return new OnRemoveUnknownKey<>(this);
    }

    @Override
    public IStoreDescriptionBuilder.INumaBehavior<IStoreDescriptionBuilder.IKeyed> withNumaNodeSelector() {
      return new NumaBehavior<>(this);
    }

    @Override
    public IStoreDescriptionBuilder.IKeyedTaggable withProperties(final Properties properties) {
      StoreDescriptionBuilder.this.withProperties(properties);
      return this;
    }

    @Override
    public IStoreDescriptionBuilder.IKeyedTaggable withProperty(final String key, final String value) {
      StoreDescriptionBuilder.this.withProperty(key, value);
      return this;
    }

    @Override
    public IStoreDescriptionBuilder.IStaticKeyFields withPartitioning(String partitioning) {
      // Each partitioning call creates a fresh static-key stage seeded with the outer partitioning
      // and delegates to it, so the flow continues there.
      return new StaticKeyFields(StoreDescriptionBuilder.this.partitioning).withPartitioning(partitioning);
    }

    @Override
    public IStoreDescriptionBuilder.IStaticKeyFields withValuePartitioningOn(String field) {
      return new StaticKeyFields(StoreDescriptionBuilder.this.partitioning).withValuePartitioningOn(field);
    }

    @Override
    public IStoreDescriptionBuilder.IStaticKeyFields withModuloPartitioning(String field, int modulo) {
      return new StaticKeyFields(StoreDescriptionBuilder.this.partitioning).withModuloPartitioning(field, modulo);
    }

    @Override
    public IStoreDescriptionBuilder.IStaticKeyFields withModuloPartitioning(int modulo, String... fields) {
      return new StaticKeyFields(StoreDescriptionBuilder.this.partitioning).withModuloPartitioning(modulo , fields);
    }

    @Override
    public IPartitioningNodeDescriptionBuilder.ICanHaveSpecialPartitioningRule<IStoreDescriptionBuilder.IStaticKeyFields> withPartitioningOn(String field) {
      return new StaticKeyFields(StoreDescriptionBuilder.this.partitioning).withPartitioningOn(field);
    }

    @Override
    public IStoreDescriptionBuilder.IStaticKeyFields withKeyModuloPartitioning(int modulo) {
      return new StaticKeyFields(StoreDescriptionBuilder.this.partitioning).withKeyModuloPartitioning(modulo);
    }

    @Override
    public IStoreDescriptionBuilder.IKeyedTaggable compressIndexes() {
      StoreDescriptionBuilder.this.compressIndexes();
      return this;
    }

  }

  /**
   * Holds its own partitioning builder reference, written by the partitioning DSL callback; it
   * reaches the outer builder only in build() through setPartitioning.
   */
  protected class StaticKeyFields implements ICanPartition<IStoreDescriptionBuilder.IStaticKeyFields>, IStoreDescriptionBuilder.IStaticKeyFields {

    protected PartitioningDescriptionBuilder partitioning;

    public StaticKeyFields(PartitioningDescriptionBuilder partitioning) {
      this.partitioning = partitioning;
    }

    @Override
    public IStoreDescriptionBuilder.IStaticKeyFields withIndexOn(String ... fieldsNames) {
      StoreDescriptionBuilder.this.withIndexOn(fieldsNames);
      return this;
    }

    @Override
    public IStoreDescription build() {
      // The stage-local partitioning is copied to the outer builder here; setPartitioning throws
      // if a key modulo was also set.
      StoreDescriptionBuilder.this.setPartitioning(this.partitioning);
      return StoreDescriptionBuilder.this.build();
    }

    @Override
    public IStoreDescriptionBuilder.IStaticKeyFields updateOnlyIfDifferent() {
      StoreDescriptionBuilder.this.updateOnlyIfDifferent();
      return this;
    }

    @Override
    public IStoreDescriptionBuilder.IStaticKeyFields withChunkSize(int chunkSize) {
      StoreDescriptionBuilder.this.withChunkSize(chunkSize);
      return this;
    }

    @Override
    public IStoreDescriptionBuilder.IOnRemoveUnknownKey<IStoreDescriptionBuilder.IStaticKeyFields> onRemovingUnknownKey() {
      return new OnRemoveUnknownKey<>(this);
    }

    @Override
    public IStoreDescriptionBuilder.INumaBehavior<IStoreDescriptionBuilder.IStaticKeyFields> withNumaNodeSelector() {
      return new NumaBehavior<>(this);
    }

    @Override
    public IStoreDescriptionBuilder.IStaticKeyFields withProperties(final Properties properties) {
      StoreDescriptionBuilder.this.withProperties(properties);
      return this;
    }

    @Override
    public IStoreDescriptionBuilder.IStaticKeyFields withProperty(final String key, final String value) {
      StoreDescriptionBuilder.this.withProperty(key, value);
      return this;
    }

    @Override
    public IStoreDescriptionBuilder.IStaticKeyFields compressIndexes() {
      StoreDescriptionBuilder.this.compressIndexes();
      return this;
    }

    @Override
    public IStoreDescriptionBuilder.IStaticKeyFields withDuplicateKeyHandler(IDuplicateKeyHandler selector) {
      StoreDescriptionBuilder.this.withDuplicateKeyHandler(selector);
      return this;
    }

    @Override
    public IStoreDescriptionBuilder.IStaticKeyFields withKeyModuloPartitioning(int modulo) {
      // Only the outer partitioning is checked here; one chosen earlier on this stage is still
      // local, and that combination is rejected later by setPartitioning during build().
      if (null != StoreDescriptionBuilder.this.partitioning) {
        throw new ConfigurationException(
            "Could not combine a modulo partitioning over the key fields with another partitioning.",
            "Use either the multiple fields modulo partitioning or the other partitioning.");
      }
      // The modulo is validated before it is stored, so an invalid value leaves the builder
      // unchanged.
      ModuloFunctionDescription.validate(modulo);
      StoreDescriptionBuilder.this.keyModuloPartitioning = modulo;
      return this;
    }

    @Override
    public IStoreDescriptionBuilder.IStaticKeyFields withPartitioning(String partitioning) {
      // Opens the partitioning DSL; when it completes, the result callback stores the builder on
      // this stage and returns this stage.
      return partitioningBuilder().withPartitioning(partitioning);
    }

    @Override
    public IStoreDescriptionBuilder.IStaticKeyFields withValuePartitioningOn(String field) {
      return partitioningBuilder().withValuePartitioningOn(field);
    }

    @Override
    public IStoreDescriptionBuilder.IStaticKeyFields withModuloPartitioning(String field, int modulo) {
      return partitioningBuilder().withModuloPartitioning(field, modulo);
    }

    @Override
    public IStoreDescriptionBuilder.IStaticKeyFields withModuloPartitioning(int modulo, String... fields) {
      return partitioningBuilder().withModuloPartitioning(modulo, fields);
    }

    @Override
    public IPartitioningNodeDescriptionBuilder.ICanHaveSpecialPartitioningRule<IStoreDescriptionBuilder.IStaticKeyFields> withPartitioningOn(String field) {
      return partitioningBuilder().withPartitioningOn(field);
    }


    private PartitioningDescriptionBuilderParentConnection<IStaticKeyFields> partitioningBuilder() {
      return partitioningBuilder(this);
    }

    /* We need to pass the parent to the next level, cannot reuse the previous one, it is typed at the current one,
    * not on the parent */
    private PartitioningDescriptionBuilderParentConnection<IStoreDescriptionBuilder.IStaticKeyFields> partitioningBuilder(IStoreDescriptionBuilder.IStaticKeyFields parent) {
      // Stores the finished partitioning builder on this stage and hands back the parent, which is
      // how the DSL returns control to the static-key stage.
      Function<PartitioningDescriptionBuilder, IStoreDescriptionBuilder.IStaticKeyFields> resultConsumer = partitioningDescriptionBuilder -> {
        partitioning = partitioningDescriptionBuilder;
        return parent;
      };
      // The first argument creates a new connection with the same parent for nested levels; the
      // connection also receives the current partitioning builder and the outer key-field list
      // itself.
      return new PartitioningDescriptionBuilderParentConnection<>(pc -> partitioningBuilder(resultConsumer.apply(pc)),
          resultConsumer,
          this.partitioning,
          StoreDescriptionBuilder.this.keyFields);
    }
  }

  /**
   * Each choice overwrites the outer removeUnknownKey listener and returns the stage this object
   * was created from, so the last choice made wins.
   */
  protected class OnRemoveUnknownKey<BuilderT> implements IStoreDescriptionBuilder.IOnRemoveUnknownKey<BuilderT> {
    final BuilderT canBuild;

    public OnRemoveUnknownKey(final BuilderT canBuild) {
      this.canBuild = canBuild;
    }

    @Override
    public BuilderT logException() {
      removeUnknownKey = RemoveUnknownKeyListeners.LOG;
      return canBuild;
    }

    @Override
    public BuilderT throwException() {
      removeUnknownKey = RemoveUnknownKeyListeners.THROW;
      return canBuild;
    }

    @Override
    public BuilderT keepSilent() {
      removeUnknownKey = RemoveUnknownKeyListeners.SILENT;
      return canBuild;
    }

    @Override
    public BuilderT callCustomListener(IRemoveUnknownKeyListener listener) {
      removeUnknownKey = listener;
      return canBuild;
    }
  }

  /**
   * Each choice overwrites the outer numaNodeSelector and returns the originating stage; a later
   * choice replaces an earlier one.
   */
  protected class NumaBehavior<BuilderT> implements IStoreDescriptionBuilder.INumaBehavior<BuilderT> {
    final BuilderT canBuild;

    public NumaBehavior(final BuilderT canBuild) {
      this.canBuild = canBuild;
    }

    @Override
    public BuilderT induceFromReference(final String queryName) {
      numaNodeSelector = new NumaSelectorFromJoinDescription(queryName);
      return canBuild;
    }

    @Override
    public BuilderT useStorePartitioning() {
      numaNodeSelector = NumaSelectorFromTableDescription.onAllFields();
      return canBuild;
    }

    @Override
    public BuilderT withSelector(final String selector) {
      // The selector string is parsed immediately, so a malformed string fails while the builder
      // is being configured rather than at build time.
      numaNodeSelector = new CustomNumaSelectorDescription(
          PartitioningParser.parsePartitioning(selector)
      );
      return canBuild;
    }

    @Override
    public BuilderT withSelector(final String[] fields,
        final IPartitioningFunctionDescription[] functions
    ) {
      final PartitioningDescriptionBuilder pdb =
          new PartitioningDescriptionBuilder();
      // The loop runs over functions.length and pairs fields[i] with functions[i]: with fields
      // {"a","b"} and one function f, only "a" gets f. If fields is shorter than functions, the
      // index goes out of bounds.
      for (int i = 0; i < functions.length; i++) {
        pdb.addSubPartitioning(fields[i], functions[i]);
      }
      numaNodeSelector = new CustomNumaSelectorDescription(pdb.build());
      return canBuild;
    }

    @Override
    public BuilderT withFieldPartitioning(final String... fields) {
      // Set.of throws on duplicate or null field names, so each field may appear only once.
      numaNodeSelector = NumaSelectorFromTableDescription.onFields(
          Set.of(fields)
      );
      return canBuild;
    }
  }

  protected void withField(IFieldDescription desc) {
    // The field is keyed by its own name; failOnOverride runs after the put, so the new
    // description is already in the map when the exception is thrown.
    final var old = this.fields.put(desc.getName(), desc);
    failOnOverride(old);
  }

  protected void withField(String name, final Class<?> contentClass) {
    // The data type is the object type string, and the given class is recorded as the content
    // class.
    final var old = this.fields.put(
        name,
        FieldDescription.builder()
            .name(name)
            .dataType(Types.getTypeString(Types.TYPE_OBJECT))
            .contentClass(contentClass)
            .build()
    );
    failOnOverride(old);
  }

  protected void withField(String name, String type) {
    final var old = this.fields.put(name, new FieldDescription(name, type));
    failOnOverride(old);
  }

  protected void withField(String name, String type, Object defaultValue) {
    // Nullability follows the default: withField("x", "int", 0) is not nullable, while
    // withField("x", "int", null) is.
    this.withField(name, type, defaultValue, defaultValue == null);
  }

  protected void withField(String name, String type, Object defaultValue, boolean nullable) {
    // The content class comes from the literal type plugin found in the Registry for the type
    // string.
    ILiteralType literal = Registry.getPlugin(ILiteralType.class).valueOf(type);
    if (literal == null) {
      // Fall back to a generic literal type when the type is unknown
      literal = new LiteralType(null, 128, false, null, false);
    }
    // Default value and nullability are stored as given, together with the content class of the
    // resolved literal type.
    final var old = this.fields.put(
        name,
        FieldDescription.builder()
            .name(name)
            .dataType(type)
            .defaultValue(defaultValue)
            .nullable(nullable)
            .contentClass(literal.getContentClass())
            .build()
    );
    failOnOverride(old);
  }

  protected void failOnOverride(IFieldDescription overridden) {
    // The previous value from put is non-null only when the name was already used, and that
    // duplicate is reported as an error.
    if (overridden != null) {
        throw new IllegalArgumentException("You defined two fields named " + overridden.getName()
              + " in store " + this.storeName + ", this is forbidden.");
    }
  }

  protected String getLastAddedField() {
    // The whole key set is walked to reach the final entry, so the cost grows with the number of
    // fields; the result is null when no field exists yet.
    final Iterator<String> ki = this.fields.keySet().iterator();
    String lastField = null;
    while (ki.hasNext()) {
      lastField = ki.next();
    }
    return lastField;
  }

  protected void asKeyField() {
    // The key is whatever field is last in the map at call time, so this must follow the field it
    // tags.
    this.keyFields.add(getLastAddedField());
  }

  protected void withDuplicateKeyHandler(IDuplicateKeyHandler selector) {
    this.duplicateKeyHandler = selector;
  }

  protected void indexed() {
      // Adds a single-field secondary index on the last added field.
      this.optimizations.add(new OptimizationDescription(this.getLastAddedField(),
          IOptimizationDescription.Optimization.SECONDARY_INDEX));
  }

  protected void dictionarized() {
    final String currentField = getLastAddedField();
    // Replaces the last added field with a copy flagged as dictionarized, keeping its position in
    // the map.
    fields.compute(currentField,
        (__, prevFd) -> FieldDescription.from(prevFd).isDictionarized(true).build()
    );
  }

  protected void withKeyFields(String ... keyFields) {
    // A null array, as opposed to an empty one, is ignored rather than failing.
    if (keyFields != null) {
      this.keyFields.addAll(Arrays.asList(keyFields));
    }
  }

  protected void withIndexOn(String ... fieldsNames) {
    // Adds one secondary index over all named fields, in the given order; the names are not
    // checked against the defined fields here.
    this.optimizations.add(new OptimizationDescription(
        Arrays.asList(fieldsNames),
        IOptimizationDescription.Optimization.SECONDARY_INDEX
        ));
  }

 protected void updateOnlyIfDifferent() {
    // Once set, this flag cannot be cleared through the builder.
    this.updateOnlyIfDifferent = true;
  }

  protected void withChunkSize(int chunkSize) {
    // The value is stored without range checks; the default is the chunk library's default chunk
    // size.
    this.chunkSize = chunkSize;
  }

  protected void withProperties(Properties properties) {
    // Merged into the existing properties; keys already present are overwritten by the new values.
    this.properties.putAll(properties);
  }

  protected void withProperty(String key, String value) {
    // A single property; calling again with the same key replaces the value.
    this.properties.setProperty(key, value);
  }

  protected void compressIndexes() {
    // Once set, this flag cannot be cleared through the builder.
    this.compressIndexes = true;
  }

  protected IStoreDescription build() {
    // Fields are copied into a new list in definition order; the key list, optimizations and
    // properties are passed as the builder's own collections.
    final List<IFieldDescription> fieldsList = new ArrayList<>(this.fields.values());

    // Resolved here so the partitioning choice rules are applied only once all configuration is
    // done.
    final IPartitioningDescription partitioningDesc = createPartitioningDescription();

    return new StoreDescription(
        this.storeName,
        this.keyFields,
        fieldsList,
        partitioningDesc,
        this.optimizations,
        this.updateOnlyIfDifferent,
        this.chunkSize,
        this.duplicateKeyHandler,
        this.removeUnknownKey,
        this.properties,
        this.numaNodeSelector,
        this.compressIndexes
    );
  }

  private IPartitioningDescription createPartitioningDescription() {
    // An explicit partitioning wins; setPartitioning has already ensured that no key modulo was
    // set alongside it.
    if (this.partitioning != null) {
      assert this.keyModuloPartitioning == -1;
      return this.partitioning.build();
    }

    // Neither option set means the store is not partitioned, and null is passed on.
    if (this.keyModuloPartitioning == -1) {
      return null;
    }

    // Only checked when assertions are enabled; otherwise an empty key list falls through to the
    // multiple-fields branch with no fields.
    assert !keyFields.isEmpty() : "No key fields on store: " + this.storeName;
    // One key field gives a plain modulo sub-partitioning: keys [id] with modulo 8 partition on id
    // modulo 8. Several keys, such as [a, b] with modulo 8, use one modulo function over all of
    // them together, with the two other lists left empty.
    if (this.keyFields.size() == 1) {
      return new PartitioningDescriptionBuilder()
          .addSubPartitioning(
              this.keyFields.get(0),
              new ModuloFunctionDescription(this.keyModuloPartitioning)
          ).build();
    } else {
      return new MultipleFieldsModuloPartitioningDescription(
          this.keyFields,
          Collections.emptyList(),
          Collections.emptyList(),
          new MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription(
              this.keyFields,
              this.keyModuloPartitioning
          )
      );
    }
  }

  /**
   * A class holding several constants for the standard behaviours to remove unknown keys. It cannot
   * be instantiated.
   */
  public static class RemoveUnknownKeyListeners {

    /** The logger to use when logging unknown keys. */
    protected static final Logger LOGGER = Logger.getLogger(RemoveUnknownKeyListeners.class.getName());

    /** Constructor. It cannot be used. */
    private RemoveUnknownKeyListeners() {
    }

    /** A callback that does nothing. */
    public static final IRemoveUnknownKeyListener SILENT = (dictionarizedIndexValue, context) -> {
    };

    /** A callback that logs the unknown key. */
    public static final IRemoveUnknownKeyListener LOG = (dictionarizedIndexValue, context) -> {
      // The message supplier is only evaluated when WARNING is enabled, so the key is formatted
      // only if it will be logged.
      LOGGER.log(Level.WARNING,
          () -> "Removing unknown key: " + UnknownKeyException.toHuman(dictionarizedIndexValue, context));
    };

    /** A callback that throw an exception. */
    public static final IRemoveUnknownKeyListener THROW = (dictionarizedIndexValue, context) -> {
      // Throwing is the default behaviour, so removing an unknown key fails unless another
      // listener is chosen.
      throw new UnknownKeyException(dictionarizedIndexValue, context);
    };

    /** The default listener to call when an unknown key is removed. */
    public static final IRemoveUnknownKeyListener DEFAULT_REMOVE_UNKNOWN_KEY_LISTENER = THROW;

  }
}
