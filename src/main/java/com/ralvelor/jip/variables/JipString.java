/*
 * Wraps a Java string as a STRING value, with equality, hash and text all taken straight from that
 * string's content.
 */
package com.ralvelor.jip.variables;

import com.ralvelor.jip.JipTypes;
import com.ralvelor.jip.JipValue;

/**
 * A string value.
 */
public class JipString implements JipValue {
	final String value;

	public JipString(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public JipTypes.VariableType getType() {
		return JipTypes.VariableType.STRING;
	}

	@Override
	public int hashCode() {
		// A null value is stored without a check, and it makes hashCode and equals throw
		// NullPointerException.
		return value.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof JipString) {
			JipString string = (JipString)o;
			result = value.equals(string.value);
		}
		return result;
	}

	@Override
	public String toString() {
		// This returns the raw text with no quoting, so an empty value prints as nothing.
		return value;
	}

}
