/*
 * Wraps an underlying object as a dynamic monitoring bean whose attribute reads always return null
 * and whose operations return a fixed success message, closing the underlying object on
 * unregistration.
 */
package com.ixdaro.tech.core.internal.monitoring.impl;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanException;
import javax.management.ReflectionException;

public class BasicMBean<TypeT> extends ADynamicMonitoring<TypeT> {

	protected static final Logger logger = Logger.getLogger(BasicMBean.class.getName());

	public BasicMBean(String name, ADynamicMonitoring<?> parent, TypeT underlying) {
		super(name, "", parent, underlying);
	}

	@Override
	protected synchronized Object doGetAttribute(String attribute) {
		return null;
	}

	@Override
	protected Object doInvoke(String actionName, Object[] params, String[] signature)
			throws MBeanException, ReflectionException {
		return "operation executed successfully";
	}

	@Override
	public synchronized void unregister() {
		try {
			// Fetched before the parent unregisters, then closed only if it is AutoCloseable.
			final TypeT underlying = getUnderlying();
			super.unregister();
			if (underlying instanceof AutoCloseable) {
				((AutoCloseable) underlying).close();
			}
		} catch (final Exception e) {
			// Failures from unregistering or closing are logged at FINER and never rethrown.
			logger.log(Level.FINER, e,
					() -> "Unexpected error happened while unregistering Bean:" + getName());
		}
	}

}
