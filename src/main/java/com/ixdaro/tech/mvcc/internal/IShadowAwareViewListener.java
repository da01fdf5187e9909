package com.ixdaro.tech.mvcc.internal;

/**
 * Listeners must implement this interface in order to get a view from the
 * {@link IViewNode#spawn(IEpoch, long)} operation.
 * 
 */
public interface IShadowAwareViewListener {

	/**
	 * Returns <code>true</code> if the listener is shadow-aware, <code>false</code> otherwise.
	 * 
	 * @return <code>true</code> if the listener is shadow-aware
	 */
	boolean isShadowAware();

}
