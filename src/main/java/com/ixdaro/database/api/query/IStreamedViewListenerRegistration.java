package com.ixdaro.database.api.query;

import java.util.concurrent.CompletionStage;

/**
 * The registration of a listener on a streamed view.
 */
public interface IStreamedViewListenerRegistration {

	/** @return a stage completed once the listener is attached (and has its initial view) */
	CompletionStage<Void> getAttachmentProcess();

	/** Stops the listener and removes its view. */
	void unregister();
}
