package com.ixdaro.database.datastore.api.description;

import com.ixdaro.tech.partitioning.api.builder.ICanPartition;
import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;

import java.util.Properties;

/**
 * Builder of {@link IStoreDescription}.
 *
 *
 */
public interface IStoreDescriptionBuilder {


	/**
	 * Entry point of the builder
	 * @param name name of the store description
	 * @return next step
	 */
	IStoreDescriptionBuilder.INamed withStoreName(final String name);

	/**
	 * Defines the behavior that the datastore shall use if a field has the same key as an already existing field.
	 */
	interface ICanSetDuplicateKeyHandler {

		/**
		 * Defines the behavior that the datastore shall use if a field has the same key as an already existing field.
		 * @param duplicateKeyFilter the policy for duplicate keys
		 * @return next step
		 */
		IStoreDescriptionBuilder.IKeyed withDuplicateKeyHandler(final IDuplicateKeyHandler duplicateKeyFilter);
	}

	/**
	 * Adds the ability to declare fields of the store description and to transform the builder into a field builder
	 * @param <BuilderT> T Type of the builder, so that it can perform recursive method chaining.
	 */
	interface ICanAddField<BuilderT> {

		/**
		 * Adds a field to the store description
		 * @param name name of the field
		 * @return next step
		 */
		BuilderT withField(String name);

		/**
		 * Adds a field to the store description
		 * @param name name of the field
		 * @param type type of the field
		 * @return next step
		 */
		BuilderT withField(String name, String type);

		/**
		 * Adds a field to the store description
		 * @param name name of the field
		 * @param type type of the field
		 * @param defaultValue the default value of the field
		 * @return next step
		 */
		BuilderT withField(String name, String type, Object defaultValue);

		/**
		 * Adds a field to the store description
		 * @param name name of the field
		 * @param dataClass type of the field
		 * @return next step
		 */
		BuilderT withField(String name, Class<?> dataClass);


		/**
		 * Adds a field to the store description
		 * @param fieldDescription the field to add
		 * @return next step
		 */
		BuilderT withField(IFieldDescription fieldDescription);

		/**
		 * Adds a nullable field to the store description
		 * @param name name of the field
		 * @param type type of the field
		 * @return next step
		 */
		BuilderT withNullableField(String name, String type);

		/**
		 * Adds a vector field to the store description.
		 * The field will hold arrays of the specified type.
		 * @see #withField(String, String)
		 *
		 * @param name the name of the field.
		 * @param type type of the array of the field.
		 * @return next step
		 */
		IVectorField<BuilderT> withVectorField(String name, String type);
	}

	/**
	 * Defines that the datastore should generate NUMA aware partitions
	 * @param <BuilderT> T Type of the builder, so that it can perform recursive method chaining.
	 */
	interface ICanSelectNumaBehavior<BuilderT> {

		/**
		 * Defines that the datastore should generate NUMA aware partitions
		 * @return the next step
		 */
		INumaBehavior<BuilderT> withNumaNodeSelector();
	}

	/**
	 * Defines the action that should be done if a removal contains a key that has not been added.
	 * @param <BuilderT> T Type of the builder, so that it can perform recursive method chaining.
	 */
	interface ICanSpecifyUnknownKeyRemovalBehavior<BuilderT> {
		/**
		 * Defines the action that should be done if a removal contains a key that has not been added.
		 * @return the next step
		 */
		IOnRemoveUnknownKey<BuilderT> onRemovingUnknownKey();
	}

	/**
	 * Defines the chunk size of the store.
	 * @param <BuilderT> T Type of the builder, so that it can perform recursive method chaining.
	 */
	interface ICanSpecifyPartitionChunkSize<BuilderT> {

		/**
		 * Defines the chunk size of the store.
		 * @param chunkSize the chunk size
		 * @return the next step
		 */
		BuilderT withChunkSize(final int chunkSize);
	}

	/**
	 * Defines that the datastore should not update a field if the new value is equal to the previous.
	 * @param <BuilderT> T Type of the builder, so that it can perform recursive method chaining.
	 */
	interface ICanSpecifyUpdateOnlyIfDifferent<BuilderT> {

		/**
		 * Defines that the datastore should not update a field if the new value is equal to the previous.
		 * @return the next step
		 */
		BuilderT updateOnlyIfDifferent();
	}

