package nitrogen.generator;

/**
 * A point of a road, with the height the road has there.
 */
final class PathNode {
	public int x;
	public int y;
	public float height;
	public float smoothedHeight;
	/** The height was taken from a cell that already had one and is not smoothed. */
	public boolean fixed;

	public PathNode(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
