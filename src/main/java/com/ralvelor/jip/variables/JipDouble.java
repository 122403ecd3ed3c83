/*
 * Wraps a double as a DOUBLE value whose equality and hash follow Double's bitwise rules rather
 * than the == operator.
 */
package com.ralvelor.jip.variables;

import com.ralvelor.jip.JipTypes;
import com.ralvelor.jip.JipValue;

/**
 * A floating point value.
 */
public class JipDouble implements JipValue {
	final double value;

	public JipDouble(double value) {
		this.value = value;
	}

	public Double getValue() {
		return value;
	}

	@Override
	public JipTypes.VariableType getType() {
		return JipTypes.VariableType.DOUBLE;
	}

	@Override
	public int hashCode() {
		// Double.hashCode is built from the bit pattern, so NaN always hashes the same, while 0.0
		// and -0.0 hash differently and, by the compare below, are not equal.
		return Double.valueOf(value).hashCode();
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof JipDouble) {
			JipDouble jd = (JipDouble)o;
			result = Double.compare(value, jd.value) == 0; // as Double.equals, in step with hashCode
		}
		return result;
	}

	@Override
	public String toString() {
		// Prints in Java's standard form, so 1e10 appears as "1.0E10".
		return Double.toString(value);
	}

}
