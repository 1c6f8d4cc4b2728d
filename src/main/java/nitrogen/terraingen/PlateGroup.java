package nitrogen.terraingen;

import java.util.Vector;

/**
 * A named list of terrain layers that are drawn together.
 */
final class PlateGroup {
	public String name;
	public Vector layers = new Vector();

	public PlateGroup(String name) {
		this.name = name;
	}
}
