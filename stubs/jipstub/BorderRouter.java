/*
 * STAND-IN, NOT DEVICE FIRMWARE: a small simulated JenNet-IP border router and its 6LoWPAN nodes, so the
 * JenNet-IP Browser can be run and tested on a machine without the devices. It keeps a three-node network
 * in memory (coordinator ::1, router ::2, sleeping end device ::3, prefix ::/64) and answers JIP from what
 * it receives: over UDP/IPv6 on [node]:port for each node address this machine holds, and as a border
 * router over IPv4 (UDP and TCP on 127.0.0.1:port, each JIP message framed with the node's IPv6 address).
 *
 * Run: java stubs/jipstub/BorderRouter.java [port]   (default 1873; "leave ::3" / "join ::3" on stdin)
 */
package jipstub;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class BorderRouter {

	static final int FLOAT = 0x08, DOUBLE = 0x09, STRING = 0x0A, BLOB = 0x0B, TABLE = 0x4B;
	static final int CONST = 0, READ_ONLY = 1, READ_WRITE = 2;
	static final int SUCCESS = 0x00, BAD_MODULE_INDEX = 0x8F, BAD_VARIABLE_INDEX = 0x9F, ACCESS_NOT_ALLOWED = 0xAF,
			WRONG_TYPE = 0xCF, DISABLED = 0xEF;
	static final int JENNET = 0xFFFFFF01, GROUPS = 0xFFFFFF02, IMAGES = 0xFFFFFF03, VALUES = 0x00000001;

	/** A variable; a null value is a disabled variable, a Supplier a value the network computes. */
	static class Var {
		final String name;
		final int type, access;
		Object value;
		Consumer<Object> onSet;

		Var(String name, int type, int access, Object value) {
			this.name = name;
			this.type = type;
			this.access = access;
			this.value = value;
		}

		Object get() {
			return value instanceof Supplier<?> s ? s.get() : value;
		}
	}

	record Module(int id, String name, List<Var> vars) {
	}

	class Node {
		final long iid;
		final int deviceClass, deviceType;
		final Node parent;
		final List<Module> modules = new ArrayList<>();
		final List<byte[]> groups = new ArrayList<>();
		boolean joined = true;

		Node(long iid, int deviceClass, int deviceType, Node parent) {
			this.iid = iid;
			this.deviceClass = deviceClass;
			this.deviceType = deviceType;
			this.parent = parent;
			groups.add(address(0xFF15L << 48, 1));
			modules.add(new Module(JENNET, "JenNet", List.of(
					new Var("DeviceType", 0x06, CONST, (long) deviceType),
					new Var("ParentAddr", 0x07, READ_ONLY, parent == null ? null : parent.iid ^ (1L << 57)),
					new Var("TreeVersion", 0x05, READ_ONLY, (Supplier<Object>) () -> (long) treeVersion),
					new Var("PanId", 0x05, READ_ONLY, 0x1E75L),
					new Var("NetworkTable", TABLE, READ_ONLY, parent == null ? (Supplier<Object>) this::networkTable : null),
					new Var("Channel", 0x04, READ_ONLY, 15L),
					new Var("NeighbourTable", TABLE, READ_ONLY, (Supplier<Object>) this::neighbourTable))));
			Var add = new Var("AddGroup", BLOB, READ_WRITE, (Supplier<Object>) () -> new byte[0]);
			Var remove = new Var("RemoveGroup", BLOB, READ_WRITE, (Supplier<Object>) () -> new byte[0]);
			add.onSet = v -> changeGroup((byte[]) v, true);
			remove.onSet = v -> changeGroup((byte[]) v, false);
			modules.add(new Module(GROUPS, "Groups", List.of(
					new Var("GroupTable", TABLE, READ_ONLY, (Supplier<Object>) this::groupTable), add, remove)));
			modules.add(new Module(IMAGES, "Images", List.of(new Var("ImageTable", TABLE, READ_ONLY,
					(Supplier<Object>) () -> List.of(ByteBuffer.allocate(13).putInt(deviceClass).putShort((short) 0x5168)
							.putShort((short) 1).putShort((short) 0).putShort((short) 64).put((byte) 1).array())))));
			modules.add(new Module(VALUES, "Values", List.of(
					new Var("Int8", 0x00, READ_WRITE, -8L), new Var("Int16", 0x01, READ_WRITE, -16L),
					new Var("Int32", 0x02, READ_WRITE, -32L), new Var("Int64", 0x03, READ_WRITE, -64L),
					new Var("Uint8", 0x04, READ_WRITE, 8L), new Var("Uint16", 0x05, READ_WRITE, 16L),
					new Var("Uint32", 0x06, READ_WRITE, 32L), new Var("Uint64", 0x07, READ_WRITE, 64L),
					new Var("Float", FLOAT, READ_WRITE, 1.5f), new Var("Double", DOUBLE, READ_WRITE, 2.25),
					new Var("String", STRING, READ_WRITE, "hello"), new Var("Blob", BLOB, READ_WRITE, new byte[] { 1, 2, 3 }),
					new Var("Name", STRING, CONST, "Node " + iid),
					new Var("Seconds", 0x06, READ_ONLY, (Supplier<Object>) () -> (System.currentTimeMillis() - started) / 1000))));
		}

		List<byte[]> networkTable() {
			List<byte[]> rows = new ArrayList<>();
			for (Node n : nodes) {
				if (n != this && n.joined) {
					rows.add(ByteBuffer.allocate(12).putLong(n.iid).putInt(n.deviceClass).array());
				}
			}
			return rows;
		}

		List<byte[]> neighbourTable() {
			List<byte[]> rows = new ArrayList<>();
			for (Node n : nodes) {
				if (n.joined && (n == parent || n.parent == this)) {
					rows.add(ByteBuffer.allocate(10).putLong(n.iid).put((byte) (200 - 20 * n.deviceType)).put((byte) 0).array());
				}
			}
			return rows;
		}

		/** Rows in the compressed form: byte 1 of the address, then its bytes from the first non-zero one after byte 1. */
		List<byte[]> groupTable() {
			List<byte[]> rows = new ArrayList<>();
			for (byte[] g : groups) {
				int i = 2;
				while (i < 15 && g[i] == 0) {
					i++;
				}
				byte[] row = new byte[17 - i];
				row[0] = g[1];
				System.arraycopy(g, i, row, 1, 16 - i);
				rows.add(row);
			}
			return rows;
		}

		void changeGroup(byte[] compressed, boolean join) {
			byte[] g = new byte[16];
			g[0] = (byte) 0xFF;
			g[1] = compressed[0];
			System.arraycopy(compressed, 1, g, 17 - compressed.length, compressed.length - 1);
			groups.removeIf(a -> Arrays.equals(a, g));
			if (join) {
				groups.add(g);
			}
			notifyChange(this, 1, 0);
		}
	}

	/** Where a reply or notification goes: straight back over UDP/IPv6, or framed over IPv4 UDP or TCP. */
	interface Peer {
		void send(Node from, byte[] jip, int length) throws IOException;
	}

	record Udp(DatagramSocket socket, SocketAddress to, boolean framed) implements Peer {
		public void send(Node from, byte[] jip, int length) throws IOException {
			byte[] data = framed ? frame(from, jip, length) : Arrays.copyOf(jip, length);
			socket.send(new DatagramPacket(data, data.length, to));
		}
	}

	record Tcp(OutputStream out) implements Peer {
		public void send(Node from, byte[] jip, int length) throws IOException {
			synchronized (out) {
				out.write(frame(from, jip, length));
				out.flush();
			}
		}
	}

	final List<Node> nodes = new ArrayList<>();
	final Map<String, Map<Peer, Integer>> traps = new ConcurrentHashMap<>();
	final List<AutoCloseable> sockets = new CopyOnWriteArrayList<>();
	final long started = System.currentTimeMillis();
	int treeVersion = 1;
	final int port;
	volatile boolean running = true;

	public BorderRouter(int port) throws IOException {
		Node coordinator = new Node(1, 0x80100001, 0, null);
		Node router = new Node(2, 0x08010001, 1, coordinator);
		nodes.addAll(List.of(coordinator, router, new Node(3, 0x88010002, 2, router)));

		DatagramSocket udp4 = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
		this.port = udp4.getLocalPort();
		ServerSocket tcp = new ServerSocket(this.port, 10, InetAddress.getByName("127.0.0.1"));
		sockets.add(udp4);
		sockets.add(tcp);
		thread(() -> receive(udp4, null));
		thread(() -> accept(tcp));
		for (Node n : nodes) {
			InetAddress a = InetAddress.getByAddress(address(0, n.iid));
			try {
				DatagramSocket udp6 = new DatagramSocket(new InetSocketAddress(a, this.port));
				sockets.add(udp6);
				thread(() -> receive(udp6, n));
			} catch (IOException e) {
				System.out.println("Note: " + a.getHostAddress() + " is not an address of this machine; over IPv6 it does not answer");
			}
		}
		thread(this::tick);
	}

	public int getPort() {
		return port;
	}

	public void stop() {
		running = false;
		for (AutoCloseable s : sockets) {
			try {
				s.close();
			} catch (Exception e) {
			}
		}
	}

	/** How many clients trap a variable of a node, e.g. trapCount("::3", 3, 13). */
	public int trapCount(String node, int module, int var) throws IOException {
		Map<Peer, Integer> peers = traps.get(node(InetAddress.getByName(node).getAddress()).iid + "/" + module + "/" + var);
		return peers == null ? 0 : peers.size();
	}

	/** "leave ::3" or "join ::3": takes a node (not the coordinator) out of or back into the network. */
	public synchronized void command(String line) throws IOException {
		String[] words = line.trim().split("\\s+");
		Node n = words.length == 2 ? node(InetAddress.getByName(words[1]).getAddress()) : null;
		if (n == null || n.parent == null || !(words[0].equals("leave") || words[0].equals("join"))) {
			System.out.println("Usage: leave <node> | join <node>, for a node other than the coordinator");
			return;
		}
		n.joined = words[0].equals("join");
		treeVersion++;
		System.out.println(words[1] + (n.joined ? " joined" : " left") + ", tree version " + treeVersion);
		for (Node m : nodes) {
			notifyChange(m, 0, 2);
			notifyChange(m, 0, 4);
			notifyChange(m, 0, 6);
		}
	}

	static byte[] address(long prefix, long iid) {
		return ByteBuffer.allocate(16).putLong(prefix).putLong(iid).array();
	}

	static byte[] frame(Node from, byte[] jip, int length) {
		return ByteBuffer.allocate(19 + length).put((byte) 1).putShort((short) (16 + length))
				.put(address(0, from.iid)).put(jip, 0, length).array();
	}

	Node node(byte[] address) {
		for (Node n : nodes) {
			if (Arrays.equals(address, address(0, n.iid))) {
				return n;
			}
		}
		return null;
	}

	void thread(Runnable r) {
		Thread t = new Thread(r, "jipstub");
		t.setDaemon(true);
		t.start();
	}

	/** Receives JIP on a node's IPv6 socket (node given) or framed JIP on the border router's IPv4 socket. */
	void receive(DatagramSocket socket, Node node) {
		byte[] buf = new byte[2048];
		while (running) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				if (node != null) {
					handle(node, ByteBuffer.wrap(buf, 0, p.getLength()), new Udp(socket, p.getSocketAddress(), false));
				} else if (p.getLength() > 19 && buf[0] == 1) {
					routed(Arrays.copyOfRange(buf, 3, 19), ByteBuffer.wrap(buf, 19, p.getLength() - 19),
							new Udp(socket, p.getSocketAddress(), true));
				}
			} catch (IOException e) {
				// socket closed at stop
			}
		}
	}

	void accept(ServerSocket server) {
		while (running) {
			try {
				Socket s = server.accept();
				s.setTcpNoDelay(true);
				sockets.add(s);
				thread(() -> {
					try {
						DataInputStream in = new DataInputStream(s.getInputStream());
						Tcp peer = new Tcp(s.getOutputStream());
						while (running) {
							in.readByte();
							byte[] addr = new byte[16];
							byte[] jip = new byte[in.readUnsignedShort() - 16];
							in.readFully(addr);
							in.readFully(jip);
							routed(addr, ByteBuffer.wrap(jip), peer);
						}
					} catch (IOException e) {
						// connection closed
					}
				});
			} catch (IOException e) {
				// socket closed at stop
			}
		}
	}

	/** A message through the border router: to one node, or a set to every node that joined a multicast group. */
	synchronized void routed(byte[] destination, ByteBuffer jip, Peer peer) throws IOException {
		if (destination[0] == (byte) 0xFF) {
			for (Node n : nodes) {
				if (n.joined && n.groups.stream().anyMatch(g -> Arrays.equals(g, destination))) {
					handle(n, jip.duplicate(), null);
				}
			}
		} else {
			Node n = node(destination);
			if (n != null) {
				handle(n, jip, peer);
			}
		}
	}

	/** Answers one JIP request to node n; no answer when the node has left or the request was multicast (peer null). */
	synchronized void handle(Node n, ByteBuffer in, Peer peer) throws IOException {
		if (!n.joined || in.remaining() < 3 || in.get() != 0) {
			return;
		}
		int command = in.get();
		ByteBuffer out = ByteBuffer.allocate(2048).put((byte) 0).put((byte) 0).put(in.get());
		switch (command) {
		case 0x10, 0x1C -> {
			out.put(1, (byte) 0x11);
			int m = command == 0x10 ? in.get() & 0xFF : moduleIndex(n, in.getInt());
			int v = in.get() & 0xFF;
			out.put((byte) m).put((byte) v);
			int status = status(n, m, v);
			if (status == SUCCESS && n.modules.get(m).vars().get(v).get() == null) {
				status = DISABLED;
			}
			out.put((byte) status);
			if (status == SUCCESS) {
				Var var = n.modules.get(m).vars().get(v);
				int first = in.remaining() >= 3 ? in.getShort() & 0xFFFF : 0;
				putValue(out, var, first, in.hasRemaining() ? in.get() & 0xFF : 255);
			}
		}
		case 0x12, 0x1D -> {
			out.put(1, (byte) 0x13);
			int m = command == 0x12 ? in.get() & 0xFF : moduleIndex(n, in.getInt());
			int v = in.get() & 0xFF;
			in.get();
			int status = status(n, m, v);
			Var var = status == SUCCESS ? n.modules.get(m).vars().get(v) : null;
			if (var != null && var.access != READ_WRITE) {
				status = ACCESS_NOT_ALLOWED;
			} else if (var != null && (in.get() & 0xFF) != var.type) {
				status = WRONG_TYPE;
			} else if (var != null) {
				Object value = getValue(in, var.type);
				if (var.onSet != null) {
					var.onSet.accept(value);
				} else {
					var.value = value;
				}
			}
			out.put((byte) m).put((byte) v).put((byte) status);
			send(peer, n, out);
			if (status == SUCCESS) {
				notifyChange(n, m, v);
			}
			return;
		}
		case 0x14 -> {
			out.put(1, (byte) 0x15);
			int first = in.get() & 0xFF, max = in.get() & 0xFF;
			if (first >= n.modules.size()) {
				out.put((byte) BAD_MODULE_INDEX);
			} else {
				int last = Math.min(n.modules.size(), first + max);
				out.put((byte) SUCCESS).put((byte) first).put((byte) (n.modules.size() - last));
				for (int i = first; i < last; i++) {
					Module mod = n.modules.get(i);
					out.put((byte) i).putInt(mod.id());
					putBytes(out, mod.name().getBytes());
				}
			}
		}
		case 0x16 -> {
			out.put(1, (byte) 0x17);
			int m = in.get() & 0xFF, first = in.get() & 0xFF, max = in.get() & 0xFF;
			int status = status(n, m, first);
			out.put((byte) status);
			if (status == SUCCESS) {
				List<Var> vars = n.modules.get(m).vars();
				int last = Math.min(vars.size(), first + max);
				out.put((byte) m).put((byte) first).put((byte) (vars.size() - last));
				for (int i = first; i < last; i++) {
					Var var = vars.get(i);
					out.put((byte) i);
					putBytes(out, var.name.getBytes());
					out.put((byte) var.type).put((byte) var.access).put((byte) 0);
				}
			}
		}
		case 0x18, 0x19 -> {
			out.put(1, (byte) 0x1A);
			int handle = in.get() & 0xFF, m = in.get() & 0xFF, v = in.get() & 0xFF;
			int status = status(n, m, v);
			if (status == SUCCESS && peer != null) {
				Map<Peer, Integer> peers = traps.computeIfAbsent(n.iid + "/" + m + "/" + v, k -> new ConcurrentHashMap<>());
				if (command == 0x18) {
					peers.put(peer, handle);
				} else {
					peers.remove(peer);
				}
			}
			out.put((byte) m).put((byte) v).put((byte) status);
		}
		default -> {
			return;
		}
		}
		send(peer, n, out);
	}

	int moduleIndex(Node n, int id) {
		for (int i = 0; i < n.modules.size(); i++) {
			if (n.modules.get(i).id() == id) {
				return i;
			}
		}
		return 0xFF;
	}

	int status(Node n, int m, int v) {
		if (m >= n.modules.size()) {
			return BAD_MODULE_INDEX;
		}
		return v < n.modules.get(m).vars().size() ? SUCCESS : BAD_VARIABLE_INDEX;
	}

	void send(Peer peer, Node from, ByteBuffer out) throws IOException {
		if (peer != null) {
			peer.send(from, out.array(), out.position());
		}
	}

	/** Sends a notification of the variable's value to everyone who trapped it. */
	synchronized void notifyChange(Node n, int m, int v) {
		Map<Peer, Integer> peers = traps.get(n.iid + "/" + m + "/" + v);
		if (peers == null || !n.joined) {
			return;
		}
		Var var = n.modules.get(m).vars().get(v);
		for (Map.Entry<Peer, Integer> e : peers.entrySet()) {
			ByteBuffer out = ByteBuffer.allocate(2048).put((byte) 0).put((byte) 0x1B).put(e.getValue().byteValue())
					.put((byte) m).put((byte) v);
			if (var.get() == null) {
				out.put((byte) DISABLED);
			} else {
				putValue(out.put((byte) SUCCESS), var, 0, 255);
			}
			try {
				send(e.getKey(), n, out);
			} catch (IOException ex) {
				peers.remove(e.getKey());
			}
		}
	}

	/** Every second the "Seconds" counter of each node changes. */
	void tick() {
		while (running) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			for (Node n : nodes) {
				notifyChange(n, 3, 13);
			}
		}
	}

	@SuppressWarnings("unchecked")
	void putValue(ByteBuffer out, Var var, int first, int count) {
		Object value = var.get();
		out.put((byte) var.type);
		switch (var.type) {
		case FLOAT -> out.putFloat((Float) value);
		case DOUBLE -> out.putDouble((Double) value);
		case STRING -> putBytes(out, ((String) value).getBytes());
		case BLOB -> putBytes(out, (byte[]) value);
		case TABLE -> {
			List<byte[]> rows = (List<byte[]>) value;
			first = Math.min(first, rows.size());
			int last = Math.min(rows.size(), first + count);
			out.putShort((short) (rows.size() - last)).putShort((short) treeVersion);
			for (int i = first; i < last; i++) {
				putBytes(out.putShort((short) i), rows.get(i));
			}
		}
		default -> {
			long x = (Long) value;
			for (int i = (1 << (var.type & 3)) - 1; i >= 0; i--) {
				out.put((byte) (x >> (8 * i)));
			}
		}
		}
	}

	static void putBytes(ByteBuffer out, byte[] b) {
		out.put((byte) b.length).put(b);
	}

	static Object getValue(ByteBuffer in, int type) {
		switch (type) {
		case FLOAT:
			return in.getFloat();
		case DOUBLE:
			return in.getDouble();
		case STRING:
		case BLOB:
			byte[] b = new byte[in.get() & 0xFF];
			in.get(b);
			return type == STRING ? new String(b) : b;
		default:
			long x = 0;
			for (int i = 0; i < 1 << (type & 3); i++) {
				x = (x << 8) | (in.get() & 0xFF);
			}
			return x;
		}
	}

	public static void main(String[] args) throws IOException {
		BorderRouter router = new BorderRouter(args.length > 0 ? Integer.parseInt(args[0]) : 1873);
		System.out.println("JenNet-IP stand-in serving nodes ::1, ::2, ::3 (prefix ::/64)");
		System.out.println("  IPv6: UDP [node]:" + router.getPort() + "   border router (IPv4): UDP and TCP 127.0.0.1:" + router.getPort());
		System.out.println("Type 'leave ::3' or 'join ::3' to change the network; Ctrl-C stops.");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			try {
				router.command(line);
			} catch (IOException e) {
				System.out.println(e.getMessage());
			}
		}
		while (true) {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
