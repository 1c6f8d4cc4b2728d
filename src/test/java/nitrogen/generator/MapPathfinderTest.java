package nitrogen.generator;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import nitrogen.gui.MapSettings;

@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class MapPathfinderTest
{
	private static final int WALL = 16, GAP = 28, TX = 200, TY = 100;
	private final MapPathfinder finder = new MapPathfinder();
	private final boolean[][] visited = new boolean[32][32];
	private final Road major = new Road(8, 504, TX, TY), minor = new Road(504, 504, TX, TY);
	private final Vector<Road> roads = new Vector<>(List.of(major, minor));

	/** A wall of high cost across row 16 with a gap at column 28; both roads start below it. */
	private void trace()
	{
		finder.gridSize = 32;
		finder.pixelSize = 512;
		int[][] cost = new int[32][32];
		for (int x = 0; x < 32; x++)
			if (x != GAP)
				cost[x][WALL] = 1000;
		finder.tracePaths(cost, visited, new int[512][512], roads, TX, TY);
	}

	@Test
	void roadsStepFromStartThroughTheGapToTheTarget()
	{
		trace();
		for (Road r : roads)
		{
			Vector<PathNode> p = r.path;
			assertEquals((r.start.x / 16 << 4) + 8, p.get(0).x);
			assertEquals((r.start.y / 16 << 4) + 8, p.get(0).y);
			assertEquals((TX / 16 << 4) + 8, p.lastElement().x);
			assertEquals((TY / 16 << 4) + 8, p.lastElement().y);
			for (int i = 1; i < p.size(); i++)
			{
				PathNode a = p.get(i - 1), b = p.get(i);
				assertEquals(16, Math.max(Math.abs(b.x - a.x), Math.abs(b.y - a.y)), "step " + i);
				if (b.y / 16 == WALL)
					assertEquals(GAP, b.x / 16);
				assertTrue(visited[b.x / 16][b.y / 16]);
			}
		}
	}

	@Test
	void majorRoadsPaintTwoAndMinorRoadsOnlyFillEmptyPixels()
	{
		trace();
		minor.start.earlyBreak = true;
		MapSettings s = new MapSettings();
		s.roadWidth = 6;
		int[][] grid = new int[512][512];
		finder.paintRoutes(roads, grid, s, null);
		// the minor road is painted last and shares the major road's nodes after the gap
		for (PathNode n : (Vector<PathNode>) major.path)
			assertEquals(2, grid[n.x][n.y]);
		// behind each start the brush reaches roadWidth for the major road, roadWidth - 2 for the minor one
		assertEquals(2, grid[2][510]);
		assertEquals(0, grid[1][511]);
		assertEquals(3, grid[508][508]);
		assertEquals(0, grid[509][509]);
	}
}
