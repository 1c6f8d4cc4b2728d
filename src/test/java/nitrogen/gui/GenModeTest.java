/*
 * Drives the real window through UiDriver for each gen mode, pressing GENERATE WORLD and then
 * checking the log, the button state and the files in the output folder. The lists name the files
 * the terrain and mapping stages each write, and assertFiles expects every one of them present or
 * every one absent.
 */
package nitrogen.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each "gen mode" run from GENERATE WORLD, as a user runs it. */
class GenModeTest
{
	/**
	 * Split on spaces by assertFiles.
	 */
	static final String TERRAIN = "radiation.png genHM.png biomes.png";
	static final String MAPPING = "main.ttw dtm.raw genHM.png prefabs.xml water_info.xml spawnpoints.xml map_info.xml splat3.png previewMap.png";
	/**
	 * Like the mapping test's pattern, but without the rotation group.
	 */
	static final Pattern DECORATION = Pattern.compile("name=\"(\\w+)\" position=\"(-?\\d+),-?\\d+,(-?\\d+)\"");

	@BeforeAll
	static void keep() throws Exception
	{
		UiDriver.keep();
	}

	/** Each run starts from the default dropdowns, not the ones the last test saved. */
	@BeforeEach
	void defaults()
	{
		// PrefabRegistry.load ignores a missing file, so the dropdowns stay at their defaults.
		new File(UiDriver.DIR, "configUI.txt").delete();
	}

	@AfterAll
	static void restore() throws Exception
	{
		UiDriver.restore();
	}

	static void assertFiles(File dir, String names, boolean present)
	{
		for (String name : names.split(" "))
			assertEquals(present, new File(dir, name).exists(), name);
	}

	/**
	 * The blue channel of the pixel, which on a grey image equals its grey level.
	 */
	static int grey(File f, int x, int y) throws Exception
	{
		return ImageIO.read(f).getRGB(x, y) & 0xff;
	}

	@Test
	void automaticMakesTheDefault8kWorldOffTheEventThread() throws Exception
	{
		UiDriver w = new UiDriver();
		File dir = w.map("test_auto", 0);
		JButton button = w.get("generateButton");
		w.press("generateButton");
		assertFalse(button.isEnabled());
		// Up to 600 turns on the event thread, stopping once the mapping stage has logged.
		for (int i = 0; i < 600 && !w.log().contains("running world mapping"); i++)
			SwingUtilities.invokeAndWait(() -> Thread.yield());
		assertFalse(button.isEnabled(), "the log fills while the button waits");
		String log = w.waitDone();
		assertTrue(log.contains("FINISHED GENERATING NEW WORLD"));
		// The last line of the log must be the elapsed time in minutes and seconds.
		assertTrue(log.trim().matches("(?s).*\nTotal time taken: \\d+ min \\d+ sec"), log);
		assertFiles(dir, TERRAIN + " " + MAPPING, true);
		assertEquals(8192, ImageIO.read(new File(dir, "biomes.png")).getWidth());
		// Two bytes for each cell of the 8192 map.
		assertEquals(8192L * 8192 * 2, new File(dir, "dtm.raw").length());
		w.close();
		UiDriver.delete(dir);
	}

	@Test
	void importHeightmapFromResources() throws Exception
	{
		File imported = new File(UiDriver.DIR, "resources/import_HM.png");
		UiDriver w = new UiDriver();
		File dir = w.map("test_import", 1);
		w.select("size", 0);
		try
		{
			// A 1024-pixel import, grey 0x50 on the left half and 0x64 on the right; deleted in
			// finally so resources is left without it.
			UiDriver.png(imported, 1024, (x, y) -> x < 512 ? 0x505050 : 0x646464);
			w.generate();
		}
		finally
		{
			imported.delete();
		}
		assertFiles(dir, MAPPING, true);
		assertFiles(dir, "radiation.png", false);
		// Size 0 gives a 4096 map, so the image is scaled up four times and column 4085 comes from
		// the right half.
		assertEquals(0x50, grey(new File(dir, "genHM.png"), 10, 10));
		assertEquals(0x64, grey(new File(dir, "genHM.png"), 4085, 10));
		w.close();
		UiDriver.delete(dir);
	}

