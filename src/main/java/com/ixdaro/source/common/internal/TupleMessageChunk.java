package com.ixdaro.source.common.internal;

import com.ixdaro.source.common.api.IStoreMessageChunk;
import com.ixdaro.source.common.api.ITranslator;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link IStoreMessageChunk} to handle tuples.
 *
 * @param <E> Type of the objects to be tuplized.
 */
public class TupleMessageChunk<E> implements IStoreMessageChunk<E> {

	/** Already translated tuples */
	protected final List<Object[]> tuples;
	/** Translator to use on appended messages */
	protected ITranslator<E, Object[], ?> translator;

	/**
	 * Build a new tuple chunk that will use the given translator in order to translate new messages
	 * to append to the chunk.
	 *
	 * @param tuplizer Tuplizer to use.
	 */
	public TupleMessageChunk(final ITranslator<E, Object[], ?> tuplizer) {
		// The list starts empty and only store() adds to it; the translator is applied once per
		// appended message.
		this.tuples = new ArrayList<>();
		this.translator = tuplizer;
	}

	@Override
	public boolean append(final E input) {
		// A translator may return null; store() then drops the message and append() reports false.
		final Object[] tuple = this.translator.translate(input);
		return store(tuple);
	}

	@Override
	public List<Object[]> getTuples() {
		// This is the internal list itself, so changes made by the caller are seen by the chunk.
		return tuples;
	}

	/**
	 * Store the tuple in the list of tuples to be appended in the DB. Like {@link List#add(Object)},
	 * this method should only add the element to the internal storage, it does not care if the
	 * message (and so the chunk) is full or not.
	 *
	 * @param tuple Tuple to be stored.
	 *
	 * @return True if the tuple was added, false otherwise.
	 */
	protected boolean store(final Object[] tuple) {
		// Both null tuples and tuples rejected by acceptTuple are silently discarded, so the tuple
		// count can be lower than the number of appended messages.
		if (tuple != null && acceptTuple(tuple)) {
			this.tuples.add(tuple);
			return true;
		}
		return false;
	}

	/**
	 * Check if the given tuple should be accepted or not (for example checking for null value,
	 * hierarchy name, etc.).
	 *
	 * @param tuple Tuple to be tested.
	 *
	 * @return True if the tuple is accepted (and should be stored), false otherwise.
	 */
	@SuppressWarnings("unused")
	protected boolean acceptTuple(final Object[] tuple) {
		// By default every non-null tuple is accepted; subclasses override this to filter.
		return true;
	}

}
