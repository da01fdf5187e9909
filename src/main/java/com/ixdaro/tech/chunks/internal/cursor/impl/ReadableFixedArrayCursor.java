/*
 * Keeps the reads, position moves and copyInto of ChunkCursor but makes every write throw
 * UnsupportedOperationException, so a chunk can be handed out without letting callers change it
 * through this cursor.
 */
package com.ixdaro.tech.chunks.internal.cursor.impl;

import com.ixdaro.tech.chunks.internal.IChunk;

/** Cursor over a chunk that cannot be written through it. */
public class ReadableFixedArrayCursor extends ChunkCursor {

	public ReadableFixedArrayCursor(final IChunk<?> chunk) {
		super(chunk);
	}

	/**
	 * A new exception per call, so each throw carries the stack of its own caller.
	 */
	private UnsupportedOperationException readOnly() {
		return new UnsupportedOperationException("This cursor is read-only.");
	}

	@Override
	public void write(final Object value) {
		throw readOnly();
	}

	@Override
	public void writeBoolean(final boolean value) {
		throw readOnly();
	}

	@Override
	public void writeInt(final int value) {
		throw readOnly();
	}

	@Override
	public void writeLong(final long value) {
		throw readOnly();
	}

	@Override
	public void writeFloat(final float value) {
		throw readOnly();
	}

	@Override
	public void writeDouble(final double value) {
		throw readOnly();
	}
}
