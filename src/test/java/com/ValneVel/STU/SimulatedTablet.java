/*
 * Starts a simulated tablet as a separate Java source-file process listening on a socket under
 * target. A daemon thread collects its printed lines into a queue, and the test types commands to
 * it and waits for the answers. The constructor returns only after the child prints listening, so
 * the socket can be used at once. type empties the queue first, so printed only matches output
 * caused by that command. Received turns any handler interface into a proxy that queues each
 * callback for next to check.
 */
package com.ValneVel.STU;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs stubs/tablet/SimulatedTablet.java on target/NAME.sock for a test, types lines into it and
 * reads what it prints; Received records what a tablet handler is given.
 */
final class SimulatedTablet implements AutoCloseable {
	final String socket;
	private final Process process;
	private final PrintWriter input;
	private final BlockingQueue<String> output = new LinkedBlockingQueue<>();

	SimulatedTablet(final String name, final String model) throws Exception {
		socket = new File("target/" + name + ".sock").getAbsolutePath();
		// The child runs on the same JVM installation as the tests, and its standard error is
		// merged into the lines the reader collects.
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/tablet/SimulatedTablet.java", socket, model).redirectErrorStream(true).start();
		input = new PrintWriter(process.getOutputStream(), true);
		final Thread reader = new Thread(() -> {
			try(BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for(String line; (line = r.readLine()) != null; ) {
					output.add(line);
				}
			}
			catch(Exception e) {
			}
		});
		// As a daemon the reader never keeps the test JVM alive; it ends when the child's output
		// closes, and read errors end it silently.
		reader.setDaemon(true);
		reader.start();
		printed("listening");
	}

	/** The next printed line that contains fragment, skipping those before it. */
	String printed(final String fragment) throws InterruptedException {
		// Each poll waits up to 20 seconds, so the wait starts over with every unmatched line, and
		// lines that do not match are discarded.
		for(String line; (line = output.poll(20, TimeUnit.SECONDS)) != null; ) {
			if(line.contains(fragment)) {
				return line;
			}
		}
		// fail always throws; its generic return type only lets it stand as the return value.
		return fail("the tablet did not print " + fragment);
	}

	void type(final String line) {
		output.clear();
		input.println(line);
	}

	UsbDevice usbDevice() {
		for(final UsbDevice device : UsbDevice.getUsbDevices()) {
			// Matches on the absolute socket path the constructor built.
			if(device.getFileName().equals(socket)) {
				return device;
			}
		}
		return fail("no USB device for " + socket);
	}

	@Override
	public void close() throws Exception {
		// Closing input ends the child's standard input; a child still running after ten seconds
		// is killed.
		input.close();
		if(!process.waitFor(10, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
	}

	/** Records each callback of a handler as [name, first argument]. */
	static final class Received {
		final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();

		@SuppressWarnings("unchecked")
		<T> T handler(final Class<T> type) {
			return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
				switch(method.getName()) {
				case "equals":
					// Identity answers keep the proxy usable in collections: two handlers are
					// equal only if they are the same object.
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				case "toString":
					return "handler";
				default:
					// Callbacks without arguments arrive with args null and are recorded with a
					// null argument.
					calls.add(new Object[] { method.getName(), args == null ? null : args[0] });
					return null;
				}
			});
		}

		/** The argument of the next callback, which must be name. */
		@SuppressWarnings("unchecked")
		<T> T next(final String name) throws InterruptedException {
			// Waits up to ten seconds, then fails if nothing came or if the next callback has
			// another name; the argument is cast unchecked to what the caller expects.
			final Object[] call = calls.poll(10, TimeUnit.SECONDS);
			assertNotNull(call, "no " + name);
			assertEquals(name, call[0]);
			return (T)call[1];
		}
	}
}
