package nitrogen.generator;

import java.util.HashSet;
import java.util.Vector;

/**
 * A place that roads connect: a town, a trader, a farm or a camp.
 */
final class Site {
	public int x;
	public int y;
	/** Roads to rural sites are narrower. */
	public boolean rural;
	/** The site makes one connection and is never chosen as a target; its roads are minor. */
	public boolean earlyBreak;
	public HashSet checked;
	public Vector connections = new Vector();
	public Vector linked = new Vector();

	/** The extents are given as 0 by every caller: a site is a point. */
	public Site(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
	}
}
