/*
 * Describes a record format as a named, ordered list of field names, where each field's index is
 * its position in that list, so the available fields are 0 to n-1.
 */
package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.partitioning.internal.IPartitioningFormat;

import java.util.List;
import java.util.stream.IntStream;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@RequiredArgsConstructor
@ToString
public class SimplePartitioningFormat implements IPartitioningFormat {

    @Getter
    private final String name;

    private final List<String> fieldNames;

    @Override
    public int[] getAvailableFields() {
        return IntStream.range(0, fieldNames.size()).toArray();
    }

    @Override
    public List<String> getAvailableFieldNames() {
        return fieldNames;
    }

    @Override
    public int getRecordFieldIndex(final String fieldName) {
        // Returns -1 for an unknown name, and the first position when a name is listed twice.
        return fieldNames.indexOf(fieldName);
    }

}
