package com.ixdaro.database.internal.schema;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * The registration of a listener on streamed views.
 */
public interface IStreamListenerRegistration {

	/** A registration with nothing to attach or stop. */
	IStreamListenerRegistration EMPTY_REGISTRATION = new IStreamListenerRegistration() {
		@Override
		public CompletionStage<Void> getAttachmentProcess() {
			return CompletableFuture.completedFuture(null);
		}

		@Override
		public void unregister() {
			// Nothing registered.
		}
	};

	/** @return a stage completed once the listener is attached */
	CompletionStage<Void> getAttachmentProcess();

	/** Stops the listener. */
	void unregister();
}
