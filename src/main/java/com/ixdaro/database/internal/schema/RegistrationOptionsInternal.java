package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.query.RegistrationOptions;

import lombok.Builder;
import lombok.Value;

/**
 * Options of the registration of a listener on streamed views, with the internal ones.
 */
@Value
@Builder
public class RegistrationOptionsInternal {

	/** The branch whose changes are listened to. */
	@Builder.Default
	String branch = RegistrationOptions.MASTER_BRANCH;

	/** Whether the listener first receives the current content of the views. */
	@Builder.Default
	boolean sendInitialView = true;

	/** Whether the rows of list views hold dictionary positions rather than values. */
	@Builder.Default
	boolean dictionarizedListStream = false;

	/**
	 * @param options public options
	 * @return the same options, with plain values in list views
	 */
	public static RegistrationOptionsInternal of(final RegistrationOptions options) {
		return builder().branch(options.getBranch()).sendInitialView(options.isSendInitialView()).build();
	}
}