	/**
	 * Allows declaring secondary indexes on fields.
	 * @param <BuilderT> T Type of the builder, so that it can perform recursive method chaining.
	 */
	interface ICanHaveIndex<BuilderT> {

		/**
		 * Declares an index on the given fields
		 * @param fieldNames fields to index
		 * @return the next step of the builder
		 */
		BuilderT withIndexOn(final String... fieldNames);
	}

	/**
	 * Defines additional properties of the store.
	 * @param <BuilderT> T Type of the builder, so that it can perform recursive method chaining.
	 */
	interface ICanHaveAdditionalProperties<BuilderT> {
		/**
		 * Adds a property to the store description.
		 * @param key key to include in the underlying properties
		 * @param value value of the key
		 * @return next step
		 */
		BuilderT withProperty(final String key, final String value);

		/**
		 * Adds properties to the store description.
		 * @param properties properties to include in the underlying properties
		 * @return next step
		 */
		BuilderT withProperties(final Properties properties);
	}

	/**
	 * Defines a behavior when the datastore should execute the code when a remove action has been done
	 * with a key that has no reference in the store.
	 * @param <BuilderT> T Type of the builder, so that it can perform recursive method chaining.
	 */
	interface IOnRemoveUnknownKey<BuilderT> {

		/**
		 * Logs an exception when a remove action has been done with a key that has no reference in the store.
		 * @return the next step
		 */
		BuilderT logException();

		/**
		 * Throws an exception when a remove action has been done with a key that has no reference in the store.
		 * @return the next step
		 */
		BuilderT throwException();

		/**
		 * Does nothing when a remove action has been done with a key that has no reference in the store.
		 * @return the next step
		 */
		BuilderT keepSilent();

		/**
		 * Calls the given listener when a remove action has been done with a key that has no reference in the store.
		 * @param listener code to execute when the event happen
		 * @return the next step
		 */
		BuilderT callCustomListener(IRemoveUnknownKeyListener listener);
	}

	/**
	 * Defines the behavior that the datastore will follow when partitioning the store in a NUMA aware way
	 * @param <BuilderT> T Type of the builder, so that it can perform recursive method chaining.
	 */
	interface INumaBehavior<BuilderT>  {

		/**
		 * Induces the NUMA node selection from the given reference.
		 *
		 * @param store_name store to link with
		 * @return the next step.
		 */
		BuilderT induceFromReference(final String store_name);

		/**
		 * Uses the store partitioning to select the NUMA nodes.
		 *
		 * @return the next step.
		 */
		BuilderT useStorePartitioning();

		/**
		 * creates a NUMA aware partitioning based on a field.
		 *
		 * @param fieldName the name of the field that will be used to enforce the NUMA partitioning
		 * @return the next step.
		 */
		BuilderT withSelector(final String fieldName);

		/**
		 * creates a NUMA aware partitioning based on a field with a custom partitioning function.
		 *
		 * @param fieldNames the names of the field that will be used to enforce the NUMA partitioning
		 * @param functions partitioning functions.
		 * @return the next step.
		 */
		BuilderT withSelector(final String[] fieldNames, final IPartitioningFunctionDescription[] functions);


		/**
		 *  enforce a field-based partitioning
		 *
		 * @param fieldName the name of the field that will be used to enforce the partitioning.
		 * @return the next step.
		 */
		BuilderT withFieldPartitioning(final String... fieldName);
	}

	/**
	 * Allows declaring the key of the store.
	 */
	interface ICanAddStaticKey {

		/**
		 * Declares the key fields of the store.
		 *
		 * @param keyFieldNames names of the key fields
		 * @return the next step
		 */
		IStaticKeyFields withKeyFields(String... keyFieldNames);

		/**
		 * Create a store without a key.
		 *
		 * @return the next step
		 */
		IStaticKeyFields withoutKey();
	}


	/**
	 * Allows marking a field as part of the key.
	 */
	interface ICanKeyField extends ICanSetDuplicateKeyHandler {
		/**
		 * Defines the field as part of the key of the store.
		 * @return the next step
		 */
		IKeyed asKeyField();
	}


	/**
	 * Defines a vector field.
	 * A vector field is an array of the specified component type.
	 */
	interface IVectorField<R> extends ICanAddField<R>{

		/**
		 * Each setter here returns the vector-field stage itself, so several can be chained before
		 * a withField call leaves it.
		 */
		IVectorField<R> ofSize(int size);

