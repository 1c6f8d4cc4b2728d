package nitrogen.generator;

import java.util.Vector;

/**
 * A road between two sites, and the path the pathfinder traced for it.
 */
final class Road {
	public Site start;
	public Site end;
	public Vector path;

	public Road(int x1, int y1, int x2, int y2) {
		start = new Site(x1, y1, 0, 0);
		end = new Site(x2, y2, 0, 0);
	}
}
