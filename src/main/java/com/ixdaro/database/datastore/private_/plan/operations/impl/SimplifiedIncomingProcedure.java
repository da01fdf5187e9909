package com.ixdaro.database.datastore.private_.plan.operations.impl;

import com.ixdaro.database.datastore.private_.IMultiVersionStorePartition;
import com.ixdaro.database.datastore.private_.IStorePartitionTransaction;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceTransaction;

import java.util.concurrent.CountedCompleter;

/**
 * {@link IncomingProcedure} that uses the following assumption:
 *
 * <ul>
 *     <li>{@code targetPartition.getMetadata().getStoreFormat().getKeyFieldNames()
 * .containsAll(concreteReference.getMetadata().getTargetFieldNames()) == true}</li>
 * </ul>
 */
class SimplifiedIncomingProcedure extends IncomingProcedure {

	/** Serial version UID. */
	private static final long serialVersionUID = 51000L;

	/**
	 * Constructor.
	 *
	 * @param ownerTransaction        the {@link IStorePartitionTransaction}
	 * @param targetPartition         the {@link IMultiVersionStorePartition}
	 * @param concreteReference       the {@link IConcreteReferenceTransaction}
	 * @param consumer                the consumer of impact bitmaps
	 * @param parent                  the parent task
	 * @param droppedPartition        the {@link IMultiVersionStorePartition} of the dropped partition if the
	 *                                {@code targetPartition} was dropped; {@code null} otherwise.
	 */
	public SimplifiedIncomingProcedure(
			final IStorePartitionTransaction ownerTransaction,
			final IMultiVersionStorePartition targetPartition,
			final IConcreteReferenceTransaction concreteReference,
			final UpdateIncomingReferencesOperation.Consumer consumer,
			final CountedCompleter<?> parent,
			final IMultiVersionStorePartition droppedPartition
	) {
		super(ownerTransaction, targetPartition, concreteReference, consumer, parent, droppedPartition);

		// Restates the class precondition, checked only when assertions are enabled.
		// createPublishingTask picks this class only when the key field positions contain every
		// target field position of the reference.
		assert targetPartition.getMetadata()
				.getStoreFormat()
				.getKeyFieldNames()
				.containsAll(concreteReference.getMetadata().getTargetFieldNames());
	}

	/**
	 * deletedRow is ignored. Every target field is a key field, so the deleted and added rows are
	 * taken to carry the same target values, and one trigger covers the update.
	 */
	@Override
	public void recordUpdated(final int deletedRow, final int addedRow) {
		final int[] addedRecord =
				this.targetPartitionRecordSetTransaction.readDictionarizedFieldsDeleted(addedRow, this.targetFields);
		triggerUpdate(addedRecord);
	}
}
