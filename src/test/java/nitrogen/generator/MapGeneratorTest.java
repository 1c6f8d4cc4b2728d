/*
 * Runs the whole mapping job on a heightmap the test writes and checks the files it leaves. Each
 * test builds MapSettings from DEFAULTS plus its own options, writes genHM.png and calls
 * MapGenerator.generate, then matches each decoration in prefabs.xml against the prefab list by
 * name and tags. Positions in the XML are centred on the map, so adding 2048 turns them into cells
 * of the 4096 map.
 */
package nitrogen.generator;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import nitrogen.gui.MapSettings;
import nitrogen.gui.PrefabRegistry;
import nitrogen.gui.UiDriver;

/** The mapping job on a 4K heightmap the test writes, with options set as the window sets them. */
class MapGeneratorTest
{
	/**
	 * Comma-separated name=value pairs handed to MapSettings.setOption; map() appends each test's
	 * options after these, so they are set later.
	 */
	static final String DEFAULTS = "size=0,city=3,town=4,farms=3,custom towns=3,rednecks=3,old towns=3,outback POIs=3,"
		+ "mountain huts=3,small lakes=3,big lakes=3,city size=2,town size=1,roads=2,landscape=1,player spawns=2,traders=2,"
		+ "traders loc=0,preview map=0,gen mode=4,road type=1,import from=0,extra car lots=3,scenario=0,city grid=0";
	/**
	 * Groups are the prefab name, the x and z of the position (y is skipped) and the single-digit
	 * rotation.
	 */
	static final Pattern DECORATION = Pattern.compile("name=\"(\\w+)\" position=\"(-?\\d+),-?\\d+,(-?\\d+)\" rotation=\"(\\d)\"");

	MapSettings s;
	File dir;
	/**
	 * Read as each test instance is built, before any mapping: if an output folder already existed
	 * only this test's folder is deleted, otherwise the whole output folder goes.
	 */
	boolean hadOutput = new File(UiDriver.DIR, "output").exists();

	@AfterEach
	void clean() throws Exception
	{
		UiDriver.delete(hadOutput ? dir : new File(UiDriver.DIR, "output"));
	}

	/** Maps a heightmap of the given heights (a basin of 20 in the middle square when basin is set). */
	String map(String options, boolean basin) throws Exception
	{
		s = new MapSettings();
		// Each pair is split at '=' and its value parsed as an int, so every option here must be
		// numeric.
		for (String o : (DEFAULTS + "," + options).split(","))
			s.setOption(o.split("=")[0], Integer.parseInt(o.split("=")[1]));
		s.mapName = "test_mapping";
		s.updatePath();
		dir = new File(s.outputPath);
		// Grey 0x3c everywhere, and 0x14 in the 1000-cell middle square from 1548 to 2547 when
		// basin is set.
		UiDriver.png(new File(dir, "genHM.png"), 4096, (x, y) ->
			basin && x >= 1548 && x < 2548 && y >= 1548 && y < 2548 ? 0x141414 : 0x3c3c3c);
		new MapGenerator().generate(s);
		return Files.readString(new File(dir, "prefabs.xml").toPath());
	}

	static HashMap<String, Prefab> prefabs() throws Exception
	{
		HashMap<String, Prefab> byName = new HashMap<String, Prefab>();
		// Keyed by name, so a later line with the same name replaces an earlier one.
		for (Prefab p : (Vector<Prefab>)PrefabRegistry.loadPrefabs())
			byName.put(p.name, p);
		return byName;
	}

