/*
 * Turns any listener interface into a proxy that renders each callback as one line of text and
 * queues it: the method name, then its arguments separated by spaces. Tests then call expect with
 * the lines they await. Callbacks may arrive on library threads, so the queue is blocking and
 * thread-safe. The thread of the last callback is kept for tests that check where callbacks run.
 */
package com.bravatix.vflibrary;

import static org.junit.Assert.assertEquals;

import com.bravatix.vflibrary.serial.VFSerial;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A listener of any of the library's listener interfaces that records each callback as text. */
public class Recorder implements InvocationHandler {

	private final BlockingQueue<String> events = new LinkedBlockingQueue<> ();
	/**
	 * Volatile because it is written on the callback's thread and read on the test's.
	 */
	public volatile Thread lastThread;

	public <T> T listener (Class<T> type) {
		return type.cast (Proxy.newProxyInstance (type.getClassLoader (), new Class<?>[] { type }, this));
	}

	@Override
	public Object invoke (Object proxy, Method method, Object[] args) {
		StringBuilder event = new StringBuilder (method.getName ());
		// A callback with no arguments gives a null args array and is recorded as its bare name,
		// such as didGroundConnect. Byte arrays become hex text, so a received "hi" reads
		// didSerialReceive 0x68 0x69.
		for (Object arg : args == null ? new Object[0] : args) {
			event.append (' ').append (arg instanceof byte[] ? VFSerial.HexStringFromBytes ((byte[]) arg) : arg);
		}
		lastThread = Thread.currentThread ();
		events.add (event.toString ());
		return null;
	}

	/** Waits for as many callbacks as expected, each up to 5 s, and compares them in any order. */
	public void expect (String... expected) throws InterruptedException {
		List<String> got = new ArrayList<> ();
		for (int i = 0; i < expected.length; ++i) {
			String event = events.poll (5, TimeUnit.SECONDS);
			// On a timeout a marker takes the missing event's place, so the assertion shows the
			// shortfall.
			got.add (event != null ? event : "nothing within 5 s");
		}
		List<String> want = new ArrayList<> (Arrays.asList (expected));
		// Both lists are sorted so that arrival order does not matter. Events beyond the expected
		// count stay queued and are taken by the next expect.
		Collections.sort (want);
		got.sort (null);
		assertEquals (want, got);
	}
}
