package com.ixdaro.tech.mvcc.internal;

import com.ixdaro.tech.chunks.internal.memory.ICompressible;

/**
 * A multi-version structure that can compress its underlying data.
 */
public interface ICompressibleMultiVersion extends IMultiVersion, ICompressible {
}
