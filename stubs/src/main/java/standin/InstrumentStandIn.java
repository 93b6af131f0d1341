/*
 * Stand-in for the data loggers the instrument transports talk to: no instrument is attached to
 * this machine, so this program simulates a CS-Bus with two loggers (bus addresses 1 and 2). It
 * speaks the frames com.cs.cscomm.CSComm and com.cs.cscomm310.CSCOMMExtend pack and parse, and
 * listens on 127.0.0.1 only:
 *   TCP  cs.tcp.port          (default 502)  an Ethernet logger (logger 1)        CSTCP_IP, CSEthernet310
 *   TCP  cs.tcp.gateway.port  (default 502)  an Ethernet-to-RS485 gateway (bus)    TCP_IP_RS485, CSEthernetToCSBus
 *   UDP  cs.discovery.port    (default 8800) answers the discovery probe A1 15 02 00 00 FF
 *   TCP  cs.usb.port          (default 4790) the USB stand-in connects here (logger 1)
 *   TCP  cs.serial.basePort+n (default 4800) serial port COMn; kind from cs.serial.COMn: LOGGER is
 *        the RS485 bus served here, FA300/VA300/FLOW/CS2390 go to standin.SensorStandIn.
 * Each logger holds three channels whose values change with time, settings that a set command
 * stores and the matching get returns, a logger with stored protocols (read by the CSComm commands
 * as segments and by the CSCOMMExtend commands as CSD files) and a small file system. Commands it
 * does not know are answered with the error frame.
 * Start: java -cp stubs/target/classes standin.InstrumentStandIn (settings as -D options).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class InstrumentStandIn {

	static final ByteOrder LE = ByteOrder.LITTLE_ENDIAN;
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	// error codes as the devices send them (the library turns them into its negative codes)
	static final int E_INVALID_CMD = 1, E_CMD_FAIL = 3, E_INVALID_CH = 10, E_LOG_RUNNING = 20,
			E_INVALID_PHEADER = 21, E_NO_DATA = 22, E_FS_NOT_EXIST = 53;

	/** When true every reply is written in two pieces with a pause between them. */
	public volatile boolean splitReplies;

	final Logger[] loggers = { new Logger(1, 1234567, 20f), new Logger(2, 23456789, 25f) };
	private final List<Closeable> open = new CopyOnWriteArrayList<>();
	private volatile boolean running = true;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Instrument stand-in running on 127.0.0.1 (tcp " + Integer.getInteger("cs.tcp.port", 502)
				+ ", gateway " + Integer.getInteger("cs.tcp.gateway.port", 502) + ", usb " + Integer.getInteger("cs.usb.port", 4790)
				+ ", serial base " + Integer.getInteger("cs.serial.basePort", 4800) + ", discovery udp "
				+ Integer.getInteger("cs.discovery.port", 8800) + "). Stop with Ctrl+C.");
		Thread.currentThread().join();
	}

	/** Starts all listeners on the ports named by the system properties. */
	public static InstrumentStandIn start() throws IOException {
		InstrumentStandIn s = new InstrumentStandIn();
		try {
			int tcp = Integer.getInteger("cs.tcp.port", 502), gateway = Integer.getInteger("cs.tcp.gateway.port", 502);
			s.listen(tcp, "DIRECT");
			if (gateway != tcp) {
				s.listen(gateway, "BUS");
			}
			s.listen(Integer.getInteger("cs.usb.port", 4790), "DIRECT");
			int base = Integer.getInteger("cs.serial.basePort", 4800);
			String[] kinds = { null, "LOGGER", "FA300", "VA300", "FLOW", "CS2390" };
			for (int n = 1; n <= 16; n++) {
				String kind = System.getProperty("cs.serial.COM" + n, n < kinds.length ? kinds[n] : null);
				if (kind != null) {
					s.listen(base + n, kind.trim().toUpperCase(Locale.ROOT));
				}
			}
			s.discovery(Integer.getInteger("cs.discovery.port", 8800));
		} catch (IOException e) {
			s.stop();
			throw e;
		}
		return s;
	}

	/** Closes every listener and connection. */
	public void stop() {
		running = false;
		for (Closeable c : open) {
			try {
				c.close();
			} catch (IOException e) {
				// already closed
			}
		}
		open.clear();
	}

	private void listen(int port, String kind) throws IOException {
		ServerSocket bound = null;
		for (int tries = 0; bound == null; tries++) { // a listener closed just before may take a moment to go
			try {
				bound = new ServerSocket(port, 50, LOOPBACK);
			} catch (IOException e) {
				if (tries == 20) {
					throw new IOException("127.0.0.1 port " + port + ": " + e.getMessage(), e);
				}
				sleep(100);
			}
		}
		ServerSocket server = bound;
		open.add(server);
		thread(() -> {
			while (running) {
				try {
					Socket s = server.accept();
					open.add(s);
					thread(() -> {
						try {
							if (kind.equals("DIRECT") || kind.equals("BUS") || kind.equals("LOGGER")) {
								serve(s, !kind.equals("DIRECT"));
							} else {
								SensorStandIn.serve(kind, s);
							}
						} catch (IOException e) {
							// connection ended
						} finally {
							close(s);
						}
					});
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	/** Answers the probe with one datagram per network device: an Ethernet logger (35) and an RS485 gateway (4). */
	private void discovery(int port) throws IOException {
		DatagramSocket udp = new DatagramSocket(new InetSocketAddress(LOOPBACK, port));
		open.add(udp);
		thread(() -> {
			byte[] buf = new byte[64];
			while (running) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					udp.receive(p);
					if (p.getLength() == 6 && (buf[0] & 0xFF) == 0xA1 && buf[1] == 0x15 && buf[2] == 2 && (buf[5] & 0xFF) == 0xFF) {
						for (int number : new int[] { 35, 4 }) {
							byte[] r = new byte[32];
							r[0] = (byte) 0xA1;
							r[1] = 0x15;
							r[2] = 3;
							byte[] mac = { 0x00, 0x17, (byte) 0xAB, 0x00, 0x00, (byte) number };
							System.arraycopy(mac, 0, r, 4, 6);
							r[14] = (byte) number;
							udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
						}
					}
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	private static void thread(Runnable r) {
		Thread t = new Thread(r, "instrument-stand-in");
		t.setDaemon(true);
		t.start();
	}

	private static void close(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// ignore
		}
	}

	// ================= frames =================

	/** Reads request frames and writes the replies, until the peer closes. */
	void serve(Socket s, boolean bus) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		while (running) {
			int addr = in.read();
			if (addr < 0) {
				return;
			}
			int len = in.readUnsignedByte();
			boolean ok;
			byte[] payload;
			if (len == 0) { // a long request in 192-byte frames, the first carrying the total length
				byte[] f = new byte[192];
				f[0] = (byte) addr;
				in.readFully(f, 2, 190);
				int total = ByteBuffer.wrap(f, 2, 4).order(LE).getInt();
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				ok = sum(f, 191) == 0;
				data.write(f, 6, 184);
				for (int left = total - 192; left > 0; left -= f.length) {
					f = new byte[Math.min(192, left)];
					in.readFully(f);
					ok &= sum(f, f.length - 1) == 0;
					data.write(f, 2, f.length - 4);
				}
				payload = data.toByteArray();
			} else {
				byte[] f = new byte[len];
				f[0] = (byte) addr;
				f[1] = (byte) len;
				in.readFully(f, 2, len - 2);
				ok = len >= 4 && sum(f, len - 1) == 0;
				payload = Arrays.copyOfRange(f, 2, Math.max(2, len - 2));
			}
			byte[] reply = ok ? answer(addr, payload, bus) : frame(addr, new byte[] { 1 }, false);
			if (reply.length > 0) {
				if (splitReplies && reply.length > 1) {
					out.write(reply, 0, reply.length / 2);
					out.flush();
					sleep(60);
					out.write(reply, reply.length / 2, reply.length - reply.length / 2);
				} else {
					out.write(reply);
				}
				out.flush();
			}
		}
	}

	synchronized byte[] answer(int addr, byte[] p, boolean bus) {
		if (p.length == 0) {
			return frame(addr, new byte[] { '?', E_INVALID_CMD }, false);
		}
		if (p[0] == 'B' && p.length == 6) { // new bus address for the logger with this serial number
			for (Logger lg : loggers) {
				if (lg.serial == i32(p, 2)) {
					lg.address = p[1] & 0xFF;
					return lg.reply(new byte[0], false);
				}
			}
			return new byte[0];
		}
		if (bus && addr == 0 && p.length == 1 && p[0] == 'A') { // broadcast: every logger answers
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			for (Logger lg : loggers) {
				all.writeBytes(lg.reply(lg.id(), false));
			}
			return all.toByteArray();
		}
		Logger lg = loggers[0];
		if (bus && addr != 0) {
			lg = null;
			for (Logger l : loggers) {
				if (l.address == addr) {
					lg = l;
				}
			}
		}
		if (lg == null) {
			return new byte[0]; // nobody at this address: no answer, as on a bus
		}
		boolean ext = p[0] < 0x20;
		try {
			byte[] data = ext ? lg.extended(p) : lg.classic(p);
			return data == null ? lg.error(E_INVALID_CMD, ext) : lg.reply(data, ext);
		} catch (DeviceError e) {
			return lg.error(e.code, ext);
		} catch (RuntimeException e) {
			return lg.error(E_INVALID_CMD, ext);
		}
	}

	/** [addr][len][payload][checksum][0]; a reply of more than 250 data bytes goes out in 192-byte frames. */
	static byte[] frame(int addr, byte[] payload, boolean ext) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int chunk = ext && payload.length > 251 ? 188 : payload.length;
		for (int i = 0; i < payload.length || i == 0; i += chunk) {
			int n = Math.min(chunk, payload.length - i);
			byte[] f = new byte[n + 4];
			f[0] = (byte) addr;
			f[1] = (byte) f.length;
			System.arraycopy(payload, i, f, 2, n);
			f[n + 2] = (byte) -sum(f, n + 2);
			out.writeBytes(f);
		}
		return out.toByteArray();
	}

	static int sum(byte[] b, int n) {
		int s = 0;
		for (int i = 0; i < n; i++) {
			s += b[i];
		}
		return s & 0xFF;
	}

	static int i32(byte[] b, int off) {
		return ByteBuffer.wrap(b, off, 4).order(LE).getInt();
	}

	static int u16(byte[] b, int off) {
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
	}

	static ByteBuffer buf(int n) {
		return ByteBuffer.allocate(n).order(LE);
	}

	static byte[] text(String s, int n) {
		return Arrays.copyOf(s.getBytes(StandardCharsets.ISO_8859_1), n);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static final class DeviceError extends RuntimeException {
		final int code;

		DeviceError(int code) {
			super(null, null, false, false);
			this.code = code;
		}
	}

	/** RTC time as the loggers count it: the wall clock read as UTC, in ms. */
	static long rtc(LocalDateTime t) {
		return t.toEpochSecond(ZoneOffset.UTC) * 1000;
	}

	static LocalDateTime fromRtc(long ms) {
		return LocalDateTime.ofEpochSecond(ms / 1000, 0, ZoneOffset.UTC);
	}

	static byte bcd(int v) {
		return (byte) (v / 10 * 16 + v % 10);
	}

	// ================= the simulated loggers =================

	static final String[] NAMES = { "Temperature", "Humidity", "Flow" };
	static final String[] UNIT_TEXT = { "\u00b0C", "%", "m\u00b3/h" };
	static final int[] UNIT = { 1, 3, 14 }, RES = { 1, 1, 2 };
	static final float[] AMPLITUDE = { 2f, 10f, 1.5f };

	/** Settings a set stores and a get returns: {set, get, key bytes in the set, key bytes in the get}. */
	static final String[][] CLASSIC_PAIRS = { { "SA1", "SA2", "1", "0" }, { "SS2", "SS3", "1", "1" }, { "VD0", "VD1", "1", "1" },
			{ "SD1", "SD2", "1", "1" }, { "LG53", "LG54", "0", "0" }, { "PR16", "PR17", "4", "4" }, { "PR18", "PR19", "4", "4" },
			{ "PR20", "PR21", "5", "5" }, { "PR48", "PR49", "0", "0" }, { "XC1", "XC0", "1", "1" }, { "XC16", "XC17", "1", "1" } };

	/** {category, sub, set action, get action, key bytes in the set, key bytes in the get, get reply size}. */
	static final int[][] EXT_PAIRS = { { 1, 0xFF, 10, 11, 0, 0, 4 }, { 1, 0xFF, 12, 13, 0, 0, 4 }, { 1, 0xFF, 17, 16, 0, 0, 4 },
			{ 1, 0xFF, 29, 30, 0, 0, 116 }, { 1, 0xFF, 33, 32, 0, 0, 4 }, { 2, 1, 1, 2, 0, 0, 4 }, { 2, 1, 3, 4, 0, 0, 4 },
			{ 2, 3, 1, 2, 0, 0, 27 }, { 2, 3, 4, 5, 0, 0, 4 }, { 2, 3, 6, 7, 0, 0, 4 }, { 2, 5, 1, 2, 0, 0, 22 }, { 2, 6, 1, 2, 0, 0, 22 },
			{ 4, 2, 5, 6, 0, 0, 4 }, { 4, 2, 7, 8, 1, 1, 47 }, { 4, 2, 9, 10, 0, 0, 4 }, { 5, 0xFF, 5, 6, 0, 0, 4 },
			{ 6, 2, 1, 2, 1, 1, 28 }, { 6, 2, 3, 4, 1, 1, 48 }, { 6, 1, 7, 8, 0, 0, 4 },
			{ 9, 9, 1, 2, 1, 1, 4 } };

	/** Records set and read in ranges: {category, sub, set action, get action, get action, record size, bytes of first and count}. */
	static final int[][] EXT_RANGES = { { 4, 2, 1, 2, 11, 204, 1 }, { 5, 0xFF, 3, 4, 4, 5, 1 }, { 6, 1, 4, 5, 5, 19, 2 } };

	/** A stored protocol: read as segments by the CSComm commands and as a CSD file by the CSCOMMExtend ones. */
	final class Protocol {
		String description;
		int rate; // seconds between samples
		LocalDateTime start;
		int channels; // the first n channels are recorded
		int stored = -1; // sample count once stopped; -1 while it records
		int next, lastStart, lastRun = -1; // segment read pointer
		final float seed;

		Protocol(String description, int rate, LocalDateTime start, int channels, int stored, float seed) {
			this.description = description;
			this.rate = rate;
			this.start = start;
			this.channels = channels;
			this.stored = stored;
			this.seed = seed;
		}

		int samples(Logger lg) {
			return stored >= 0 ? stored : (int) (java.time.Duration.between(start, lg.now()).getSeconds() / rate) + 1;
		}

		float value(Logger lg, int ch, int i) {
			float v = lg.base[ch] + AMPLITUDE[ch] * (float) Math.sin((i + seed) / 5.0);
			return Math.round(v * 100) / 100f;
		}

		String fileName(int index) {
			return String.format("LOG%05d.CSD", index);
		}
	}

	final class Logger {
		int address;
		int serial;
		final float[] base;
		long clockOffset; // device clock minus host clock, ns
		final Map<String, byte[]> store = new HashMap<>();
		final List<Protocol> protocols = new ArrayList<>();
		Protocol recording;
		byte[] pendingHeader; // CSComm protocol settings for the next start
		String pendingDescription;
		final byte[] settings310 = new byte[408]; // CSCOMMExtend logger settings
		final TreeMap<Integer, Object[]> files = new TreeMap<>(); // index -> {name, content}
		byte[] configFile = new byte[0];
		byte[] firmware = new byte[0];
		byte[] csd; // the CSD file opened by the CSCOMMExtend commands
		Protocol opened;
		int csdPosition;
		short accessCode = 0x2A5;

		Logger(int address, int serial, float t) {
			this.address = address;
			this.serial = serial;
			this.base = new float[] { t, 40f + t, 12.5f + t / 10 };
			LocalDateTime day = LocalDateTime.now().withNano(0).withSecond(0).minusDays(2);
			protocols.add(new Protocol("Compressor room", 60, day.plusSeconds(30), 3, 120, serial % 7)); // a protocol may start at any second
			protocols.add(new Protocol("Dryer outlet", 10, day.plusDays(1), 2, 90, serial % 5));
		}

		LocalDateTime now() {
			return LocalDateTime.now().plusNanos(clockOffset).withNano(0);
		}

		byte[] id() {
			return buf(8).put((byte) 1).putShort((short) 4196).put((byte) 0x24).putInt(serial).array();
		}

		float live(int ch) {
			double t = System.currentTimeMillis() / 10000.0 + ch;
			return Math.round((base[ch] + AMPLITUDE[ch] * Math.sin(t)) * 100) / 100f;
		}

		byte[] reply(byte[] data, boolean ext) {
			byte[] p = new byte[data.length + 1];
			p[0] = '>';
			System.arraycopy(data, 0, p, 1, data.length);
			return frame(address, p, ext);
		}

		byte[] error(int code, boolean ext) {
			return frame(address, ext ? buf(5).put((byte) '?').putInt(code).array() : new byte[] { '?', (byte) code }, ext);
		}

		Protocol protocol(int index) {
			if (index < 1 || index > protocols.size()) {
				throw new DeviceError(E_INVALID_PHEADER);
			}
			return protocols.get(index - 1);
		}

		int channel(byte b) {
			if (b < 1 || b > 3) {
				throw new DeviceError(E_INVALID_CH);
			}
			return b - 1;
		}

		String unitText(int ch) {
			byte[] custom = store.get("XC17:" + hex(new byte[] { (byte) (ch + 1) }));
			return custom != null ? new String(custom, StandardCharsets.ISO_8859_1).replace("\0", "") : UNIT_TEXT[ch];
		}

		byte[] measurement(int ch) {
			boolean custom = store.containsKey("XC17:" + hex(new byte[] { (byte) (ch + 1) }));
			return buf(7).putFloat(live(ch)).put((byte) RES[ch]).put((byte) (custom ? 0 : UNIT[ch])).put((byte) 0).array();
		}

		String description(int ch) {
			byte[] d = store.get("XC0:" + hex(new byte[] { (byte) (ch + 1) }));
			return d != null ? new String(d, StandardCharsets.ISO_8859_1) : NAMES[ch];
		}

		// ---------------- commands of the CSComm family ----------------

		byte[] classic(byte[] p) {
			if (p[0] >= 'A' && p[0] <= 'F') {
				switch (p[0]) {
				case 'A':
					return id();
				case 'C':
					return new byte[] { 3 };
				case 'D': {
					int ch = channel(p[1]);
					return (String.format(Locale.ROOT, "%.2f %s", live(ch), unitText(ch)) + "\0").getBytes(StandardCharsets.ISO_8859_1);
				}
				case 'E':
					serial = i32(p, 1);
					return new byte[0];
				default:
					return new byte[0];
				}
			}
			String k = "" + (char) p[0] + (char) p[1] + (p[2] & 0xFF);
			for (String[] pair : CLASSIC_PAIRS) {
				int setKey = Integer.parseInt(pair[2]), getKey = Integer.parseInt(pair[3]);
				if (k.equals(pair[0])) {
					if (k.equals("XC1")) {
						channel(p[3]); // the error frame for a description of a channel the logger does not have
					}
					byte[] value = Arrays.copyOfRange(p, 3 + setKey, p.length);
					store.put(pair[1] + ":" + hex(Arrays.copyOfRange(p, 3, 3 + getKey)), value);
					return new byte[0];
				}
				if (k.equals(pair[1])) {
					String key = pair[1] + ":" + hex(Arrays.copyOfRange(p, 3, 3 + getKey));
					byte[] v = store.get(key);
					if (k.equals("XC0")) {
						return (description(channel(p[3])) + "\0").getBytes(StandardCharsets.ISO_8859_1);
					}
					if (k.equals("XC17")) {
						return (unitText(channel(p[3])) + "\0").getBytes(StandardCharsets.ISO_8859_1);
					}
					if (v == null && k.equals("SS3")) {
						return buf(4).put((byte) 1).putShort((short) 4196).put((byte) 3).array();
					}
					if (v == null) {
						throw new DeviceError(E_CMD_FAIL);
					}
					return v;
				}
			}
			switch (k) {
			case "SS0": // set time: sec, min, hour, day, month, year
				clockOffset = java.time.Duration.between(LocalDateTime.now(),
						LocalDateTime.of(u16(p, 8), p[7], p[6], p[5], p[4], p[3])).toNanos();
				return new byte[0];
			case "SS1": {
				LocalDateTime t = now();
				return buf(7).put((byte) t.getSecond()).put((byte) t.getMinute()).put((byte) t.getHour()).put((byte) t.getDayOfMonth())
						.put((byte) t.getMonthValue()).putShort((short) t.getYear()).array();
			}
			case "SS4":
				return new byte[] { 100 };
			case "SA0":
			case "LG11":
				return new byte[] { 2 };
			case "XC2":
				return new byte[] { 1, (byte) (channel(p[3]) + 1) };
			case "XC3":
				return new byte[] { 1 };
			case "XC4":
				return measurement(channel(p[3]));
			case "PR64":
				return new byte[] { 0 };
			case "PR5":
				return new byte[4];
			case "PR8":
				return buf(2).putShort((short) 3000).array();
			default:
				return k.startsWith("LG") ? classicLogger(k, p) : k.startsWith("SF") ? classicFile(k, p) : k.matches("PR[0-9]|SB0") ? new byte[0] : null;
			}
		}

		byte[] classicLogger(String k, byte[] p) {
			switch (k) {
			case "LG1": { // status and memory: status, used bytes, free bytes
				int used = 0;
				for (Protocol pr : protocols) {
					used += pr.samples(this) * pr.channels * 4;
				}
				return buf(9).put((byte) (recording != null ? 2 : 0)).putInt(used).putInt(4 << 20).array();
			}
			case "LG3":
				return buf(2).putShort((short) protocols.size()).array();
			case "LG4":
				return buf(2).putShort((short) (recording != null ? protocols.indexOf(recording) + 1 : 0)).array();
			case "LG5":
				return buf(2).putShort((short) (protocols.size() + 1)).array();
			case "LG6":
			case "LG9":
				return new byte[0];
			case "LG7":
				pendingHeader = Arrays.copyOfRange(p, 3, p.length);
				return new byte[0];
			case "LG14":
				pendingDescription = new String(p, 3, Math.min(50, p.length - 3), StandardCharsets.ISO_8859_1).trim();
				return new byte[0];
			case "LG12":
				store.put("LG13:" + p[3], Arrays.copyOfRange(p, 4, 14));
				return new byte[0];
			case "LG13": {
				protocol(u16(p, 3));
				byte[] v = store.get("LG13:" + p[5]);
				if (v == null) {
					throw new DeviceError(E_CMD_FAIL);
				}
				return v;
			}
			case "LG8":
				return header(u16(p, 3));
			case "LG10": { // logger channel setting: channel, unit, resolution, custom unit, description
				Protocol pr = protocol(u16(p, 3));
				int ch = p[5] - 1;
				if (ch < 0 || ch >= pr.channels) {
					throw new DeviceError(E_INVALID_CH);
				}
				return buf(35).put((byte) (ch + 1)).put((byte) UNIT[ch]).put((byte) RES[ch]).put(new byte[11]).put(text(description(ch), 21)).array();
			}
			case "LG15":
				return text(String.format("%-50s", protocol(u16(p, 3)).description), 50);
			case "LG32": {
				LocalDateTime t = protocol(u16(p, 3)).start;
				return new byte[] { bcd(t.getSecond()), bcd(t.getMinute()), bcd(t.getHour()), bcd(t.getDayOfMonth()), bcd(t.getMonthValue()),
						bcd(t.getYear() - 2000) };
			}
			case "LG33": { // a segment of samples, four bytes (float) per channel
				boolean indexed = p.length == 6;
				Protocol pr = protocol(u16(p, indexed ? 4 : 3));
				int run = indexed ? p[3] & 0xFF : 0;
				int from = indexed && run == pr.lastRun ? pr.lastStart : pr.next;
				int count = Math.min(236 / (pr.channels * 4), pr.samples(this) - from);
				if (count <= 0) {
					throw new DeviceError(E_NO_DATA);
				}
				pr.lastRun = indexed ? run : -1;
				pr.lastStart = from;
				pr.next = from + count;
				return segment(pr, run, from, count);
			}
			case "LG34": { // the last segment
				Protocol pr = protocol(u16(p, 3));
				int count = Math.min(236 / (pr.channels * 4), pr.samples(this));
				return segment(pr, 0, pr.samples(this) - count, count);
			}
			case "LG35": {
				Protocol pr = protocol(u16(p, 3));
				pr.next = 0;
				pr.lastRun = -1;
				return new byte[0];
			}
			case "LG49": // start
				startRecording(pendingHeader != null ? ByteBuffer.wrap(pendingHeader, 9, 4).order(LE).getInt() : 10,
						pendingHeader != null ? Math.max(1, Math.min(3, pendingHeader[8])) : 3, pendingDescription);
				return new byte[0];
			case "LG50":
				stopRecording();
				return new byte[0];
			case "LG51":
				delete(u16(p, 3));
				return new byte[0];
			case "LG52": { // reading time: index, sec, min, hour, day, day of week, month, year
				Protocol pr = protocol(u16(p, 3));
				LocalDateTime t = LocalDateTime.of(u16(p, 11), p[10], p[8], p[7], p[6], p[5]);
				long s = java.time.Duration.between(pr.start, t).getSeconds();
				pr.next = (int) Math.max(0, (s + pr.rate - 1) / pr.rate);
				pr.lastRun = -1;
				return new byte[0];
			}
			default:
				return null;
			}
		}

		byte[] segment(Protocol pr, int run, int from, int count) {
			ByteBuffer b = buf(1 + count * pr.channels * 4).put((byte) run);
			for (int i = from; i < from + count; i++) {
				for (int ch = 0; ch < pr.channels; ch++) {
					b.putFloat(pr.value(this, ch, i));
				}
			}
			return b.array();
		}

		/** CSCOMM_LOGGER_HEADER_SETTING, 81 bytes. */
		byte[] header(int index) {
			Protocol pr = protocol(index);
			int n = pr.samples(this);
			ByteBuffer b = buf(81).putInt(serial).putInt(((1 << pr.channels) - 1) * 0x10001).put((byte) pr.channels).putInt(pr.rate)
					.put((byte) 0).putInt(pr == recording ? 2 : 0).put((byte) 3).put((byte) 3).put((byte) 0);
			rtcBcd(b, pr.start);
			rtcBcd(b, pr.start);
			rtcBcd(b, pr.start);
			rtcBcd(b, pr.start.plusSeconds((long) (n - 1) * pr.rate));
			b.putInt(0).putInt(0);
			rtcBcd(b, pr.start);
			return b.putInt(0).putInt(0).putInt(n).array();
		}

		void rtcBcd(ByteBuffer b, LocalDateTime t) {
			b.put(bcd(t.getSecond())).put(bcd(t.getMinute())).put(bcd(t.getHour())).put(bcd(t.getDayOfMonth()))
					.put(bcd(t.getDayOfWeek().getValue() % 7 + 1)).put(bcd(t.getMonthValue())).put(bcd(t.getYear() % 100))
					.put(bcd(t.getYear() / 100));
		}

		void startRecording(int rate, int channels, String description) {
			if (recording == null) {
				recording = new Protocol(description != null && !description.isEmpty() ? description : "Protocol " + (protocols.size() + 1),
						Math.max(1, rate), now(), channels, -1, protocols.size());
				protocols.add(recording);
			}
		}

		void stopRecording() {
			if (recording != null) {
				recording.stored = recording.samples(this);
				recording = null;
			}
		}

		void delete(int index) {
			if (index == 0) {
				stopRecording();
				protocols.clear();
				return;
			}
			if (protocol(index) == recording) {
				throw new DeviceError(E_LOG_RUNNING);
			}
			protocols.remove(index - 1);
		}

		byte[] classicFile(String k, byte[] p) {
			switch (k) {
			case "SF1":
				return new byte[] { (byte) files.size() };
			case "SF2": { // create: size, name(20)
				String name = new String(p, 7, 20, StandardCharsets.ISO_8859_1);
				int index = 1;
				while (files.containsKey(index) && !files.get(index)[0].equals(name)) {
					index++;
				}
				files.put(index, new Object[] { name, new byte[0] });
				return new byte[] { (byte) index };
			}
			case "SF3":
				return buf(4).putInt(file(i32(p, 3)).length).array();
			case "SF4":
				file(i32(p, 3));
				return new byte[0];
			case "SF5": { // read a 240-byte segment: running index, file index
				byte[] c = file(i32(p, 4));
				int from = Math.min(c.length, (p[3] & 0xFF) * 240);
				ByteBuffer b = buf(1 + Math.min(240, c.length - from)).put(p[3]);
				return b.put(c, from, b.remaining()).array();
			}
			case "SF6": { // write a segment: running index, file index, data
				byte[] c = file(i32(p, 4));
				int from = (p[3] & 0xFF) * 240, n = p.length - 8;
				c = Arrays.copyOf(c, Math.max(c.length, from + n));
				System.arraycopy(p, 8, c, from, n);
				files.get(i32(p, 4))[1] = c;
				return new byte[] { p[3] };
			}
			case "SF7":
				file(i32(p, 3));
				files.remove(i32(p, 3));
				return new byte[0];
			case "SF8":
				file(i32(p, 3));
				return text((String) files.get(i32(p, 3))[0], 20);
			case "SF9":
				return buf(4).putInt(64 * 1024).array();
			case "SF10":
				files.clear();
				return new byte[0];
			default:
				return null;
			}
		}

		byte[] file(int index) {
			Object[] f = files.get(index);
			if (f == null) {
				throw new DeviceError(E_FS_NOT_EXIST);
			}
			return (byte[]) f[1];
		}

		// ---------------- commands of the CSCOMMExtend family ----------------

		byte[] extended(byte[] p) {
			int cat = p[0], sub = p[1] & 0xFF, act = p[2] & 0xFF;
			for (int[] r : EXT_PAIRS) {
				if (r[0] == cat && r[1] == sub && (r[2] == act || r[3] == act)) {
					byte[] key = Arrays.copyOfRange(p, 3, 3 + (r[2] == act ? r[4] : r[5]));
					String k = cat + "." + sub + "." + r[3] + ":" + hex(key);
					if (r[2] == act) {
						store.put(k, Arrays.copyOfRange(p, 3 + r[4], p.length));
						if (cat == 2 && sub == 1 && act == 1) {
							address = p[3] & 0xFF;
						}
						return new byte[4];
					}
					byte[] v = store.getOrDefault(k, cat == 2 && sub == 1 ? new byte[] { (byte) address } : new byte[0]);
					return Arrays.copyOf(v, r[6]);
				}
			}
			for (int[] r : EXT_RANGES) {
				if (r[0] == cat && r[1] == sub && (r[2] == act || r[3] == act || r[4] == act)) {
					int w = r[6], first = w == 1 ? p[3] & 0xFF : u16(p, 3), count = w == 1 ? p[4] & 0xFF : u16(p, 5);
					ByteBuffer b = buf(count * r[5]);
					for (int i = 0; i < count; i++) {
						String k = cat + "." + sub + ":" + (first + i);
						if (r[2] == act) {
							if (cat == 4) {
								channel((byte) (first + i)); // the error frame for a setting (description) of a channel the logger does not have
							}
							store.put(k, Arrays.copyOfRange(p, 3 + 2 * w + i * r[5], 3 + 2 * w + (i + 1) * r[5]));
						} else {
							byte[] v = store.get(k);
							b.put(v != null ? v : cat == 4 ? channelSetting(first + i) : new byte[r[5]]);
						}
					}
					return r[2] == act ? new byte[4] : b.array();
				}
			}
			switch (cat << 16 | sub << 8 | act) {
			case 0x01FF01:
				return buf(8).putLong(rtc(now())).array();
			case 0x01FF02:
				clockOffset = java.time.Duration.between(LocalDateTime.now(), fromRtc(ByteBuffer.wrap(p, 3, 8).order(LE).getLong())).toNanos();
				return new byte[4];
			case 0x01FF1C:
				return id();
			case 0x01FF23: // channel count and maximum channel count
			case 0x040203:
				return buf(4).putInt(3).array();
			case 0x040101: { // live values: first channel, count
				ByteBuffer b = buf((p[4] & 0xFF) * 7);
				for (int ch = p[3]; ch < p[3] + (p[4] & 0xFF); ch++) {
					b.put(ch >= 1 && ch <= 3 ? measurement(ch - 1) : buf(7).put(6, (byte) 4).array());
				}
				return b.array();
			}
			case 0x090801: // firmware transfer: start, segment, finished, progress
				firmware = new byte[i32(p, 3)];
				return new byte[4];
			case 0x090802:
				System.arraycopy(p, 11, firmware, i32(p, 3), i32(p, 7));
				return new byte[4];
			case 0x090803:
			case 0x090806:
			case 0x090102:
				return new byte[4];
			case 0x090804:
				return new byte[5];
			case 0x090805:
				return buf(4).putInt(100).array();
			default:
				return cat == 3 ? extendedLogger(sub << 8 | act, p) : null;
			}
		}

		/** CSCOMM_DS310_CHANNEL_SETTING, 204 bytes. */
		byte[] channelSetting(int ch) {
			ByteBuffer b = buf(204).put((byte) ch);
			if (ch >= 1 && ch <= 3) {
				b.put(text("Logger " + serial, 21)).put(text("Bus", 21)).put(text("Sensor " + ch, 21)).put(text(description(ch - 1), 21))
						.put((byte) RES[ch - 1]).put((byte) UNIT[ch - 1]).put(text(UNIT_TEXT[ch - 1], 12)).putInt(4196).putInt(ch).putInt(ch)
						.putInt(ch).put((byte) 4).put((byte) address).put((byte) ch).put((byte) 0);
				b.position(138);
				b.put((byte) 8); // value as float
			}
			return b.array();
		}

		byte[] extendedLogger(int k, byte[] p) {
			switch (k) {
			case 0xFF01: { // status: protocol status, power, disk
				return buf(10).putInt(recording != null ? 1 : 0).putInt(1).putShort((short) 1).array();
			}
			case 0xFF02: // start
				startRecording(settingsInt(129) > 0 ? settingsInt(129) : 10, settings310[128] > 0 ? Math.min(3, settings310[128]) : 3,
						new String(settings310, 0, 128, StandardCharsets.UTF_8).replace("\0", "").trim());
				return new byte[4];
			case 0xFF03:
				stopRecording();
				return new byte[4];
			case 0xFF04:
				return buf(4).putShort(accessCode).array();
			case 0xFF0D: // settings in the old layout are not kept
				throw new DeviceError(E_CMD_FAIL);
			case 0xFF0E: { // settings: part selected by the control byte
				int[] offset = { 0, 0, 128, 129, 133, 135, 143 };
				if (p[3] >= 0 && p[3] < offset.length) {
					System.arraycopy(p, 4, settings310, offset[p[3]], Math.min(p.length - 6, settings310.length - offset[p[3]]));
				}
				return new byte[4];
			}
			case 0xFF1F:
				return settings310.clone();
			case 0xFF12:
				return buf(4).putInt(protocols.size()).array();
			case 0xFF07: { // file list: count, then 161 bytes per file
				ByteBuffer b = buf(Math.max(u16(p, 3), 1));
				int n = Math.min(protocols.size(), (b.capacity() - 1) / 161);
				b.put((byte) n);
				for (int i = 0; i < n; i++) {
					Protocol pr = protocols.get(i);
					b.put(text(pr.fileName(i + 1), 12)).putLong(rtc(pr.start)).putInt(pr.samples(this)).put((byte) pr.channels)
							.putInt(1).putInt(pr.rate).put(Arrays.copyOf(pr.description.getBytes(StandardCharsets.UTF_8), 128));
				}
				return b.array();
			}
			case 0xFF08: { // open a file by name
				String name = new String(p, 3, 12, StandardCharsets.ISO_8859_1).replace("\0", "");
				for (int i = 0; i < protocols.size(); i++) {
					if (protocols.get(i).fileName(i + 1).equals(name)) {
						opened = protocols.get(i);
						csd = csd(opened, i + 1);
						csdPosition = 0;
						return new byte[4];
					}
				}
				throw new DeviceError(202);
			}
			case 0xFF09: { // reading time: 0 is the start of the file, else the sample at that time
				if (csd == null) {
					throw new DeviceError(201);
				}
				long t = ByteBuffer.wrap(p, 3, 8).order(LE).getLong();
				long s = t == 0 ? -1 : Math.max(0, (t - rtc(opened.start)) / 1000 / opened.rate);
				csdPosition = s < 0 ? 0 : 3586 + 918 * opened.channels + (int) s * (4 + 8 * opened.channels);
				return new byte[4];
			}
			case 0xFF0B: { // read from the opened file
				if (csd == null) {
					throw new DeviceError(201);
				}
				byte[] r = new byte[i32(p, 3)];
				System.arraycopy(csd, Math.min(csdPosition, csd.length), r, 0, Math.max(0, Math.min(r.length, csd.length - csdPosition)));
				csdPosition += r.length;
				return r;
			}
			case 0xFF13: { // min and max of each channel of the opened file
				Protocol pr = opened != null ? opened : protocols.get(0);
				ByteBuffer b = buf(pr.channels * 16);
				for (int ch = 0; ch < pr.channels; ch++) {
					double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
					for (int i = 0; i < pr.samples(this); i++) {
						min = Math.min(min, pr.value(this, ch, i));
						max = Math.max(max, pr.value(this, ch, i));
					}
					b.putDouble(min).putDouble(max);
				}
				return b.array();
			}
			case 0xFF11: { // running info
				Protocol pr = recording;
				ByteBuffer b = buf(40);
				if (pr != null) {
					b.put(text(pr.fileName(protocols.indexOf(pr) + 1), 12)).put((byte) pr.channels).putInt(pr.samples(this)).putInt(100000)
							.putInt(100000 * pr.rate).putInt(pr.rate).put((byte) 90).putShort(accessCode).putLong(rtc(pr.start));
				}
				return b.array();
			}
			case 0xFF0F: { // delete a file by name
				String name = new String(p, 3, 12, StandardCharsets.ISO_8859_1).replace("\0", "");
				for (int i = 0; i < protocols.size(); i++) {
					if (protocols.get(i).fileName(i + 1).equals(name)) {
						delete(i + 1);
						return new byte[4];
					}
				}
				throw new DeviceError(202);
			}
			case 0xFF10:
				delete(0);
				return new byte[4];
			case 0xFF14:
				return buf(4).putInt(configFile.length).array();
			case 0xFF15: { // config file: size, offset, data
				int size = i32(p, 3), offset = i32(p, 7);
				configFile = Arrays.copyOf(offset == 0 ? new byte[0] : configFile, Math.max(offset == 0 ? 0 : configFile.length, offset + size));
				System.arraycopy(p, 11, configFile, offset, Math.min(size, p.length - 11));
				return new byte[4];
			}
			case 0xFF16:
				return Arrays.copyOfRange(configFile, i32(p, 7), i32(p, 7) + i32(p, 3));
			case 0xFF05:
			case 0xFF06:
			case 0xFF0C:
			case 0xFF17:
			case 0xFF18:
				return new byte[4];
			default:
				return null;
			}
		}

		int settingsInt(int offset) {
			return ByteBuffer.wrap(settings310, offset, 4).order(LE).getInt();
		}

		/** The protocol as a record file (version 5): headers, then per sample an ID and one double per channel. */
		byte[] csd(Protocol pr, int index) {
			int n = pr.samples(this), head = 3586 + 918 * pr.channels;
			ByteBuffer b = ByteBuffer.allocate(head + n * (4 + 8 * pr.channels));
			b.putInt(5);
			for (char c : "CSMDF".toCharArray()) {
				b.putChar(c);
			}
			b.putLong(System.currentTimeMillis()).putInt(0).putLong(head);
			b.putLong(rtc(pr.start) * 100 + index).putInt(serial);
			utf(b, pr.description);
			b.position(34 + 3012);
			b.putInt(1).putInt(pr.channels).putInt(n).putInt(pr.rate).putInt(1000).putLong(rtc(pr.start))
					.putLong(rtc(pr.start.plusSeconds((long) (n - 1) * pr.rate))).putInt(pr == recording ? 1 : 2);
			b.put((byte) 0x24).put((byte) 0).putInt(head);
			for (int ch = 0; ch < pr.channels; ch++) {
				int at = 3586 + 918 * ch;
				b.position(at);
				b.putLong(rtc(pr.start) * 100 + index);
				utf(b, description(ch));
				b.position(at + 780);
				b.putInt(ch).putInt(UNIT[ch]);
				utf(b, UNIT_TEXT[ch]);
				b.position(at + 848);
				b.putInt(RES[ch]).putDouble(0).putDouble(0).putInt(serial).putInt(1).putInt(ch + 1).putInt(ch + 1).put((byte) 0)
						.put((byte) address);
			}
			b.position(head);
			for (int i = 0; i < n; i++) {
				b.putInt(i);
				for (int ch = 0; ch < pr.channels; ch++) {
					b.putDouble(pr.value(this, ch, i));
				}
			}
			return b.array();
		}

		void utf(ByteBuffer b, String s) {
			byte[] u = s.getBytes(StandardCharsets.UTF_8);
			b.putShort((short) u.length).put(u);
		}
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02X", x));
		}
		return s.toString();
	}
}