		/**
		 * Separator between elements in the parsed text form of a vector.
		 */
		IVectorField<R> withDelimiter(String delimiter);

		IVectorField<R> withVectorBlockSize(int vectorBlockSize);

		/**
		 * Three overloads of increasing detail: no argument, a swapping directory, and a directory
		 * with an explicit swap flag.
		 */
		IVectorField<R> swap();

		IVectorField<R> swap(String swappingDirectory);

		IVectorField<R> swap(String swappingDirectory, boolean isSwapped);

		/**
		 * Default value for the vector field, set while still on the vector stage so the chain
		 * continues.
		 */
		IVectorField<R> withDefaultValue(Object defaultValue);
	}

	/**
	 * Defines methods to tag the last added field
	 * @param <BuilderT> T Type of the builder, so that it can perform recursive method chaining.
	 */
	interface ICanTagField<BuilderT> {

		/**
		 * Forces the dictionarization on the field
		 * @return the next step of the builder
		 */
		BuilderT dictionarized();

		/**
		 * Forces the index on the field
		 * @return the next step of the builder
		 */
		BuilderT indexed();
	}

	/**
	 * Interface to build a store together with the possibility to add fields & a primary key to it
	 */
	interface INamed extends ICanAddField<IUnkeyedTaggable>{

        /**
         * Narrowed from IVectorField<IUnkeyedTaggable>. The result also extends IUnkeyedTaggable
         * and ICanAddStaticKey, so after a vector field the builder can tag it, mark it as key, or
         * declare the key.
         */
        @Override
        IUnkeyedVectorField withVectorField(final String name, final String type);
    }

	/**
	 * Interface to build a store without a primary key & the possibility to add fields to it
	 */
	interface IUnkeyedUntaggable extends ICanAddField<IUnkeyedTaggable>, ICanKeyField, ICanAddStaticKey{

		/**
		 * ICanKeyField brings in withDuplicateKeyHandler, and that call, like asKeyField, returns
		 * IKeyed. Either one moves an unkeyed builder into the keyed chain.
		 */
		@Override
		IUnkeyedVectorField withVectorField(final String name, final String type);
	}

	/**
	 * Interface to build a store without a primary key & the possibility to add fields to it
	 */
	interface IUnkeyedTaggable extends IUnkeyedUntaggable, ICanTagField<IUnkeyedUntaggable>{

		/**
		 * The tagging methods return IUnkeyedUntaggable, which lacks dictionarized() and
		 * indexed(). Each added field can therefore take at most one tag before the next
		 * withField.
		 */
		@Override
		IUnkeyedVectorField withVectorField(final String name, final String type);
	}

	/**
	 * Interface to build a store with a primary key & the possibility to add fields to it
	 */
	interface IKeyedUntaggable extends IKeyed, ICanKeyField{
	}

	/**
	 * Interface to build a store with a primary key & the possibility to add fields to it
	 */
	interface IKeyedTaggable extends IKeyedUntaggable, ICanTagField<IKeyedUntaggable>{

		/**
		 * Keyed counterpart of the unkeyed chain. Fields added after a key exists land on
		 * IKeyedTaggable, whose parent IKeyedUntaggable extends ICanKeyField. Later fields can
		 * thus join the key too, and tagging likewise returns the untaggable stage.
		 */
		@Override
		IKeyedVectorField withVectorField(final String name, final String type);
	}

	/**
	 * Interface to build a store with a primary key & the possibility to add fields to it
	 */
	interface IKeyed extends
			ICanAddField<IKeyedTaggable>,
			ICanBuild,
			ICanSetDuplicateKeyHandler,
			ICanHaveIndex<IKeyed>,
			ICanPartition<IStaticKeyFields>,
			ICanSpecifyUpdateOnlyIfDifferent<IKeyed>,
			ICanSpecifyPartitionChunkSize<IKeyed>,
			ICanSpecifyUnknownKeyRemovalBehavior<IKeyed>,
			ICanSelectNumaBehavior<IKeyed>,
			ICanHaveAdditionalProperties<IKeyed>,
			ICanCompressIndex<IKeyed>{

		/**
		 * Partitioning, including withKeyModuloPartitioning, returns IStaticKeyFields, which has
		 * no withField or asKeyField. All fields and key fields must be declared before partitions
		 * are chosen.
		 */
		@Override
		IKeyedVectorField withVectorField(final String name, final String type);

		/**
		 * Partition the datastore by splitting the fields by their respective keys modulo the given partition count.
		 *
		 * @param partitionCount number of partitions to build.
		 * @return next step
		 */
		IStaticKeyFields withKeyModuloPartitioning(int partitionCount);
	}

