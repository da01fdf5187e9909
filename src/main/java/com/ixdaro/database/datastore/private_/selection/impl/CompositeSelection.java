package com.ixdaro.database.datastore.private_.selection.impl;

import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.datastore.internal.selection.ICompositeSelection;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A list of selections listened to together, with a priority.
 */
@ToString
@EqualsAndHashCode
public class CompositeSelection implements ICompositeSelection {

	/** The selections. */
	protected final List<ISelection> selections;

	/** The priority: higher for more important selections. */
	protected final int priority;

	/**
	 * @param selection the only selection
	 */
	public CompositeSelection(final ISelection selection) {
		this(List.of(selection));
	}

	/**
	 * @param selections the selections
	 */
	public CompositeSelection(final List<? extends ISelection> selections) {
		this(selections, 0);
	}

	/**
	 * @param selections the selections
	 * @param priority the priority
	 */
	public CompositeSelection(final List<? extends ISelection> selections, final int priority) {
		this.selections = List.copyOf(selections);
		this.priority = priority;
	}

	@Override
	public List<ISelection> getSelections() {
		return this.selections;
	}

	@Override
	public int getPriority() {
		return this.priority;
	}
}
