package nitrogen.generator;

import java.util.Vector;

/**
 * A building or object from the prefab list: its size in map cells, its height offset, its
 * rotation and its lower-case tags.
 */
public final class Prefab {
	public String name;
	public Vector tags = new Vector();
	public int width;
	public int height;
	public int yOffset;
	public int rotation;
}
