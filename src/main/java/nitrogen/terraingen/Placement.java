package nitrogen.terraingen;

/**
 * Where a stamp goes: its top-left corner, its scale and its rotation in radians.
 */
final class Placement {
	public int x;
	public int y;
	public double scale = 1.0;
	public double rotation;

	public Placement(int x, int y, boolean randomRotation) {
		this.x = x;
		this.y = y;
		if (randomRotation) rotation = TerrainGenerator.random.nextDouble() * 2 * Math.PI;
	}
}
