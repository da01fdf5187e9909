package com.ixdaro.database.datastore.private_.structure.action;

import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.private_.structure.IUpdateActionVisitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Action to perform a desired update to the datastore.
 */
public interface IUpdateAction {

	/**
	 * The visitor has one visit overload per action interface, chosen at compile time. This method
	 * lets code holding only an IUpdateAction reach the overload for the concrete action type. An
	 * action must implement it to be visited at all.
	 */
	public void accept(IUpdateActionVisitor visitor);

	/**
	 * Determines whether this update action logically implies another.
	 * 
	 * <p>This means that applying this update action will leave the datastore in a state that also includes the 
	 * effects of <code>other</code>.
	 * 
	 * Note that any update action implies itself.
	 * 
	 * @param other the update action to check
	 * @return <code>true</code> if this action logically implies <code>other</code>
	 */
	public boolean implies(IUpdateAction other);

	/**
	 * Called after the update has been committed to the datastore.
	 * 
	 * @param datastoreSchema the new schema version
	 */
	public default void afterCommit(final IMultiVersionDatastoreSchema datastoreSchema) {
		// Do nothing
	}

	/**
	 * Source-level marker for methods whose work is deferred.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@Target({ ElementType.METHOD })
	public @interface Deferred {}

}
