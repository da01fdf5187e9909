/*
 * Exposes the row positions of a record set view as a read-only TIntList that supports only size,
 * isEmpty and forEach. forEach scans positions from 0 up to the view's size and hands the
 * procedure each position the view reports as existing, so consumers receive row indices rather
 * than stored values. Every other TIntList method throws UnsupportedOperationException with the
 * shared message, so code receiving this list must consume it through forEach or size.
 */
package com.ixdaro.database.datastore.private_.query.plan.impl;

import com.ixdaro.database.datastore.private_.IRecordSetView;

import gnu.trove.TIntCollection;
import gnu.trove.function.TIntFunction;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;
import gnu.trove.procedure.TIntProcedure;

import java.util.Collection;
import java.util.Random;

/**
 * {@link TIntList} implementation returning all the valid records of the recordset.
 */
public class RecordSetRowList implements TIntList {
	/** Message used when throwing exception from unsupported methods. */
	protected static final String NOT_SUPPORTED_MSG = "This TIntList implementation is use-case specific and does not support this method.";

	/** Underlying recordset */
	protected final IRecordSetView records;

	/** Constructor */
	public RecordSetRowList(IRecordSetView records) {
		// The view is stored as given, so size and forEach read its state at call time rather than
		// a snapshot taken here.
		this.records = records;
	}

	@Override
	public int size() {
		// The view's own size, which is also the exclusive upper bound of the positions forEach
		// scans.
		return this.records.size();
	}

	@Override
	public boolean isEmpty() {
		// Derived from size, so a zero-size view reports empty and forEach then calls the
		// procedure zero times.
		return this.size() == 0;
	}

	@Override
	public boolean forEach(TIntProcedure procedure) {
		// The bound is re-read from the view on every pass of the loop.
		for(int i = 0; i < this.records.size(); i++) {
			// exists is tested first, so the procedure only ever sees existing positions; a false
			// result stops the scan at once. Example: size 3 with positions 0 and 2 existing, and
			// a procedure that rejects 2: it is called with 0, then 2, and forEach returns false.
			if (this.records.exists(i) && !procedure.execute(i)) {
				return false;
			}
		}
		// Reached when every visited position was accepted, including the case where no position
		// exists.
		return true;
	}

	@Override
	public TIntIterator iterator() {
		// No iterator is offered, so for-each loops and any caller relying on iteration fail;
		// traversal has to go through forEach.
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		// All containment checks are unsupported; a membership test would need a forEach pass with
		// a custom procedure.
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean containsAll(TIntCollection collection) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean containsAll(int[] array) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean addAll(Collection<? extends Integer> collection) {
		// Bulk and single mutations (add, insert, set, remove, clear, retain) all throw, because
		// the contents come solely from the view.
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean addAll(TIntCollection collection) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean addAll(int[] array) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean retainAll(TIntCollection collection) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean retainAll(int[] array) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean removeAll(TIntCollection collection) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean removeAll(int[] array) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int getNoEntryValue() {
		// No sentinel value is defined for this list, so code that compares against the no-entry
		// value cannot be used with it.
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean add(int val) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void add(int[] vals) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void add(int[] vals, int offset, int length) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void insert(int offset, int value) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void insert(int offset, int[] values) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void insert(int offset, int[] values, int valOffset, int len) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int get(int offset) {
		// Positional reads are unavailable, so a list offset cannot be turned into a row; forEach
		// is the only way to obtain rows.
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int set(int offset, int val) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void set(int offset, int[] values) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void set(int offset, int[] values, int valOffset, int length) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int replace(int offset, int val) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean remove(int value) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void remove(int offset, int length) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int removeAt(int offset) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void transformValues(TIntFunction function) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void reverse() {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void reverse(int from, int to) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void shuffle(Random rand) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public TIntList subList(int begin, int end) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int[] toArray() {
		// Copying out to an array is unsupported in every overload; callers must collect rows
		// themselves inside a forEach procedure.
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int[] toArray(int offset, int len) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int[] toArray(int[] dest) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int[] toArray(int[] dest, int offset, int len) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int[] toArray(int[] dest, int sourcePos, int destPos, int len) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean forEachDescending(TIntProcedure procedure) {
		// Only the ascending scan of forEach exists; descending traversal throws.
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void sort() {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void sort(int fromIndex, int toIndex) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void fill(int val) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void fill(int fromIndex, int toIndex, int val) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int binarySearch(int value) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int binarySearch(int value, int fromIndex, int toIndex) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int indexOf(int value) {
		// Search methods throw, including binarySearch and both lastIndexOf overloads.
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int indexOf(int offset, int value) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int lastIndexOf(int value) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int lastIndexOf(int offset, int value) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean contains(int value) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public TIntList grep(TIntProcedure condition) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public TIntList inverseGrep(TIntProcedure condition) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int max() {
		// Aggregates throw as well; a minimum row would be the first position forEach delivers.
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int min() {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int sum() {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}
}
