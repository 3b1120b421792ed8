/*
 * Reads the gzip-compressed JSON race_data file the run writes, collects the rID of each object
 * whose URL starts with /obstacles/, and requires exactly three such ids present in the pos list
 * of every frame.
 */
package com.ibm.coderally.entity.obstacle;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.security.RaceProcess;

/**
 * Runs the command-line race with three obstacles and checks that they are in the race data.
 */
public class ObstacleRaceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void obstaclesAreInEveryFrameAndRaceFinishes() throws Exception {
		File dir = tmp.newFolder("sandbox");
		FileUtils.copyDirectory(new File("examples/sandbox"), dir);
		// The same folder is passed for both leading paths, unlike CarAIBuilderTest, which passes
		// a separate lib folder.
		RaceProcess.main(new String[] { dir.getPath(), dir.getPath(), "0", "1", "3" });

		Assert.assertTrue(new File(dir, "done").exists());
		Assert.assertTrue(new File(dir, "car_1_result.txt").exists());
		JsonNode data;
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(new File(dir, "race_data")))) {
			data = new ObjectMapper().readTree(in);
		}
		// A set, so an obstacle listed twice under one rID still counts once.
		Set<Integer> obstacles = new HashSet<>();
		for (JsonNode obj : data.get("objs")) {
			if (obj.get("URL").asText().startsWith("/obstacles/")) {
				obstacles.add(obj.get("rID").asInt());
			}
		}
		Assert.assertEquals(3, obstacles.size());
		// Without at least one frame, the loop below would pass without checking anything.
		Assert.assertTrue(data.get("frames").size() > 0);
		for (JsonNode frame : data.get("frames")) {
			Set<Integer> seen = new HashSet<>();
			// Other ids, such as cars, may appear in a frame too; only containment is checked.
			frame.get("pos").forEach(pos -> seen.add(pos.get("rID").asInt()));
			Assert.assertTrue(seen.containsAll(obstacles));
		}
	}
}
