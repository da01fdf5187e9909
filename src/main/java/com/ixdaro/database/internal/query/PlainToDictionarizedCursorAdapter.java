package com.ixdaro.database.internal.query;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.impl.DictionarizedRecordReaderFromPlain;

/**
 * Reads a cursor of plain rows as dictionarized rows: each field with a dictionary gives the
 * position of its value in that dictionary.
 */
public class PlainToDictionarizedCursorAdapter extends ADictionaryAwareCursor {

	/** The dictionarized format. */
	private final IRecordFormat dictionarizedFormat;

	/** The reader turning the current plain row into dictionary positions. */
	private final DictionarizedRecordReaderFromPlain reader;

	/**
	 * @param underlying the plain cursor
	 * @param dictionaries the (writable) dictionaries of its fields, by field index
	 */
	public PlainToDictionarizedCursorAdapter(final ICursor underlying, final IDictionaryProvider dictionaries) {
		super(underlying, dictionaries);
		this.dictionarizedFormat = IRecordFormat.dictionarize(underlying.getRecordFormat(), dictionaries);
		this.reader = new DictionarizedRecordReaderFromPlain(this.dictionarizedFormat, dictionaries);
	}

	/**
	 * Reads a record as plain values: a dictionarized field holds a position, replaced by the value
	 * its dictionary has at that position.
	 *
	 * @param record a record
	 * @param dictionaries the dictionaries of its fields, by field index
	 * @return the plain values
	 */
	public static Object[] toTuple(final IRecordReader record, final IDictionaryProvider dictionaries) {
		final Object[] tuple = record.toTuple();
		if (dictionaries == null) {
			return tuple;
		}
		final IRecordFormat format = record.getFormat();
		for (int f = 0; f < tuple.length; f++) {
			final IDictionary<?> dictionary = Types.isDictionarized(format.getType(f)) ? dictionaries.getDictionary(f) : null;
			if (dictionary != null && tuple[f] instanceof Integer position) {
				tuple[f] = dictionary.read(position);
			}
		}
		return tuple;
	}

	@Override
	public IRecordReader getRecord() {
		this.reader.setPlainRecord(this.underlying.getRecord());
		return this.reader;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.dictionarizedFormat;
	}
}
