/*
 * Base for compiled conditions made of child compiled conditions. Dictionary preparation and
 * instance creation are forwarded to every child in array order, and subclasses only combine the
 * resulting child instances in createThisInstance.
 */
package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledCondition;
import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledConditionInstance;

import java.util.Map;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public abstract class AParentCompiledCondition implements ICompiledCondition {

	/**
	 * Set through the Lombok-generated constructor; instance i is always created from children[i].
	 */
	protected final ICompiledCondition[] children;

	@Override
	public void prepareDictionaries(Map<String, Object> context) {
		for (ICompiledCondition child : this.children) {
			child.prepareDictionaries(context);
		}
	}

	@Override
	public ICompiledConditionInstance createInstance(int partitionId,
			Map<String, Object> context) {
		// Every child instance is created for the same partition and context, and the array handed
		// to createThisInstance keeps the children's length and order.
		final ICompiledConditionInstance[] instanceChildren =
				new ICompiledConditionInstance[this.children.length];
		for (int i = 0; i < instanceChildren.length; i++) {
			instanceChildren[i] = this.children[i].createInstance(partitionId, context);
		}
		return createThisInstance(instanceChildren);
	}

	protected abstract ICompiledConditionInstance createThisInstance(ICompiledConditionInstance[] children);

}
