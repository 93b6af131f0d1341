/*
 * Stand-in for javax.comm.SerialPort of the Java Communications API. The port's streams are those
 * of a loopback TCP connection (see CommPortIdentifier); line settings are accepted and ignored.
 * A reader thread moves arriving bytes into the port's input buffer and then, when
 * notifyOnDataAvailable(true) was called, fires DATA_AVAILABLE to the listener, which reads the
 * bytes from getInputStream().
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Objects;
import java.util.TooManyListenersException;

/**
 * Unlike javax.comm, this class is not abstract, has no CommPort superclass and lacks the
 * control-line methods such as setDTR and setRTS.
 */
public class SerialPort {

	private final CommPortIdentifier identifier;
	private final Socket socket;
	private final OutputStream out;
	private final PortInputStream in = new PortInputStream();
	private SerialPortEventListener listener;
	private volatile boolean notifyDataAvailable;
	private volatile int receiveTimeout;
	private boolean closed;

	SerialPort(CommPortIdentifier identifier, Socket socket) throws IOException {
		this.identifier = identifier;
		this.socket = socket;
		this.out = socket.getOutputStream();
		InputStream source = socket.getInputStream();
		Thread reader = new Thread(() -> readLoop(source), identifier.getName() + " reader");
		reader.setDaemon(true);
		reader.start();
	}

	private void readLoop(InputStream source) {
		byte[] chunk = new byte[4096];
		try {
			int n;
			while ((n = source.read(chunk)) > 0) {
				in.append(chunk, n);
				SerialPortEventListener current;
				synchronized (this) {
					current = listener;
				}
				if (notifyDataAvailable && current != null) {
					try {
						current.serialEvent(new SerialPortEvent(this, SerialPortEvent.DATA_AVAILABLE));
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (IOException e) {
			// the connection was closed
		}
		in.endOfStream();
	}

	/**
	 * Unlike javax.comm, neither this nor enableReceiveTimeout declares
	 * UnsupportedCommOperationException, and no value is rejected.
	 */
	public void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity) {
		// line settings mean nothing on a TCP connection
	}

	public void notifyOnDataAvailable(boolean enable) {
		notifyDataAvailable = enable;
	}

	/** Reads without data return after rcvTimeout ms with 0 bytes instead of blocking. */
	public void enableReceiveTimeout(int rcvTimeout) {
		receiveTimeout = rcvTimeout;
	}

	public synchronized void addEventListener(SerialPortEventListener lsnr) throws TooManyListenersException {
		if (listener != null) {
			throw new TooManyListenersException();
		}
		listener = lsnr;
	}

	public synchronized void removeEventListener() {
		listener = null;
	}

	public synchronized InputStream getInputStream() throws IOException {
		if (closed) {
			throw new IOException("Port closed");
		}
		return in;
	}

	public synchronized OutputStream getOutputStream() throws IOException {
		if (closed) {
			throw new IOException("Port closed");
		}
		return out;
	}

	public void close() {
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
			listener = null;
		}
		in.close();
		try {
			socket.close();
		} catch (IOException ignored) {
		}
		identifier.release();
	}

	/** The port's receive buffer: filled by the reader thread, emptied by the port's user. */
	private final class PortInputStream extends InputStream {

		private byte[] buf = new byte[4096];
		private int start;
		private int count;
		private boolean endOfStream;
		private boolean streamClosed;

		synchronized void append(byte[] b, int n) {
			if (start + count + n > buf.length) {
				byte[] target = count + n > buf.length ? new byte[Math.max(count + n, buf.length * 2)] : buf;
				System.arraycopy(buf, start, target, 0, count);
				buf = target;
				start = 0;
			}
			System.arraycopy(b, 0, buf, start + count, n);
			count += n;
			notifyAll();
		}

		synchronized void endOfStream() {
			endOfStream = true;
			notifyAll();
		}

		private void checkOpen() throws IOException {
			if (streamClosed) {
				throw new IOException("Stream closed");
			}
		}

		@Override
		public synchronized int available() throws IOException {
			checkOpen();
			return count;
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) throws IOException {
			if (off < 0 || off > b.length || len < 0) {
				throw new IndexOutOfBoundsException();
			}
			if (len == 0) {
				return 0;
			}
			int timeout = receiveTimeout;
			long deadline = System.currentTimeMillis() + timeout;
			while (count == 0) {
				checkOpen();
				if (endOfStream) {
					return -1;
				}
				try {
					if (timeout > 0) {
						long left = deadline - System.currentTimeMillis();
						if (left <= 0) {
							return 0;
						}
						wait(left);
					} else {
						wait();
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new InterruptedIOException();
				}
			}
			checkOpen();
			int n = Math.min(len, count);
			// as with a native read, only the bytes actually copied have to fit into b
			Objects.checkFromIndexSize(off, n, b.length);
			System.arraycopy(buf, start, b, off, n);
			start += n;
			count -= n;
			return n;
		}

		/** Skips only bytes already received, without waiting for more. */
		@Override
		public synchronized long skip(long n) throws IOException {
			checkOpen();
			int skipped = (int) Math.max(0, Math.min(n, count));
			start += skipped;
			count -= skipped;
			return skipped;
		}

		@Override
		public synchronized void close() {
			streamClosed = true;
			notifyAll();
		}
	}
}
