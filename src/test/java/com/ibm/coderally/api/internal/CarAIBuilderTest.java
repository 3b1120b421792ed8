/*
 * Each test copies the sandbox example into a temporary folder, optionally replaces car 1's AI
 * source, links two jars into a temporary lib folder, then runs RaceProcess.main in this JVM with
 * standard output and error captured into one buffer. Every run must leave a done file, and the
 * tests then check the captured log and whether car_1_result.txt was written, which it is only
 * when the AI compiled and was created.
 */
package com.ibm.coderally.api.internal;

import com.ibm.coderally.security.RaceProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.jbox2d.common.Vec2;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Races examples/sandbox_ai, whose car 1 is driven by the source car_1_sourceMyCarAI. The lib dir's
 * CodeRally.jar links to the compiled classes and its jbox2d jar to jbox2d's, so the AI compiles
 * against them.
 */
public class CarAIBuilderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Kept in a field so tests can look at the files the race leaves in the folder after race
	 * returns.
	 */
	private File dir;

	private String race(String source) throws Exception {
		dir = tmp.newFolder("sandbox");
		FileUtils.copyDirectory(new File("examples/sandbox_ai"), dir);
		// A null source keeps the example's own AI source unchanged.
		if (source != null) {
			FileUtils.write(new File(dir, "car_1_sourceMyCarAI"), source, "UTF-8");
		}
		File lib = tmp.newFolder("lib");
		// Symbolic links point at the jar or class directory the running classes were loaded from;
		// the test fails where the file system cannot make links.
		Files.createSymbolicLink(new File(lib, "CodeRally.jar").toPath(),
				Paths.get(RaceProcess.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		Files.createSymbolicLink(new File(lib, "jbox2d-library-2.1.2.2-modified-2.jar").toPath(),
				Paths.get(Vec2.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Output is redirected before error is pointed at System.out, so both streams land in the
		// same buffer; in the other order, error would go to the original console.
		System.setOut(new PrintStream(bytes, true));
		System.setErr(System.out);
		try {
			RaceProcess.main(new String[] { dir.getPath(), lib.getPath(), "0", "1", "0" });
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		Assert.assertTrue(new File(dir, "done").exists());
		return bytes.toString();
	}

	@Test
	public void compiledAIDrivesCar() throws Exception {
		String log = race(null);
		Assert.assertTrue(log.contains("alice) class MyCarAI "));
		Assert.assertTrue(log.contains("MyCarAI: checkpoint passed"));
		Assert.assertTrue(new File(dir, "car_1_result.txt").exists());
	}

	@Test
	public void aiUsingVec2Compiles() throws Exception {
		// The source imports Vec2, so it compiles only if the jbox2d jar in lib is on the AI's
		// classpath.
		String log = race("import org.jbox2d.common.Vec2;\n"
				+ "public class MyCarAI extends com.ibm.coderally.api.DefaultCarAI {\n"
				+ "  public void onCheckpointUpdated(com.ibm.coderally.geo.CheckPoint old) {\n"
				+ "    super.onCheckpointUpdated(old);\n"
				+ "    Vec2 v = getCar().getVelocity();\n"
				+ "    System.out.println(\"MyCarAI: speed \" + v.length());\n"
				+ "  }\n"
				+ "}\n");
		Assert.assertTrue(log.contains("MyCarAI: speed "));
		Assert.assertTrue(new File(dir, "car_1_result.txt").exists());
	}

	@Test
	public void aiReadingOutsideSandboxIsDenied() throws Exception {
		// The file is made in the temporary folder beside the sandbox, not inside it.
		File secret = tmp.newFile("secret");
		String log = race("public class MyCarAI extends com.ibm.coderally.api.DefaultCarAI {\n"
				+ "  public MyCarAI() throws Exception {\n"
				+ "    new java.io.FileInputStream(\"" + secret.getPath() + "\").close();\n"
				+ "  }\n"
				+ "}\n");
		// The constructor's exception comes back wrapped in InvocationTargetException, and the car
		// never races, so no result file is written.
		Assert.assertTrue(log.contains("Cannot create MyCarAI: java.lang.reflect.InvocationTargetException"));
		Assert.assertFalse(new File(dir, "car_1_result.txt").exists());
	}

	@Test
	public void syntaxErrorPrintsCompilerMessage() throws Exception {
		// The source lacks its closing brace, so compilation must fail with a line-numbered
		// message.
		String log = race("public class MyCarAI extends com.ibm.coderally.api.DefaultCarAI {");
		Assert.assertTrue(log.contains("Compilation of MyCarAI failed:\n  line 1: reached end of file while parsing"));
		Assert.assertFalse(new File(dir, "car_1_result.txt").exists());
	}
}
