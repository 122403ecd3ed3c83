/*
 * Converts protocol messages to and from byte arrays. For encoding, encode finds the
 * package-private encode overload whose first parameter is the message's runtime class, using
 * reflection. That overload writes a three-byte prologue (version 0, command code, handle) and
 * then the command's fields into a ByteBuffer over the caller's array. For decoding, decode reads
 * the same prologue, switches on the command to a per-response decoder, and sets the packet's
 * handle on the result. Wire codes for variable types and statuses live in two static
 * bidirectional maps, filled once in the static initializer.
 */
package com.ralvelor.jip;

import com.ralvelor.jip.JipTypes.Access;
import com.ralvelor.jip.JipTypes.Security;
import com.ralvelor.jip.JipTypes.Status;
import com.ralvelor.jip.JipTypes.VariableType;
import com.ralvelor.jip.commands.GetRequest;
import com.ralvelor.jip.commands.GetResponse;
import com.ralvelor.jip.commands.JipMessage;
import com.ralvelor.jip.commands.QueryModuleRequest;
import com.ralvelor.jip.commands.QueryModuleResponse;
import com.ralvelor.jip.commands.QueryVariableRequest;
import com.ralvelor.jip.commands.QueryVariableResponse;
import com.ralvelor.jip.commands.SetRequest;
import com.ralvelor.jip.commands.SetResponse;
import com.ralvelor.jip.commands.TrapNotify;
import com.ralvelor.jip.commands.TrapRequest;
import com.ralvelor.jip.commands.TrapResponse;
import com.ralvelor.jip.commands.UntrapRequest;
import com.ralvelor.jip.variables.JipBlob;
import com.ralvelor.jip.variables.JipDouble;
import com.ralvelor.jip.variables.JipFloat;
import com.ralvelor.jip.variables.JipInteger;
import com.ralvelor.jip.variables.JipString;
import com.ralvelor.jip.variables.JipTable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class Codec {
	
	private static Logger log = LoggerFactory.getLogger(Codec.class);
	
	// Used in both directions: getKey(type) gives the wire byte when encoding, and getValue(byte)
	// gives the type when decoding; statuses below is used the same way.
	private static BiEnumMap<VariableType, Byte> types = new BiEnumMap<VariableType, Byte>(VariableType.class);
	private static BiEnumMap<Status, Byte> statuses = new BiEnumMap<Status, Byte>(Status.class);
	
	static HandleGenerator handleGen;
	
	static {
		types.put(VariableType.INT8, (byte) 0x00);
		types.put(VariableType.INT16, (byte) 0x01);
		types.put(VariableType.INT32, (byte) 0x02);
		types.put(VariableType.INT64, (byte) 0x03);
		
		types.put(VariableType.UINT8, (byte) 0x04);
		types.put(VariableType.UINT16, (byte) 0x05);
		types.put(VariableType.UINT32, (byte) 0x06);
		types.put(VariableType.UINT64, (byte) 0x07);
		
		types.put(VariableType.FLOAT, (byte) 0x08);
		types.put(VariableType.DOUBLE, (byte) 0x09);
		
		types.put(VariableType.STRING, (byte) 0x0A);
		types.put(VariableType.BLOB, (byte) 0x0B);
		types.put(VariableType.TABLE_BLOB, (byte) 0x4B);
		
		statuses.put(Status.SUCCESS, (byte) 0x00);
		statuses.put(Status.TIMEOUT, (byte) 0x7F);
		statuses.put(Status.BAD_MODULE_INDEX, (byte) 0x8F);
		statuses.put(Status.BAD_VARIABLE_INDEX, (byte) 0x9F);
		statuses.put(Status.ACCESS_NOT_ALLOWED, (byte) 0xAF);
		statuses.put(Status.BAD_BUFFER_SIZE, (byte) 0xBF);
		statuses.put(Status.WRONG_TYPE, (byte) 0xCF);
		statuses.put(Status.VALUE_REJECTED, (byte) 0xDF);
		statuses.put(Status.DISABLED, (byte) 0xEF);
		statuses.put(Status.ERROR, (byte) 0xFF);
	}
	
	// Each call returns a new instance, but instances carry no fields of their own, so every Codec
	// shares the static maps and handle counter.
	public static Codec getCodec() {
		return new Codec();
	}
	
	// Returns the number of bytes written, because the buffer wraps buf starting at position 0. A
	// buf too small for the message makes the overload throw BufferOverflowException, which
	// reaches the caller through the InvocationTargetException branch.
	public int encode(JipMessage message, boolean server, byte[] buf) throws Throwable {
		
		
		ByteBuffer bb = ByteBuffer.wrap(buf);
		
		try {
			// getDeclaredMethod needs an exact parameter match: the overloads declare Boolean, so
			// Boolean.class is used and server is autoboxed on invoke. A subclass of a supported
			// message class finds no overload and ends in IllegalArgumentException.
			Method m = this.getClass().getDeclaredMethod("encode", message.getClass(), Boolean.class, ByteBuffer.class);
			log.debug("Invoking method {}({}, ByteBuffer)", m.getName(), m.getParameterTypes()[0].getSimpleName());
			m.invoke(this, message, server, bb);
		} catch (NoSuchMethodException e) {
			log.info("No method for class {}", message.getClass().getSimpleName());
			throw new IllegalArgumentException("No encoding for " + message.getClass());
		} catch (IllegalArgumentException e) {
			log.info("Illegal argument");
		} catch (IllegalAccessException e) {
			log.info("Illegal access");
		} catch (InvocationTargetException e) {
			log.info("Invocation target exception");
			// Rethrowing the cause lets exceptions from an overload reach the caller as
			// themselves, such as the unsupported-type RuntimeException in the SetRequest encoder.
			throw e.getCause();
		}
		return bb.position();
	}
	
	// The zero version byte is the only version decodeHeader accepts.
	void encodePrologue(Command c, byte h, ByteBuffer bb) {
		bb.put((byte)0x00); // version
		bb.put(c.value);
		bb.put(h);
	}
	
	// A module id of -1 selects addressing by one-byte module index; any other id is sent as a
	// four-byte big-endian int under a different command code. For example, a plain get by index
	// takes 3+1+1 = 5 bytes, while a table get by id takes 3+4+1+2+1 = 11 bytes.
	void encode(GetRequest req, Boolean server, ByteBuffer bb) {
		byte h = HandleGenerator.generateHandle(server);
		req.setHandle(h);
		if (req.getModuleId() == -1) {
			encodePrologue(Command.GET_REQUEST, h, bb);
			bb.put(req.getModuleIndex());
		} else {
			encodePrologue(Command.GET_BY_ID_REQUEST, h, bb);
			bb.putInt(req.getModuleId());
		}
		bb.put(req.getVarIndex());
		if (req.isTableGet()) {
			bb.putShort(req.getFirstEntry());
			bb.put(req.getEntryCount());
		}
	}
	
	// Layout after the prologue: module index or id, variable index, a zero byte, the type code,
	// then the value, sized by type.
	void encode(SetRequest req, Boolean server, ByteBuffer bb) {
		byte h = HandleGenerator.generateHandle(server);
		req.setHandle(h);
		if (req.getModuleId() == -1) {
			encodePrologue(Command.SET_REQUEST, h, bb);
			bb.put(req.getModuleIndex());
		} else {
			encodePrologue(Command.SET_BY_ID_REQUEST, h, bb);
			bb.putInt(req.getModuleId());
		}
		bb.put(req.getVarIndex());
		bb.put((byte)0x00);
		JipValue v = req.getValue();
		bb.put(types.getKey(v.getType()));
		
		// Signed and unsigned types of one width share an encoding through narrowing. For example,
		// a UINT8 value of 200 becomes byteValue -56, which is the same bit pattern 0xC8.
		switch (req.getValue().getType()) {
		case INT8:
		case UINT8: {
			JipInteger iv = (JipInteger)v;
			bb.put(iv.getValue().byteValue());
			break;
		}
		case INT16:
		case UINT16: {
			JipInteger iv16 = (JipInteger)v;
			bb.putShort(iv16.getValue().shortValue());
			break;
		}
		case INT32:
		case UINT32: {
			JipInteger iv32 = (JipInteger)v;
			bb.putInt(iv32.getValue().intValue());
			break;
		}
		case INT64:
		case UINT64: {
			JipInteger iv64 = (JipInteger)v;
			bb.putLong(iv64.getValue().longValue());
			break;
		}
		case FLOAT: {
			JipFloat flv = (JipFloat)v;
			bb.putFloat(flv.getValue().floatValue());
			break;
		}
		case DOUBLE: {
			JipDouble dv = (JipDouble)v;
			bb.putDouble(dv.getValue().doubleValue());
			break;
		}
		// The string uses the platform default charset, and its byte length is cast to one byte.
		// Only the low 8 bits of the length are kept: 300 bytes write a length byte of 44 followed
		// by all 300 bytes.
		case STRING: {
			JipString sv = (JipString)v;
			String val = sv.getValue();
			byte[] valBytes = val.getBytes();
			bb.put((byte)valBytes.length);
			bb.put(valBytes);
			break;
		}
		case BLOB: {
			JipBlob bv = (JipBlob)v;
			byte[] val = bv.getValue();
			bb.put((byte)val.length);
			bb.put(val);
			break;
		}
		// TABLE_BLOB has no case above, so a set request carrying a table value ends here.
		default:
			throw new RuntimeException("Unsupported variable type in set request");
		}
		
	}
	
	void encode(QueryModuleRequest req, Boolean server, ByteBuffer bb) {
		byte h = HandleGenerator.generateHandle(server);
		req.setHandle(h);
		encodePrologue(Command.QUERY_MODULE_REQUEST, h, bb);
		bb.put(req.getFirstModuleIndex());
		bb.put(req.getNumberModules());
	}
	
	void encode(QueryVariableRequest req, Boolean server, ByteBuffer bb) {
		byte h = HandleGenerator.generateHandle(server);
		req.setHandle(h);

		encodePrologue(Command.QUERY_VARIABLE_REQUEST, h, bb);
		bb.put(req.getModuleIndex());
		bb.put(req.getFirstVarIndex());
		bb.put(req.getNumberVariables());
	}
	
	// Trap and untrap requests share this layout and differ only in command code.
	void encode(TrapRequest req, Boolean server, ByteBuffer bb) {
		byte h = HandleGenerator.generateHandle(server);
		req.setHandle(h);

		encodePrologue(Command.TRAP_REQUEST, h, bb);
		bb.put(req.getNotificationHandle());
		bb.put(req.getModuleIndex());
		bb.put(req.getVarIndex());
	}
	
	void encode(UntrapRequest req, Boolean server, ByteBuffer bb) {
		byte h = HandleGenerator.generateHandle(server);
		req.setHandle(h);

		encodePrologue(Command.UNTRAP_REQUEST, h, bb);
		bb.put(req.getNotificationHandle());
		bb.put(req.getModuleIndex());
		bb.put(req.getVarIndex());
	}
	
	// One counter is shared by all callers. The method is static and synchronized, so concurrent
	// encodes each see their own increment.
	static class HandleGenerator {
		private static byte  nextH = 0;
	
		protected synchronized static  byte generateHandle(boolean server) {
			// The low seven bits come from the counter and the top bit marks the server side. The
			// first handle is 0x01 for a client or 0x81 for a server. After 127 the byte wraps to
			// -128, so the low bits restart at 0 and each side cycles through 128 handles.
			return (byte)(((++nextH) & 0x7F) | (server ? 0x80 : 0));
		}
	}

	// The buffer is limited to len, so the decoders' hasRemaining loops stop at the end of the
	// packet. This returns null for a wrong version, an unknown command byte, or a request
	// command. Short packets throw BufferUnderflowException.
	public JipMessage decode(byte[] buf, int len) {
		JipMessage resp = null;
		ByteBuffer bb = ByteBuffer.wrap(buf, 0, len);
		Command c = decodeHeader(bb);
		if (c == null) {
			log.info("Bad message type");
			return null;
		}
		// The handle is read before the switch so every decoder starts at its own fields.
		// TRAP_NOTIFICATION also passes the handle on as the trap handle.
		byte h = bb.get();
		switch (c) {
		case GET_RESPONSE:
			resp = decodeGetResponse(bb);
			break;
		case SET_RESPONSE:
			resp = decodeSetResponse(bb);
			break;
		case QUERY_MODULE_RESPONSE:
			resp = decodeQueryModuleResponse(bb);
			break;
		case QUERY_VARIABLE_RESPONSE:
			resp = decodeQueryVariableResponse(bb);
			break;
		case TRAP_RESPONSE:
			resp = decodeTrapResponse(bb);
			break;
		case TRAP_NOTIFICATION:
			resp = decodeTrapNotify(bb, h);
			break;
		default:
			log.info("Bad message type {}", c);
			break;
		}
		if (resp != null) {
			resp.setHandle(h);
		}
		return resp;
	}
	
	// Returns null when the version byte is not 0 or the command byte has no entry in Command's
	// map. With a bad version, the command byte is left unread.
	private Command decodeHeader(ByteBuffer bb) {
		byte v = bb.get();
		Command c = null;
		if (v == 0) {
			c = Command.getByValue(bb.get());
		} else {
			log.warn("Packet received with incorrect version");
		}
		return c;
	}
	
	// A get response holds the module index, the first variable index, and then one or more
	// status-led variable records.
	GetResponse decodeGetResponse(ByteBuffer bb) {
		byte modIndex = bb.get();
		byte varIndex = bb.get();
		GetResponse resp = new GetResponse(modIndex, varIndex);
		decodeGetResponsePayload(resp, modIndex, varIndex, bb);
		return resp;
	}
	
	TrapNotify decodeTrapNotify(ByteBuffer bb, byte trapHandle) {
		byte modIndex = bb.get();
		byte varIndex = bb.get();
		TrapNotify resp = new TrapNotify(modIndex, varIndex, trapHandle);
		decodeGetResponsePayload(resp, modIndex, varIndex, bb);
		return resp;
	}

	// Each loop pass reads one status byte. SUCCESS is followed by a type code and a value,
	// DISABLED carries nothing more, and any other status is logged. For any other status, the
	// loop treats the next byte as another status. Only SUCCESS and DISABLED records are added,
	// and each one advances varIndex, so they get consecutive indices.
	private void decodeGetResponsePayload(GetResponse resp, byte modIndex, byte varIndex, ByteBuffer bb) {
		// peek at the first status without consuming it
		bb.mark();
		// Reads the first status so it can be set even when no variable follows. reset rewinds the
		// buffer so the loop reads the same byte again. An empty payload throws here.
		Status peekStatus = statuses.getValue(bb.get());
		bb.reset();
		resp.setStatus(peekStatus);
		while (bb.hasRemaining()) {
			Status s = statuses.getValue(bb.get());
			switch (s) {
			case SUCCESS:
				VariableType vt = types.getValue(bb.get());
				log.debug("Variable type: {} {}", vt, s);
				JipValue val = null;
				switch (vt) {
				case INT8:
					val = new JipInteger(VariableType.INT8, bb);
					break;
				case INT16:
					val = new JipInteger(VariableType.INT16, bb);
					break;
				case INT32:
					val = new JipInteger(VariableType.INT32, bb);
					break;
				case INT64:
					val = new JipInteger(VariableType.INT64, bb);
					break;
				case UINT8:
					val = new JipInteger(VariableType.UINT8, bb);
					break;
				case UINT16:
					val = new JipInteger(VariableType.UINT16, bb);
					break;
				case UINT32:
					val = new JipInteger(VariableType.UINT32, bb);
					break;
				case UINT64:
					val = new JipInteger(VariableType.UINT64, bb);
					break;
				case FLOAT:
					val = new JipFloat(bb.getFloat());
					break;
				case DOUBLE:
					val = new JipDouble(bb.getDouble());
					break;
				case STRING:
					// Masking with 0xFF reads the length as unsigned, from 0 to 255, matching the
					// single length byte the encoder writes.
					int slen = bb.get() & 0xFF;
					byte[] sbuf = new byte[slen];
					bb.get(sbuf);
					val = new JipString(new String(sbuf));
					break;
				case BLOB:
					int blen = bb.get() & 0xFF;
					byte[] bbuf = new byte[blen];
					bb.get(bbuf);
					val = new JipBlob(bbuf);
					break;
				case TABLE_BLOB:
					// A table has two shorts of header, then rows of a short entry id, an unsigned
					// length byte and that many bytes. Rows are read until the buffer ends, so a
					// table is always the last record in a packet.
					short remaining = bb.getShort();
					short version = bb.getShort();
					JipTable tbl = new JipTable(remaining, version);
					while (bb.hasRemaining()) {
						short entryId = bb.getShort();
						int blen2 = bb.get() & 0xFF;
						byte[] bbuf2 = new byte[blen2];
						bb.get(bbuf2);
						log.debug("Got entry: {} {}", entryId, Arrays.toString(bbuf2));
						tbl.addRow(entryId, new JipBlob(bbuf2));
					}
					val = tbl;
					break;
				}
				VariableImpl jvr = new VariableImpl(modIndex, varIndex, s, vt, val);
				
				resp.addVar(jvr);
				
				varIndex++;
				// A SUCCESS record resets the response status to SUCCESS, even if the first status
				// read was different.
				resp.setStatus(s);
				break;
			case DISABLED:
				log.debug("Variable disabled");
				jvr = new VariableImpl(modIndex, varIndex, s);
				resp.addVar(jvr);
				varIndex++;
				break;
			default:
				log.info("Error getting variable {}", s);
				break;
			}
		}
	}

	SetResponse decodeSetResponse(ByteBuffer bb) {
		byte modIndex = bb.get();
		byte varIndex = bb.get();
		// The status comes last, after the module and variable indexes.
		Status s = statuses.getValue(bb.get());
		return new SetResponse(modIndex, varIndex, s);
	}
	
	// On SUCCESS, the module index, one discarded byte and a variable count come first. Records
	// then run to the end of the buffer. Each record holds a number, a length-prefixed name, a
	// type code, an access byte and a security byte. Access or security codes not matched below
	// are left null; security recognises only 0x00.
	private JipMessage decodeQueryVariableResponse(ByteBuffer bb) {
		Status s = statuses.getValue(bb.get());
		QueryVariableResponse resp;
		if (s == Status.SUCCESS) {
			byte modIndex = bb.get();
			bb.get();
			byte numVars = bb.get();
			resp = new QueryVariableResponse(modIndex, s, numVars);
			while (bb.hasRemaining()) {
				byte number = bb.get();
				int len = bb.get() & 0xFF;
				byte[] nameBuf = new byte[len];
				bb.get(nameBuf);
				String name = new String(nameBuf);
				VariableType vt = types.getValue(bb.get());
				Access access = null;
				switch (bb.get()) {
				case (byte) 0x00:
					access = Access.CONST;
					break;
				case (byte) 0x01:
					access = Access.READ_ONLY;
					break;
				case (byte) 0x02:
					access = Access.READ_WRITE;
					break;
				}
				Security security = null;
				switch (bb.get()) {
				case (byte) 0x00:
					security = Security.NONE;
					break;
				}
				VariableRecordImpl vr = new VariableRecordImpl(modIndex, number, name, vt, access, security);
				log.info("Got {}", vr);
				resp.addVar(vr);
			}
		} else {
			resp = new QueryVariableResponse(s);
		}
		return resp;
	}
	
	// On SUCCESS, the first module index is skipped and the count is kept. Records then run to the
	// end of the buffer, each with an index byte, a four-byte id and a length-prefixed name. Any
	// other status produces a response with the status alone.
	private JipMessage decodeQueryModuleResponse(ByteBuffer bb) {
		Status s = statuses.getValue(bb.get());
		QueryModuleResponse resp;
		if (s == Status.SUCCESS) {
			bb.get(); // first module index
			byte numModules = bb.get();
			resp = new QueryModuleResponse(s, numModules);
			while (bb.hasRemaining()) {
				byte index = bb.get();
				int id = bb.getInt();
				int len = bb.get() & 0xFF;
				byte[] nameBuf = new byte[len];
				bb.get(nameBuf);
				String name = new String(nameBuf);
				ModuleRecordImpl mib = new ModuleRecordImpl(index, id, name);
				log.info("Got {}", mib);
				resp.addMib(mib);
			}
		} else {
			resp = new QueryModuleResponse(s);
		}
		return resp;
	}
	
	// The two bytes before the status are read and discarded.
	private JipMessage decodeTrapResponse(ByteBuffer bb) {
		bb.get();
		bb.get();
		Status s = statuses.getValue(bb.get());
		return new TrapResponse(s);
	}

	// Command codes as written in the prologue's second byte; each fits in a signed byte.
	private enum Command {
		GET_REQUEST				(0x10),
		GET_BY_ID_REQUEST		(0x1C),
		GET_RESPONSE			(0x11),

		SET_REQUEST				(0x12),
		SET_BY_ID_REQUEST		(0x1D),
		SET_RESPONSE			(0x13),

		QUERY_MODULE_REQUEST	(0x14),
		QUERY_MODULE_RESPONSE	(0x15),

		QUERY_VARIABLE_REQUEST	(0x16),
		QUERY_VARIABLE_RESPONSE	(0x17),

		TRAP_REQUEST			(0x18),
		UNTRAP_REQUEST			(0x19),
		TRAP_RESPONSE			(0x1A),
		TRAP_NOTIFICATION		(0x1B),
		;

		/**
		 * Reverse lookup from wire byte to command, filled once when the enum loads.
		 */
		private static Map<Byte, Command> values = new HashMap<Byte, Command>();
		static {
			for (Command c : Command.values()) {
				values.put(c.value, c);
			}
		}

		private byte value;
		Command(int value) {
			this.value = (byte)value;
		}

		/**
		 * Returns null for any byte that is not a listed command code.
		 */
		static Command getByValue(byte v) {
			return values.get(v);
		}

	}

}
