package com.ixdaro.database.datastore.private_.arrays;

import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.dictionaries.api.IDictionary;

/**
 * Implementation of {@link IArrayReader} that intercepts reads for a dictionarized field to return the data in the dictionary.
 * This avoids having to apply the dictionary for every column in the query whenever we need to return a dictionarized field
 * in the result.
 *
 * @param <UnderlyingReaderT> Type of the underlying array.
 * @param <DictionaryT>       Type of the dictionary.
 *
 */
public class ADictionaryProxyReadableArray<UnderlyingReaderT extends IArrayReader, DictionaryT extends IDictionary<Object>> implements IArrayReader {

    /**
     * The underlying array reader.
     */
    protected UnderlyingReaderT underlying;

    /**
     * The dictionaries.
     * Apply the dictionary to the field at index i if there is one, or read from the array directly otherwise.
     */
    protected final DictionaryT[] dictionaries;

    /**
     * Constructor.
     */
    public ADictionaryProxyReadableArray(DictionaryT[] dictionaries) {
        // The array is indexed by field position and is kept by reference. A null entry marks a
        // field that is not dictionarized.
        this.dictionaries = dictionaries;
    }

    /**
     * This must be called before any read, because underlying starts out null. It can be called
     * again to point the same proxy at another row.
     */
    public void setUnderlying(UnderlyingReaderT underlying) {
        this.underlying = underlying;
    }

    @Override
    public int size() {
        return this.underlying.size();
    }

    /**
     * This checks the stored slot. For a dictionarized field that slot is the index, not the
     * decoded value.
     */
    @Override
    public boolean isNull(int position) {
        return this.underlying.isNull(position);
    }

    @Override
    public Object read(int position) {
        // For a dictionarized field the slot holds an int index into the dictionary. The index is
        // read with readInt and then resolved by the dictionary.
        DictionaryT dic = this.dictionaries[position];
        return dic != null ? dic.read(this.underlying.readInt(position)) : this.underlying.read(position);
    }

    @Override
    public boolean readBoolean(int position) {
        DictionaryT dic = this.dictionaries[position];
        // The dictionary value must be a Boolean, because it is cast and unboxed.
        return (dic != null ? (Boolean) dic.read(this.underlying.readInt(position)) : this.underlying.readBoolean(position));
    }

    @Override
    public int readInt(int position) {
        DictionaryT dic = this.dictionaries[position];
        return dic != null ? dic.readInt(this.underlying.readInt(position)) : this.underlying.readInt(position);
    }

    @Override
    public long readLong(int position) {
        DictionaryT dic = this.dictionaries[position];
        return dic != null ? dic.readLong(this.underlying.readInt(position)) : this.underlying.readLong(position);
    }

    @Override
    public float readFloat(int position) {
        DictionaryT dic = this.dictionaries[position];
        return dic != null ? dic.readFloat(this.underlying.readInt(position)) : this.underlying.readFloat(position);
    }

    @Override
    public double readDouble(int position) {
        DictionaryT dic = this.dictionaries[position];
        return dic != null ? dic.readDouble(this.underlying.readInt(position)) : this.underlying.readDouble(position);
    }
}
