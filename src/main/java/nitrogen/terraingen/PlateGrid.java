package nitrogen.terraingen;

/**
 * The plate type of each 1024 pixel cell of the map.
 */
final class PlateGrid {
	public int[][] cells;
}
