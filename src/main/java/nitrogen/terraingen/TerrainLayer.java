/*
 * Pairs an image with a Placement. The second constructor turns alpha on and multiplies the given
 * Placement's scale by its factor, changing that object in place.
 */
package nitrogen.terraingen;

import java.awt.image.BufferedImage;

final class TerrainLayer {
	public BufferedImage image;
	public Placement placement;
	public boolean useAlpha;
	private double scale = 1.0;
	public float alpha;

	public TerrainLayer(BufferedImage image, Placement params) {
		this.image = image;
		this.placement = params;
		this.useAlpha = false;
	}

	public TerrainLayer(BufferedImage image, Placement params, double scale,
			float amount) {
		this.image = image;
		this.placement = params;
		this.alpha = amount;
		this.useAlpha = true;
		this.scale = scale;
		// Because this changes the caller's Placement, reusing one Placement for several layers
		// multiplies the factors together.
		params.scale *= scale;
	}
}
