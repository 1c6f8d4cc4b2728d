package nitrogen.generator;

import java.util.Vector;

/**
 * What the build mask tells: where building is allowed ([x][y], true = buildable), and the city
 * and town sites it marks.
 */
final class PrefabCache {
	public boolean[][] mask;
	public Vector townPositions = new Vector();
	public Vector smallTownPositions = new Vector();
}
