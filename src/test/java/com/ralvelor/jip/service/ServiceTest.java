/*
 * Tests the Service layer, built over a JIPImpl that talks UDP to a BorderRouter through IPv4. The
 * router, jip and service are made once and shared by every test, so a test that changes jip puts
 * it back. A network is created from any node's address with Wait.value, because the packet
 * handler opens its socket on its own thread. Its nodes, modules and variables are then found by
 * name, id or index. SimpleCache and XmlPersistence are also checked alone, with no network.
 */
package com.ralvelor.jip.service;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvelor.jip.JIP;
import com.ralvelor.jip.JIPImpl;
import com.ralvelor.jip.JipTypes.Access;
import com.ralvelor.jip.JipTypes.Security;
import com.ralvelor.jip.JipTypes.VariableType;
import com.ralvelor.jip.ModuleRecordImpl;
import com.ralvelor.jip.PacketHandlerIPv4;
import com.ralvelor.jip.TrapListener;
import com.ralvelor.jip.Variable;
import com.ralvelor.jip.VariableRecordImpl;
import com.ralvelor.jip.Wait;
import com.ralvelor.jip.exception.JipException;
import com.ralvelor.jip.service.cache.SimpleCache;
import com.ralvelor.jip.service.persist.XmlPersistence;
import com.ralvelor.jip.variables.JipInteger;
import com.ralvelor.jip.variables.JipString;

