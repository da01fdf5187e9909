package com.ixdaro.database.datastore.private_.record.flatten.impl;

import com.ixdaro.database.datastore.private_.record.flatten.IRecordFlattener;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * All the logic regarding how to create instructions stays in there.
 * 
 * 
 */
public class InstructionCreator {
	/**
	 * This class has only static helpers and is never instantiated.
	 */
	private InstructionCreator() {
		// Nothing to do here
	}

	/**
	 * Create the instruction for copying the given number of fields
	 * 
	 * @param numFields the number of fields
	 * @return the instruction
	 */
	public static int createCopyInstruction(final int numFields) {
		return createOneArgInstruction(IRecordFlattener.INSTRUCTION_COPY, numFields);
	}

	/**
	 * Creates the instruction for copying a single field
	 * 
	 * @param from index of the field to copy
	 * @param to index of the field to copy to
	 * @return the instruction
	 */
	public static int createCopyInstructionData(final int from, final int to) {
		int instruction = 0;
		if (from > IRecordFlattener.MAXIMAL_ARGS_VALUE) {
			throw new IxdaRoRuntimeException("Could not pack first arg of copy instruction, it is too large.");
		} else {
			if (to > IRecordFlattener.MAXIMAL_ARGS_VALUE) {
				throw new IxdaRoRuntimeException("Could not pack second arg of copy instruction, it is too large.");
			} else {
				// from goes in bits 14 to 27 and to goes in bits 0 to 13, each at most 16383. For
				// example, from 3 and to 5 give (3 << 14) | 5 = 49157, and the type then sets bits
				// 28 to 31.
				instruction = (from & IRecordFlattener.MASK_ONLY_ONE_ARG) << IRecordFlattener.INSTRUCTION_FIRST_ARG_OFFSET
						| (to & IRecordFlattener.MASK_ONLY_ONE_ARG) << IRecordFlattener.INSTRUCTION_LAST_ARG_OFFSET;
			}
		}
		return instruction | IRecordFlattener.INSTRUCTION_COPY_DATA << IRecordFlattener.INSTRUCTION_TYPE_OFFSET;
	}

	/**
	 * Create the instruction for using a reference
	 * 
	 * @param referenceId reference id
	 * @return instruction
	 */
	public static int createUseReferenceInstruction(final int referenceId) {
		return createOneArgInstruction(IRecordFlattener.INSTRUCTION_USE_REFERENCE, referenceId);
	}

	/**
	 * Create the instruction for moving forward one reference
	 * 
	 * @param referenceId id of the reference
	 * @return instruction
	 */
	public static int createMoveForwardInstruction(final int referenceId) {
		return createOneArgInstruction(IRecordFlattener.INSTRUCTION_MOVE_FORWARD, referenceId);
	}

	/**
	 * Create the instruction for moving back some references
	 * 
	 * @param amount number of references on which to move back
	 * @return instruction
	 */
	public static int createMoveBackInstruction(final int amount) {
		return createOneArgInstruction(IRecordFlattener.INSTRUCTION_MOVE_BACK, amount);
	}

	/**
	 * Creates a one int argument instruction.
	 * 
	 * @param instructionCode instruction code
	 * @param arg instruction argument
	 * @return instruction
	 */
	static int createOneArgInstruction(final int instructionCode, final int arg) {
		// arg is checked against the maximal argument value, then masked to its low 14 bits.
		if (arg > IRecordFlattener.MAXIMAL_ARGS_VALUE) {
			throw new IxdaRoRuntimeException("Could not pack arg of instruction, it is too large.");
		}
		int instruction = instructionCode << IRecordFlattener.INSTRUCTION_TYPE_OFFSET;
		// Adding here gives the same result as OR, because the type bits and the argument bits do
		// not overlap.
		instruction += (arg & IRecordFlattener.MASK_ONLY_ONE_ARG) << IRecordFlattener.INSTRUCTION_LAST_ARG_OFFSET;
		return instruction;
	}
}
