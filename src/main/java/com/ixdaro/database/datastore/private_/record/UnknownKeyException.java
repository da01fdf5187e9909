package com.ixdaro.database.datastore.private_.record;

import com.ixdaro.database.datastore.api.description.IKeyEventContext;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * Exception to indicate that a client tried to invoke remove on an unknown key.
 * 
 *
 */
public class UnknownKeyException extends IxdaRoRuntimeException {

	/**  Serial UID for {@link Serializable serialization}. */
	private static final long serialVersionUID = 610L;

	/** 
	 * Constructor. 
	 *  
	 * @param dictionarizedIndexValue dictionarized index value
	 * @param context context
	 **/
	public UnknownKeyException(final int[] dictionarizedIndexValue, final IKeyEventContext context) {
		super(toHuman(dictionarizedIndexValue, context));
	}
	
	/**
	 * Renders the key.
	 * 
	 * @param dictionarizedIndexValue dictionarized index value .
	 * @param context context .
	 * 
	 * @return human readable version of the key.
	 */
	public static String toHuman(final int[] dictionarizedIndexValue, final IKeyEventContext context) {
		final StringBuilder b = new StringBuilder();
		b.append("Cannot remove key from store ").append(context.getStoreName()).append(" : ");
		b.append("Unknown key [");
		final int[] keyFields = context.getKeyFields();
		// Only as many key fields are rendered as there are values, so keyFields needs at least
		// that many entries. An empty value renders as "Unknown key []".
		for(int i = 0; i < dictionarizedIndexValue.length; i++) {
			if(i > 0) {
				b.append(", ");
			}
			b.append(context.getFieldName(keyFields[i]));
			b.append('=');
			// Each value is a dictionary code, read back through that key field's own dictionary
			// so the message shows the original value.
			b.append(context.getDictionaryProvider().getDictionary(keyFields[i]).read(dictionarizedIndexValue[i]));
		}
		b.append(']');
		return b.toString();
	}
}
