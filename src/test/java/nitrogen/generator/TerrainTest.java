/*
 * Tests Terrain's site check, group flattening and height stamping on a flat 512 map set exactly
 * to the water level, so any lowered cell counts as under water.
 */
package nitrogen.generator;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import nitrogen.gui.MapSettings;

class TerrainTest
{
	private static final int G = MapSettings.waterLevel;
	private Terrain t;

	@BeforeEach
	void setUp()
	{
		MapSettings s = new MapSettings();
		s.mapSize = 512;
		t = new Terrain(s);
		t.heights = new float[512][512];
		for (float[] row : t.heights)
			Arrays.fill(row, G);
		t.marked = new boolean[512][512];
		t.gridHeights = new float[32][32];
	}

	@Test
	void checkSiteRejectsSteepWetOrMarkedSamples()
	{
		// centre (200,300), radius 32, step 8: (232,268) is a sample, (268,232) is not
		assertTrue(t.checkSite(200, 300, 8, 32, 5, 16));
		// The difference is 5, equal to the tolerance, and only a difference above it fails.
		t.heights[268][232] = G + 5;
		assertTrue(t.checkSite(200, 300, 8, 32, 5, 16));
		t.heights[268][232] = G + 6;
		assertFalse(t.checkSite(200, 300, 8, 32, 5, 16));
		t.heights[268][232] = G - 1;
		assertFalse(t.checkSite(200, 300, 8, 32, 5, 16));
		t.heights[268][232] = G;
		// marked is indexed [x][y], unlike heights.
		t.marked[232][268] = true;
		assertFalse(t.checkSite(200, 300, 8, 32, 5, 16));
	}

	@Test
	void checkSiteKeepsTheMarginFromTheEdges()
	{
		// 48-32 = 16 meets the margin; 47 leaves 15.
		assertTrue(t.checkSite(48, 300, 8, 32, 5, 16));
		assertFalse(t.checkSite(47, 300, 8, 32, 5, 16));
		// 463+32 = 495 stays below 512-16 = 496; 464 reaches it.
		assertTrue(t.checkSite(200, 463, 8, 32, 5, 16));
		assertFalse(t.checkSite(200, 464, 8, 32, 5, 16));
	}

	@Test
	void applyGroupGivesAllSpritesTheRoundedMeanAndMarksFootprints()
	{
		Prefab p = new Prefab();
		p.width = 10;
		p.height = 10;
		Sprite a = new Sprite(p, 1), b = new Sprite(p, 1);
		a.posX = 100;
		a.posY = 100;
		b.posX = 300;
		b.posY = 200;
		t.heights[100][100] = 50;
		t.heights[200][300] = 61;
		t.applyGroup(new Vector<>(List.of(a, b)));
		// The centre heights 50 and 61 average 55.5, which rounds to 56.
		assertEquals(56, a.groundHeight);
		assertEquals(56, b.groundHeight);
		assertTrue(t.marked[95][95] && t.marked[105][105] && t.marked[295][195] && t.marked[305][205]);
		// The footprints span 95 to 105 and 295 to 305; [200][300] is b's centre with the indices
		// swapped.
		assertFalse(t.marked[94][100] || t.marked[306][200] || t.marked[200][300]);
		assertEquals(56f, t.gridHeights[5][5]);
		assertEquals(56f, t.gridHeights[6][6]);
		// b covers x 295 to 305 (grid columns 18 and 19) and y 195 to 205 (grid row 12);
		// gridHeights is indexed [y/16][x/16].
		assertEquals(56f, t.gridHeights[12][18]);
		assertEquals(56f, t.gridHeights[12][19]);
		assertEquals(0f, t.gridHeights[18][12]);
		assertEquals(0f, t.gridHeights[7][7]);
	}

	@Test
	void stampHeightSetsTheCoreAndBlendsBackToTheTerrain()
	{
		t.stampHeight(200, 300, 4, 4, 80);
		assertEquals(80f, t.heights[300][204]);
		assertEquals(80f, t.heights[296][200]);
		// Distance 6 lies 2 into the 4-cell blend, half way back to the terrain.
		assertEquals(80 + (G - 80) * 0.5f, t.heights[306][200], 1e-4f);
		// Distance about 9.9 and, below, 9 are beyond width+blend = 8, so those cells keep their
		// height.
		assertEquals(G, t.heights[307][207]);
		assertEquals(G, t.heights[300][209]);
	}
}
