/*
 * Writes one line per visited completer into a single builder, so a visitor that is reused keeps
 * appending to its earlier output.
 */
package com.ixdaro.tech.concurrency.internal.cancellable.impl;

import java.util.Collection;

/** Prints the tree of the pending completers, one per line, indented by depth. */
public class PrinterVisitor extends CompleterVisitor {

	private final StringBuilder sb = new StringBuilder();

	@Override
	public Collection<CancellableCountedCompleterWithChildren<?>> visitNewChild(
			final CancellableCountedCompleterWithChildren<?> completer, final int id, final int depth) {
		CancellableCountedCompleterWithChildren.indent(this.sb, depth).append('#').append(id).append(' ')
				.append(completer).append(CancellableCountedCompleterWithChildren.NEWLINE);
		completer.describe(this.sb, depth);
		// Returning the active children lets the visit go deeper; for id 3 the line printed above
		// reads "#3 " followed by the completer's text.
		return super.visitNewChild(completer, id, depth);
	}

	@Override
	public Collection<CancellableCountedCompleterWithChildren<?>> visitSeenChild(
			final CancellableCountedCompleterWithChildren<?> completer, final int id, final int depth) {
		CancellableCountedCompleterWithChildren.indent(this.sb, depth).append("see #").append(id)
				.append(CancellableCountedCompleterWithChildren.NEWLINE);
		// A completer shared by several parents is expanded only the first time; each later
		// meeting prints "see #id" and returns no children.
		return null;
	}

	/** Ends the visit. */
	public void completeVisit() {
		if (this.sb.length() == 0) {
			this.sb.append("No pending completer.");
		}
	}

	/** @return the printed tree */
	public String getOuput() {
		return this.sb.toString();
	}
}
