package com.ixdaro.tech.core.api.cell;

/** Holds one value that can be read and written. */
public interface IWritableCell extends IReadableCell, ICellWriter {}
