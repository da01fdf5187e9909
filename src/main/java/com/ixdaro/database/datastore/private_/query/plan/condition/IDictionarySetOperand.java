/*
 * Dictionary operand that additionally returns an IDictionary of Object values through
 * getDictionary.
 */
package com.ixdaro.database.datastore.private_.query.plan.condition;

import com.ixdaro.tech.dictionaries.api.IDictionary;

public interface IDictionarySetOperand extends IDictionaryOperand {

	IDictionary<Object> getDictionary();

}
