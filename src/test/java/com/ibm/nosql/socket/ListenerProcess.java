/*
 * Launches the listener in a child JVM on the test's own class path and waits until its loopback
 * port accepts a connection. The constructor picks a free port, splits the options into JVM and
 * listener arguments, and starts the process with its trace file and its merged output in one
 * folder. client() and trace() then use that same port and folder. close() kills the process, so
 * callers hold the instance in try-with-resources.
 */
package com.ibm.nosql.socket;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the listener as its own process, as its users do, on a free loopback port, with the
 * trace in a file of a temporary folder.
 */
public class ListenerProcess implements AutoCloseable {

	public final int port;
	public final File folder;
	public final Process process;

	public ListenerProcess(String... options) throws Exception {
		this(Files.createTempDirectory("listener").toFile(), options);
	}

	public ListenerProcess(File folder, String... options) throws Exception {
		this.folder = folder;
		// Port 0 lets the system choose a free port; this probe socket is closed before launch so
		// the listener can bind the port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Dcom.ibm.ejs.ras.lite.traceFileName=" + new File(folder, "trace.log")));
		List<String> arguments = new ArrayList<String>(Arrays.asList(Listener.class.getName(), "-port", String.valueOf(port)));
		// -D options are the JVM's, the others the listener's
		for (String option : options)
			(option.startsWith("-D") ? command : arguments).add(option);
		command.addAll(arguments);
		process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true)
				.redirectOutput(new File(folder, "out.log")).start();
		// Polls up to 200 times with 50 ms pauses, about ten seconds, until a connection succeeds;
		// the probe connection is closed at once.
		for (int i = 0; i < 200; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		// Kills the process before failing; the message carries out.log, which holds both standard
		// output and standard error.
		close();
		throw new IllegalStateException("the listener did not start: " + new String(Files.readAllBytes(new File(folder, "out.log").toPath())));
	}

	public WireClient client() throws IOException {
		return new WireClient(port);
	}

	public String trace() throws IOException {
		return new String(Files.readAllBytes(new File(folder, "trace.log").toPath()));
	}

	@Override
	public void close() {
		process.destroyForcibly();
	}
}
