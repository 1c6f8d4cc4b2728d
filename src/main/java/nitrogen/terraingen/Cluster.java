package nitrogen.terraingen;

import java.util.Vector;

/**
 * A circle of the map around which placements are gathered.
 */
final class Cluster {
	public int centerX;
	public int centerY;
	public int radius;
	public Vector placements = new Vector();

	public Cluster(int centerX, int centerY, int radius) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.radius = radius;
	}
}
