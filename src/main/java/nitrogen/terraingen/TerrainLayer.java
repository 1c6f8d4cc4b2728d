package nitrogen.terraingen;

import java.awt.image.BufferedImage;

final class TerrainLayer {
	public BufferedImage image;
	public Placement params;
	public boolean scaled;
	private double scale = 1.0;
	public float amount;

	public TerrainLayer(BufferedImage image, Placement params) {
		this.image = image;
		this.params = params;
		this.scaled = false;
	}

	public TerrainLayer(BufferedImage image, Placement params, double scale,
			float amount) {
		this.image = image;
		this.params = params;
		this.amount = amount;
		this.scaled = true;
		this.scale = scale;
		// Changes the shared Placement: params.scale 2 with scale 0.5 becomes 1.0, and reusing
		// params compounds it.
		params.scale *= scale;
	}
}
