/*
 * Tests PushServer startup both in-process through TestSupport and as a child JVM on the test
 * classpath, checking the exit status and console output for an unloadable class argument and for
 * no arguments.
 */
package com.ai.ipu.push.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Test;

/** The two-argument start, and the starts that fail. */
public class StartTest {

	@Test
	public void twoArgumentStartServesBothPorts() throws Exception {
		TestSupport.startServer();
		TestSupport.assertServes();
	}

	@Test
	public void failedStarts() throws Exception {
		assertEquals(255, run("1", "2", "com.example.Missing").waitFor());
		Process noArgs = run();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = noArgs.getInputStream();
		// The output is drained before waitFor, so a full pipe cannot block the child before it
		// exits.
		for (int b = in.read(); b != -1; b = in.read()) {
			out.write(b);
		}
		assertEquals(0, noArgs.waitFor());
		assertTrue(out.toString("UTF-8").contains("启动失败:无启动参数."));
	}

	private static Process run(String... args) throws Exception {
		String[] command = new String[4 + args.length];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = PushServer.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		// Stderr is merged into stdout, so the message is found whichever stream it is printed to.
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}
}
