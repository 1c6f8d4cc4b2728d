package nitrogen.gui;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import nitrogen.generator.Prefab;
import nitrogen.generator.Terrain;
import nitrogen.terraingen.ToolImageProcessor;

/**
 * Keeps the dropdown selections in configUI.txt in the working directory (one "name=index" a
 * line), and reads and writes the files the mapping shares with it: the prefab list, dtm.raw and
 * the final heightmap.
 */
public final class PrefabRegistry
{
	private HashMap<String, Integer> stored = new HashMap<String, Integer>();

	private static String configFile()
	{
		return System.getProperty("user.dir")+"/configUI.txt";
	}

	/** Reads configUI.txt; without it the dropdowns keep their defaults. */
	public void load()
	{
		stored.clear();
		try (BufferedReader in = new BufferedReader(new FileReader(configFile())))
		{
			for (String line; (line = in.readLine()) != null; )
			{
				int i = line.lastIndexOf('=');
				try
				{
					if (i > 0) stored.put(line.substring(0, i), Integer.parseInt(line.substring(i+1).trim()));
				}
				catch (NumberFormatException exc) {}
			}
		}
		catch (IOException exc) {}
	}

	/** Selects the stored indices; unknown names and indices out of range are ignored. */
	public void restore(HashMap<String, JComponent> map)
	{
		for (String name : stored.keySet())
		{
			int index = stored.get(name);
			if (map.get(name) instanceof JComboBox && index >= 0 && index < ((JComboBox)map.get(name)).getItemCount())
				((JComboBox)map.get(name)).setSelectedIndex(index);
		}
	}

	public void save(HashMap<String, JComponent> map)
	{
		try (PrintWriter out = new PrintWriter(new FileWriter(configFile())))
		{
			for (String name : map.keySet())
				if (map.get(name) instanceof JComboBox)
					out.println(name+"="+((JComboBox)map.get(name)).getSelectedIndex());
		}
		catch (IOException exc)
		{
			Console.log("could not save "+configFile()+": "+exc.getMessage());
		}
	}

	/** One prefab a line: name, width, height, yOffset, rotation, tag[, tag...]; # starts a comment. */
	public static Vector loadPrefabs() throws IOException
	{
		Vector prefabs = new Vector();
		try (BufferedReader in = new BufferedReader(new FileReader(MapSettings.prefabListPath)))
		{
			for (String line; (line = in.readLine()) != null; )
			{
				if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
				String[] f = line.split(",");
				Prefab prefab = new Prefab();
				prefab.name = f[0].trim();
				prefab.width = Integer.parseInt(f[1].trim());
				prefab.height = Integer.parseInt(f[2].trim());
				prefab.yOffset = Integer.parseInt(f[3].trim());
				prefab.rotation = Integer.parseInt(f[4].trim());
				for (int i=5; i<f.length; i++)
					prefab.tags.add(f[i].trim().toLowerCase());
				prefabs.add(prefab);
			}
		}
		Console.log(prefabs.size()+" prefabs in "+MapSettings.prefabListPath);
		return prefabs;
	}

	/** dtm.raw: each height * 256 as a 16-bit little-endian unsigned value, rows in array order. */
	public static void writeHeights(String file, float[][] heights, int size) throws IOException
	{
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file)))
		{
			byte[] row = new byte[size*2];
			for (int y=0; y<size; y++)
			{
				for (int x=0; x<size; x++)
				{
					int v = Math.max(0, Math.min(65535, Math.round(heights[y][x]*256)));
					row[x*2] = (byte)v;
					row[x*2+1] = (byte)(v >> 8);
				}
				out.write(row);
			}
		}
	}

	/** Saves the final heights as the grey heightmap, every previewScale-th cell. */
	public static void exportTerrain(Terrain terrain, int size, int previewScale)
	{
		int n = size / previewScale;
		int[][] heightmap = new int[n][n];
		for (int y=0; y<n; y++)
			for (int x=0; x<n; x++)
				heightmap[y][x] = Math.max(0, Math.min(255, Math.round(terrain.heights[y*previewScale][x*previewScale])));
		BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_3BYTE_BGR);
		ToolImageProcessor.setHeightmap(img, heightmap);
		ToolImageProcessor.saveImage(img, terrain.heightmapPath);
	}
}
