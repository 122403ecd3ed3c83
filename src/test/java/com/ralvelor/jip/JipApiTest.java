/*
 * Exercises the JIP client API end to end against a BorderRouter that is started once for the
 * class and stopped after all its tests. Requests go over IPv6 straight to the router's port, or
 * over IPv4 through the router by UDP or TCP. Most tests build a client with ipv4, which returns
 * only after a first reply, so later calls need no wait. Codec, PacketHandlerIPv4 and
 * CommandHandler are also driven on their own, and a plain ServerSocket plays the router in
 * tcpStream. The BorderRouter's trapCount shows which traps a node still holds.
 */
package com.ralvelor.jip;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvelor.jip.JipTypes.MessageFlag;
import com.ralvelor.jip.JipTypes.Status;
import com.ralvelor.jip.JipTypes.VariableType;
import com.ralvelor.jip.commands.GetRequest;
import com.ralvelor.jip.commands.GetResponse;
import com.ralvelor.jip.commands.JipMessage;
import com.ralvelor.jip.exception.JipError;
import com.ralvelor.jip.exception.JipException;
import com.ralvelor.jip.exception.JipTimeoutException;
import com.ralvelor.jip.variables.JipBlob;
import com.ralvelor.jip.variables.JipDouble;
import com.ralvelor.jip.variables.JipFloat;
import com.ralvelor.jip.variables.JipInteger;
import com.ralvelor.jip.variables.JipString;
import com.ralvelor.jip.variables.JipTable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import jipstub.BorderRouter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JipApiTest {
	static BorderRouter stub;
	static final InetSocketAddress COORDINATOR = new InetSocketAddress("::1", JIP.DEFAULT_PORT);
	static final InetSocketAddress ROUTER = new InetSocketAddress("::2", JIP.DEFAULT_PORT);

	@BeforeClass
	public static void startStub() throws Exception {
		stub = new BorderRouter(0);
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	/** A client through the border router; its first request waits for the socket its thread opens. */
	static JIP ipv4(boolean tcp) throws Exception {
		// The tcp flag picks TCP or UDP for the link to the border router. The node address is
		// passed on each request, not here.
		JIP jip = new JIPImpl(new PacketHandlerIPv4(new InetSocketAddress("127.0.0.1", stub.getPort()), tcp));
		// Because the client returns only after this reply, the tests that call ipv4 can send
		// their first real request at once.
		Wait.value("first reply", () -> jip.getByIndex(COORDINATOR, 0, 0));
		return jip;
	}

	/** Job 15: get, table get, set, queries and traps over IPv6 to ::1 and through the border router by UDP and TCP. */
	@Test
	public void jipApiOverEveryTransport() throws Exception {
		// apis and nodes are paired by index. The IPv6 handler reaches ::1 at the BorderRouter's
		// own port, while both IPv4 handlers address ::1 at the default port through the router.
		JIP[] apis = { new JIPImpl(new PacketHandlerIPv6()), ipv4(false), ipv4(true) };
		InetSocketAddress[] nodes = { new InetSocketAddress("::1", stub.getPort()), COORDINATOR, COORDINATOR };
		for (int i = 0; i < apis.length; i++) {
			JIP jip = apis[i];
			InetSocketAddress node = nodes[i];
			// This waits again for every transport, because the IPv6 client has had no warm-up
			// request like the one ipv4 makes.
			assertEquals(0, ((JipInteger) Wait.value("first reply", () -> jip.getByIndex(node, 0, 0)).getValue()).intValue());
			// This is a table get on module id 0xFFFFFF01, and the node answers with two rows.
			JipTable table = (JipTable) jip.get(node, 0xFFFFFF01, 4, 0, 255).getValue();
			assertEquals(2, table.getRows().size());
			// The set goes by module index 3 and the read back goes by module id 0x00000001, both
			// with variable 10, so the assertion ties the two addressings together. The text
			// carries i, so a value left by an earlier transport cannot pass.
			jip.setByIndex(node, 3, 10, new JipString("set " + i));
			assertEquals(new JipString("set " + i), jip.get(node, 0x00000001, 10).getValue());
			// Index 3 in the module list and index 13 in that module's variable list are where the
			// node reports "Values" and "Seconds".
			assertEquals("Values", jip.queryModules(node, 0, 255).getModules().get(3).getModuleName());
			assertEquals("Seconds", jip.queryVariables(node, 3, 0, 255).getVariables().get(13).getVarName());

			BlockingQueue<Variable> notified = new LinkedBlockingQueue<>();
			TrapListener listener = (source, handle, var) -> notified.add(var);
			jip.addTrapListener(listener);
			// The trap uses handle 9 on variable 13. A notification must reach the listener within
			// 5 s, or poll returns null and the assertion fails.
			jip.trap(node, 3, 13, 9);
			assertEquals(13, notified.poll(5, SECONDS).getVarIndex());
			jip.untrap(node, 3, 13);
			// The untrap is checked with no wait, and every node in this loop is ::1, which is why
			// trapCount is asked for "::1".
			assertEquals(0, stub.trapCount("::1", 3, 13));
			// The listener is removed and the client closed before the next transport, so a late
			// trap cannot reach the next client's queue.
			jip.removeTrapListener(listener);
			jip.close();
		}

		// by TCP, notifications that arrive in one read are all handed on: the reader is held until three are sent
		CountDownLatch held = new CountDownLatch(2); // at 1 the reader waits, at 0 it goes on
		PacketHandlerIPv4 handler = new PacketHandlerIPv4(new InetSocketAddress("127.0.0.1", stub.getPort()), true);
		// Packet listeners run on the handler's reader thread, as tcpStream shows. Blocking here
		// leaves the later packets in the socket buffer, where one read can take them all.
		handler.addPacketListener((data, length, source) -> {
			try {
				if (held.getCount() == 1) {
					held.await();
				}
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		JIP tcp = new JIPImpl(handler);
		Wait.value("first reply", () -> tcp.getByIndex(COORDINATOR, 0, 0));
		BlockingQueue<InetSocketAddress> notifying = new LinkedBlockingQueue<>();
		tcp.addTrapListener((source, handle, var) -> notifying.add(source));
		// Two traps with handles 1 and 2 on two nodes share the one TCP connection, so their
		// notifications arrive on the same stream.
		tcp.trap(COORDINATOR, 3, 2, 1);
		tcp.trap(ROUTER, 3, 2, 2);
		// The count is now 1, so the next packet to arrive blocks the reader thread until the
		// second countDown.
		held.countDown();
		JIP udp = ipv4(false);
		// The sets go by UDP on a separate client: COORDINATOR twice and ROUTER once, each
		// expected to trigger a notification on the held TCP connection.
		for (InetSocketAddress node : new InetSocketAddress[] { COORDINATOR, ROUTER, COORDINATOR }) {
			udp.setByIndex(node, 3, 2, new JipInteger(VariableType.INT32, 5));
		}
		// This UDP round trip after the three sets gives the notifications time to be sent while
		// the TCP reader is still blocked.
		udp.getByIndex(ROUTER, 0, 0);
		held.countDown();
		List<InetSocketAddress> sources = new ArrayList<>();
		// poll yields null after 5 s when a notification is missing, and then the counts below
		// fail.
		for (int i = 0; i < 3; i++) {
			sources.add(notifying.poll(5, SECONDS));
		}
		// The sources are counted, not ordered, because the order of notifications within one read
		// is not asserted.
		assertEquals(2, Collections.frequency(sources, COORDINATOR));
		assertEquals(1, Collections.frequency(sources, ROUTER));
		tcp.close();
		udp.close();

		// a set to a multicast group reaches the nodes that joined it
		JIP jip = ipv4(false);
		// A blob is set on ROUTER before the multicast set to ff15::7.
		jip.setByIndex(ROUTER, 1, 1, new JipBlob(new byte[] { 0x15, 0x07 }));
		jip.multicastSet(new InetSocketAddress("ff15::7", JIP.DEFAULT_PORT), 0x00000001, 0, new JipInteger(VariableType.INT8, 77));
		// A multicast set gets no reply, so the test polls ROUTER until variable 0 of module 3
		// reads 77.
		Wait.until("multicast set", () -> ((JipInteger) jip.getByIndex(ROUTER, 3, 0).getValue()).intValue() == 77);
		// ::3 still holds -8, the value it had before, so the multicast set did not reach it.
		assertEquals(-8, ((JipInteger) jip.getByIndex(new InetSocketAddress("::3", JIP.DEFAULT_PORT), 3, 0).getValue()).intValue());
		jip.close();
	}

	/** Codec: a value of every type is written and read back; a DISABLED variable reads as disabled. */
	@Test
	public void everyTypeRoundTrips() throws Exception {
		// Each value sits at an edge of its type: the MIN and MAX values, 4294967295 = 2^32 - 1
		// for UINT32, and Long.MAX_VALUE for UINT64.
		JipValue[] values = { new JipInteger(VariableType.INT8, -100), new JipInteger(VariableType.INT16, -30000),
				new JipInteger(VariableType.INT32, Integer.MIN_VALUE), new JipInteger(VariableType.INT64, Long.MIN_VALUE),
				new JipInteger(VariableType.UINT8, 255), new JipInteger(VariableType.UINT16, 65535),
				new JipInteger(VariableType.UINT32, 4294967295L), new JipInteger(VariableType.UINT64, Long.MAX_VALUE),
				new JipFloat(3.25f), new JipDouble(-1e300), new JipString("hello world"),
				new JipBlob(new byte[] { 0, -1, 127 }) };
		JIP jip = ipv4(false);
		for (int i = 0; i < values.length; i++) {
			// Value i goes to variable i of module 3, so the array order has to follow the types
			// of those variables, since the node refuses a set of another type (WRONG_TYPE).
			jip.setByIndex(COORDINATOR, 3, i, values[i]);
			Variable read = jip.getByIndex(COORDINATOR, 3, i);
			assertEquals(values[i].getType(), read.getVarType());
			assertEquals(values[i], read.getValue());
		}
		// Variable 1 of module 0 reads as disabled rather than throwing.
		assertTrue(jip.getByIndex(COORDINATOR, 0, 1).isDisabled());
		jip.close();
	}

	/** Codec: a bad version or command is no message; each variable of a response keeps its index; traps reach a listener's trapNotify. */
	@Test
	public void decodeRules() throws Exception {
		Codec codec = new Codec();
		// Next to the accepted frame below, which starts 0, 0x11, these change the first byte or
		// the second. Both decode to null rather than throwing.
		assertNull(codec.decode(new byte[] { 1, 0x11, 5, 3, 0, 0, 0, 1 }, 8));
		assertNull(codec.decode(new byte[] { 0, 0x7E, 5, 3, 0, 0, 0, 1 }, 8));

		byte[] disabledThenInt8 = { 0, 0x11, 5, 3, 0, (byte) 0xEF, 0, 0, 5 };
		// A frame starting 0, 0x11 decodes to a GetResponse, so the cast holds.
		List<Variable> vars = ((GetResponse) codec.decode(disabledThenInt8, disabledThenInt8.length)).getVariables();
		assertTrue(vars.get(0).isDisabled());
		assertFalse(vars.get(0).isTable());
		// The second variable keeps index 1 although the disabled one before it has no value.
		assertEquals(1, vars.get(1).getVarIndex());
		assertEquals(new JipInteger(VariableType.INT8, 5), vars.get(1).getValue());

		BlockingQueue<Variable> notified = new LinkedBlockingQueue<>();
		AbstractCommandListener listener = new AbstractCommandListener() {
			@Override
			public void trapNotify(InetSocketAddress source, Variable variable) {
				notified.add(variable);
			}
		};
		byte[] trap = { 0, 0x1B, 7, 3, 2, 0, 0, 9 };
		// Only trapNotify is overridden, so this shows that commandReceived hands a decoded trap
		// on to it.
		listener.commandReceived(COORDINATOR, codec.decode(trap, trap.length));
		// poll has no timeout here: the notification must already be queued when commandReceived
		// returns.
		assertEquals(new JipInteger(VariableType.INT8, 9), notified.poll().getValue());
	}

	/** By TCP, a packet that two reads split is put together and the end of the stream ends the reader; no send without a connection. */
	@Test
	public void tcpStream() throws Exception {
		try (ServerSocket router = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			PacketHandlerIPv4 handler = new PacketHandlerIPv4(new InetSocketAddress("127.0.0.1", router.getLocalPort()), true);
			// Sending before open has no connection, and the call throws IOException.
			assertThrows(IOException.class, () -> handler.send(COORDINATOR, new byte[1], 1));
			BlockingQueue<Thread> readers = new LinkedBlockingQueue<>();
			// The listener records the thread that delivered the packet, so the test can later
			// check that this thread ends.
			handler.addPacketListener((data, length, source) -> readers.add(Thread.currentThread()));
			handler.open();
			Thread reader;
			try (Socket connection = router.accept()) {
				// TCP_NODELAY lets the two writes leave as separate segments instead of being
				// joined.
				connection.setTcpNoDelay(true);
				// The frame is 21 bytes: a byte 1, the short 18 (the count of bytes after the
				// first three), 16 zeros, a 7, and one zero byte left by allocate.
				byte[] frame = ByteBuffer.allocate(21).put((byte) 1).putShort((short) 18).put(new byte[16]).put((byte) 7).array();
				connection.getOutputStream().write(frame, 0, 10);
				// The 300 ms pause makes the reader see the first 10 bytes alone before the other
				// 11.
				Thread.sleep(300);
				connection.getOutputStream().write(frame, 10, 11);
				// This gets a thread only once the listener has been called, that is, after the
				// two halves form a packet.
				reader = readers.poll(5, SECONDS);
				assertNotNull(reader);
			}
			// Leaving the try block closes the connection, and the reader thread must then end on
			// its own.
			Wait.until("reader ended", () -> !reader.isAlive());
			handler.close();
		}
	}

	/** A request cancelled, queued or being sent, ends for its caller. */
	@Test
	public void cancelledRequestsEnd() throws Exception {
		PacketHandlerIPv4 packets = new PacketHandlerIPv4(new InetSocketAddress("127.0.0.1", stub.getPort()), false);
		CommandHandler commands = new CommandHandler(packets, new Codec());
		packets.open();
		InetSocketAddress silent = new InetSocketAddress("::9", JIP.DEFAULT_PORT);
		// Both gets go to ::9, which nothing answers, so only a cancel can end them in time.
		GetRequest sending = new GetRequest((byte) 0, (byte) 0), queued = new GetRequest((byte) 0, (byte) 1);
		FutureTask<JipMessage> first = request(commands, sending, silent), second = request(commands, queued, silent);
		// The 300 ms give the first request time to be sending while the second still waits in the
		// queue.
		Thread.sleep(300);
		// The queued request is cancelled first, then the one being sent, covering both states.
		commands.cancel(queued, silent);
		timedOut(second);
		commands.cancel(sending, silent);
		timedOut(first);
		commands.close();
		packets.close();
	}

	/** Sends a request with many retries on a thread of its own, as a caller does. */
	static FutureTask<JipMessage> request(CommandHandler commands, JipMessage request, InetSocketAddress to) {
		// With 100 retries the request cannot time out on its own within the 5 s that timedOut
		// allows, so ending it there proves the cancel.
		FutureTask<JipMessage> task = new FutureTask<>(() -> commands.execute(request, to, 100, EnumSet.noneOf(MessageFlag.class)));
		new Thread(task).start();
		return task;
	}

	static void timedOut(FutureTask<JipMessage> request) {
		// FutureTask wraps what the call threw in an ExecutionException. A cancel must surface as
		// a JipTimeoutException inside it.
		assertTrue(assertThrows(ExecutionException.class, () -> request.get(5, SECONDS)).getCause() instanceof JipTimeoutException);
	}

	/** Each refusal of a node is a JipError with its status; nothing answering is a timeout; multicast is only for sets. */
	@Test
	public void refusalsTimeoutsAndMulticastRule() throws Exception {
		JIP jip = ipv4(false);
		// Module 9 and variable 99 do not exist on ROUTER. Variable 13 of module 3 refuses writes,
		// and variable 0 refuses a string.
		assertEquals(Status.BAD_MODULE_INDEX, assertThrows(JipError.class, () -> jip.getByIndex(ROUTER, 9, 0)).getError());
		assertEquals(Status.BAD_VARIABLE_INDEX, assertThrows(JipError.class, () -> jip.getByIndex(ROUTER, 3, 99)).getError());
		assertEquals(Status.ACCESS_NOT_ALLOWED, assertThrows(JipError.class,
				() -> jip.setByIndex(ROUTER, 3, 13, new JipInteger(VariableType.UINT32, 1))).getError());
		assertEquals(Status.WRONG_TYPE, assertThrows(JipError.class,
				() -> jip.setByIndex(ROUTER, 3, 0, new JipString("x"))).getError());

		// With a 50 ms timeout and 2 retries, the get to the silent ::9 ends quickly.
		jip.setTimeout(50);
		jip.setRetries(2);
		assertThrows(JipTimeoutException.class, () -> jip.getByIndex(new InetSocketAddress("::9", JIP.DEFAULT_PORT), 0, 0));
		// The multicast check happens before anything is sent, with this exact message.
		assertEquals("Command not supported for multicast address.", assertThrows(JipException.class,
				() -> jip.get(new InetSocketAddress("ff15::1", JIP.DEFAULT_PORT), 1, 0)).getMessage());
		jip.close();
	}

	/** JIPImpl refuses indices, handles and timeouts out of range; JipInteger the values its type cannot hold. */
	@Test
	public void rangeChecks() throws Exception {
		JIP jip = ipv4(false);
		// 256 is one past the largest index, and -1 is below zero. 65536 is too large in the table
		// get, and 256 is too large for a trap handle.
		assertThrows(IllegalArgumentException.class, () -> jip.getByIndex(COORDINATOR, 256, 0));
		assertThrows(IllegalArgumentException.class, () -> jip.getByIndex(COORDINATOR, 0, -1));
		assertThrows(IllegalArgumentException.class, () -> jip.get(COORDINATOR, 1, 0, 65536, 1));
		assertThrows(IllegalArgumentException.class, () -> jip.trap(COORDINATOR, 0, 0, 256));
		assertThrows(IllegalArgumentException.class, () -> jip.setTimeout(0));
		jip.close();

		// INT8 holds -128..127, so 128 is refused while -128 is kept.
		assertThrows(NumberFormatException.class, () -> new JipInteger(VariableType.INT8, 128));
		assertEquals(-128, new JipInteger(VariableType.INT8, -128).intValue());
		assertThrows(NumberFormatException.class, () -> new JipInteger(VariableType.UINT8, 256));
		// 255 as a BigInteger's two's-complement bytes needs a leading 0, giving {0, -1}.
		assertArrayEquals(new byte[] { 0, -1 }, new JipInteger(VariableType.UINT8, 255).getValue().toByteArray());
		// FLOAT is not an integer type, so JipInteger refuses it.
		assertThrows(IllegalArgumentException.class, () -> new JipInteger(VariableType.FLOAT, 1));
	}
}
