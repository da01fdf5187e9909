/*
 * Implements the message callbacks by writing to java.util.logging: start and publication are
 * logged at INFO with the key's string form, and failures at SEVERE with the throwable attached.
 */
package com.ixdaro.source.common.api.report.impl;

import com.ixdaro.source.common.api.report.IMessageHandler;
import com.ixdaro.source.common.api.report.IPublicationInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

/** {@link IMessageHandler} which redirects all logs to the logger. */
public class LogMessageHandler<I> implements IMessageHandler<I> {

	/** Logger. */
	private static final Logger logger = Logger.getLogger(LogMessageHandler.class.getName());

	@Override
	public void onMessageStarted(I key) {
		logger.log(Level.INFO, key + " message started");
	}

	@Override
	public void onMessagePublished(I key, IPublicationInfo info) {
		// Only the key is logged; the publication info is ignored.
		logger.log(Level.INFO, key + " message finished");
	}

	@Override
	public void onError(I key, Throwable ex) {
		logger.log(Level.SEVERE, "message " + key + " failed", ex);
	}
}
