package com.ixdaro.tech.chunks.internal;

/** A structure whose rows can be freed one by one. */
public interface IHasDeletableRows {

	/** Frees a row. */
	void freeRow(int row);

	/** @return the number of rows freed and not yet reused */
	int getFreeRows();
}
