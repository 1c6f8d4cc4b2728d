/*
 * Runs TerrainGenerator and ToolImageProcessor on small 4096 maps and checks the images they write
 * pixel by pixel. settings() builds each test's MapSettings at size 0 and creates its output
 * folder, which cleanUp deletes afterwards. read() loads one image from that folder and asserts
 * its size.
 */
package nitrogen.terraingen;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import nitrogen.gui.MapSettings;
import nitrogen.gui.UiDriver;

class TerrainGeneratorTest
{
	private final File out = new File(System.getProperty("user.dir"), "output");
	private final boolean outExisted = out.exists();
	private File dir;

	@AfterEach
	void cleanUp() throws IOException
	{
		// If output existed before, only this test's map folder is deleted. Otherwise the whole
		// output folder is removed.
		UiDriver.delete(outExisted ? dir : out);
	}

	private MapSettings settings(String name)
	{
		MapSettings s = new MapSettings();
		s.setOption("size", 0);
		s.mapName = name;
		s.updatePath();
		dir = new File(s.outputPath);
		dir.mkdirs();
		return s;
	}

	private BufferedImage read(String file, int size) throws IOException
	{
		BufferedImage img = ImageIO.read(new File(dir, file));
		assertEquals(size, img.getWidth(), file);
		assertEquals(size, img.getHeight(), file);
		return img;
	}

	private static int green(BufferedImage img, int x, int y)
	{
		return img.getRGB(x, y) >> 8 & 0xff;
	}

	@Test
	void generateTerrainWritesRadiationRingFlatGroundAndBiomeBands() throws IOException
	{
		MapSettings s = settings("test_terrain");
		s.setOption("north/south", 1);
		s.setOption("border biome", 5);
		s.setOption("biomes", 1);
		s.setOption("landscape", 1);
		s.setOption("cracks", 1);
		s.setOption("rivers", 2);
		s.setOption("big lakes", 3);
		s.setOption("smoothing", 0);
		new TerrainGenerator().generateTerrain(s);

		BufferedImage rad = read("radiation.png", 256);
		// The radiation map has 256 pixels across 4096 units, 16 units per pixel. Dividing the
		// border by 16 gives the ring width in pixels, which is checked on the middle row and
		// column from both ends.
		int ring = MapSettings.radiationBorder / 16;
		for (int k = 0; k < 256; k++)
		{
			int want = k <= ring || k >= 255 - ring ? 0xffff0000 : 0xff000000;
			assertEquals(want, rad.getRGB(k, 128), "column " + k);
			assertEquals(want, rad.getRGB(128, k), "row " + k);
		}

		int[] hm = read("genHM.png", 4096).getRGB(0, 0, 4096, 4096, null, 0, 4096);
		assertTrue(IntStream.of(hm).allMatch(p -> (p >> 8 & 0xff) == MapSettings.groundLevel));

		BufferedImage bio = read("biomes.png", 4096);
		// Every biome pixel must be one of these five colours. The centre, a row 370 from the top,
		// the mirrored row 370 from the bottom and a column near the west edge each have a fixed
		// colour.
		Set<Integer> valid = Set.of(0xff004000, -0x00001b89, -1, -0x0045ff01, -0x00005800);
		assertTrue(IntStream.of(bio.getRGB(0, 0, 4096, 4096, null, 0, 4096)).allMatch(valid::contains));
		assertEquals(0xff004000, bio.getRGB(2048, 2048));
		assertEquals(-1, bio.getRGB(2048, 370));
		assertEquals(-0x00001b89, bio.getRGB(2048, 4095 - 370));
		assertEquals(-0x00005800, bio.getRGB(100, 2048));
	}

	@Test
	void generateTerrainTakesASingleBigLake() throws IOException
	{
		MapSettings s = settings("test_one_lake");
		// Set directly, bypassing setOption, so bigLakeCount / 2 is 0. The test only checks that
		// generation still writes the heightmap.
		s.bigLakeCount = 1;
		new TerrainGenerator().generateTerrain(s);
		read("genHM.png", 4096);
	}

	@Test
	void exportTerrainStretchesBlursClampsAndSnowsTheImport() throws IOException
	{
		MapSettings s = settings("test_import");
		s.setOption("import from", 1);
		try
		{
			// top right quadrant 200, the rest 2, so the biome flip shows
			BufferedImage imp = new BufferedImage(1024, 1024, BufferedImage.TYPE_3BYTE_BGR);
			for (int y = 0; y < 1024; y++)
				for (int x = 0; x < 1024; x++)
					imp.setRGB(x, y, (x >= 512 && y < 512 ? 200 : 2) * 0x010101);
			ImageIO.write(imp, "png", new File(dir, MapSettings.importHeightmapFile));
			TerrainGenerator.exportTerrain(s);
		}
		finally
		{
			s.setOption("import from", 0);
		}
		// The 1024 import is stretched four times to 4096. A low pixel comes out as 4 and a high
		// one as 200, and the quadrant edge at x 2048 lands between them.
		BufferedImage hm = read("genHM.png", 4096);
		assertEquals(4, green(hm, 1000, 1000));
		assertEquals(200, green(hm, 3000, 1000));
		int edge = green(hm, 2048, 1000);
		assertTrue(edge > 4 && edge < 200, "edge " + edge);

		// a stretch of 1000 pixels, so the one-in-three snow chance above 140 cannot pass alone
		BufferedImage bio = read("biomes.png", 4096);
		// Biome row 3095 is 4095 minus 1000, which mirrors heightmap row 1000. Its right part lies
		// over the 200 ground and must be all -1, while the low left part and the low biome row
		// 1000 stay 0xff004000.
		assertTrue(IntStream.of(bio.getRGB(2500, 3095, 1000, 1, null, 0, 1000)).allMatch(c -> c == -1));
		assertTrue(IntStream.of(bio.getRGB(500, 3095, 1000, 1, null, 0, 1000)).allMatch(c -> c == 0xff004000));
		assertTrue(IntStream.of(bio.getRGB(2500, 1000, 1000, 1, null, 0, 1000)).allMatch(c -> c == 0xff004000));
	}

	@Test
	void imageToolPrintsOffsetAndChannelsOfNonZeroPixels() throws IOException
	{
		File res = new File(System.getProperty("user.dir"), "res");
		boolean resExisted = res.exists();
		File file = new File(res, "splat3.png");
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try
		{
			res.mkdirs();
			BufferedImage img = new BufferedImage(8, 4, BufferedImage.TYPE_4BYTE_ABGR);
			img.getRaster().setPixel(3, 0, new int[] {255, 0, 0, 0});
			img.getRaster().setPixel(5, 1, new int[] {0, 255, 0, 0});
			ImageIO.write(img, "png", file);
			System.setOut(new PrintStream(buf, true));
			ToolImageProcessor.main(new String[0]);
		}
		finally
		{
			System.setOut(old);
			file.delete();
			if (!resExisted)
				res.delete();
		}
		// Offsets are the pixel index times four: (3, 0) gives 3 x 4 = 12 and (5, 1) gives (8 + 5)
		// x 4 = 52. The ABGR raster takes bands in R, G, B, A order, so the first pixel prints
		// R:255.
		assertEquals(List.of("12   A:0  B:0  G:0  R:255", "52   A:0  B:0  G:255  R:0"), buf.toString().lines().toList());
	}
}