	@Test
	void importWithMaskBuildsOnlyWhereTheMaskAllows() throws Exception
	{
		UiDriver w = new UiDriver();
		File dir = w.map("test_mask", 2);
		w.select("size", 0);
		w.select("import from", 1);
		UiDriver.png(new File(dir, "import_HM.png"), 1024, (x, y) -> 0x3c3c3c);
		// left half black (not buildable); a city site at (3072, 2048), a town site at (3072, 1024)
		UiDriver.png(new File(dir, "mask.png"), 1024, (x, y) -> x == 768 && y == 512 ? 0xff0000
			: x == 768 && y == 256 ? 0x0000ff : x < 512 ? 0 : 0xffffff);
		// With the 1024 mask scaled to 4096, the red pixel (768,512) becomes cell (3072,2048) and
		// the blue one (768,256) becomes (3072,1024), as loadPrefabCache computes x*size/width.
		w.generate();
		String prefabs = Files.readString(new File(dir, "prefabs.xml").toPath());
		Matcher m = DECORATION.matcher(prefabs);
		boolean city = false, town = false;
		while (m.find())
		{
			int x = Integer.parseInt(m.group(2)), z = Integer.parseInt(m.group(3));
			// The black left half is map x below 2048, centred x below 0; only a small spill over
			// that line is allowed.
			assertTrue(x >= -60, m.group());
			// The city site is centred (1024,0) and the town site (1024,-1024).
			city |= m.group(1).startsWith("city_block") && Math.abs(x - 1024) < 400 && Math.abs(z) < 400;
			town |= Math.abs(x - 1024) < 200 && Math.abs(z + 1024) < 200;
		}
		assertTrue(city && town, prefabs);
		w.close();
		UiDriver.delete(dir);
	}

	@Test
	void onlyHeightmapOnACustomSize() throws Exception
	{
		UiDriver w = new UiDriver();
		File dir = w.map("test_terrain_only", 3);
		w.enter("customSizeField", "4500");
		w.select("size", 3);
		String log = w.generate();
		assertTrue(log.contains("Warning, custom map sizes are experimental"));
		assertFiles(dir, TERRAIN, true);
		assertFiles(dir, "prefabs.xml", false);
		assertEquals(4500, ImageIO.read(new File(dir, "genHM.png")).getWidth());
		w.close();
		UiDriver.delete(dir);
	}

	@Test
	void onlyMapPoisNeedsTheHeightmapInTheFolder() throws Exception
	{
		UiDriver w = new UiDriver();
		File dir = w.map("test_map_only", 4);
		w.select("size", 0);
		String log = w.generate();
		// The first run has no genHM.png to read and must stop before finishing; the second run,
		// after one is written, must complete.
		assertTrue(log.contains("genHM.png : Image could not be read"), log);
		assertFalse(log.contains("FINISHED"));

		UiDriver.png(new File(dir, "genHM.png"), 4096, (x, y) -> 0x3c3c3c);
		assertTrue(w.generate().contains("FINISHED GENERATING NEW WORLD"));
		assertFiles(dir, MAPPING, true);
		assertFiles(dir, "radiation.png biomes.png", false);
		w.close();
		UiDriver.delete(dir);
	}

	@Test
	void cancelWhenTheFolderIsNotEmpty() throws Exception
	{
		UiDriver w = new UiDriver();
		File dir = w.map("test_cancel", 0);
		w.select("check folder", 1);
		dir.mkdirs();
		new File(dir, "old.txt").createNewFile();
		String log = w.generate();
		// The run stops before generating: the log explains why, the button is enabled again and
		// the folder still holds only old.txt.
		assertTrue(log.contains("WARNING, output folder (" + dir.getPath() + "/) not empty"), log);
		assertTrue(log.contains("delete the files or folder, OR select the option 'check folder'"));
		assertTrue(((JButton)w.get("generateButton")).isEnabled());
		assertEquals(1, dir.list().length);
		w.close();
		UiDriver.delete(dir);
	}
}
