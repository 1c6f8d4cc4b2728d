package nitrogen.generator;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;

import nitrogen.gui.Console;
import nitrogen.gui.MapSettings;
import nitrogen.terraingen.ToolImageProcessor;

/**
 * The heightmap being built on: site checks, flattening for placed groups and roads, and the
 * preview images.
 */
public final class Terrain
{
	public MapSettings settings;
	public String heightmapPath;
	/** indexed [y][x] */
	public float[][] heights;
	public boolean loaded;
	/** indexed [x][y], cells taken by a placed group */
	public boolean[][] marked;
	/** indexed [y/16][x/16], the flattening height of a 16x16 cell, 0 = unset */
	public float[][] gridHeights;

	public Terrain(MapSettings settings)
	{
		this.settings = settings;
	}

	/** Reads one byte channel per pixel (at offset within each stride) into [y][x] heights 0..max. */
	public static float[][] decodeHeights(byte[] data, int stride, int offset, int w, int h, float max)
	{
		float[][] result = new float[h][w];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				result[y][x] = (data[(y*w+x)*stride+offset] & 0xff) / 255f * max;
		return result;
	}

	/**
	 * Reads the build mask, scaled to the map: black is not buildable, each pure red pixel marks
	 * a town and each pure blue one a small town.
	 */
	public PrefabCache loadPrefabCache(String file)
	{
		BufferedImage src = null;
		try
		{
			src = ImageIO.read(new File(file));
		}
		catch (IOException e)
		{
			Console.log(file+" : "+e.getMessage());
		}
		if (src == null)
			throw new RuntimeException("build mask could not be read: "+file);

		int size = settings.mapSize;
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics g = img.getGraphics();
		g.drawImage(src, 0, 0, size, size, null);
		g.dispose();
		int[] pixels = ToolImageProcessor.getIntPixels(img);

		PrefabCache cache = new PrefabCache();
		cache.mask = new boolean[size][size];
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++)
				cache.mask[x][y] = (pixels[y*size+x] & 0xffffff) != 0;
		for (int y = 0; y < src.getHeight(); y++)
			for (int x = 0; x < src.getWidth(); x++)
			{
				int rgb = src.getRGB(x, y) & 0xffffff;
				if (rgb == 0xff0000)
					cache.townPositions.add(new PathNode(x*size/src.getWidth(), y*size/src.getHeight()));
				else if (rgb == 0x0000ff)
					cache.smallTownPositions.add(new PathNode(x*size/src.getWidth(), y*size/src.getHeight()));
			}
		Console.log("build mask "+file+": "+cache.townPositions.size()+" town and "+cache.smallTownPositions.size()+" small town positions");
		return cache;
	}

	/**
	 * True if (x,y) is a good site: the square of half-side radius stays margin inside the map,
	 * and every sample on the step grid is within tolerance of the centre, not under water and
	 * not marked.
	 */
	public boolean checkSite(int x, int y, int step, int radius, int tolerance, int margin)
	{
		int size = settings.mapSize;
		if (x-radius < margin || x+radius >= size-margin || y-radius < margin || y+radius >= size-margin)
			return false;
		float centre = heights[y][x];
		for (int j = y-radius; j <= y+radius; j += step)
			for (int i = x-radius; i <= x+radius; i += step)
			{
				float h = heights[j][i];
				if (Math.abs(h-centre) > tolerance || h < MapSettings.waterLevel || marked[i][j])
					return false;
			}
		return true;
	}

	/**
	 * Gives a placed group one flattening height, the rounded mean at the sprite centres: into
	 * each sprite's groundHeight and the grid cells its footprint touches, and marks the footprint.
	 */
	public void applyGroup(Vector sprites)
	{
		if (sprites.isEmpty())
			return;
		float sum = 0;
		for (Sprite s : (Vector<Sprite>)sprites)
			sum += heights[s.posY][s.posX];
		int groundHeight = Math.round(sum / sprites.size());

		for (Sprite s : (Vector<Sprite>)sprites)
		{
			s.groundHeight = groundHeight;
			for (int i = s.posX-s.halfSize; i <= s.posX+s.halfSize; i++)
				for (int j = s.posY-s.halfSize; j <= s.posY+s.halfSize; j++)
				{
					marked[i][j] = true;
					gridHeights[j/16][i/16] = groundHeight;
				}
		}
	}

	public int heightAt(int x, int y, int r)
	{
		return (int)areaHeight(heights, x, y, r, settings.mapSize, settings.mapSize);
	}

	/** The mean height of the square of half-side r around (x,y), clipped to the map. */
	public static float areaHeight(float[][] heights, int x, int y, int r, int w, int h)
	{
		float sum = 0;
		int n = 0;
		for (int j = Math.max(0, y-r); j <= Math.min(h-1, y+r); j++)
			for (int i = Math.max(0, x-r); i <= Math.min(w-1, x+r); i++)
			{
				sum += heights[j][i];
				n++;
			}
		return sum / n;
	}

	/** Sets h within width of (x,y) and blends linearly back to the terrain over the next blend cells. */
	public void stampHeight(int x, int y, int width, int blend, float h)
	{
		int r = width+blend;
		int size = settings.mapSize;
		for (int j = Math.max(0, y-r); j <= Math.min(size-1, y+r); j++)
			for (int i = Math.max(0, x-r); i <= Math.min(size-1, x+r); i++)
			{
				float d = (float)Math.sqrt((i-x)*(i-x) + (j-y)*(j-y));
				if (d <= width)
					heights[j][i] = h;
				else if (d <= r)
					heights[j][i] = h + (heights[j][i]-h) * (d-width) / blend;
			}
	}

	/** Colour preview with roads, walls, sprites and water sources, flipped like splat3.png. */
	public static void exportPreview(float[][] heights, int w, int h, float max, String file, Vector sprites, int[][] occupancy, Vector waterSources)
	{
		BufferedImage img = shade(heights, w, h, max, false);
		drawOverlays(ToolImageProcessor.getIntPixels(img), w, h, sprites, occupancy, waterSources);
		ToolImageProcessor.saveImage(img, file);
	}

	/** Grey preview with the overlays to file, and the plain grey heights to file2. */
	public static void exportGrayPreview(float[][] heights, int w, int h, float max, String file, Vector sprites, int[][] occupancy, Vector waterSources, String file2)
	{
		BufferedImage img = shade(heights, w, h, max, true);
		ToolImageProcessor.saveImage(img, file2);
		drawOverlays(ToolImageProcessor.getIntPixels(img), w, h, sprites, occupancy, waterSources);
		ToolImageProcessor.saveImage(img, file);
	}

	/** Shades the heights grey, or in colour: blues under water, land green to brown to white. */
	private static BufferedImage shade(float[][] heights, int w, int h, float max, boolean gray)
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] pixels = ToolImageProcessor.getIntPixels(img);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				float v = heights[y][x];
				float t = Math.min(1f, Math.max(0f, v / max));
				int r, g, b;
				if (gray)
					r = g = b = (int)(t*255);
				else if (v < MapSettings.waterLevel)
				{
					float d = Math.max(0f, v / MapSettings.waterLevel);
					r = (int)(20+40*d);
					g = (int)(50+90*d);
					b = (int)(120+100*d);
				}
				else
				{
					// green at ground level, brown halfway, white towards the top
					float s = Math.min(1f, Math.max(0f, (t - (float)MapSettings.groundLevel / max) / 0.6f));
					float k = s < 0.5f ? s*2 : s*2-1;
					r = (int)(s < 0.5f ? 50+90*k : 140+115*k);
					g = (int)(s < 0.5f ? 130-20*k : 110+145*k);
					b = (int)(s < 0.5f ? 50+20*k : 70+185*k);
				}
				pixels[(h-1-y)*w+x] = r<<16 | g<<8 | b;
			}
		return img;
	}

	/**
	 * Draws walls and roads (2) dark, fences and minor roads (3) light grey, sprite footprints
	 * (red prefabs, yellow spawns, cyan lakes) and blue dots for water sources, flipped.
	 */
	private static void drawOverlays(int[] pixels, int w, int h, Vector sprites, int[][] occupancy, Vector waterSources)
	{
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				if (occupancy[x][y] == 2)
					pixels[(h-1-y)*w+x] = 0x202020;
				else if (occupancy[x][y] == 3)
					pixels[(h-1-y)*w+x] = 0x909090;
			}

		Vector all = new Vector(sprites);
		all.addAll(waterSources);
		for (Object o : all)
		{
			int x0, y0, x1, y1, c;
			if (o instanceof Sprite)
			{
				Sprite s = (Sprite)o;
				x0 = s.posX-s.halfWidth;
				x1 = s.posX+s.halfWidth;
				y0 = s.posY-s.halfHeight;
				y1 = s.posY+s.halfHeight;
				c = s.spawnPoint ? 0xffff00 : s.fixedSize ? 0x00ffff : 0xff0000;
			}
			else
			{
				Point p = (Point)o;
				x0 = p.x-2;
				x1 = p.x+2;
				y0 = p.y-2;
				y1 = p.y+2;
				c = 0x0000ff;
			}
			for (int y = Math.max(0, y0); y <= Math.min(h-1, y1); y++)
				for (int x = Math.max(0, x0); x <= Math.min(w-1, x1); x++)
					pixels[(h-1-y)*w+x] = c;
		}
	}
}
