/*
 * Produces a square heightmap image and a biome color image for a map. exportTerrain does this by
 * stretching an imported heightmap, blurring it when it was enlarged and coloring high ground
 * white. generateTerrain stores its settings, asks createPlateGrid for a grid of cell types, and
 * turns each cell into clusters of randomly offset stamps. Some stamps go straight onto the biome
 * canvas, and others are queued in plate groups that drawPlates and drawStamp later draw onto the
 * height canvas. Both paths end by saving the heightmap and a vertically flipped biome image into
 * outputPath.
 */
package nitrogen.terraingen;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Random;
import java.util.Vector;

import nitrogen.gui.Console;
import nitrogen.gui.MapSettings;

/**
 * The only instance state is settings, which generateTerrain assigns and createPlateGrid reads;
 * exportTerrain is static and uses neither.
 */
public final class TerrainGenerator {

	/**
	 * Unseeded and shared by the static and instance methods, so two runs with the same settings
	 * give different maps.
	 */
	static Random random = new Random();
	/**
	 * Null until generateTerrain first runs; each later call replaces it.
	 */
	private MapSettings settings;

	/**
	 * Reads an external heightmap, stretches it to size by size, and blurs it if it was enlarged.
	 * It then clamps low heights, assigns snow biomes by height, and writes the heightmap and the
	 * flipped biome map into outputPath.
	 */
	public static void exportTerrain(MapSettings terrainSettings) {
		// The import is read from resources unless importEnabled is set, but both outputs always
		// go to outputPath.
		String dir = System.getProperty("user.dir") + "/resources/";
		if (MapSettings.importEnabled) {
			dir = terrainSettings.outputPath;
		}
		// outputPath is joined to file names with no separator added here, just as both saved
		// outputs join it, so it needs its own trailing separator.
		String name = dir + MapSettings.importHeightmapFile;
		Console.log("importing Hightmap: " + name);
		BufferedImage temp = ToolImageProcessor.readImage(name, BufferedImage.TYPE_3BYTE_BGR);
		// A null image means the read failed, and the method stops before writing any output.
		if (temp == null) {
			throw new RuntimeException("Could not import hightmap from " + name);
		}
		// mapSize is used for both width and height, and only the import's width is compared, so a
		// non-square import is still stretched to a square.
		int size = terrainSettings.mapSize;
		boolean scale = false;
		int scaleCount =1;
		// scaleCount grows with the enlargement factor, each later test overriding the earlier
		// one. For example, with size 2048 a 256-wide import passes the /2, /4 and /8 tests (256
		// <= 256) but not /16 (128), so scaleCount is 8. A width between size/2 and size still
		// sets scale but leaves scaleCount at 1.
		if (temp.getWidth() < size) {
			scale = true;
			if (temp.getWidth() <= size/2) scaleCount =  2;
			if (temp.getWidth() <= size/4) scaleCount =  4;
			if (temp.getWidth() <= size/8) scaleCount =  8;
			if (temp.getWidth() <= size/16) scaleCount= 16;
		} 
		BufferedImage importHeightImage = new BufferedImage(size, size, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g2 = (Graphics2D) importHeightImage.getGraphics();
		// Passing width and height stretches temp to size by size. A larger import is shrunk the
		// same way, and a shrunk import is not blurred.
		g2.drawImage(temp, 0, 0, size, size, null);

		if (scale) {
			// img2 is the blurred import image
			BufferedImage img2 = new BufferedImage(size, size, BufferedImage.TYPE_3BYTE_BGR);
		 // The weights are 0.0625 at the corners, 0.125 at the edges and 0.25 at the center. They
		 // sum to 1 (0.25 + 0.5 + 0.25), so a flat area keeps its height.
		 float[] blur =
		    	 {625f/10000f, 1250f/10000f, 625f/10000f,
		            1250f/10000f, 2500f/10000f, 1250f/10000f,
		            625f/10000f, 1250f/10000f, 625f/10000f};
		 Kernel kernel = new Kernel(3, 3, blur);
		 // EDGE_NO_OP copies the outer one-pixel border from the source unchanged, so the
		 // outermost map pixels are never blurred.
		 ConvolveOp cop = new ConvolveOp (kernel, ConvolveOp.EDGE_NO_OP,
		                                           null);
		 cop.filter(importHeightImage,img2);
		 // A ConvolveOp needs distinct source and destination images, so the passes alternate
		 // between the two. One pass before the loop plus two per iteration gives 2·scaleCount+1
		 // passes, always ending in img2; scaleCount 8 gives 17 passes.
		 for (int k = 0;k<scaleCount;k++) {
		 cop.filter(img2,importHeightImage);
		 cop.filter(importHeightImage,img2);
		 
		 }
		 // From here on the blurred result is the image that is read, clamped and saved.
		 importHeightImage = img2;
		}
		
		
		// Only its pixel array is used below; this image itself is never saved.
		BufferedImage biomeImage = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		
		// Heights are taken after any blur, so the clamp and the snow tests below see smoothed
		// values.
		int[][] heightBytes = ToolImageProcessor.getHeightmap(importHeightImage);

		// clamp height to a minimum of 4
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				if (heightBytes[i][j] <= 4) heightBytes[i][j] = 4;
			}
		}
		
