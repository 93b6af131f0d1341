/*
 * Stand-in for the serial sensors on a measurement PC's COM ports, one socket per serial line:
 * FA300 humidity sensor and VA300 flow sensor (binary, 1200 baud), the flow processor (addressed
 * frames with checksum, 9600 baud) and the CS2390 data logger (ASCII commands, replies ending in
 * ETX, 9600 baud). Readings are computed from the clock; EEPROM bytes, logger clock, sample rate
 * and logger memory are kept per process like the instruments' own memory.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SensorStandIn {

	private static final int ACK = 0x3E, NAK = 0x3F, ETX = 0x03;
	/** inner pipe area of the simulated flow sensors, 53.1 mm diameter, in m² */
	private static final double AREA = Math.PI * 0.0531 * 0.0531 / 4;
	private static final long LOADED = System.currentTimeMillis();
	private static final Map<String, byte[]> EEPROM = new HashMap<>();
	/** logger clock minus PC clock in ms, logger sample rate in s, start of the logger memory */
	private static long clockOffset;
	private static int sampleRate = 10;
	private static long memoryStart = LOADED - 30 * 10000L;
	/** logger channels by address "sub channel, slot": unit as printed, and a short name */
	private static final String[][] LOGGER_CHANNELS = { { "00", "C", "T" }, { "10", "%H", "RH" }, { "01", "mh", "FLOW" } };

	/** Serves one connection as the sensor of the given kind (FA300, VA300, FLOW, CS2390) until it closes. */
	public static void serve(String kind, Socket socket) throws IOException {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			while (true) {
				byte[] reply;
				switch (kind) {
				case "FA300":
				case "VA300":
					reply = sensor(kind.equals("VA300"), in);
					break;
				case "FLOW":
					reply = flowProcessor(in);
					break;
				case "CS2390":
					reply = logger(in);
					break;
				default:
					throw new IOException("unknown sensor kind " + kind);
				}
				if (reply != null) {
					out.write(reply);
					out.flush();
				}
			}
		} catch (EOFException e) {
			// the other side closed the line
		}
	}

	// ---------------- computed readings (t in seconds since the epoch) ----------------

	static double temperature(double t) {
		return 22 + 3 * Math.sin(2 * Math.PI * t / 600);
	}

	static double humidity(double t) {
		return 45 + 10 * Math.sin(2 * Math.PI * t / 900);
	}

	/** water vapour pressure in hPa (Magnus formula) */
	static double vapourPressure(double t) {
		double temp = temperature(t);
		return humidity(t) / 100 * 6.112 * Math.exp(17.62 * temp / (243.12 + temp));
	}

	static double dewPoint(double t) {
		double g = Math.log(vapourPressure(t) / 6.112);
		return 243.12 * g / (17.62 - g);
	}

	/** flow velocity in m/s */
	static double velocity(double t) {
		return 8 + 2 * Math.sin(2 * Math.PI * t / 300);
	}

	/** meter reading in m³: 1520 at load time plus the volume passed since (integral of velocity times area) */
	static double volume(double t) {
		double t0 = LOADED / 1000.0, w = 2 * Math.PI / 300;
		return 1520 + AREA * (8 * (t - t0) - 2 / w * (Math.cos(w * t) - Math.cos(w * t0)));
	}

	private static double now() {
		return System.currentTimeMillis() / 1000.0;
	}

	// ---------------- FA300 / VA300 ----------------

	private static byte[] eeprom(boolean va) {
		synchronized (EEPROM) {
			return EEPROM.computeIfAbsent(va ? "VA300" : "FA300", k -> {
				byte[] m = new byte[256];
				if (va) {
					m[4] = (byte) 0x80;	// auto transmit on; control byte 59 = 0: m/s, m³/h, m³
				} else {
					m[41] = (byte) (0x80 | 8);	// auto transmit on, output dew point; control4 84 = 0: °C
				}
				return m;
			});
		}
	}

	private static byte[] sensor(boolean va, DataInputStream in) throws IOException {
		int cmd = in.readUnsignedByte();
		byte[] mem = eeprom(va);
		switch (cmd) {
		case '7':	// enter remote mode "7XY"
		case '8':	// leave remote mode / restart "8XY"
			in.readFully(new byte[2]);
			return new byte[] { ACK };
		case 0x39:	// release: type byte, then version digits 3 and 5
			return new byte[] { ACK, (byte) (va ? 0x56 : 0x44), 'V', '3', '.', '5' };
		case 0x32: {	// EEPROM read: count, address
			int n = in.readUnsignedByte(), a = in.readUnsignedByte();
			byte[] r = new byte[n + 1];
			r[0] = ACK;
			synchronized (mem) {
				for (int i = 0; i < n; i++)
					r[i + 1] = mem[(a + i) & 0xFF];
			}
			return r;
		}
		case 0x31: {	// EEPROM write: count, address, data; the reply repeats the data
			int n = in.readUnsignedByte(), a = in.readUnsignedByte();
			byte[] r = new byte[n + 1];
			in.readFully(r, 1, n);
			r[0] = ACK;
			synchronized (mem) {
				for (int i = 0; i < n; i++)
					mem[(a + i) & 0xFF] = r[i + 1];
			}
			return r;
		}
		case 0x35: {	// value of a channel: FA300 counts channels from 0, VA300 from 1
			int ch = in.readUnsignedByte() + (va ? 0 : 1);
			if (ch < 1 || ch > 3)
				return new byte[] { NAK };
			byte[] r = new byte[5];
			r[0] = ACK;
			byte[] v = va ? vaValue(mem[59], ch) : ccs((float) faValue(mem[41], mem[84], ch));
			System.arraycopy(v, 0, r, 1, 4);
			return r;
		}
		default:
			return null;	// unknown byte: the sensor stays silent
		}
	}

	/** FA300 channel 1 temperature, 2 humidity, 3 the output chosen by the control byte; tenths unless whole units */
	private static double faValue(int control, int control4, int ch) {
		double t = now(), e = vapourPressure(t);
		boolean fahrenheit = (control4 & 1) == 1;
		if (ch == 1)
			return 10 * (fahrenheit ? temperature(t) * 9 / 5 + 32 : temperature(t));
		if (ch == 2)
			return 10 * humidity(t);
		switch (control & 61) {
		case 4:
			return 10 * humidity(t);
		case 12:	// ppm[v]
			return e / (1013.25 - e) * 1e6;
		case 16:	// g/m³
			return 10 * 216.7 * e / (273.15 + temperature(t));
		case 17:	// mg/m³
			return 216700 * e / (273.15 + temperature(t));
		case 32:	// g/kg
			return 10 * 622 * e / (1013.25 - e);
		default:	// dew point
			return 10 * (fahrenheit ? dewPoint(t) * 9 / 5 + 32 : dewPoint(t));
		}
	}

	/** VA300 channel 1 velocity, 2 volume flow (CCS floats), 3 consumption (4-byte integer, low byte first) */
	private static byte[] vaValue(int control, int ch) {
		double t = now(), v = velocity(t), flow = v * AREA * 3600, used = volume(t);
		boolean ft = (control & 0x02) != 0;
		if (ch == 1)
			return ccs((float) (ft ? v * 196.85 : v));
		if (ch == 2) {
			if (ft)
				flow *= 0.588578;	// cfm
			else if ((control & 0x04) != 0)
				flow /= 60;	// m³/min
			else if ((control & 0x10) != 0)
				flow *= 1000.0 / 60;	// l/min
			else if ((control & 0x08) != 0)
				flow /= 3.6;	// l/s
			return ccs((float) flow);
		}
		if (ft)
			used *= 35.3147;
		else if ((control & 0x18) != 0 && (control & 0x04) == 0)
			used *= 1000;
		int n = (int) used;
		return new byte[] { (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) };
	}

	/** 4-byte float in the sensors' layout: exponent, sign with the top mantissa bits, two mantissa bytes */
	static byte[] ccs(float f) {
		int b = Float.floatToIntBits(f);
		return new byte[] { (byte) (b >>> 23), (byte) (((b >>> 24) & 0x80) | ((b >>> 16) & 0x7F)), (byte) (b >>> 8), (byte) b };
	}

	// ---------------- flow processor ----------------

	private static byte[] flowProcessor(DataInputStream in) throws IOException {
		// frame: address, length (payload + 2), payload, checksum over the bytes before it, 0
		int addr = in.readUnsignedByte(), len = in.readUnsignedByte();
		if (len < 2)
			return null;
		byte[] f = new byte[len + 2];
		f[0] = (byte) addr;
		f[1] = (byte) len;
		in.readFully(f, 2, len);
		if (checksum(f, len) != f[len])
			return frame(addr, '?', new byte[] { 1 });
		String p = new String(f, 2, len - 2, StandardCharsets.ISO_8859_1);
		if (p.equals("A")) {	// bus version, identification, software version 1.12, serial number (low bytes first)
			int sn = 21050000 + addr;
			return frame(addr, '>', new byte[] { 1, 0x21, 0x04, 112, (byte) sn, (byte) (sn >> 8), (byte) (sn >> 16), (byte) (sn >> 24) });
		}
		if (p.equals("C"))
			return frame(addr, '>', new byte[] { 3 });
		if (p.length() == 2 && p.charAt(0) == 'D' && p.charAt(1) < 3) {
			double t = now();
			String v;
			if (p.charAt(1) == 0)
				v = String.format(Locale.US, "%.1f m\u00B3/h", velocity(t) * AREA * 3600);
			else if (p.charAt(1) == 1)
				v = String.format(Locale.US, "%.2f m\u00B3", volume(t));
			else
				v = String.format(Locale.US, "%.1f \u00B0C", temperature(t));
			return frame(addr, '>', (v + "\0").getBytes(StandardCharsets.ISO_8859_1));
		}
		return frame(addr, '?', new byte[] { 2 });
	}

	private static byte[] frame(int addr, int status, byte[] payload) {
		int len = payload.length + 3;
		byte[] f = new byte[len + 2];
		f[0] = (byte) addr;
		f[1] = (byte) len;
		f[2] = (byte) status;
		System.arraycopy(payload, 0, f, 3, payload.length);
		f[len] = checksum(f, len);
		return f;
	}

	/** two's complement of the byte sum */
	private static byte checksum(byte[] b, int n) {
		int sum = 0;
		for (int i = 0; i < n; i++)
			sum += b[i];
		return (byte) -sum;
	}

	// ---------------- CS2390 logger ----------------

	private static byte[] logger(DataInputStream in) throws IOException {
		String cmd = read(in, 3);
		char c = cmd.charAt(0);
		if (c == 'Z' || c == 'd' || c == 'U')
			cmd += read(in, 4);
		else if (c == 'f')
			cmd += read(in, cmd.charAt(2) == 'C' ? 2 : 6);
		String r;
		synchronized (SensorStandIn.class) {
			r = loggerReply(cmd);
		}
		return r == null ? null : (r + (char) ETX).getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String selected = "00";

	private static String loggerReply(String cmd) {
		LocalDateTime clock = LocalDateTime.now().plusNanos(clockOffset * 1000000);
		String arg = cmd.length() > 6 ? cmd.substring(cmd.length() - 6) : "";
		try {
			switch (cmd.charAt(0)) {
			case 'M':
				if (cmd.charAt(1) < '0' || cmd.charAt(1) > '2' || cmd.charAt(2) < '0' || cmd.charAt(2) > '2')
					return "ERROR\r\n";
				selected = cmd.substring(1);
				return "M" + selected + "\r\n";
			case 'Z': {
				int s = LocalTime.parse(arg, DateTimeFormatter.ofPattern("HHmmss")).toSecondOfDay();
				if (s == 0)
					return "ERROR\r\n";
				sampleRate = s;
				return "OK\r\n";
			}
			case 'd':
				setClock(LocalDate.parse(arg, DateTimeFormatter.ofPattern("ddMMyy")).atTime(clock.toLocalTime()));
				return "OK\r\n";
			case 'U':
				setClock(clock.toLocalDate().atTime(LocalTime.parse(arg, DateTimeFormatter.ofPattern("HHmmss"))));
				return "OK\r\n";
			case 'f':	// logging start / end date and time, and clearing them
				return "OK\r\n";
			case 'C':
				if (!cmd.equals("C04"))
					return "ERROR\r\n";
				memoryStart = System.currentTimeMillis();
				return "MEMORY CLEARED\r\n";
			case 'P':
				break;
			default:
				return null;
			}
		} catch (RuntimeException e) {
			return "ERROR\r\n";
		}
		switch (cmd) {
		case "P01":
			for (String[] ch : LOGGER_CHANNELS)
				if (ch[0].equals(selected))
					return String.format(Locale.US, "%s: %7.1f %s\r\n", selected, loggerValue(ch[1], now()), ch[1]);
			return selected + ": - - -\r\n";
		case "P04":
			return dump();
		case "P10":
			return String.format("%-18s%s\r\n", "TIME:", clock.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
		case "P11":
			return String.format("%-18s%s\r\n", "CYCLE:", LocalTime.ofSecondOfDay(sampleRate % 86400).format(DateTimeFormatter.ofPattern("HH:mm:ss")));
		case "P13":
			return String.format("%-18s%s\r\n", "DATE:", clock.format(DateTimeFormatter.ofPattern("dd.MM.yy")));
		case "P15":
			return "LOGGER " + LOGGER_CHANNELS.length + " CHANNELS\r\n";
		default:
			return "ERROR\r\n";
		}
	}

	private static void setClock(LocalDateTime t) {
		clockOffset = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() - System.currentTimeMillis();
	}

	private static double loggerValue(String unit, double t) {
		return unit.equals("C") ? temperature(t) : unit.equals("%H") ? humidity(t) : velocity(t) * AREA * 3600;
	}

	/** memory dump: one record per sample since the memory start (at most 500), a DATE line before each new day */
	private static String dump() {
		long step = sampleRate * 1000L, nowMs = System.currentTimeMillis();
		long last = Math.max(0, (nowMs - memoryStart) / step), first = Math.max(1, last - 499);
		StringBuilder sb = new StringBuilder("MEMORY " + (last - first + 1) + " RECORDS\r\n");
		String lastDate = "";
		for (long k = first; k <= last; k++) {
			long pc = memoryStart + k * step;
			LocalDateTime at = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(pc + clockOffset), ZoneId.systemDefault());
			String date = at.format(DateTimeFormatter.ofPattern("dd.MM.yy"));
			if (!date.equals(lastDate))
				sb.append("DATE      ").append(date).append("\r\n");
			lastDate = date;
			for (int i = 0; i < LOGGER_CHANNELS.length; i++) {
				String[] ch = LOGGER_CHANNELS[i];
				if (i == 0)
					sb.append(at.format(DateTimeFormatter.ofPattern("HH:mm:ss"))).append(' ');
				sb.append(String.format(Locale.US, "%s: %7.1f %s  %s\r\n", ch[0], loggerValue(ch[1], pc / 1000.0), ch[1], ch[2]));
			}
		}
		return sb.toString();
	}

	private static String read(DataInputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		in.readFully(b);
		return new String(b, StandardCharsets.ISO_8859_1);
	}
}
