/*
 * Declares one visit overload per update action interface, so that a plan or action calling
 * visit(this) reaches type-specific handling without instanceof checks. Java picks the overload
 * from the argument's static type at compile time, so an accept implementation must call visit
 * from a class typed as exactly one of these interfaces.
 */
package com.ixdaro.database.datastore.private_.structure;

import com.ixdaro.database.datastore.private_.structure.action.IAddReferenceAction;
import com.ixdaro.database.datastore.private_.structure.action.IAddStoresAction;
import com.ixdaro.database.datastore.private_.structure.action.IInitializeFieldAction;
import com.ixdaro.database.datastore.private_.structure.action.IInitializeIndexAction;
import com.ixdaro.database.datastore.private_.structure.action.IInitializeReferenceAction;
import com.ixdaro.database.datastore.private_.structure.action.IRebindTargetDictionaryAction;
import com.ixdaro.database.datastore.private_.structure.action.IRebuildIndexDictionaryAction;
import com.ixdaro.database.datastore.private_.structure.action.ISetIndexDictionariesConcurrentAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateFieldsAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateIndexesAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdatePartitioningAction;

public interface IUpdateActionVisitor {

	public void visit(IAddStoresAction updateAction);
	
	public void visit(IUpdateFieldsAction updateAction);
	
	public void visit(IUpdateIndexesAction updateAction);
	
	/**
	 * Several index actions share the parent IUpdateIndexAction, which has no overload here, so
	 * each must be passed under its own subtype to resolve.
	 */
	public void visit(IInitializeIndexAction updateAction);
	
	public void visit(IRebuildIndexDictionaryAction updateAction);
	
	public void visit(IRebindTargetDictionaryAction updateAction);
	
	public void visit(IAddReferenceAction updateAction);
	
	public void visit(IInitializeReferenceAction updateAction); 

	public void visit(ISetIndexDictionariesConcurrentAction action);
	
	public void visit(IUpdatePartitioningAction action);
	
	/**
	 * A class implementing two of these action interfaces would make visit(this) ambiguous and
	 * fail to compile.
	 */
	public void visit(IInitializeFieldAction action);

	
}
