package com.ixdaro.database.api.query;

import lombok.Builder;
import lombok.Value;

/**
 * Options of the registration of a listener on a streamed view.
 */
@Value
@Builder
public class RegistrationOptions {

	/** The default branch. */
	public static final String MASTER_BRANCH = "master";

	/** The branch whose changes are listened to. */
	@Builder.Default
	String branch = MASTER_BRANCH;

	/** Whether the listener first receives the current content of the view. */
	@Builder.Default
	boolean sendInitialView = true;
}
