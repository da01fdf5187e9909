package com.ixdaro.database.internal.query;

import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.impl.PlainRecordReaderFromDictionarized;

/**
 * Reads a cursor of dictionarized rows as plain rows: each dictionarized field gives the value
 * its dictionary holds at the position read.
 */
public class DictionarizedToPlainCursorAdapter extends ADictionaryAwareCursor {

	/** The plain format. */
	private final IRecordFormat plainFormat;

	/** The reader turning the current dictionarized row into plain values. */
	private final PlainRecordReaderFromDictionarized reader;

	/**
	 * @param underlying the dictionarized cursor
	 * @param dictionaries the dictionaries of its fields, by field index
	 */
	public DictionarizedToPlainCursorAdapter(final ICursor underlying, final IDictionaryProvider dictionaries) {
		super(underlying, dictionaries);
		this.plainFormat = IRecordFormat.undictionarize(underlying.getRecordFormat(), dictionaries);
		this.reader = new PlainRecordReaderFromDictionarized(this.plainFormat, dictionaries);
	}

	@Override
	public IRecordReader getRecord() {
		this.reader.setDictionarizedRecord(this.underlying.getRecord());
		return this.reader;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.plainFormat;
	}
}
