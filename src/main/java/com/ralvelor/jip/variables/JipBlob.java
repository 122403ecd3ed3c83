/*
 * Holds a byte sequence as a BLOB value, with equality, hashing and text all based on the array's
 * contents rather than its identity.
 */
package com.ralvelor.jip.variables;

import com.ralvelor.jip.JipTypes;
import com.ralvelor.jip.JipValue;

import java.util.Arrays;

/**
 * A BLOB value. Contains a sequence of bytes.
 */
public class JipBlob implements JipValue {
	/**
	 * The caller's array is stored as is, and getValue hands the same array back.
	 */
	final byte[] data;

	public JipBlob(byte[] data) {
		this.data = data;
	}

	public byte[] getValue() {
		return data;
	}

	@Override
	public JipTypes.VariableType getType() {
		return JipTypes.VariableType.BLOB;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof JipBlob) {
			JipBlob blob = (JipBlob)o;
			// Blobs holding equal bytes are equal, which matches the content-based hashCode.
			result = Arrays.equals(data, blob.data);
		}
		return result;
	}

	@Override
	public String toString() {
		// Bytes print as signed decimals, such as "[1, -2, 3]".
		return Arrays.toString(data);
	}

}
