package com.ixdaro.tech.bitmap.internal;

/** Called on each set bit of a bitmap; returning false stops the visit. */
@FunctionalInterface
public interface IMatchProcedure {

	boolean match(int bit);
}
