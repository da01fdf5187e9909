package com.ixdaro.database.internal.schema;

import com.ixdaro.tech.mvcc.internal.structure.IEpochMapper;

import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The result of a committed structural transaction: the heads before and after, and how the
 * epochs map from the old heads to the new ones.
 */
@Getter
@RequiredArgsConstructor
public class StructuralTransactionResult {

	/** The heads before the transaction, by branch. */
	private final Map<String, ? extends IInternalDatabaseVersion> previousHeads;

	/** The heads after the transaction, by branch. */
	private final Map<String, ? extends IInternalDatabaseVersion> newHeads;

	/** Maps the epochs of the previous heads to those of the new heads. */
	private final IEpochMapper epochMapper;
}