import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jipstub.BorderRouter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServiceTest {
	static BorderRouter stub;
	static JIP jip;
	static Service service;

	@BeforeClass
	public static void start() throws Exception {
		stub = new BorderRouter(0);
		jip = new JIPImpl(new PacketHandlerIPv4(new InetSocketAddress("127.0.0.1", stub.getPort()), false));
		service = new Service(jip);
	}

	@AfterClass
	public static void stop() {
		jip.close();
		stub.stop();
	}

	/** Job 16: the network found from an orphan, its nodes, modules and variables by name, read, write, poll and trap. */
	@Test
	public void serviceApi() throws Exception {
		InetSocketAddress orphan = new InetSocketAddress("::3", JIP.DEFAULT_PORT);
		// The network is created from ::3, and findCoordinator from the same node must give ::1.
		JenNetIPNetwork network = Wait.value("network", () -> service.createNetwork(orphan));
		assertEquals(new InetSocketAddress("::1", JIP.DEFAULT_PORT), service.findCoordinator(orphan).getAddress());
		assertEquals(3, network.discoverNodes().size());
		Node node = network.getNode(orphan);
		// 0x88010002 is the device class that ::3 reports.
		assertEquals(0x88010002, node.getDeviceClass());
		assertEquals(4, node.getModules().size());
		Module values = node.getModuleByName("Values");
		assertEquals(14, values.getVariables().size());
		// The write goes by name and the read by index 10, so both lookups must reach the same
		// variable.
		values.getVariable("String").setValue(new JipString("service"));
		assertEquals(new JipString("service"), values.getVariable(10).getValue());

		VariableInst seconds = node.getModuleById(0x00000001).getVariable("Seconds");
		BlockingQueue<Variable> polled = new LinkedBlockingQueue<>();
		TrapListener poll = (source, handle, var) -> polled.add(var);
		// The poll reads every 200 ms and hands each read to the listener, so one result within 5
		// s is enough.
		seconds.startPoll(poll, 200);
		assertNotNull(polled.poll(5, SECONDS));
		seconds.stopPoll(poll);

		BlockingQueue<Variable> trapped = new LinkedBlockingQueue<>();
		TrapListener trap = (source, handle, var) -> trapped.add(var);
		seconds.trap(trap);
		assertEquals(13, trapped.poll(5, SECONDS).getVarIndex());
		seconds.untrap(trap);
		// Removing a trap is checked by waiting, as the stop may reach the node only after untrap
		// returns.
		Wait.until("trap removed", () -> stub.trapCount("::3", 3, 13) == 0);
	}

	/** A discovery that cannot read the network table keeps the nodes it knew. */
	@Test
	public void failedDiscoveryKeepsNodes() throws Exception {
		JenNetIPNetwork network = Wait.value("network", () -> service.createNetwork(new InetSocketAddress("::1", JIP.DEFAULT_PORT)));
		assertEquals(3, network.discoverNodes().size());
		// One retry through a handler aimed away from the BorderRouter's port makes the discovery
		// fail quickly.
		jip.setRetries(1);
		jip.setPacketHandler(new PacketHandlerIPv4(new InetSocketAddress("127.0.0.1", 9), false));
		try {
			assertEquals(3, network.discoverNodes().size());
		} finally {
			// The finally restores 5 retries and the working handler, because the other tests
			// share this jip.
			jip.setRetries(5);
			jip.setPacketHandler(new PacketHandlerIPv4(new InetSocketAddress("127.0.0.1", stub.getPort()), false));
		}
	}

	/** Shutdown ends the service's threads. */
	@Test
	public void shutdownEndsThreads() throws Exception {
		JIP other = new JIPImpl(new PacketHandlerIPv4(new InetSocketAddress("127.0.0.1", stub.getPort()), false));
		Service stopped = new Service(other);
		stopped.shutdown();
		// executor is read directly, so the test can see it was shut down.
		assertTrue(stopped.executor.isShutdown());
		other.close();
	}

	/** A value of another type is refused; a disabled table reads as disabled; unknown names once definitions are complete. */
	@Test
	public void variableRules() throws Exception {
		JenNetIPNetwork network = Wait.value("network", () -> service.createNetwork(new InetSocketAddress("::2", JIP.DEFAULT_PORT)));
		// addNode takes the device class given here rather than querying it.
		Node router = network.addNode(new InetSocketAddress("::2", JIP.DEFAULT_PORT), 0x08010001);
		VariableInst int8 = router.getModuleByName("Values").getVariable("Int8");
		// The string is refused for the Int8 variable, and the node keeps -8.
		assertThrows(JipException.class, () -> int8.setValue(new JipString("x")));
		assertEquals(new JipInteger(VariableType.INT8, -8), int8.getValue());

		VariableInst networkTable = router.getModuleById(0xFFFFFF01).getVariable(4);
		// A disabled table gives null from getValue and true from isDisabled.
		assertNull(networkTable.getValue());
		assertTrue(networkTable.isDisabled());

		// The unknown names throw because the router's definitions are complete by now; compare
		// cacheLastIndexRule.
		assertThrows(IllegalArgumentException.class, () -> router.getModuleByName("Unknown"));
		assertThrows(IllegalArgumentException.class, () -> router.getModuleByName("Values").getVariable("Unknown"));
	}

	/** The cache counts a device's modules complete only once their last index is known. */
	@Test
	public void cacheLastIndexRule() {
		SimpleCache cache = new SimpleCache();
		cache.addMib(7, 0, new ModuleRecordImpl((byte) 0, 1, "Values"));
		// Until setLastModuleIndex is called the last index reads 0xFF, and an unknown name only
		// gives null.
		assertEquals(0xFF, cache.getLastModuleIndex(7));
		assertNull(cache.lookupModuleByName(7, "Other"));
		cache.setLastModuleIndex(7);
		// Only module 0 was added, so the last index becomes 0, and from then on an unknown name
		// throws.
		assertEquals(0, cache.getLastModuleIndex(7));
		assertThrows(IllegalArgumentException.class, () -> cache.lookupModuleByName(7, "Other"));
		assertEquals("Values", cache.lookupModuleByID(7, 1).getModuleName());
	}

	@Test
	public void persistenceOfAMissingFile() {
		XmlPersistence missing = new XmlPersistence("no-such-file.xml");
		assertThrows(FileNotFoundException.class, () -> missing.loadNetwork(service));
		assertThrows(FileNotFoundException.class, () -> missing.loadDefinitions(new SimpleCache()));
	}

	/** Definitions of an access or security without a code are saved so that a load skips them and reads the rest. */
	@Test
	public void definitionsOfUnknownAccessOrSecurity() throws Exception {
		SimpleCache cache = new SimpleCache();
		// The first record has a null security and the second a null access. Only "Plain", at
		// index 2, must survive the save and load.
		cache.addVariable(1, 0, new VariableRecordImpl((byte) 0, (byte) 0, "Secure", VariableType.INT8, Access.READ_WRITE, null));
		cache.addVariable(1, 1, new VariableRecordImpl((byte) 0, (byte) 1, "Odd", VariableType.INT8, null, Security.NONE));
		cache.addVariable(1, 2, new VariableRecordImpl((byte) 0, (byte) 2, "Plain", VariableType.INT8, Access.CONST, Security.NONE));
		XmlPersistence file = new XmlPersistence("definitions.xml");
		file.saveDefinitions(cache);
		SimpleCache loaded = new SimpleCache();
		file.loadDefinitions(loaded);
		// The file "definitions.xml" is written in the working directory.
		assertEquals(1, loaded.listVars(1).size());
		assertEquals("Plain", loaded.lookupVarByIndex(1, 2).getVarName());
	}
}
