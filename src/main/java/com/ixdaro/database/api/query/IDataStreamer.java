package com.ixdaro.database.api.query;

/**
 * Streams the changes of a database to listeners of views.
 */
public interface IDataStreamer {

	/**
	 * Registers a listener of the rows of a list query.
	 *
	 * @param query the query defining the view
	 * @param listener the listener
	 * @param options the registration options
	 * @return the registration
	 */
	IStreamedViewListenerRegistration registerListStreamView(
			IPreparedListQuery query,
			IStreamListViewListener listener,
			RegistrationOptions options);

	/** @return whether views are registered */
	boolean hasViews();
}