		int[] biomes = ToolImageProcessor.getIntPixels(biomeImage);
		// Every pixel starts at the default biome color. Above snowHeight it is always white, and
		// above snowChanceHeight a random third of the pixels turn white. The random test only
		// adds white and never removes it.
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				biomes[i * size + j] = 0xff004000;
				if (heightBytes[i][j] > MapSettings.snowHeight) { 
					biomes[i * size + j] = Color.WHITE.getRGB();
				}
				
				if (heightBytes[i][j] > MapSettings.snowChanceHeight) {
					// one in three chance of snow
					if (random.nextInt(3) == 0)
				biomes[i * size + j] = Color.WHITE.getRGB();
				}
				
				
				
			}
		}

		// The clamped heights are written back into the same image that was blurred, and that
		// image is what gets saved.
		ToolImageProcessor.setHeightmap(importHeightImage, heightBytes);
		ToolImageProcessor.saveImage(importHeightImage, terrainSettings.outputPath + MapSettings.heightmapFile);

		// flip vertically for OpenGL coordinates
		BufferedImage biomeImageOpenGL = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		int[] newData = ToolImageProcessor.getIntPixels(biomeImageOpenGL);
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				int tempBiomePixel = biomes[i * size + j];
				// Row i goes to row size-1-i while columns stay in place; with size 1024, row 0
				// lands in row 1023.
				newData[(size - 1 - i) * size + j] = tempBiomePixel;
			}
		}
		ToolImageProcessor.saveImage(biomeImageOpenGL, terrainSettings.outputPath + MapSettings.biomesFile);

	}

        /**
         * Builds the radiation mask, height canvas and biome canvas from stamped images. It then
         * writes radiation.png, the heightmap and the vertically flipped biome map into
         * outputPath.
         */
        public final void generateTerrain(MapSettings terrainProps) {
            
                // This must be set before createPlateGrid, which reads mapFactor and areaFactor
                // from settings.
                this.settings= terrainProps;

		BufferedImage lightRadMask;
		int[] pixel_int_Data;

		// The mask is a sixteenth of the map on each side, so each mask pixel stands for a 16 by
		// 16 block of the map.
		lightRadMask = new BufferedImage(terrainProps.mapSize/16, terrainProps.mapSize/16, 
				BufferedImage.TYPE_INT_ARGB);
		
	     pixel_int_Data = ToolImageProcessor.getIntPixels(lightRadMask);
		int lightSize = lightRadMask.getWidth();
		// The border is scaled by the same factor, and integer division drops the remainder, so a
		// border of 100 gives 6.
		int radOffset = MapSettings.radiationBorder/16;
		for (int i = 0; i < lightSize; i++) {
			for (int j = 0; j < lightSize; j++) {
				pixel_int_Data[i * lightSize + j] = 0xff000000;
			
				// Pixels whose row or column is at most radOffset, or at least
				// lightSize-radOffset-1, become red; all others stay opaque black. With lightSize
				// 64 and radOffset 6, columns 0..6 and 57..63 are red, a seven-pixel band on each
				// side.
				if (j <= radOffset || j >= lightSize - radOffset-1 || i <= radOffset || i >= lightSize - radOffset-1) 
					{pixel_int_Data[i * lightSize + j] = 0xffff0000;}
					
				
			}
		}
		
		// This file is saved before any stamp image is loaded, so it is written even if the
		// resource check below stops the run.
		ToolImageProcessor.saveImage(lightRadMask, terrainProps.outputPath + "radiation.png");
		
		// height and biome canvases, biome default is 0xff004000
		BufferedImage heightImage = new BufferedImage(terrainProps.mapSize, terrainProps.mapSize, BufferedImage.TYPE_3BYTE_BGR);
		BufferedImage biomeImage = new BufferedImage(terrainProps.mapSize, terrainProps.mapSize, BufferedImage.TYPE_INT_ARGB);
		
		Graphics2D g2d = (Graphics2D)(heightImage.getGraphics()); 
		// Heights are gray levels, so the canvas starts at groundLevel in every channel. A
		// groundLevel outside 0..255 makes this Color constructor throw.
		g2d.setColor (new Color(MapSettings.groundLevel,MapSettings.groundLevel,MapSettings.groundLevel)); // ground level
		g2d.fillRect(0,0,heightImage.getWidth(),heightImage.getHeight());
		Graphics2D g2dTile = (Graphics2D)(biomeImage.getGraphics()); 
		// Color(int) ignores the top byte and makes an opaque color, so the fill is the default
		// biome color at full alpha.
		g2dTile.setColor (new Color(0xff004000)); // default biome color
		g2dTile.fillRect(0,0,biomeImage.getWidth(),biomeImage.getHeight());	
		
		
		
	
		// Each stamp image is read from resources under the working directory on every call.
		BufferedImage impChalmBase = ToolImageProcessor.readImage(
				System.getProperty("user.dir") + "/resources" + "/TEST_512_ABS_Lake_25.png",
				BufferedImage.TYPE_4BYTE_ABGR);

		 BufferedImage jtmBase = ToolImageProcessor.readImage(
		 System.getProperty("user.dir") + "/resources" + "/TEST_256_ABS_DESERTPlateau_55base.png",
		 BufferedImage.TYPE_4BYTE_ABGR);
		
		 BufferedImage jtmTop = ToolImageProcessor.readImage(
		 System.getProperty("user.dir") + "/resources" + "/TEST_256_ABS_DESERTPlateau_top.png",
		 BufferedImage.TYPE_4BYTE_ABGR);
		 BufferedImage jtmTopBiome = ToolImageProcessor.readImage(
		 System.getProperty("user.dir") + "/resources" + "/TEST_256_ABS_DESERTPlateau_Biome.png",
		 BufferedImage.TYPE_4BYTE_ABGR);
		
		BufferedImage asteriodDesert = ToolImageProcessor.readImage(
				System.getProperty("user.dir") + "/resources" + "/TEST_256_ABS_DESERT_2.png",
				BufferedImage.TYPE_4BYTE_ABGR);
		
		BufferedImage asteriodDesertBiome = ToolImageProcessor.readImage(
				System.getProperty("user.dir") + "/resources" + "/TEST_256_ABS_DESERT_2_Biome.png",
				BufferedImage.TYPE_4BYTE_ABGR);

		 BufferedImage baseRockBuffer = ToolImageProcessor.readImage(
		 System.getProperty("user.dir") + "/resources" + "/TEST_512_ABS_Alpine_base.png",
		 BufferedImage.TYPE_4BYTE_ABGR);
		
		 BufferedImage topRockBuffer = ToolImageProcessor.readImage(
		 System.getProperty("user.dir") + "/resources" + "/TEST_512_ABS_Alpine_top.png",
		 BufferedImage.TYPE_4BYTE_ABGR);
		 BufferedImage baseMonBuffer = ToolImageProcessor.readImage(
		 System.getProperty("user.dir") + "/resources" + "/TEST_512_ABS_Mountain_base.png",
		 BufferedImage.TYPE_4BYTE_ABGR);
			 BufferedImage topMonBuffer = ToolImageProcessor.readImage(
			 System.getProperty("user.dir") + "/resources" + "/TEST_512_ABS_Mountain_top.png",
			 BufferedImage.TYPE_4BYTE_ABGR);

			 BufferedImage baseAlpineBiome = ToolImageProcessor.readImage(
			 System.getProperty("user.dir") + "/resources" + "/TEST_512_ABS_Alpine_biome.png",
			 BufferedImage.TYPE_4BYTE_ABGR);
		BufferedImage roughTerrainRel = ToolImageProcessor.readImage(
				System.getProperty("user.dir") + "/resources" + "/TEST_400_REL_roughTerrain.png",
				BufferedImage.TYPE_4BYTE_ABGR);
		BufferedImage roughTerrainNegRel = ToolImageProcessor.readImage(
				System.getProperty("user.dir") + "/resources" + "/TEST_400_REL_NEG_roughTerrain.png",
				BufferedImage.TYPE_4BYTE_ABGR);
		BufferedImage pertubationRel = ToolImageProcessor.readImage(
				System.getProperty("user.dir") + "/resources" + "/TEST_512_REL_TILED_NoiseTurbulence2.png",
				BufferedImage.TYPE_4BYTE_ABGR);

		
		BufferedImage craterDeepM = ToolImageProcessor.readImage(
				System.getProperty("user.dir") + "/resources" + "/TEST_218_ABS_DeepCrack.png",
				BufferedImage.TYPE_4BYTE_ABGR);		 		
		BufferedImage craterPlusM = ToolImageProcessor.readImage(
				System.getProperty("user.dir") + "/resources" + "/TEST_256_ABS_Crater.png",
				BufferedImage.TYPE_4BYTE_ABGR);
		BufferedImage craterBiome = ToolImageProcessor.readImage(
				System.getProperty("user.dir") + "/resources" + "/TEST_256_ABS_CraterBiome.png",
				BufferedImage.TYPE_4BYTE_ABGR);	
		
			BufferedImage buringBiome = ToolImageProcessor.readImage(
				System.getProperty("user.dir") + "/resources" + "/TEST_128_BurnedForesBiome.png",
				BufferedImage.TYPE_4BYTE_ABGR);	

		BufferedImage riverHole = ToolImageProcessor.readImage(
				System.getProperty("user.dir") + "/resources" + "/800_ABS_River1.png",
				BufferedImage.TYPE_4BYTE_ABGR);	
		
		 BufferedImage desertBlob = ToolImageProcessor.readImage(
		 System.getProperty("user.dir") + "/resources" + "/biomeDesertBlob.png",
		 BufferedImage.TYPE_4BYTE_ABGR);

		 BufferedImage snowBlob = ToolImageProcessor.readImage(
		 System.getProperty("user.dir") + "/resources" + "/biomeSnowBlob.png",
		 BufferedImage.TYPE_4BYTE_ABGR);
		
		// This check runs after radiation.png is saved and before any height or biome output is
		// written.
		if (baseRockBuffer == null || topRockBuffer == null)
			throw new RuntimeException( "could not load resource image, plase check correct working directory, currently " + System.getProperty("user.dir"));
		
		
		
		// createPlateGrid reads settings, which was assigned at the top of this method. The cell
		// values 0 to 3 in its grid select the switch cases below.
		PlateGrid  level1 = createPlateGrid(terrainProps.weightPlain, terrainProps.weightRough, terrainProps.weightMountain, terrainProps.weightDesert);
		// layer1 and layer2 are drawn later in that order, so every top stamp composites over
		// every base stamp. tempPlate is drawn last, and only when noiseEnabled is set.
		PlateGroup layer1 = new PlateGroup("Base Plates");
		PlateGroup layer2 = new PlateGroup("Top Plates");
		PlateGroup tempPlate = new PlateGroup("Noise Plates");
		Placement tempPlacement;
		Cluster centralCluster;

		 // lakes at random positions
		 if (terrainProps.bigLakeCount > 0) {
		 // amount is bigLakeCount plus a random 0 to bigLakeCount/2-1, and Math.max keeps the
		 // nextInt bound at least 1. For example, 5 requested lakes gives 5 or 6, and 1 requested
		 // lake gives exactly 1.
		 int amount = random.nextInt(Math.max(1, terrainProps.bigLakeCount / 2)) + terrainProps.bigLakeCount;
		 for (int i = 0; i < amount; i++) {
		 // Subtracting half the stamp width centers the stamp on the random point, so lakes may
		 // overhang the map edges.
		 tempPlacement =  new Placement(random.nextInt(terrainProps.mapSize) - impChalmBase.getWidth() / 2,
		 random.nextInt(terrainProps.mapSize) - impChalmBase.getWidth() / 2, true);
		
		 // Lakes go straight onto the height canvas before any plate is drawn, so later base and
		 // top stamps composite over them.
		 drawStamp (new TerrainLayer(impChalmBase, tempPlacement, 1.0, 1f), g2d);
		 }
		 }
		 
		
		
		Console.log("exporting (1/3)");

		int size = 4 * terrainProps.mapFactor;
		// A cell index is shifted left by 10, so each cell spans 1024 pixels and its center lies
		// at index·1024+512; for example, cell 2 is centered at 2560.
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {

				// Cell values come from createPlateGrid: 0 default, 1 rough, 2 desert or asteroid,
				// 3 alpine or mountain.
				switch (level1.cells[i][j]) {
					case 1:
						// rough terrain
						centralCluster = new Cluster ((i << 10) + 512, (j << 10) + 512,256);
					for (int k = 0; k < 2; k++) {
							// Coordinates fall in center-radius to center+radius-1. With radius
							// 256 in cell 0, that range is 256..767.
							int x = random.nextInt(centralCluster.radius << 1) - centralCluster.radius + centralCluster.centerX;
							int y = random.nextInt(centralCluster.radius << 1) - centralCluster.radius + centralCluster.centerY;
							tempPlacement = new Placement(x, y, true);
							centralCluster.placements.addElement(tempPlacement);
						}
						
						for (Placement centralPlace : (Vector<Placement>) centralCluster.placements) {
						layer1.layers.add(new TerrainLayer(roughTerrainRel,centralPlace,3.5,0.2f));
						}
					break;
					case 2:
						// A coin flip splits these cells between plateau clusters and asteroid
						// clusters.
						if (random.nextInt(2) != 0) { //desert
							centralCluster = new Cluster ((i << 10) + 512, (j << 10) + 512, 256);
							// There are 30 plateau placements. Each queues a base stamp in layer1
							// and draws its biome stamp at once, and roughly three in four
							// (nextInt(4) != 0) also queue a top stamp in layer2.
							for (int k = 0; k < 30; k++) {
								int x = random.nextInt(centralCluster.radius << 1) - centralCluster.radius + centralCluster.centerX;
								int y = random.nextInt(centralCluster.radius << 1) - centralCluster.radius + centralCluster.centerY;
								tempPlacement = new Placement(x, y, true);
								centralCluster.placements.addElement(tempPlacement);
							}
							for (Placement centralPlace : (Vector<Placement>) centralCluster.placements) {
							layer1.layers.add(new TerrainLayer(jtmBase,centralPlace));
							drawStamp (new TerrainLayer(jtmTopBiome,centralPlace), g2dTile);
							}
							for (Placement centralPlace : (Vector<Placement>) centralCluster.placements) {
							if (random.nextInt(4) != 0) layer2.layers.add(new TerrainLayer(jtmTop,centralPlace));
							}
					} else {
						// asteroid formation
						centralCluster = new Cluster ((i << 10) + 512, (j << 10) + 512, 256  - 16);
						for (int k = 0; k < 17; k++) {
							int x = random.nextInt(centralCluster.radius << 1) - centralCluster.radius + centralCluster.centerX;
							int y = random.nextInt(centralCluster.radius << 1) - centralCluster.radius + centralCluster.centerY;
							tempPlacement = new Placement(x, y, true);
							tempPlacement.scale *= 0.8f;
							centralCluster.placements.addElement(tempPlacement);
						}
					for (Placement centralPlace : (Vector<Placement>) centralCluster.placements) {
						layer1.layers.add(new TerrainLayer(asteriodDesert,centralPlace));
						drawStamp (new TerrainLayer(asteriodDesertBiome,centralPlace), g2dTile);
				}
						
						
					}
						break;
					case 3:
						// Alpine clusters use 20 placements within radius 128. Each draws its
						// biome stamp immediately, and roughly two in three (nextInt(3) != 0) also
						// get a top stamp.
						if (random.nextInt(2) == 0) { // alpine
						centralCluster = new Cluster ((i << 10) + 512, (j << 10) + 512, 128);
						for (int k = 0; k < 20; k++) {
							int x = random.nextInt(centralCluster.radius << 1) - centralCluster.radius + centralCluster.centerX;
							int y = random.nextInt(centralCluster.radius << 1) - centralCluster.radius + centralCluster.centerY;
							tempPlacement = new Placement(x, y, true);
							centralCluster.placements.addElement(tempPlacement);
						}
						for (Placement centralPlace : (Vector<Placement>) centralCluster.placements) {
						layer1.layers.add(new TerrainLayer(baseRockBuffer,centralPlace));
						drawStamp (new TerrainLayer(baseAlpineBiome,centralPlace), g2dTile);
						}
						for (Placement centralPlace : (Vector<Placement>) centralCluster.placements) {
						if (random.nextInt(3) != 0) layer2.layers.add(new TerrainLayer(topRockBuffer,centralPlace));
						}
						} else { // mountains
						// Mountain clusters match the alpine layout but scale each placement by
						// 1.5 and draw no biome stamp.
						centralCluster = new Cluster ((i << 10) + 512, (j << 10) + 512, 128);
						for (int k = 0; k < 20; k++) {
							int x = random.nextInt(centralCluster.radius << 1) - centralCluster.radius + centralCluster.centerX;
							int y = random.nextInt(centralCluster.radius << 1) - centralCluster.radius + centralCluster.centerY;
							tempPlacement = new Placement(x, y, true);
							tempPlacement.scale *= 1.5;
							centralCluster.placements.addElement(tempPlacement);
						}
						for (Placement centralPlace : (Vector<Placement>) centralCluster.placements) {
						layer1.layers.add(new TerrainLayer(baseMonBuffer,centralPlace));
						}
						for (Placement centralPlace : (Vector<Placement>) centralCluster.placements) {
						if (random.nextInt(3) != 0) layer2.layers.add(new TerrainLayer(topMonBuffer,centralPlace));
						}
						}
						
						break;
					case 0:
						if (terrainProps.biomes == 1 || terrainProps.biomes == 2) {
							// Burned-forest biome stamps appear only for biomes 1 or 2. amount is
							// 1..burnCount, and for biomes 2 it is replaced by
							// 5..burnCountHeavy+4.
							int amount = random.nextInt(MapSettings.burnCount) + 1;
							if (terrainProps.biomes ==2) amount = random.nextInt(MapSettings.burnCountHeavy) + 5;
							
							 for (int k = 0; k < amount; k++) {
								 // The random point lies in the middle half of the cell, and
								 // subtracting half the width centers the unscaled stamp there.
								 // drawStamp scales after translating, so the 1.2 factor enlarges
								 // the stamp down and to the right from its corner.
								 tempPlacement =  new Placement((i << 10) + random.nextInt(512) + 256 - buringBiome.getWidth() / 2,
								 (j << 10) + random.nextInt(512) + 256 - buringBiome.getWidth() / 2,true);
								 tempPlacement.scale *= 1.2;
								 drawStamp (new TerrainLayer(buringBiome, tempPlacement), g2dTile);
							 }
						
						}
					break;
				}

			}
		}
		
		
		// craters
		if (terrainProps.biomes == 1 || terrainProps.biomes == 2) {
							

			 // amount is areaFactor·craterCount plus a random part below
			 // areaFactor·(craterCount/2); areaFactor 2 with craterCount 10 gives 20..29. The
			 // nextInt bound must be positive, so the heavy or normal crater count must be at
			 // least 2.
			 int amount = random.nextInt(terrainProps.areaFactor * (MapSettings.craterCount / 2)) + terrainProps.areaFactor * MapSettings.craterCount;
			 			       if (terrainProps.biomes ==2)  amount = random.nextInt(terrainProps.areaFactor * (MapSettings.craterCountHeavy / 2)) + terrainProps.areaFactor * MapSettings.craterCountHeavy;

		for (int i = 0; i < amount; i++) {

		tempPlacement =  new Placement(random.nextInt(terrainProps.mapSize) - craterPlusM.getWidth() / 2,
		random.nextInt(terrainProps.mapSize) - craterPlusM.getWidth() / 2, true);
		
		// The height stamp goes to layer2 so it is drawn over the base plates, while the biome
		// stamp with the same placement is drawn immediately.
		tempPlacement.scale *= 1.5f;
		layer2.layers.add(new TerrainLayer(craterPlusM, tempPlacement, 1.0, 1f));
		drawStamp (new TerrainLayer(craterBiome,tempPlacement), g2dTile);
		}
		}
		
		
		// noise plates
		centralCluster = new Cluster (terrainProps.mapSize / 2, terrainProps.mapSize / 2, terrainProps.mapSize / 2);
		
		// There are 40 noise stamps per sector. For example, mapFactor 4 gives 640 stamps spread
		// over the whole map.
		for (int k = 0; k < 40 * terrainProps.mapFactor * terrainProps.mapFactor; k++) {
			// The center and the radius are both mapSize/2, so x and y span 0..mapSize-1, the
			// whole map.
			int x = random.nextInt(centralCluster.radius << 1) - centralCluster.radius + centralCluster.centerX;
			int y = random.nextInt(centralCluster.radius << 1) - centralCluster.radius + centralCluster.centerY;
			tempPlacement = new Placement(x, y, true);
			centralCluster.placements.addElement(tempPlacement);
		}
		for (Placement centralPlace : (Vector<Placement>) centralCluster.placements) {
		tempPlate.layers.add(new TerrainLayer(roughTerrainNegRel,centralPlace,3.0,0.3f));
		}
		
		
		// There is one perturbation tile per 512-pixel square; mapSize 4096 gives 8 by 8 = 64
		// tiles. Any remainder of mapSize beyond a multiple of 512 gets no tile.
		int gridHeightSize = terrainProps.mapSize / 512;
		for (int i = 0; i < gridHeightSize; i++) {
			for (int j = 0; j < gridHeightSize; j++) {
				tempPlate.layers.add(new TerrainLayer(pertubationRel,new Placement(i*512,j*512,false), 1.0, 0.04f));
			}
		}
		
		
		// Each later group composites over the earlier ones, so the order base, top, noise decides
		// which stamps show through.
		drawPlates(layer1, g2d); //base
		drawPlates(layer2, g2d); //top
		if (terrainProps.noiseEnabled) {
			drawPlates(tempPlate, g2d); //perturbation
		}
		
		// deep cracks
		if (terrainProps.cracks) {
			// The count follows the crater formula with crackCount. Cracks and rivers are drawn
			// after all plates, so only later river stamps can cover them.
			int amount = random.nextInt(terrainProps.areaFactor * (MapSettings.crackCount / 2)) + terrainProps.areaFactor * MapSettings.crackCount;
			 for (int k = 0; k < amount; k++) {
			 tempPlacement = new Placement(random.nextInt(terrainProps.mapSize) - craterDeepM.getWidth() / 2,
			random.nextInt(terrainProps.mapSize) - craterDeepM.getWidth() / 2,true);
			 drawStamp (new TerrainLayer(craterDeepM, tempPlacement, 1.0, 1f), g2d); 
			 }
		}
		 
		 // rivers
		 if (terrainProps.rivers > 0) {
			 
			 
		 // min and max both scale riverBase by rivers, with max taking 0.8 of the base. The count
		 // is areaFactor·min plus a random part below areaFactor·max; riverBase 5, rivers 2 and
		 // areaFactor 1 give min 10, max 8 and amount 10..17.
		 int min = (int)(MapSettings.riverBase * terrainProps.rivers);
		 int max = (int)((MapSettings.riverBase *0.8f) * terrainProps.rivers);
		 int amount = random.nextInt(terrainProps.areaFactor * max) + terrainProps.areaFactor * min;
		 for (int k = 0; k < amount; k++) {
		 tempPlacement = new Placement(random.nextInt(terrainProps.mapSize) - riverHole.getWidth() / 2,
		 random.nextInt(terrainProps.mapSize) - riverHole.getWidth() / 2, true);
		 drawStamp (new TerrainLayer(riverHole, tempPlacement,1.2, 1f), g2d); 
		 }
		 }
		 
		 // height array from the height canvas
		int[][] heightMap = ToolImageProcessor.getHeightmap(heightImage);
		// flat terrain
		if (terrainProps.landscapeNone || MapSettings.forceFlatTerrain) {
			// Flat terrain replaces every height that was drawn, but the biome canvas built from
			// the same placements is left as it is.
			for (int i = 0; i < terrainProps.mapSize; i++) {
				for (int j = 0; j < terrainProps.mapSize; j++) {
					heightMap[i][j] = MapSettings.groundLevel + 4;
				}
			}
		}
		
		
		// Of the values above 1, biomes 2 matches no branch and keeps the stamped colors, while 3
		// to 7 give every pixel one fixed color.
		int biomesColr[] = ToolImageProcessor.getIntPixels(biomeImage);
		// biomes > 1 means a single biome everywhere
		if (terrainProps.biomes >1) for (int i = 0; i < terrainProps.mapSize; i++) {
			for (int j = 0; j < terrainProps.mapSize; j++) {
				if (terrainProps.biomes == 3) biomesColr[i * terrainProps.mapSize+j] = 0xff004000;
				else if (terrainProps.biomes == 4) biomesColr[i * terrainProps.mapSize+j] = 0xffffffff;
				else if (terrainProps.biomes == 5) biomesColr[i * terrainProps.mapSize+j] = -0x00001b89;
 				else if (terrainProps.biomes == 6) biomesColr[i * terrainProps.mapSize+j] = -0x0045ff01;
				else if (terrainProps.biomes == 7) biomesColr[i * terrainProps.mapSize+j] = -0x00005800;
		}}
		
		// northSouth 1 adds both bands, 2 only snow and 3 only desert; any other positive value
		// adds neither band but still computes the limits.
		if (terrainProps.northSouth > 0) {
			  // top and bot are row limits: rows above top become desert and rows below bot become
			  // white. For example, mapSize 4096 with a fraction of 0.1 gives top 409 and bot
			  // 3687.
			  int top = (int)(terrainProps.mapSize * MapSettings.desertBandFraction);
			  int bot = terrainProps.mapSize - (int)(terrainProps.mapSize * MapSettings.snowBandFraction);
			  boolean addSnow = false;
			  boolean addDesert = false;
			  if (terrainProps.northSouth == 1 || terrainProps.northSouth ==2) {addSnow = true;}
			  if (terrainProps.northSouth == 1 || terrainProps.northSouth ==3){ addDesert = true;}
			  
			for (int i = 0; i < terrainProps.mapSize; i++) {
			for (int j = 0; j < terrainProps.mapSize; j++) {
				// Pixels of this one color are skipped, so they keep their color even inside a
				// band.
				if (biomesColr[i * terrainProps.mapSize+j] == -0x00005800) continue;
				if (addSnow && i > bot) {biomesColr[i * terrainProps.mapSize+j] = Color.WHITE.getRGB();};
				if (addDesert && i < top) {biomesColr[i * terrainProps.mapSize+j] = -0x00001b89;};
		}}
			  
			  
		// Every 40 columns a blob scaled by 1.5 is stamped onto the biome canvas, jittered by
		// -50..49 in x and placed between bot-124 and bot-25 in y before centering.
		if (addSnow) for (int i = 0; i < terrainProps.mapSize;i+=40) {
			 int randX = i + random.nextInt(100) -50;
			int randY = bot - random.nextInt(100) -25; 
			 drawStamp (new TerrainLayer(snowBlob, new Placement(randX - snowBlob.getWidth()/2,randY -  snowBlob.getWidth()/2, true), 1.5, 1f), g2dTile); 
		}
		if (addDesert) for (int i = 0; i < terrainProps.mapSize;i+=40) {
			 int randX = i + random.nextInt(100) -50;
			// This jitter places desert blobs between top-25 and top+74, extending past the desert
			// band limit toward the map interior.
			int randY = top + random.nextInt(100) -25; 
			 drawStamp (new TerrainLayer(desertBlob, new Placement(randX - desertBlob.getWidth()/2,randY -  desertBlob.getWidth()/2, true), 1.5, 1f), g2dTile); 
		}	  
		  
		  }
		// borderBiome 1 to 5 picks the fill color. Any other positive value fills with 0, which
		// the final color check then replaces with the default color.
		if (terrainProps.borderBiome > 0) {
			  int fillColor = 0x0;
			  if (terrainProps.borderBiome == 1) fillColor = 0xff004000;
			  if (terrainProps.borderBiome == 2) fillColor = -0x00001b89;
			  if (terrainProps.borderBiome == 3) fillColor = Color.WHITE.getRGB();
			  if (terrainProps.borderBiome == 4) fillColor = -0x0045ff01;
			  if (terrainProps.borderBiome == 5) fillColor = -0x00005800;
			  int rad = MapSettings.radiationBorder;
			  int ort = MapSettings.radiationBorder - 10;
			  
			  
			for (int i = 0; i < terrainProps.mapSize; i++) {
			for (int j = 0; j < terrainProps.mapSize; j++) {
				// fill the map border, with a random fringe of 10 pixels on its inner side
				if (!(j > rad && j < terrainProps.mapSize - rad-1 && i >  rad && i < terrainProps.mapSize - rad-1)) 
				{
				// With radiationBorder 100, ort is 90. Columns and rows 0..90 are always filled
				// and 91..100 each get a coin flip, mirrored on the far side, giving a ten-pixel
				// ragged inner edge.
				if (j > ort && j < terrainProps.mapSize - ort-1 && i >  ort && i < terrainProps.mapSize - ort-1) 
				{if (random.nextBoolean()) biomesColr[i * terrainProps.mapSize+j] = fillColor;}
				else
				{biomesColr[i * terrainProps.mapSize+j] = fillColor;}
				}
					
		}}
		}
			
			Console.log("exporting (2/3)");
			
			
			
			// The heights are written back into the canvas the stamps were drawn on, and that
			// canvas is what gets saved.
			ToolImageProcessor.setHeightmap(heightImage, heightMap);
			ToolImageProcessor.saveImage(
					heightImage,
					terrainProps.outputPath + MapSettings.heightmapFile);

			// flip vertically for OpenGL coordinates, replacing unknown biome colors
			BufferedImage biomeImageOpenGL = new BufferedImage(terrainProps.mapSize, terrainProps.mapSize, BufferedImage.TYPE_INT_ARGB);
			int[] newData = ToolImageProcessor.getIntPixels(biomeImageOpenGL);
			// wrongColor counts rejected pixels, and errorPixel keeps only the last one seen, for
			// the log line.
			int wrongColor = 0;
			int errorPixel = 0;
			for (int i = 0; i < terrainProps.mapSize; i++) {
				for (int j = 0; j < terrainProps.mapSize; j++) {
				 int tempBiomePixel= biomesColr[i * terrainProps.mapSize+j];
				 newData[(terrainProps.mapSize - 1 - i) * terrainProps.mapSize + j] = tempBiomePixel;
				 
				 // Five values are accepted: the default color, white (-1) and three others. Any
				 // other value is counted and written as the default color into the flipped output
				 // only, leaving biomesColr unchanged.
				 if (tempBiomePixel != 0xff004000 && 
				 tempBiomePixel != -0x00001b89 && 
				 tempBiomePixel != -1 &&
				 tempBiomePixel != -0x0045ff01 &&
				 tempBiomePixel != -0x00005800) 
				 {
					 wrongColor++;
					 errorPixel = tempBiomePixel;
					 newData[(terrainProps.mapSize - 1 - i) * terrainProps.mapSize + j] = 0xff004000;
				 }
				}
			}
			
			// The channels print as alpha, red, green, blue, and >>> keeps alpha in 0..255 instead
			// of going negative.
			if (wrongColor > 0) Console.log(wrongColor + " wrong biome color pixels , recent col: > " + (errorPixel >>> 24) + " " +  ((errorPixel >> 16) & 0xff) + " " +  ((errorPixel >> 8) & 0xff) + " " + ((errorPixel ) & 0xff));
			
			Console.log("exporting (3/3)");
			ToolImageProcessor.saveImage(biomeImageOpenGL, terrainProps.outputPath + MapSettings.biomesFile);
			
		}

	/**
	 * Stamps are drawn in insertion order, so later stamps in a group composite over earlier ones.
	 */
	private void drawPlates(PlateGroup pg1, Graphics2D target) {
		for (TerrainLayer pgTemp : (Vector<TerrainLayer>) pg1.layers) {
			drawStamp(pgTemp, target);
		}
	}

	private static void drawStamp(TerrainLayer t, Graphics2D target) {
		
		
		// Graphics2D concatenates transforms, so the image is rotated about its own origin, then
		// scaled, then placed at placement x,y. The saved transform and composite are restored
		// afterwards, so each stamp starts from the state the caller left.
		AffineTransform oldAT = target.getTransform();
		Composite oldAC = target.getComposite();
		
		target.translate(t.placement.x,  t.placement.y);	
		target.scale(t.placement.scale,t.placement.scale);
		target.rotate(t.placement.rotation);
		
		// Without useAlpha, the composite already set on the target is used as it is.
		if (t.useAlpha) target.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, t.alpha));
		target.drawImage(t.image,0,0,null);
		
		target.setComposite(oldAC);
		target.setTransform(oldAT);
		
		
	}
	
	
	/**
	 * Returns a 4·mapFactor square grid. Each cell first gets a random type 0..3, then weighted
	 * numbers of cells are forced to type 3, then 2, 0 and 1. The filled array stops a forced cell
	 * from being overwritten, so a type forced earlier keeps its cell.
	 */
	private PlateGrid createPlateGrid(int weightA, int weightB, int weightC, int weightD)  {
		
		
		PlateGrid  level1 = new PlateGrid();
		level1.cells = new int[4 * settings.mapFactor][4 * settings.mapFactor];

		int[][] filled = new int[4 * settings.mapFactor][4 * settings.mapFactor];
		int grid[][] = level1.cells;
		int weightASum = weightA * settings.areaFactor;
		int weightBSum = weightB * settings.areaFactor;
		int weightCSum =  weightC * settings.areaFactor;
		int weightDSum = weightD * settings.areaFactor;
		// The weights are multiplied by areaFactor, and if their total exceeds 16·areaFactor all
		// forcing is dropped, leaving a purely random grid. For example, areaFactor 2 with weights
		// 4, 4, 4 and 5 gives 34 > 32.
		if (weightASum + weightBSum + weightCSum + weightDSum > 16 * settings.areaFactor) {
			weightASum = 0;
			weightBSum = 0;
			weightCSum = 0;
			weightDSum = 0;
		}
		int planteC[] = new int[4];// biome statistics
		for (int i = 0; i < 4 * settings.mapFactor; i++) {
			for (int j = 0; j < 4 * settings.mapFactor; j++) {
				grid[i][j] = random.nextInt(4);
				planteC[grid[i][j]]++;
			}}
		 // alpine and mountain clusters
		int i,j;
		int temp;

		// Each forced cell keeps trying random positions until it finds an unfilled one. After
		// 10001 misses it gives up on that cell, which stops the loop once the weights outnumber
		// the free cells.
		for (i = 0; i < weightCSum; i++) {
			j = 0;
			while (true) {
				temp = random.nextInt(4* settings.mapFactor);
				int temp2 = random.nextInt(4* settings.mapFactor);
				if (filled[temp][temp2] == 0) {
					grid[temp][temp2] = 3;
					filled[temp][temp2] = 1;

					break;
				} else {
					j++;
					if (j > 10000) break; // not all biomes placed
				}
			}
		}
		// desert and asteroid clusters
		for (i = 0; i < weightDSum; i++) {
			j = 0;
			while (true) {
				temp = random.nextInt(4* settings.mapFactor);
				int temp2 = random.nextInt(4* settings.mapFactor);
				if (filled[temp][temp2] == 0) {
					grid[temp][temp2] = 2;
					filled[temp][temp2] = 1;

					break;
				} else {
					j++;
					if (j > 10000) break; // not all biomes placed
				}
			}

		}

		// default terrain
		for (i = 0; i < weightASum; i++) {
			j = 0;
			while (true) {
				temp = random.nextInt(4* settings.mapFactor);
				int temp2 = random.nextInt(4* settings.mapFactor);
				if (filled[temp][temp2] == 0) {
					grid[temp][temp2] = 0;
					filled[temp][temp2] = 1;

					break;
				} else {
					j++;
					if (j > 10000) break; // not all biomes placed
				}
			}

		}
		// rough terrain clusters
		for (i = 0; i < weightBSum; i++) {
			j = 0;
			while (true) {
				temp = random.nextInt(4* settings.mapFactor);
				int temp2 = random.nextInt(4* settings.mapFactor);
				if (filled[temp][temp2] == 0) {
					grid[temp][temp2] = 1;
					filled[temp][temp2] = 1;

					break;
				} else {
					j++;
					if (j > 10000) break; // not all biomes placed
				}
			}

		}
		return level1;
	}

	
}
