package com.ixdaro.tech.chunks.api.table;

/** Marker of the columnar tables whose columns are named. */
public interface IColumnarTable extends IUnnamedColumnarTable {
}
