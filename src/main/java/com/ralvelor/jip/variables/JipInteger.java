/*
 * Holds a fixed-width integer of one of the INT or UINT types as a BigInteger, so that unsigned
 * 64-bit values fit. The type decides both the width (getLength) and the signedness (isSigned),
 * and both constructors rely on it. One constructor decodes big-endian bytes from a buffer, and
 * the other range-checks a long.
 */
package com.ralvelor.jip.variables;

import com.ralvelor.jip.JipTypes;
import com.ralvelor.jip.JipValue;

import java.math.BigInteger;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A numeric value.
 */
public class JipInteger implements JipValue {
	private static final Logger log = LoggerFactory.getLogger(JipInteger.class);
	private final JipTypes.VariableType type;
	private final BigInteger value;

	public JipInteger(JipTypes.VariableType type, ByteBuffer buffer) {
		// The type must be set first, because getLength and isSigned read it; any type other than
		// the eight integer types throws IllegalArgumentException.
		this.type = type;
		byte[] bytes = new byte[getLength() / 8];
		// This reads width/8 bytes and advances the buffer's position by that many. For example,
		// the single byte 0xFF decodes as -1 for INT8 and as 255 for UINT8.
		buffer.get(bytes);
		if (isSigned()) {
			value = new BigInteger(bytes);
		}
		else {
			value = new BigInteger(1, bytes);
		}
		log.trace("Created value {} from {} bytes", value, bytes.length);
	}
	
	public JipInteger(JipTypes.VariableType type, long number) {
		this.type = type;
		BigInteger integer;
		if (isSigned()) {
			integer = BigInteger.valueOf(number);
			// bitLength leaves out the sign bit, so INT8 accepts -128 to 127: 127 has 7 bits and
			// is kept, while 128 has 8 bits and is rejected.
			if (integer.bitLength() >= getLength()) {
				throw new NumberFormatException();
			}
		}
		else {
			// The long's bytes are reread as a positive magnitude. For UINT8, 200 gives 8 bits and
			// is kept, while 256 gives 9 bits and is rejected.
			integer = new BigInteger(1, BigInteger.valueOf(number).toByteArray());
			if (integer.bitLength() > getLength()) {
				throw new NumberFormatException();
			}
		}
		this.value = integer;
	}

	public BigInteger getValue() {
		return value;
	}

	public long longValue() {
		return value.longValue();
	}

	public int intValue() {
		return value.intValue();
	}

	public short shortValue() {
		return value.shortValue();
	}

	public byte byteValue() {
		return value.byteValue();
	}

	private int getLength() {
		int length;
		switch (type) {
		case INT8:
		case UINT8:
			length = 8;
			break;

		case INT16:
		case UINT16:
			length = 16;
			break;

		case INT32:
		case UINT32:
			length = 32;
			break;

		case INT64:
		case UINT64:
			length = 64;
			break;
			
		default:
			throw new IllegalArgumentException("Invalid number type");
		}
		return length;
	}

	private boolean isSigned() {
		boolean signed;
		switch (type) {
		case INT8:
		case INT16:
		case INT32:
		case INT64:
			signed = true;
			break;

		case UINT8:
		case UINT16:
		case UINT32:
		case UINT64:
			signed = false;
			break;
			
		default:
			throw new IllegalArgumentException("Invalid number type");
		}
		return signed;
	}

	@Override
	public JipTypes.VariableType getType() {
		return type;
	}
	
	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof JipInteger) {
			JipInteger integer = (JipInteger)o;
			// Only the numbers are compared, so INT8 5 and UINT32 5 are equal.
			result = value.equals(integer.value);
		}
		return result;
	}

	@Override
	public String toString() {
		return value.toString();
	}
}
