package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.dictionaries.internal.IPointList;
import com.ixdaro.tech.dictionaries.internal.util.PointHashing;

/**
 * {@link IPointList PointList} view of an other {@link IPointList PointList}.
 * The view only expose a subset of the source {@link IPointList PointList} coordinates.
 */
public class FilteredPointList implements IPointList {

	/** Serial UID */
	private static final long serialVersionUID = -6752598556507919535L;
	/** Source {@link IPointList PointList}. */
	protected final IPointList source;
	/** Selection of the coordinates to return. */
	protected final int[] filter;

	/**
	 * Create a new {@link FilteredPointList}
	 * @param source the source {@link IPointList}.
	 * @param filter the filtered coordinates.
	 */
	public FilteredPointList(IPointList source, int[] filter){
		this.source = source;
		this.filter = filter;
	}

	@Override
	public int size() {
		// Filtering narrows only the columns, so the number of points is always the source's.
		return source.size();
	}

	@Override
	public Point readPoint(int pointPosition) {
		return new Point(readCoordinates(pointPosition));
	}

	@Override
	public int readLength(int pointPosition) {
		return filter.length;
	}

	@Override
	public int getColumnCount() {
		return this.filter.length;
	}

	@Override
	public int[] readCoordinates(int pointPosition) {
		final int[] coordinates = new int[this.filter.length];
		this.transferCoordinates( pointPosition, coordinates);
		return coordinates;
	}

	@Override
	public int readCoordinate(int pointPosition, int coordinateIndex) {
		// coordinateIndex is a column of this view; filter maps it to the source column.
		return source.readCoordinate(pointPosition, filter[coordinateIndex]);
	}

	@Override
	public void transferCoordinates(int pointPosition, int[] coordinates) {
		// The coordinates array must hold at least filter.length entries; entry i gets source
		// column filter[i].
		for (int i=filter.length-1; i>=0; i--){
			coordinates[i] = source.readCoordinate(pointPosition, filter[i]);
		}
	}

	@Override
	public void transferCoordinates(int pointPosition, int[] filter,
			int[] coordinates) {
		for (int i=filter.length-1; i>=0; i--){
			// The parameter filter holds columns of this view, mapped again through this.filter.
			// For example, with this.filter {2, 5} and filter {1}, source column 5 is read.
			coordinates[i] = source.readCoordinate(pointPosition, this.filter[filter[i]]);
		}
	}

	@Override
	public int readHashCode(int pointPosition) {
		return PointHashing.hashCode(source, pointPosition, filter);
	}

	@Override
	public boolean equals(int position1, int position2, int coordinate) {
		return source.equals(position1, position2, filter[coordinate]);
	}

	@Override
	public boolean equals(int position1, int position2, int[] filter) {
		for (final int j : filter) {
			if (!this.source.equals(position1, position2, this.filter[j])){
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(int position, int[] coordinates) {
		// The whole filter is passed, so coordinates[i] is compared with source column filter[i].
		return source.equals(position, filter, coordinates);
	}

	@Override
	public boolean equals(int position, int[] filter, int[] coordinates) {
		for (int i=0; i< filter.length; i++){
			if (coordinates[i] != source.readCoordinate(position, this.filter[filter[i]]) ){
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the source.
	 */
	public IPointList getReference() {
		return source;
	}

	/**
	 * @return the filter.
	 */
	public int[] getFilter() {
		return filter;
	}
}