	@Test
	void mappingWritesTheWorldFilesAndKeepsTownsOutOfTheBasin() throws Exception
	{
		String xml = map("", true);
		HashMap<String, Prefab> known = prefabs();
		Matcher m = DECORATION.matcher(xml);
		int count = 0;
		while (m.find())
		{
			count++;
			int x = Integer.parseInt(m.group(2)) + 2048, z = Integer.parseInt(m.group(3)) + 2048;
			assertTrue(known.containsKey(m.group(1)), m.group());
			assertTrue(x >= 0 && z >= 0 && x < 4096 && z < 4096, m.group());
			// This square, 1700 to 2399, sits 152 cells inside the basin on each side, so
			// placements that only reach over the rim still pass.
			assertFalse(x > 1700 && x < 2400 && z > 1700 && z < 2400, "in the basin: " + m.group());
		}
		assertTrue(count > 50, xml);

		assertArrayEquals(Files.readAllBytes(new File(MapSettings.mainTtwPath).toPath()), Files.readAllBytes(new File(dir, "main.ttw").toPath()));
		byte[] dtm = Files.readAllBytes(new File(dir, "dtm.raw").toPath());
		assertEquals(4096 * 4096 * 2, dtm.length);
		// writeHeights stores height*256 little-endian, so byte 1 is the whole part of the first
		// cell's height, expected to equal the grey level 0x3c (60).
		assertEquals(60, dtm[1]);
		// The centre cell (2048,2048) lies in the basin, grey 0x14 (20); its high byte sits at
		// index (row*4096 + column)*2 + 1.
		assertEquals(20, dtm[(2048 * 4096 + 2048) * 2 + 1]);
		assertTrue(Files.readString(new File(dir, "map_info.xml").toPath()).contains("\"HeightMapSize\" value=\"4096,4096\""));

		// a city may spread over the basin's rim, but not into the 10 x 10 samples of its middle
		Matcher w = Pattern.compile("<Water pos=\"(-?\\d+),37,(-?\\d+)\"").matcher(Files.readString(new File(dir, "water_info.xml").toPath()));
		int middle = 0;
		while (w.find())
		{
			int x = Integer.parseInt(w.group(1)), z = Integer.parseInt(w.group(2));
			// In centred coordinates the basin spans -500 to 500, so every water sample must lie
			// over it.
			assertTrue(Math.abs(x) < 500 && Math.abs(z) < 500, w.group());
			middle += Math.abs(x) < 300 && Math.abs(z) < 300 ? 1 : 0;
		}
		assertEquals(10 * 10, middle);
		assertEquals(s.spawnPointCount, count(dir, "spawnpoints.xml", "<spawnpoint "));

		BufferedImage splat = ImageIO.read(new File(dir, "splat3.png"));
		int red = 0, green = 0;
		for (int y = 0; y < 4096; y += 2)
			for (int x = 0; x < 4096; x += 2)
			{
				// Sampling every second pixel in both directions gives 2048*2048 samples; only
				// pure red and pure green are counted.
				red += (splat.getRGB(x, y) & 0xffffff) == 0xff0000 ? 1 : 0;
				green += (splat.getRGB(x, y) & 0xffffff) == 0x00ff00 ? 1 : 0;
			}
		assertTrue(red > 5000 && green > 1000, red + " " + green);
		int rgb = ImageIO.read(new File(dir, "previewMap.png")).getRGB(100, 100);
		// A grey pixel has equal channels, so differing blue and green show the colour shading.
		assertNotEquals(rgb & 0xff, rgb >> 8 & 0xff, "render preview is in colour");
	}

	static int count(File dir, String file, String what) throws Exception
	{
		// The -1 limit keeps trailing empty strings, so a match at the very end is still counted:
		// pieces minus one equals the number of matches.
		return Files.readString(new File(dir, file).toPath()).split(what, -1).length - 1;
	}

	@Test
	void remotePoisWithoutTownsToJoinStillMap() throws Exception
	{
		String xml = map("city=0,town=0,traders=0,farms=0,custom towns=0,rednecks=0", false);
		HashMap<String, Prefab> known = prefabs();
		Matcher m = DECORATION.matcher(xml);
		int count = 0;
		for (; m.find(); count++)
			assertFalse(known.get(m.group(1)).tags.contains("houses"), m.group());
		assertTrue(count > 10, xml);
	}

