/*
 * Publishes a store's initial content to one selection of a continuous composite view, timed under
 * the "init-publish" timer. The base class receives the timer name, store, view, selection id and
 * record format, and calls doPerformAsync with a completer. That method wraps the store, format
 * and the view's current selection for the id in an InitialTransactionContent. It then hands the
 * content to the view together with the completer.
 */
package com.ixdaro.database.datastore.internal.plan.operations.impl;

import com.ixdaro.database.datastore.internal.selection.IContinuousCompositeSelection;
import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.plan.impl.InitialTransactionContent;
import com.ixdaro.database.datastore.private_.plan.operations.impl.APublishOperation;
import com.ixdaro.tech.concurrency.internal.timing.impl.StopWatch;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.concurrent.CountedCompleter;

public class PublishInitialOperation extends APublishOperation {

  public static final String TIMER_PUBLISH = "init-publish";

  static {
    // Registers the publish timer as a child of the "schema-commit" timer once, when the class is
    // loaded, so every instance reports under it.
    StopWatch.get().setChild(TIMER_PUBLISH, "schema-commit");
  }

  public PublishInitialOperation(IMultiVersionStore store, IContinuousCompositeSelection view,
      int selectionId, IRecordFormat format) {
    super(TIMER_PUBLISH, store, view, selectionId, format);
  }

  @Override
  protected void doPerformAsync(final CountedCompleter<?> sync,
      final IDatastoreSchemaVersion previousVersion) {

    final InitialTransactionContent tContent = new InitialTransactionContent(store, format,
        selectionId, view.getSelection(selectionId));
    view.publishTransactionContent(tContent, sync);

  }

}
