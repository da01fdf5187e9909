package com.ixdaro.tech.arrow.internal.read;

import com.ixdaro.tech.arrow.internal.read.record.ArrowVectorReader;

import java.util.function.Function;

import org.apache.arrow.vector.FieldVector;

/**
 * The lambda used to instantiate {@link ArrowVectorReader} on a single {@link FieldVector}.
 */
public interface SingleVectorReaderFactory extends Function<FieldVector, ArrowVectorReader> {

}
