/*
 * Checks how MapSettings.setOption turns dropdown indices into generation fields, reading the
 * public fields and tables directly. Each test starts from a fresh MapSettings. The first test
 * shows that the order of calls matters: a count is scaled when its own option is set, by the size
 * chosen before it.
 */
package nitrogen.gui;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MapSettingsTest
{
	@Test
	void countsScaleByTheAreaOfTheSizeSetBeforeThem()
	{
		MapSettings s = new MapSettings();
		// Size 1 gives an 8192 map, four times the area of the 4096 map. Each count set after it
		// is therefore multiplied by 4.
		s.setOption("size", 1);
		s.setOption("city", 3);
		s.setOption("town", 4);
		s.setOption("big lakes", 1);
		assertEquals(8192, s.mapSize);
		assertEquals(Math.round(MapSettings.cityCounts[3] * 4), s.cityCount);
		assertEquals(MapSettings.townCounts[4] * 4, s.townCount);
		assertEquals(MapSettings.baseSpawnPointCount * 4, s.spawnPointCount);
		// Random.nextInt throws on a bound of zero, so big lakes 1 must leave a count of at least
		// 2.
		assertTrue(s.bigLakeCount / 2 > 0, "the terrain draws nextInt(bigLakeCount / 2)");

		s.customSize = 6144;
		s.setOption("size", 3);
		assertEquals(6144, s.mapSize);
		assertEquals(2, s.mapFactor);
		assertEquals(2, s.areaFactor);
		assertEquals(MapSettings.townCounts[4] * 4, s.townCount, "a later size does not rescale");
	}

	@Test
	void genModeSetsWhatTheGenerationRuns()
	{
		MapSettings s = new MapSettings();
		// Each row holds gen mode i's expected staticTerrain, useBuildMask, runTerrain and
		// runMapping. Mode 3 runs the terrain only and mode 4 the mapping only.
		boolean[][] modes = {{false, false, true, true}, {true, false, true, true}, {true, true, true, true},
			{false, false, true, false}, {false, false, false, true}};
		for (int i = 0; i < modes.length; i++)
		{
			s.setOption("gen mode", i);
			assertArrayEquals(modes[i], new boolean[]{s.staticTerrain, s.useBuildMask, s.runTerrain, s.runMapping}, "gen mode " + i);
		}
	}

	@Test
	void roadsThenRoadTypeSetConnectionsAndWidth()
	{
		MapSettings s = new MapSettings();
		s.setOption("roads", 0);
		assertFalse(s.roadsEnabled);
		s.setOption("roads", 3);
		s.setOption("road type", 0);
		assertTrue(s.roadsEnabled);
		assertEquals(MapSettings.roadConnectionsLarge, s.roadConnections);
		assertEquals(MapSettings.roadType0A, s.roadWidth);
		assertEquals(MapSettings.roadType0B, s.roadBlend);
		s.setOption("road type", 2);
		assertEquals(MapSettings.roadType2A, s.roadWidth);
		assertTrue(MapSettings.roadType2A > MapSettings.roadType0A);
	}

	@Test
	void cityGridOptions()
	{
		MapSettings s = new MapSettings();
		s.setOption("city grid", 1);
		assertTrue(s.cityGridEnabled);
		assertEquals(MapSettings.cityGridSizeOpt1, s.cityGridSize);
		assertEquals(MapSettings.cityGridLoosenessOpt1, s.cityGridLooseness);
		s.setOption("city grid", 4);
		assertEquals(MapSettings.cityGridSizeOpt4, s.cityGridSize);
		assertEquals(0, s.cityGridLooseness);
		s.setOption("city grid", 0);
		assertFalse(s.cityGridEnabled);
	}
}
