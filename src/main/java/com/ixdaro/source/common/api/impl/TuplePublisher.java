package com.ixdaro.source.common.api.impl;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.database.datastore.api.transaction.DatastoreTransactionException;
import com.ixdaro.database.internal.schema.DatabaseSchemaUtil;
import com.ixdaro.source.common.api.IStoreMessage;
import com.ixdaro.source.common.api.ITuplePublisher;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A basic implementation of {@link ITuplePublisher} that writes data in a {@link IDatastore},
 * redirecting the data in a single datastore
 */
@AllArgsConstructor
@Getter
public class TuplePublisher<I> implements ITuplePublisher<I> {

	/** The datastore where to publish. */
	protected final IDatastore datastore;

	/**
	 * The name of the target stores into which this object will publish tuples, or write/remove keys
	 * for
	 */
	protected final Collection<String> targetStores;

	/** If the publisher should remove tuples */
	protected final boolean removal;

	/**
	 * Constructs a {@link TuplePublisher} from a datastore that will redirect the tuples to multiple
	 * target stores
	 *
	 * @param datastore the datastore where to publish
	 * @param targetStores the name of the target stores
	 */
	public TuplePublisher(IDatastore datastore, Collection<String> targetStores) {
		this(datastore, targetStores, false);
	}

	/**
	 * Constructs a {@link TuplePublisher} from a datastore that will redirect the tuples to a
	 * {@code targetStore}
	 *
	 * @param datastore the datastore where to publish
	 * @param store the name of the target store
	 */
	public TuplePublisher(IDatastore datastore, String store) {
		this(datastore,Collections.singleton(store),false);
	}

	/**
	 * Constructs a {@link TuplePublisher} from a datastore that will redirect the tuples to a
	 * {@code targetStore} , or remove tuples if {@code delete} is true
	 *
	 * @param datastore the datastore where to publish
	 * @param store the name of the target store
	 * @param delete true to remove the tuples instead of adding them
	 */
	public TuplePublisher(IDatastore datastore, String store,boolean delete) {
		this(datastore,Collections.singleton(store),delete);
	}

	/**
	 * Process the contents of the incoming tuples before publishing
	 *
	 * @param message the incoming message
	 * @param tuples the tuples to process
	 * @return a list of processed tuples
	 */
	public List<Object[]> process(IStoreMessage<? extends I, ?> message, List<Object[]> tuples) {
		// The default passes the tuples through unchanged. Subclasses override this to transform
		// or filter tuples before they are written.
		return tuples;
	}

	@Override
	public void publish(IStoreMessage<? extends I, ?> message, List<Object[]> tuples) {

		// Processing runs once per call, so every target store receives the same processed tuples.
		final Collection<Object[]> processedTuples = process(message, tuples);

		if (this.removal) {
			// For removal we need to extract the primary keys
			for (String targetStoreName : targetStores) {
				// Keys are extracted separately for each store against the current schema, because
				// each target store can have its own key fields.
				List<Object[]> extractedKeyFields = DatabaseSchemaUtil.extractKeyFields(
						this.datastore.getCurrentSchema(),
						targetStoreName,
						processedTuples
				);
				try {
					// The checked transaction exception is wrapped as unchecked so that publish
					// keeps its signature. A failure here skips the remaining target stores.
					this.datastore.getTransactionManager().removeAll(targetStoreName, extractedKeyFields);
				} catch (DatastoreTransactionException ex) {
					throw new IxdaRoRuntimeException(ex);
				}
			}
		} else {
			// For addition we just pass the processed tuples directly.
			for (String targetStoreName : targetStores) {
				// Additions need no key extraction, so the same processed collection goes to every
				// store.
				this.datastore.getTransactionManager().addAll(targetStoreName, processedTuples);
			}
		}

	}

}
