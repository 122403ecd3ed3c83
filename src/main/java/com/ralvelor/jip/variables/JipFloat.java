/*
 * Wraps a float as a FLOAT value whose equality and hash follow Float's bitwise rules rather than
 * the == operator.
 */
package com.ralvelor.jip.variables;

import com.ralvelor.jip.JipTypes;
import com.ralvelor.jip.JipValue;

/**
 * 32-bit floating point value.
 */
public class JipFloat implements JipValue {
	final float value;

	public JipFloat(float value) {
		this.value = value;
	}

	public Float getValue() {
		return value;
	}

	@Override
	public JipTypes.VariableType getType() {
		return JipTypes.VariableType.FLOAT;
	}

	@Override
	public int hashCode() {
		// Float.hashCode is built from the bit pattern, so NaN always hashes the same, while 0.0f
		// and -0.0f hash differently and, by the compare below, are not equal.
		return Float.valueOf(value).hashCode();
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof JipFloat) {
			JipFloat jf = (JipFloat)o;
			result = Float.compare(value, jf.value) == 0; // as Float.equals, in step with hashCode
		}
		return result;
	}

	@Override
	public String toString() {
		// Prints in Java's standard form, so 1e10f appears as "1.0E10".
		return Float.toString(value);
	}


}
