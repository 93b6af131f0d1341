package com.cs;

/** For tests that close, from another thread, a modal dialog that the test's own thread shows. */
public final class ModalLoop {

	private ModalLoop() {
	}

	/**
	 * Whether the thread has reached the event loop of the modal dialog it shows. A dialog closed
	 * sooner, while it already shows, leaves the thread waiting for good.
	 */
	public static boolean entered(Thread shower) {
		for (StackTraceElement e : shower.getStackTrace()) {
			if (e.getClassName().equals("java.awt.WaitDispatchSupport")) {
				return true;
			}
		}
		return false;
	}
}
