/*
 * Copies the example sandbox into a temporary folder, runs the race entry point on it, and then
 * checks the output files.
 */
package com.ibm.coderally.security;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the command-line race on a copy of the example sandbox and checks what it writes.
 */
public class RaceProcessTest {
	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void raceWritesResultsAndRaceData() throws Exception {
		File dir = tmp.newFolder("sandbox");
		// Working on a copy keeps the race's output files out of examples/sandbox.
		FileUtils.copyDirectory(new File("examples/sandbox"), dir);
		RaceProcess.main(new String[] { dir.getPath(), dir.getPath(), "0", "1", "0" });

		Assert.assertTrue(new File(dir, "done").exists());
		String first = FileUtils.readFileToString(new File(dir, "car_1_result.txt"), "UTF-8");
		String second = FileUtils.readFileToString(new File(dir, "car_2_result.txt"), "UTF-8");
		// Each result file must read like "1:250": a 1 or 2, a colon, then digits. The failure
		// message shows both files' contents.
		Assert.assertTrue(first + " " + second, first.matches("[12]:\\d+") && second.matches("[12]:\\d+"));
		// Differing first characters mean one car got 1 and the other got 2.
		Assert.assertNotEquals(first.charAt(0), second.charAt(0));
		// race_data is gzip-compressed, so it is inflated before its text is searched.
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(new File(dir, "race_data")))) {
			Assert.assertTrue(IOUtils.toString(in, "UTF-8").contains("\"frames\""));
		}
	}
}
