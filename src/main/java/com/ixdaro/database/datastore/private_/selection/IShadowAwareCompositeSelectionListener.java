package com.ixdaro.database.datastore.private_.selection;

import com.ixdaro.tech.mvcc.internal.IShadowAwareViewListener;

/**
 * Composite listener understanding the shadow management.
 *
 */
public interface IShadowAwareCompositeSelectionListener extends
		IAsyncCompositeSelectionListener,
		IShadowAwareViewListener {

}
