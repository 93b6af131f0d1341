/*
 * Checks CSComm's framing without a device. LoopComm captures each outgoing frame and hands back a
 * prepared reply by filling cache and numBytesReceived, as a transport does after receiving. Tests
 * build replies with answer, then check the bytes sent, the parsed time and the codes sendCommand
 * returns.
 */
package com.cs.cscomm;

import static org.junit.Assert.*;

import com.cs.device.Device;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import org.junit.Test;

public class CSCommFrameTest {

	/** Transport that records the sent frame and answers with a prepared reply frame. */
	static class LoopComm extends CSComm {
		byte[] sent;
		byte[] reply;
		/**
		 * Counts sendBytes calls so that a retry is visible.
		 */
		int sends;

		@Override protected void initiateCache() { cache = new byte[512]; }
		@Override protected int sendBytes(Device dev, byte[] writePacket) {
			sends++;
			sent = writePacket;
			// The reply must fit the 512-byte cache made in initiateCache.
			System.arraycopy(reply, 0, cache, 0, reply.length);
			numBytesReceived = reply.length;
			return 0;
		}
		@Override protected int sendBytes(Device dev, byte[] writePacket, int timeout) { return sendBytes(dev, writePacket); }
		@Override protected int sendBytes(byte[] writePacket) { return -1; }
		@Override public int initiatePort(String portName) { return 0; }
		@Override public int closePort(String portName) { return 0; }
		@Override public ArrayList<Device> autoDiscoverDevice(ArrayList<Device> deviceList) { return deviceList; }
		@Override public int configDevice(String portName, String communicationParameter) { return 0; }
		@Override public int getSampleRate() { return 0; }
		@Override public boolean isPortInitialized() { return true; }
		@Override public String getPortAddress() { return null; }
		@Override public void setPortAddress(String address) { }
		@Override public int getMaximumFileSize() { return 0; }
		@Override public int getDefaultFileIndex() { return 0; }

		/** [addr][len][marker][payload][checksum][0], len counting the whole frame */
		void answer(int marker, byte... payload) {
			// The frame holds five bytes besides the payload: for seven payload bytes it is 12
			// long, with the checksum at index 10 and the zero at 11.
			reply = new byte[payload.length + 5];
			reply[0] = 5;
			reply[1] = (byte) reply.length;
			reply[2] = (byte) marker;
			System.arraycopy(payload, 0, reply, 3, payload.length);
			// The checksum covers every byte before it and uses the same inherited routine that
			// CSComm checks frames with.
			reply[reply.length - 2] = calculateChecksum(reply, reply.length - 2);
		}
	}

	private static Device device() {
		Device dev = new Device();
		dev.setAddress("5");
		return dev;
	}

	@Test
	public void getDeviceTimeSendsFrameAndParsesReply() {
		LoopComm comm = new LoopComm();
		// second, minute, hour, day, month, year 2024 little-endian
		comm.answer('>', (byte) 30, (byte) 15, (byte) 8, (byte) 29, (byte) 2, (byte) 0xE8, (byte) 0x07);
		Calendar cal = Calendar.getInstance();
		// The reply's month byte 2 becomes Calendar.FEBRUARY, so device months count from 1 while
		// Calendar's count from 0. The year bytes E8 07, read little-endian, are 0x07E8 = 2024.
		assertEquals(0, comm.getDeviceTime(device(), cal));

		// [addr][len][S S 1][checksum][0]; address, length, payload and checksum add to 0 mod 256
		assertArrayEquals(new byte[] { 5, 7, 'S', 'S', 1 }, Arrays.copyOf(comm.sent, 5));
		assertEquals(0, (5 + 7 + 'S' + 'S' + 1 + comm.sent[5]) & 0xFF);
		assertEquals(0, comm.sent[6]);
		assertEquals(2024, cal.get(Calendar.YEAR));
		assertEquals(Calendar.FEBRUARY, cal.get(Calendar.MONTH));
		assertEquals(29, cal.get(Calendar.DAY_OF_MONTH));
		assertEquals(8, cal.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, cal.get(Calendar.SECOND));
	}

	@Test
	public void replyErrors() {
		LoopComm comm = new LoopComm();
		byte[] response = new byte[512];
		byte[] command = { 'S', 'S', 1 };

		comm.answer('>', (byte) 1, (byte) 2);
		comm.reply[3] ^= 0x10; // corrupted payload: checksum error, retried once more
		assertEquals(-19, comm.sendCommand(device(), command, response));
		assertEquals(2, comm.sends);

		comm.answer(0x01);
		// A reply with marker 0x01 and no payload gives -16.
		assertEquals(-16, comm.sendCommand(device(), command, response));

		comm.answer('?', (byte) 5); // error code 5 -> 5 - 255
		assertEquals(-250, comm.sendCommand(device(), command, response));

		comm.answer('?', (byte) 5, (byte) 0);
		// An error frame whose payload is two bytes instead of one gives -22 rather than a device
		// error code.
		assertEquals(-22, comm.sendCommand(device(), command, response));
	}
}
