/*
 * Returns each field's dictionary by indexing straight into the array given at construction.
 */
package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.ToString;

/**
 * Object which provide dictionaries from an array of dictionaries.
 */
@AllArgsConstructor
@ToString
public class DictionaryProviderFromArray  implements IDictionaryProvider {
    private final IDictionary<?>[] dictionaries;

    @Nullable
    @Override
    public IDictionary<?> getDictionary(int fieldIndex) {
        // An index outside the array throws ArrayIndexOutOfBoundsException; only a null array
        // element gives the nullable result.
        return dictionaries[fieldIndex];
    }
}