	@Test
	void aTemplateMissingFromThePrefabListIsLeftOut() throws Exception
	{
		File list = new File(MapSettings.prefabListPath);
		byte[] shipped = Files.readAllBytes(list.toPath());
		HashMap<String, Prefab> known = prefabs();
		String xml;
		try
		{
			// Blanks every line mentioning industrial; loadPrefabs skips blank lines, so those
			// prefabs vanish while known was read beforehand and still knows their tags.
			Files.write(list.toPath(), new String(shipped).replaceAll("(?m)^.*industrial.*$", "").getBytes());
			// Fails the test after 120 seconds rather than letting the mapping run on; finally
			// puts the shipped list back either way.
			xml = assertTimeoutPreemptively(Duration.ofSeconds(120), () -> map("", false));
		}
		finally
		{
			Files.write(list.toPath(), shipped);
		}
		Matcher m = DECORATION.matcher(xml);
		int count = 0;
		for (; m.find(); count++)
			assertFalse(known.get(m.group(1)).tags.contains("industrial"), m.group());
		assertTrue(count > 50, xml);
	}

	@Test
	void tradersOnlyWithClassicPreviewAndOneCoopSpawn() throws Exception
	{
		String xml = map("scenario=1,preview map=1,player spawns=3", false);
		HashMap<String, Prefab> known = prefabs();
		Matcher m = DECORATION.matcher(xml);
		int count = 0;
		for (; m.find(); count++)
			assertTrue(known.get(m.group(1)).tags.contains("trader"), m.group());
		// Every decoration is a trader, and their number must equal the trader count the settings
		// hold.
		assertEquals(s.traderCount, count);
		assertEquals(1, count(dir, "spawnpoints.xml", "<spawnpoint "));
		BufferedImage plain = ImageIO.read(new File(dir, MapSettings.grayPreviewFileName));
		// Samples run down the diagonal (y,y); red equal to blue shows the plain preview is grey.
		for (int y = 0; y < 4096; y += 64)
			assertEquals(plain.getRGB(y, y) & 0xff, plain.getRGB(y, y) >> 16 & 0xff);
		assertTrue(new File(dir, MapSettings.previewFile).exists());
	}

	@Test
	void testLayoutLaysOutEveryPrefabOnce() throws Exception
	{
		String xml = map("scenario=2,preview map=2", false);
		HashMap<String, Prefab> known = prefabs();
		Matcher m = DECORATION.matcher(xml);
		while (m.find())
			assertNotNull(known.remove(m.group(1)), m.group());
		assertTrue(known.isEmpty(), known.keySet().toString());
		assertFalse(new File(dir, MapSettings.previewFile).exists());
	}

	@Test
	void tightCityGridSnapsCityPrefabs() throws Exception
	{
		String xml = map("town=0,farms=0,custom towns=0,rednecks=0,old towns=0,outback POIs=0,mountain huts=0,small lakes=0,traders=0,city grid=2", false);
		HashMap<String, Prefab> known = prefabs();
		Matcher m = DECORATION.matcher(xml);
		int count = 0;
		for (; m.find(); count++)
		{
			Prefab p = known.get(m.group(1));
			// half is half the larger side, rounded up; for a 30 by 20 prefab it is 15.
			int half = (Math.max(p.width, p.height) + 1) / 2;
			boolean turned = m.group(4).equals("1") || m.group(4).equals("3");
			// Rotations 1 and 3 swap width and height; unrotated, that 30 by 20 prefab gives x
			// offset 15-15 = 0 and z offset 10-15 = -5, taking the written position back to the
			// corner of its 30-cell square, which must fall on the grid.
			int x = Integer.parseInt(m.group(2)) + 2048 + (turned ? p.height : p.width) / 2 - half;
			int z = Integer.parseInt(m.group(3)) + 2048 + (turned ? p.width : p.height) / 2 - half;
			assertEquals(0, x % s.cityGridSize, m.group());
			assertEquals(0, z % s.cityGridSize, m.group());
		}
		assertTrue(count > 10, xml);
	}
}
