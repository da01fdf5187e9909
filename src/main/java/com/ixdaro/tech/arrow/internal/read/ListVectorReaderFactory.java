package com.ixdaro.tech.arrow.internal.read;

import com.ixdaro.tech.arrow.internal.read.record.ArrowVectorReader;

import java.util.function.Function;

import org.apache.arrow.vector.complex.ListVector;

/**
 * The lambda used to instantiate {@link ArrowVectorReader} on a {@link ListVector}.
 */
public interface ListVectorReaderFactory extends Function<ListVector, ArrowVectorReader> {

}