	/**
	 * Interface to build a store whose key is fully declared
	 */
	interface IStaticKeyFields extends
			ICanBuild,
			ICanHaveIndex<IStaticKeyFields>,
			ICanPartition<IStaticKeyFields>,
			ICanSpecifyUpdateOnlyIfDifferent<IStaticKeyFields>,
			ICanSpecifyPartitionChunkSize<IStaticKeyFields>,
			ICanSpecifyUnknownKeyRemovalBehavior<IStaticKeyFields>,
			ICanSelectNumaBehavior<IStaticKeyFields>,
			ICanHaveAdditionalProperties<IStaticKeyFields>,
			ICanCompressIndex<IStaticKeyFields> {

		/**
		 * Partition the datastore by splitting the fields by their respective keys modulo the given partition count.
		 *
		 * @param partitionCount number of partitions to build.
		 * @return next step
		 */
		IStaticKeyFields withKeyModuloPartitioning(int partitionCount);

		/**
		 * @param duplicateKeyHandler behavior that the datastore shall use if a field has the same key as an already existing field
		 * @return next step
		 */
		IStaticKeyFields withDuplicateKeyHandler(final IDuplicateKeyHandler duplicateKeyHandler);
	}

	/**
	 * Vector field of a store with a primary key
	 */
	interface IKeyedVectorField extends IVectorField<IKeyedTaggable>, IKeyedTaggable{

		/**
		 * These overrides only narrow return types, so a chain of vector settings keeps
		 * keyed-stage methods such as asKeyField and build available.
		 */
		@Override
		IKeyedVectorField ofSize(int size);

		@Override
		IKeyedVectorField withDelimiter(String delimiter);

		@Override
		IKeyedVectorField withVectorBlockSize(int vectorBlockSize);

		@Override
		IKeyedVectorField swap();

		@Override
		IKeyedVectorField swap(String swappingDirectory);

		@Override
		IKeyedVectorField swap(String swappingDirectory, boolean isSwapped);

		@Override
		IKeyedVectorField withDefaultValue(Object defaultValue);
	}

	/**
	 * Vector field of a store without a primary key
	 */
	interface IUnkeyedVectorField extends IVectorField<IUnkeyedTaggable>, IUnkeyedTaggable, ICanAddStaticKey {

		/**
		 * Same narrowing for the unkeyed branch, keeping withKeyFields, withoutKey and asKeyField
		 * reachable after vector settings.
		 */
		@Override
		IUnkeyedVectorField ofSize(int size);

		@Override
		IUnkeyedVectorField withDelimiter(String delimiter);

		@Override
		IUnkeyedVectorField withVectorBlockSize(int vectorBlockSize);

		@Override
		IUnkeyedVectorField swap();

		@Override
		IUnkeyedVectorField swap(String swappingDirectory);

		@Override
		IUnkeyedVectorField swap(String swappingDirectory, boolean isSwapped);

		@Override
		IUnkeyedVectorField withDefaultValue(Object defaultValue);
	}

	/**
	 * Interface to build the store description once the store has all that is needed
	 */
	interface ICanBuild {

		/**
		 * Builds the StoreDescription
		 * @return the store
		 */
		IStoreDescription build();
	}

	/**
	 * Mixed into IKeyed and IStaticKeyFields. The type argument returns the same stage, so other
	 * options can still follow.
	 */
	interface ICanCompressIndex<BuilderT> {
		/**
		 * If the indexes of the table should use compressed representation.
		 *
		 * @return the next step
		 */
		BuilderT compressIndexes();
	}

	/**
	 * Allow to specify how to handle records with an unknown key.
	 */
	public interface IRemoveUnknownKeyListener {

		/**
		 * Action to do when a datastore receives a remove without an existing key to remove.
		 *
		 * @param previousKey the key that was missing.
		 * @param context     the context.
		 */
		void onRemoveUnknownKey(
				int[] previousKey,
				IKeyEventContext context);

	}
}
