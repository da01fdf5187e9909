package com.ixdaro.source.common.api.report;

/** Handler of the results and errors of a message. */
public interface IMessageHandler<I> {

	/**
	 * Callback called before a message starts being processed.
	 *
	 * @param identifier associated with the message.
	 */
	void onMessageStarted(I identifier);

	/**
	 * Callback called when a message has been fully published.
	 *
	 * @param identifier of the published message.
	 * @param info describing the publication result.
	 */
	void onMessagePublished(I identifier, IPublicationInfo info);

	/**
	 * Callback invoked when an error occurs while handling a message.
	 *
	 * @param identifier of the published message.
	 * @param ex occurred.
	 */
	void onError(I identifier, Throwable ex);
}
