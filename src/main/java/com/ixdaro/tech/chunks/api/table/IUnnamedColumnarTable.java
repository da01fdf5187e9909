package com.ixdaro.tech.chunks.api.table;

/** Marker of the tables stored column by column. */
public interface IUnnamedColumnarTable extends ITable {
}
