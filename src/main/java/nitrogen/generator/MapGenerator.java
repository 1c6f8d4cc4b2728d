/*
 * Builds a game map from a heightmap image and a prefab list, then writes terrain, mask, prefab,
 * water, spawn and map-info files to the output path. generate runs a fixed sequence: it copies
 * the main .ttw file, loads heights and the optional build mask, places sites (or a test row),
 * connects sites into roads, builds the occupancy map and routes roads, flattens terrain under
 * prefabs, and exports. The placement methods share the placements list, the usedPrefabs set and
 * one Random, so every placed sprite constrains the ones placed after it. buildOccupancy must run
 * before flattenTerrain, which writes into occupancy, and exportMaps needs the water sources that
 * flattenTerrain collects.
 */
package nitrogen.generator;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;

import nitrogen.gui.Console;
import nitrogen.gui.MapSettings;
import nitrogen.gui.PrefabRegistry;
import nitrogen.terraingen.ToolImageProcessor;

/**
 * Holds all state for one generate call in fields; every other method is private and relies on
 * generate having set settings, terrain, prefabs and random first.
 */
public final class  MapGenerator {
	
	
	/**
	 * Created unseeded in generate, so two runs with the same settings give different maps.
	 */
	private Random random;	
	
	/**
	 * Prefabs already chosen by pickPrefab; shared across all groups, so repeats are discouraged
	 * map-wide rather than per group.
	 */
	private HashSet usedPrefabs = new HashSet();
	/**
	 * Filled by PrefabRegistry.loadPrefabs; pickPrefab draws from it and hasPrefabType searches
	 * its tags.
	 */
	private Vector prefabs;
	/**
	 * Every placed Sprite in placement order; later isPlaceable checks test against it, and the
	 * occupancy, flattening and export passes walk it.
	 */
	private Vector placements;
	
	/**
	 * Next group id; each placed group (town, farm, trader, feature and so on) takes one value.
	 */
	private int groupCounter=0;
	private MapSettings settings;
	/**
	 * Owns heights indexed [y][x] and gridHeights with one float per 16x16 cell, which the road
	 * passes read and write.
	 */
	private Terrain terrain;
	
	private boolean[][] buildableMask = null; // loaded when the build mask is enabled
	private PrefabCache prefabCache = null;

	
	/**
	 * townSites and smallTownSites steer later placement; allSites holds every site that
	 * connectSites may join by road.
	 */
	private Vector townSites = new Vector();
	private Vector smallTownSites = new Vector();
	private Vector allSites = new Vector();
	
	/**
	 * Roads made by connectSites, each from a start site to an end site; routed and painted in
	 * buildOccupancy.
	 */
	private Vector roads = new Vector();
	
	/** representing occupied pixels */
	private int[][] occupancy;

	// used during occupancy calculation:
	private int wallThickness;
	/**
	 * These margins are copied from MapSettings at the start of buildOccupancy and used only
	 * there.
	 */
	private int borderMargin;
	private int fenceWidth;
	private int outerMargin;

	/**
	 * Grid points whose averaged height is below waterLevel; filled by flattenTerrain and read by
	 * the preview and water export.
	 */
	private Vector waterSources;

	
	/**
	 * Returns a point with x and y each in [edgeMargin, mapSize - edgeMargin). With the build mask
	 * on it redraws until buildableMask is true at the point, with no try limit. Example: mapSize
	 * 4096 and edgeMargin 100 give nextInt(3896) + 100, so 100..3995.
	 */
	private int[] randomPoint()
	{
		// this function supports the getting only builtoceanmask points flag
		
		if (!settings.useBuildMask)
		{
			// this will NOT get prefabs near the edge
			// to prevent them from hanging over	
				
			int x = random.nextInt(settings.mapSize-MapSettings.edgeMargin*2) + MapSettings.edgeMargin; 
			int y = random.nextInt(settings.mapSize-MapSettings.edgeMargin*2) + MapSettings.edgeMargin;				

			return new int[]{ x, y };
		}
		else
		{
			// Same draw as above, kept only on buildable cells; buildableMask must have been
			// loaded in generate.
			while (true)
			{
				// this will NOT get prefabs near the edge
				// to prevent them from hanging over	
					
				int x = random.nextInt(settings.mapSize-MapSettings.edgeMargin*2) + MapSettings.edgeMargin; 
				int y = random.nextInt(settings.mapSize-MapSettings.edgeMargin*2) + MapSettings.edgeMargin;				

				// only allow random points on locations where the buildoceanmask is true (ie not in the ocean)
				// as a result *some* prefabs will not end up in the ocean
				
				if (buildableMask[x][y])
					return new int[]{ x, y };
			}			
		}
		
	}
	
	
	/** 
	 * \returns random point away from other towns. It tries at finite number of guesses, and if failed to find empty place it decreases the distance
	 * \return will never return null
	 */
	private int[] randomPointAway(Vector sitesA, Vector sitesB, double minDist)
	{		
		// pick one 2048 chunk to search in
		int chunkX = random.nextInt(settings.mapSize/2048);
		// One random 2048-pixel chunk per axis; every candidate comes from that chunk.
		// Random.nextInt needs a positive bound, so mapSize must be at least 2048. Example:
		// mapSize 8192 gives chunk indexes 0..3.
		int chunkY = random.nextInt(settings.mapSize/2048);

		// With no sites yet, any point inset by edgeMargin + 100 is returned without a distance
		// test.
		if (sitesA.size()==0 && sitesB.size()==0)
			return new int[] { random.nextInt(settings.mapSize-(MapSettings.edgeMargin+100)*2) + (MapSettings.edgeMargin+100), random.nextInt(settings.mapSize-(MapSettings.edgeMargin+100)*2) + (MapSettings.edgeMargin+100) };
				 
		// Counts only candidates inside the inner margin; draws in the edge band are dropped
		// without counting.
		int tries = 0;
		while (true) {					
			int sizex = 2048;
			int sizey = 2048;

			// Candidate inside the chosen chunk: x runs from chunkX*2048 to chunkX*2048 + 2047.
			int x = random.nextInt(sizex) + chunkX*2048;
			int y = random.nextInt(sizey) + chunkY*2048;

			// this will NOT get prefabs near the edge
			// to prevent them from hanging over
			if (x > MapSettings.edgeMargin+300 && y > MapSettings.edgeMargin+300 && 
				x < settings.mapSize-MapSettings.edgeMargin-300 && y < settings.mapSize-MapSettings.edgeMargin-300)
			{
				// True when the candidate is closer than minDist to any site in either list.
				boolean inDistance = false;						

				for (Site site : (Vector<Site>)sitesA)
				{
					int dx = site.x - x;
					int dy = site.y - y;
					if (Math.sqrt(dx*dx + dy*dy) < minDist)	{ 
						inDistance = true;
						break;
					}
				}

				for (Site site : (Vector<Site>)sitesB)
				{
					int dx = site.x - x;
					int dy = site.y - y;
					if (Math.sqrt(dx*dx + dy*dy) < minDist)	{ 
						inDistance = true;
						break;
					}
				}

				// Every 101 counted candidates the rule relaxes: if the last candidate was too
				// close, minDist drops by 20, and once it is 20 or less the current candidate is
				// returned as is. Example: from 700 it takes 34 drops to reach 20, so at most 34 ×
				// 101 = 3434 counted candidates.
				if (++tries > 100) {
					tries = 0;
					
					if (inDistance) {
						minDist -= 20;
					}
					if (minDist <= 20)
						return new int[] { x, y };
	 
				}

				// A candidate clear of every site ends the search at once.
				if (!inDistance)	{ 
					return new int[] { x, y };
				}
			}
			
			
		}					
	}	
	

	/** 
	 * \returns random point within a ring around other towns. It tries at finite number of guesses, and if failed to find a place it widens the ring
	 * \return will never return null
	 */
	private int[] randomPointBetween(Vector sitesA, Vector sitesB, double minDistX)
	{		
		// Accepted points lie strictly between minDistX and maxDistX from at least one site, a
		// ring 200 pixels wide at first.
		double maxDistX = minDistX + 200;
		
		// With no sites yet, any point inset by edgeMargin + 100 is returned.
		if (sitesA.size()==0 && sitesB.size()==0)
			return new int[] { random.nextInt(settings.mapSize-(MapSettings.edgeMargin+100)*2) + (MapSettings.edgeMargin+100), random.nextInt(settings.mapSize-(MapSettings.edgeMargin+100)*2) + (MapSettings.edgeMargin+100) };
				 
		int tries = 0;
		while (true) {					
			// Candidates come from the whole map inset by edgeMargin + 100, not from one chunk.
			int x = random.nextInt(settings.mapSize-(MapSettings.edgeMargin+100)*2) + (MapSettings.edgeMargin+100);
			int y = random.nextInt(settings.mapSize-(MapSettings.edgeMargin+100)*2) + (MapSettings.edgeMargin+100);

			boolean inDistance = false;						

			// can not be beyond maxdist
			for (Site site : (Vector<Site>)sitesA)
			{
				int dx = site.x - x;
				int dy = site.y - y;

				double dist = Math.sqrt(dx*dx + dy*dy);
				
				// One site within the ring is enough; other sites are not tested for being too
				// close.
				if (dist < maxDistX && dist > minDistX)	{ 
					inDistance = true;
					break;
				}
			}

			for (Site site : (Vector<Site>)sitesB)
			{
				int dx = site.x - x;
				int dy = site.y - y;
					
				double dist = Math.sqrt(dx*dx + dy*dy);
				
				if (dist < maxDistX && dist > minDistX)	{ 
					inDistance = true;
					break;
				}
			}

			// Every 2001 draws, if the last draw missed the ring, the outer radius grows by 10;
			// once maxDistX passes mapSize the current draw is returned even if it missed.
			// Example: minDistX 200 starts the ring at 200..400, and passing mapSize 4096 takes
			// 370 widenings.
			if (++tries > 2000) {
				tries = 0;
				
				if (!inDistance) {
					maxDistX += 10;
				}
				
				if (maxDistX > settings.mapSize)
					return new int[] { x, y };
			}

			if (inDistance)	{ 
				return new int[] { x, y };
			}
			
		}					
	}	
	
	
	/** Copy the heightmap, load the terrain, add POI's and roads and export the maps to disk */
	public final void generate(MapSettings settings) throws IOException
	{
		// Stored first because randomPoint, placeTemplate and the other helpers read this field.
		this.settings = settings;
		
		
		// .ttw heightmap
		{
			// Copies the main .ttw file byte for byte into the output folder as main.ttw before
			// any generation.
			String hmfilename = MapSettings.mainTtwPath;
			String hmMainFilename = settings.outputPath+"main.ttw";
			
			FileInputStream hmfs = new FileInputStream(hmfilename);
			byte[] hmData = new byte[hmfs.available()];
			hmfs.read(hmData);
			hmfs.close();
			
			FileOutputStream fos = new FileOutputStream(hmMainFilename);
			fos.write(hmData);
			fos.close();			
		}
		
		
		
		// Terrain is created before the heightmap is read; its heights are filled below.
		terrain = new Terrain(settings);
		prefabs = PrefabRegistry.loadPrefabs();
		placements = new Vector();
		
		groupCounter = 0;
		// groupCounter restarts at 0 and a fresh unseeded Random is made on each call.
		random = new Random();
	
		// check if systems are in list of prefabs, if not just print warning
		hasPrefabType("citycenter", false);
		hasPrefabType("downtown", false);
		hasPrefabType("houses", false);
		hasPrefabType("smalltown", false);
		hasPrefabType("industrial", false);
		hasPrefabType("trader", false);
		hasPrefabType("alone", false);
		hasPrefabType("mountain", false);
		hasPrefabType("farm", false);
		hasPrefabType("hillbillytrailer", false);
		hasPrefabType("hillbillyjunk", false);
		hasPrefabType("oldwest", false);
		hasPrefabType("carlot", false);
		

		// load the heightmap image into the terrain
		terrain.heightmapPath = settings.outputPath+MapSettings.heightmapFile;
		// The heightmap is read from the output path as 3-byte BGR, and its raw byte buffer is
		// decoded into terrain.heights.
		BufferedImage image = ToolImageProcessor.readImage(terrain.heightmapPath, BufferedImage.TYPE_3BYTE_BGR);
		byte[] data = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
		// The image must be exactly mapSize pixels square; any other size aborts generation with a
		// RuntimeException naming the file and its dimensions.
		if (image.getWidth() != terrain.settings.mapSize || image.getHeight() != terrain.settings.mapSize)
			throw new RuntimeException("HM image wrong dimensions !"+terrain.heightmapPath+" "+image.getWidth()+" "+image.getHeight());
		terrain.heights = Terrain.decodeHeights(data, 3, 1, terrain.settings.mapSize, terrain.settings.mapSize, 255.0f);
		terrain.loaded = true;
		terrain.marked = new boolean[terrain.settings.mapSize][terrain.settings.mapSize];
		// One cell per 16 pixels on each axis; applyRoadHeights treats 0 or less as unset, so
		// every cell starts unset.
		terrain.gridHeights = new float[terrain.settings.mapSize / 16][terrain.settings.mapSize / 16];

		// With the build mask on, the prefab cache supplies both buildableMask and the preset town
		// and small-town positions that placeSites consumes.
		if (settings.useBuildMask)
		{			
			// The mask file is read from resources under the working directory, or from the output
			// path when importing is enabled.
			String workdir = System.getProperty("user.dir")+"/resources/";
			if (MapSettings.importEnabled)
				workdir = settings.outputPath;
			
			this.prefabCache = terrain.loadPrefabCache(workdir+MapSettings.maskFile);
			this.buildableMask = prefabCache.mask;
		}
		
				
		// The test scenario lays out every prefab in rows; connectSites is not run, so no roads
		// are added and buildOccupancy routes none.
		if (MapSettings.secondScenario)
		{
			placeTestLayout();
		}
		else
		{
			placeSites();
			connectSites();
		}
		

		// buildOccupancy allocates occupancy and routes roads on unflattened heights;
		// flattenTerrain then writes prefab footprints over it; exportMaps reads occupancy and
		// waterSources.
		buildOccupancy();
		flattenTerrain();
						
			
		// exportMaps clears terrain.heights, so nothing after it may read them.
		exportMaps();			
	}



	/** Place all prefabs in row for test purposes */
	private void placeTestLayout()
	{
		// Prefabs start at (500, 500) with a 4-pixel gap between them.
		final int departure = 500;
		final int gap = 4;
				
		int posX = departure;
		int posY = departure;
		
		int rowy = 1;
		
		// Each prefab is placed once, in list order, regardless of its tags.
		for (int i=0; i<prefabs.size(); i++)
		{
			Prefab prefab = (Prefab)prefabs.get(i);
			Sprite sprite = new Sprite(prefab, 1);			
			sprite.groundHeight = 4 + MapSettings.groundLevel;
			sprite.bordered = true;
			
			// The boolean from isPlaceable is not used; the sprite is added to placements whatever
			// it returns.
			sprite.isPlaceable(posX+sprite.halfSize, posY+sprite.halfSize,sprite.prefab.rotation, placements, settings, MapSettings.prefabSpacing, buildableMask);
			
			placements.add(sprite);
			
			// A step is the larger of width and height. Example: a 40×60 prefab at x 500 moves the
			// next one to 564.
			int s = Math.max(sprite.prefab.width,sprite.prefab.height);
			posX+=s+gap;
			if (s>rowy) rowy=s;
			// At x 3500 the row wraps: x returns to 500 and y advances by the tallest step in the
			// row plus the gap.
			if (posX >= 3500) {
				posX = departure;
				posY+=rowy + gap;
				rowy=1;
			}
		}

	}
	
	
	/** Place towns, small towns, traders and the other POI groups */
	private void placeSites()
	{
		// town clusters
		for (int i=0; i<settings.cityCount; i++) 
		{
			// Each town position comes from the cached town positions when available, otherwise
			// from random draws tested with checkSite; it is then tested against towns already
			// placed.
			int posX;
			int posY;
			Site site;
			
			// Counts distance checks across retries of this town; after 100 the distance rule is
			// dropped.
			int attempts = 0;
			
			loop:
			while (true)
			{
				posX = 0;
				posY = 0; 
				
				int tries = 0;
				
				boolean first = false;
				// Cached positions are taken in order and removed even when the distance test then
				// rejects them, so a retry takes the next one; cached positions skip checkSite.
				if (settings.useBuildMask)
				{
					PathNode pos = prefabCache.townPositions.size() == 0 ? null : (PathNode)prefabCache.townPositions.remove(0);
					if (pos != null)
					{
						first = true;
						posX = pos.x;
						posY = pos.y;
					}
				}

				if (!first)
				{
					// A draw is kept as soon as checkSite returns true; the 302nd draw is kept
					// whatever checkSite returns.
					while (true) {				
						int[] xy = randomPoint();
						posX = xy[0]; posY = xy[1];
						

						// reject unlucky sites
						boolean rejectSite = terrain.checkSite(posX, posY, MapSettings.townCheckStep, MapSettings.townCheckRadius, MapSettings.townCheckTolerance, MapSettings.edgeMargin);
						
						if (tries++ > 300)
							rejectSite = true;
						
						if (rejectSite == true)
							break;
					}
				}

				// keep towns apart from each other, giving up after 100 retries
				boolean tooClose = false;
				// The nearest town must be at least townMinDistance away. Example: towns at
				// (1000,1000) and (3000,1000) and a draw at (1300,1400) give a nearest distance of
				// 500; with townMinDistance 800 the town is retried.
				double minDist = MapSettings.townMinDistance;
				if (attempts < 100 && townSites.size() > 0)
				{												
					double minDistance = 10000000;
					for (Site townSite : (Vector<Site>)townSites)
					{
						int dx = townSite.x - posX;
						int dy = townSite.y - posY;
						double distance = Math.sqrt(dx*dx + dy*dy);	
						if (distance < minDistance)						
							minDistance = distance;
						
					}
					if (minDistance < minDist)
						tooClose = true;
							
					attempts++;
				}

				site = new Site(posX, posY, 0,0);
				
				if (tooClose)
					continue loop;

				break;
			}
			
			// Town sites go into allSites too, so they can be road endpoints.
			townSites.add(site);
			allSites.add(site);
		} // for 
		
		
				
		// towns
		for (Site site : (Vector<Site>)townSites)
		{
			// Each town is one group: all templates below share groupId and placedPrefabs, and
			// applyGroup receives the whole set after the last template.
			final int groupId = groupCounter++;
			final Vector placedPrefabs = new Vector();
			
			int posX = site.x;					
			int posY = site.y;
					
			
			// All town templates grow from the same center and use the grid; counts add a random
			// extra to the setting, 0..3 for citycenter and 0..5 for downtown.
			placeTemplate(random.nextInt(4)+settings.cityCenterCount, posX, posY, "citycenter", groupId, placedPrefabs, true, false, false, true);
			placeTemplate(random.nextInt(6)+settings.downtownCount, posX, posY, "downtown", groupId, placedPrefabs, true, false, false, true);
			if (settings.cityCarLotCount > 0)
				placeTemplate(settings.cityCarLotCount, posX, posY, "carlot", groupId, placedPrefabs, true, false, false, true);  // takes into acct grid too						
			// Houses are placed twice: first bordered with the configured count plus 0..3, then
			// fenced with 5..8 more.
			placeTemplate(random.nextInt(4)+settings.cityHouseCount, posX, posY, "houses", groupId, placedPrefabs, false, true, false, true);
			placeTemplate(random.nextInt(4)+5, posX, posY, "houses", groupId, placedPrefabs, false, false, true, true);
			placeTemplate(random.nextInt(4)+settings.cityIndustrialCount, posX, posY, "industrial", groupId, placedPrefabs, true, false, false, true);
						
			terrain.applyGroup(placedPrefabs);			
			
		}
		
						
			
		// small towns			
		for (int i=0; i<settings.townCount; i++) 
		{
			final int groupId = groupCounter++;
			final Vector placedPrefabs = new Vector();
			
			int posX = 0;
			int posY = 0;

			boolean first = false;
			// Cached small-town positions are used first and removed as taken; the random search
			// below runs only when none are left.
			if (settings.useBuildMask)
			{
				PathNode pos = prefabCache.smallTownPositions.size() == 0 ? null : (PathNode)prefabCache.smallTownPositions.remove(0);
				if (pos != null)						
				{
					first = true;
					posX = pos.x;
					posY = pos.y;
				}
			}

			if (!first)
			{						
				int tries = 0;
				boolean rejectSite = false;
				while (true) {					
					int[] xy = randomPoint();
					posX = xy[0]; posY = xy[1];

					// not too close to a town
					boolean tooClose = false;
					// The spacing test is a square, not a circle: a draw is too close when both
					// |dx| and |dy| are under smallTownSpacing. Example: with spacing 500, offsets
					// 400 and 450 are too close; 400 and 600 are not.
					for (Site site2 : (Vector<Site>)townSites)
					{
						int dx = Math.abs(posX - site2.x);
						int dy = Math.abs(posY - site2.y);
						if (dx < MapSettings.smallTownSpacing && dy < MapSettings.smallTownSpacing)
						{
							tooClose = true;
							break;
						}
					}
					// Only a draw clear of every town goes to checkSite; a too-close draw leaves
					// rejectSite false and loops.
					if (!tooClose)
					{
						// reject unlucky sites
						rejectSite = terrain.checkSite(posX, posY, MapSettings.smallTownCheckStep, MapSettings.smallTownCheckRadius, MapSettings.smallTownCheckTolerance, MapSettings.edgeMargin);
					}
					
					// The 202nd draw is kept whatever the tests gave, even if it lies near a town.
					if (tries++>200) rejectSite = true;

					if (rejectSite == true)
						break;
				}

			
			} // first

			// Unlike towns, small towns have no minimum distance to each other.
			Site site = new Site(posX, posY, 0,0);
			smallTownSites.add(site);
			allSites.add(site);

			// Only the smalltown and carlot templates use the grid here; the houses and industrial
			// calls pass false.
			placeTemplate(random.nextInt(4)+settings.smallTownPrefabCount, posX, posY, "smalltown", groupId, placedPrefabs, true, false, false, true);								
			if (settings.townCarLotCount > 0)
				placeTemplate(settings.townCarLotCount, posX, posY, "carlot", groupId, placedPrefabs, true, false, false, true);
			placeTemplate(random.nextInt(2)+settings.townHouseCount, posX, posY, "houses", groupId, placedPrefabs, false, true, false, false);
			placeTemplate(random.nextInt(2)+4, posX, posY, "houses", groupId, placedPrefabs, false, false, true, false);
			placeTemplate(random.nextInt(2)+settings.townIndustrialCount, posX, posY, "industrial", groupId, placedPrefabs, true, false, false, false);
								
			terrain.applyGroup(placedPrefabs);
		} // small towns
		
		
		// With tradersLocation 2, anchors list every town and then every small town, in placement
		// order.
		Vector anchorPoints = new Vector();
		
		// for traders
		if (settings.tradersLocation == 2) {
			for (Site site : (Vector<Site>)townSites)
			{
				anchorPoints.add(new Point(site.x,site.y));
			}
			for (Site site : (Vector<Site>)smallTownSites)
			{
				anchorPoints.add(new Point(site.x,site.y));
			}
		}
		
		
		// traders
		for (int i=0; i<settings.traderCount; i++) 
		{
			final int groupId = groupCounter++;
			final Vector placedPrefabs = new Vector();
			
			// Set to 1 only when this draw used an anchor, so the anchor can be removed after a
			// successful check.
			int usedAnchor = 0;
			int posX = 0;
			int posY = 0;

			int tries = 0;
			while (true) {
				// This draw is used unchanged only when tradersLocation is neither 1 nor 2.
				int[] xy = randomPoint();
				posX = xy[0]; posY = xy[1];


				// rand away
				if (settings.tradersLocation == 1)
				{
					// Mode 1 replaces the draw with a point at least 700 pixels from every town
					// and small town, relaxed as randomPointAway allows.
					int[] ab = randomPointAway(townSites, smallTownSites, 700); // minDistX
					posX = ab[0]; posY = ab[1];
				}
				
				if (settings.tradersLocation == 2)
				{
					if (anchorPoints.size() > 0)
					{							
						// around the first remaining town
						Point pt;												
						// Mode 2 uses the first anchor still in the list; once all are used it
						// falls back to a ring 200 to 400 pixels from some site.
						pt = (Point)anchorPoints.get(0);
						
						
						// Offsets run from -600 to 599 on each axis around the anchor.
						posX = pt.x + random.nextInt(1200) - 600;  
						posY = pt.y + random.nextInt(1200) - 600;
						usedAnchor = 1;
					}
					else
					{
						// rand between sites
						int[] ab = randomPointBetween(townSites, smallTownSites, 200);
						posX = ab[0]; posY = ab[1];
					}
				
				}


				boolean rejectSite = terrain.checkSite(posX, posY, MapSettings.outpostCheckStep, MapSettings.outpostCheckRadius, MapSettings.outpostCheckTolerance, MapSettings.edgeMargin);
				
				// An anchor is removed only when checkSite accepts a draw near it; the forced exit
				// after 200 tries comes later, so a forced site leaves its anchor for the next
				// trader.
				if (rejectSite == true && usedAnchor == 1)
				{
					anchorPoints.remove(0);
				}

				usedAnchor = 0;								
				
				if (tries++>200) rejectSite = true;
				if (rejectSite == true) break;					
			}
			
			
			// A trader group is a single fenced prefab placed off the grid.
			placeTemplate(1, posX, posY, "trader", groupId, placedPrefabs, false, false, true, false);
						
			terrain.applyGroup(placedPrefabs);
			if (placedPrefabs.size() > 0) {
				Sprite sprite = (Sprite)placedPrefabs.get(0);
				// posX and posY are the sprite center, so this endpoint sits 4 pixels past the
				// corner at the larger x and y. Example: center (1000, 2000) with half sizes 30
				// and 20 gives (1034, 2024).
				Site site = new Site(sprite.posX+sprite.halfWidth+4,sprite.posY+sprite.halfHeight+4,0,0);
				allSites.add(site);
			}						
			
		}				
		
		// farms			
		for (int i=0; i<settings.farmCount; i++) 
		{
			final int groupId = groupCounter++;
			final Vector placedPrefabs = new Vector();
			
			int posX;
			int posY;
			int tries = 0;
			// Farms, like the rural groups below, use the rural checkSite parameters and keep the
			// 102nd draw regardless.
			while (true) {					
				int[] xy = randomPoint();
				posX = xy[0]; 
				posY = xy[1];



				// reject unlucky sites
				boolean rejectSite = terrain.checkSite(posX, posY, MapSettings.ruralCheckStep, MapSettings.ruralCheckRadius, MapSettings.ruralCheckTolerance, MapSettings.edgeMargin);
				
				if (tries++ > 100)
					rejectSite = true;

				if (rejectSite == true)
					break;
			}
			
			// 5 to 8 farm prefabs with no wall, border, fence or grid.
			placeTemplate(random.nextInt(4)+5, posX, posY, "farm", groupId, placedPrefabs, false, false, false, false);
			
			terrain.applyGroup(placedPrefabs);
			if (placedPrefabs.size() > 0) {
				Sprite sprite = (Sprite)placedPrefabs.get(0);
				// The road endpoint is 25 pixels past the first prefab's corner on both axes,
				// using halfSize rather than separate half width and height.
				Site site = new Site(sprite.posX+sprite.halfSize+25,sprite.posY+sprite.halfSize+25,0,0);
				allSites.add(site);
				site.rural = true;
			}						
			
		}
		
										
		

		// custom towns
		String id = null;
		// farm and earlyBreak2 live outside the loop and are only ever set true; since the ids run
		// in order, ii 0–3 use neither, 4–7 are farm only, and 8–11 are both.
		boolean earlyBreak2 = false;
		boolean farm = false;
		
		int size = 1;
		
		boolean customSuccess = true;
		
			// Twelve optional custom templates, largest first; size matches the id's suffix and is
			// the number of prefabs placed per group.
			for (int ii=0; ii<12; ii++)
			{
				boolean bordered = false;
				boolean fenced = false;
				
				if (ii==0) id = "custom_town_size_15";
				else if (ii==1) id = "custom_town_size_12";
				else if (ii==2) id = "custom_town_size_10";
				else if (ii==3) id = "custom_town_size_8";
				else if (ii==4) id = "custom_settlement_size_10";
				else if (ii==5) id = "custom_settlement_size_8";
				else if (ii==6) id = "custom_settlement_size_5";
				else if (ii==7) id = "custom_settlement_size_3";
				else if (ii==8) id = "custom_outback_size_4";
				else if (ii==9) id = "custom_outback_size_3";
				else if (ii==10) id = "custom_outback_size_2";
				else if (ii==11) id = "custom_outback_size_1";
				
				// Towns (ii 0–3) are bordered, settlements (4–7) fenced, outback ones (8–11)
				// neither.
				if (ii==0) { bordered = true; size = 15; }
				else if (ii==1) { bordered = true; size = 12; }
				else if (ii==2) { bordered = true; size = 10; }
				else if (ii==3) { bordered = true; size = 8; }
				else if (ii==4) { farm = true; fenced = true; size = 10; }
				else if (ii==5) { farm = true; fenced = true; size = 8; }
				else if (ii==6) { farm = true; fenced = true; size = 5; }
				else if (ii==7) { farm = true; fenced = true; size = 3; }
				else if (ii==8) { earlyBreak2= true; farm = true; bordered = false; fenced = false; size = 4; }
				else if (ii==9) { earlyBreak2 = true; farm = true; bordered = false;  fenced = false; size = 3; }						
				else if (ii==10) { earlyBreak2 = true; farm = true; bordered = false;  fenced = false; size = 2; }
				else if (ii==11) { earlyBreak2 = true; farm = true; bordered = false;  fenced = false; size = 1; }
				
				// check if id exists
				customSuccess = hasPrefabType(id, true);
							
				// if not found .. ignore
				if (!customSuccess) 
					continue;
				
				Console.log("gen custom settlements "+id);
				
				// customTownCount groups are made for each custom id that exists in the prefab
				// list.
				for (int i=0; i<settings.customTownCount; i++) 
				{
					final int groupId = groupCounter++;
					final Vector placedPrefabs = new Vector();
											
					int posX;
					int posY;
					int tries = 0;
					while (true) {					
						int[] xy = randomPoint();
						posX = xy[0]; 
						posY = xy[1];
	
						// reject unlucky sites
						boolean rejectSite = terrain.checkSite(posX, posY, MapSettings.ruralCheckStep, MapSettings.ruralCheckRadius, MapSettings.ruralCheckTolerance, MapSettings.edgeMargin);
						
						if (tries++ > 100)
							rejectSite = true;
		
						if (rejectSite == true)
							break;
					}
																								
					// Custom groups never use the grid and are never walled.
					placeTemplate(size, posX, posY, id, groupId, placedPrefabs, false, bordered, fenced, false);
								
					terrain.applyGroup(placedPrefabs);			
					
					if (placedPrefabs.size() > 0) {
						Sprite sprite = (Sprite)placedPrefabs.get(0);
						// The endpoint is 5 pixels past the corner; rural and earlyBreak come from
						// the flags above, and an earlyBreak site makes at most one road.
						Site site = new Site(sprite.posX+sprite.halfSize+5,sprite.posY+sprite.halfSize+5,0,0);
						allSites.add(site);
						site.rural = farm;
						site.earlyBreak = earlyBreak2;
						sprite.flagF=true;
					}						
					
				} // for
			
			} // ii			
		

		// hillbilly camps			
		for (int i=0; i<settings.redneckCount; i++) 
		{
			// Each hillbilly camp is one group: 2 to 4 trailers, then 4 to 7 junk prefabs around
			// the same point.
			final int groupId = groupCounter++;
			final Vector placedPrefabs = new Vector();
			
			int posX;
			int posY;
			int tries = 0;
			while (true) {									
				int[] xy = randomPoint();
				posX = xy[0]; 
				posY = xy[1];

				// reject unlucky sites
				boolean rejectSite = terrain.checkSite(posX, posY, MapSettings.ruralCheckStep, MapSettings.ruralCheckRadius, MapSettings.ruralCheckTolerance, MapSettings.edgeMargin);
				
				if (tries++ > 100)
					rejectSite = true;

				if (rejectSite == true)
					break;
			}
							
			placeTemplate(random.nextInt(3)+2, posX, posY, "hillbillytrailer", groupId, placedPrefabs, false, false, false, false);
			placeTemplate(random.nextInt(4)+4, posX, posY, "hillbillyjunk", groupId, placedPrefabs, false, false, false, false);
			
			terrain.applyGroup(placedPrefabs);			
			
			if (placedPrefabs.size() > 0) {
				Sprite sprite = (Sprite)placedPrefabs.get(0);
				// The endpoint is 25 pixels past the first prefab's corner; the site is rural but
				// not earlyBreak.
				Site site = new Site(sprite.posX+sprite.halfSize+25,sprite.posY+sprite.halfSize+25,0,0);
				allSites.add(site);
				site.rural = true;
			}						
			
		}
		
		
		// old west
		for (int i=0; i<settings.oldTownCount; i++) 
		{
			final int groupId = groupCounter++;
			final Vector placedPrefabs = new Vector();
			
			int posX;
			int posY;
			int tries = 0;
			while (true) {									
				int[] xy = randomPoint();
				posX = xy[0]; 
				posY = xy[1];

				// reject unlucky sites
				boolean rejectSite = terrain.checkSite(posX, posY, MapSettings.ruralCheckStep, MapSettings.ruralCheckRadius, MapSettings.ruralCheckTolerance, MapSettings.edgeMargin);
				
				if (tries++ > 100)
					rejectSite = true;

				if (rejectSite == true)
					break;
			}
							
			// Old west towns get 12 to 19 fenced prefabs and an endpoint 20 pixels past the
			// corner; the site only starts a single road.
			placeTemplate(random.nextInt(8)+12, posX, posY, "oldwest", groupId, placedPrefabs, false, false, true, false);
			
			terrain.applyGroup(placedPrefabs);			
			
			if (placedPrefabs.size() > 0) {
				Sprite sprite = (Sprite)placedPrefabs.get(0);
				Site site = new Site(sprite.posX+sprite.halfSize+20,sprite.posY+sprite.halfSize+20,0,0);
				allSites.add(site);
				site.rural = true;
				site.earlyBreak = true; // early break
			}										
		}
						
		
		
								
		// single houses			
		for (int i=0; i<settings.outbackCount; i++) 
		{
			final int groupId = groupCounter++;
			final Vector placedPrefabs = new Vector();
			
			int posX;
			int posY;
			int tries = 0;
			while (true) {					
				int[] xy = randomPoint();
				posX = xy[0]; 
				posY = xy[1];
						
				// reject unlucky sites
				boolean rejectSite = terrain.checkSite(posX, posY, MapSettings.outpostCheckStep, MapSettings.outpostCheckRadius, MapSettings.outpostCheckTolerance, MapSettings.edgeMargin);
				
				if (tries++ > 100)
					rejectSite = true;

				if (rejectSite == true)
					break;
			}
			
			// 1 to 4 lone prefabs with no enclosure.
			placeTemplate(random.nextInt(4)+1, posX, posY, "alone", groupId, placedPrefabs, false, false, false, false);
									
			terrain.applyGroup(placedPrefabs);
			// The group gets a road with chance 1 in aloneRoadChance, which must be at least 1 for
			// Random.nextInt. Example: 4 gives a 25% chance.
			if (placedPrefabs.size() > 0) 
				if (random.nextInt(settings.aloneRoadChance) == 0) {
				Sprite sprite = (Sprite)placedPrefabs.get(0);
				// The endpoint is exactly at the corner, with no added margin.
				Site site = new Site(sprite.posX+sprite.halfWidth,sprite.posY+sprite.halfHeight,0,0);
				allSites.add(site);
				site.rural = true;
				site.earlyBreak = true; // early break
				sprite.flagF=true;
				}						
			
		}				
		
		
		
		// mountain camps			
		for (int i=0; i<settings.mountainHutCount; i++) 
		{
			final int groupId = groupCounter++;
			final Vector placedPrefabs = new Vector();
			
			int posX;
			int posY;
			int tries = 0;
			while (true) {					
				int[] xy = randomPoint();
				posX = xy[0]; 
				posY = xy[1];
				
				// reject unlucky sites
				boolean rejectSite = terrain.checkSite(posX, posY, MapSettings.mountainCheckStep, MapSettings.mountainCheckRadius, MapSettings.mountainCheckTolerance, MapSettings.edgeMargin);
				
				if (tries++ > 100)
					rejectSite = true;

				if (rejectSite == true)
					break;
			}
			
			// Mountain camps use the mountain checkSite parameters and 1 to 3 prefabs; the road
			// rule matches the outback houses.
			placeTemplate(random.nextInt(3)+1, posX, posY, "mountain", groupId, placedPrefabs, false, false, false, false);
									
			terrain.applyGroup(placedPrefabs);			
			
			if (placedPrefabs.size() > 0) 
				if (random.nextInt(settings.aloneRoadChance) == 0) {
				Sprite sprite = (Sprite)placedPrefabs.get(0);
				Site site = new Site(sprite.posX+sprite.halfWidth,sprite.posY+sprite.halfHeight,0,0);
				allSites.add(site);
				site.rural = true;
				site.earlyBreak = true; // early break
				sprite.flagF=true;
				}						
			
		}				
		
		
									
		// tools, household junk.. ie gardenshed, etc		
		for (int i=0; i<settings.smallLakeCount; i++) 
		{
			final int groupId = groupCounter++;
			final Vector placedPrefabs = new Vector();
			
			int posX;
			int posY;
			int tries = 0;
			while (true) {					
				int[] xy = randomPoint();
				posX = xy[0]; 
				posY = xy[1];
				
				
				// reject unlucky sites
				boolean rejectSite = terrain.checkSite(posX, posY, MapSettings.scatterCheckStep, MapSettings.scatterCheckRadius, MapSettings.scatterCheckTolerance, MapSettings.edgeMargin);
				
				if (tries++ > 500)
					rejectSite = true;

				if (rejectSite == true)
					break;
			}
			
			// Each of these groups holds 4 to 7 sprites from placeScatter, found with the scatter
			// checkSite parameters and kept after at most 502 draws.
			placeScatter(random.nextInt(4)+4, posX, posY, groupId, placedPrefabs);
									
			terrain.applyGroup(placedPrefabs);						
			
		}						
		
		


		// features			
		for (int i=0; i<settings.spawnPointCount; i++) 
		{
			// Feature groups add no site and skip applyGroup; placeFeature adds one sprite to
			// placements.
			final int groupId = groupCounter++;
												
			int posX = 0;
			int posY = 0;
			

			// Draws until the point's height is at least groundLevel - 1, with no try limit.
			while (true) {					
				int[] xy = randomPoint();
				posX = xy[0]; 
				posY = xy[1];
				
				// not below ground level
				int height = terrain.heightAt(posX, posY, 2);
								
				if (height >= MapSettings.groundLevel-1)
					break;				
			}

			
			// Modes 1 to 3 replace the height-checked draw: mode 1 with a point at least 1200 from
			// every town and small town, modes 2 and 3 with a point 300 to 500 from one of them;
			// other modes keep the draw.
			if (settings.playerSpawns == 1)
			{
				int[] ab = randomPointAway(townSites, smallTownSites, 1200); // minDistX			
				posX = ab[0]; posY = ab[1];
			}
						
			if (settings.playerSpawns == 2 || settings.playerSpawns == 3)
			{												
				int[] ab = randomPointBetween(townSites, smallTownSites, 300); // minDistX
				posX = ab[0]; posY = ab[1];
			}					

			
			placeFeature(posX, posY, groupId);								
			
			// Mode 3 places a single feature whatever spawnPointCount is.
			if (settings.playerSpawns == 3)
				break; // only one feature in this mode
			
		}							

		
	}
		
	
	
	/** add road sites + connection graphs */
	private void connectSites()
	{
		// Roads need at least two sites and roads enabled.
		if (allSites.size() <= 1 || settings.roadsEnabled == false)
			return;


		// Each site picks its n nearest other non-earlyBreak sites one at a time, using the
		// checked set to skip those already picked. Example: five sites with roadConnections 2
		// each link to their two nearest.
		final int connections = settings.roadConnections;
		for (Site site : (Vector<Site>)allSites)
		{
			// n never exceeds the number of other sites. Example: roadConnections 4 with 3 sites
			// gives 2.
			int n = Math.min(connections, allSites.size()-1);
			
			// An earlyBreak site makes at most one connection. The search below excludes it as a
			// target, so it only ever starts roads.
			if (site.earlyBreak == true)
				n = 1;
			
			int count = 0;
			// checked is renewed for each site, so picks do not carry over between sites.
			site.checked = new HashSet();
			while (true)
			{
				double closestDist = Double.MAX_VALUE;
				Site closestSite = null;  
				for (Site site2 : (Vector<Site>)allSites)
				{
					if (site!=site2 && site2.earlyBreak == false)
						if (site.checked.contains(site2) == false)
					{
						int dx = site2.x - site.x;
						int dy = site2.y - site.y;
										
						double dist = Math.sqrt(dx*dx + dy*dy);	
						if (dist < closestDist)						
						{
							closestDist = dist;
							closestSite = site2;
						}
					}						
				}
				
				// No candidate is left when fewer than n other sites are non-earlyBreak. For example,
				// with 3 sites of which 2 are earlyBreak, the third site has nothing to pick on its
				// first round: the site keeps the connections it has.
				if (closestSite == null) 
				{
					break;
				}
								
				
				site.checked.add(closestSite); // so it wont compute on the distance again
				
				site.connections.add(closestSite);
				
				count++;
				
						
				if (count >= n)
					break;
			}

		}

		
		// Turns picks into roads. If A picked B and B picked A, only one road is made: the site
		// visited first adds the other to its linked set, and the later one finds itself there and
		// skips. Example: with A before B, the road A→B is made and B's pick of A is skipped.
		for (Site site : (Vector<Site>)allSites)
		{			
			for (Site closestSite : (Vector<Site>)site.connections)
			{
				// connect road, unless already connected from the other side
				if (closestSite.linked.contains(site) == false)
				{
					site.linked.add(closestSite);				
					
					// start is the site that picked and end the picked site; buildOccupancy routes
					// roads grouped by end.
					Road rd = new Road(site.x, site.y, closestSite.x, closestSite.y);
					rd.start = site;
					rd.end = closestSite;
					
					roads.add(rd);
				}				
			}				
						
		}		
		
	}

				
	/** Mark walls and fences around prefabs in the occupancy map, then route the roads */
	private void buildOccupancy()
	{		
		// Codes written here, indexed [x][y]: 0 untouched, 1 a gap in a wall or fence, 2 a wall or
		// border, 3 a fence.
		occupancy = new int[settings.mapSize][settings.mapSize];
		
		this.wallThickness = MapSettings.wallSize;
		this.borderMargin = MapSettings.borderSize;
		this.fenceWidth = MapSettings.fenceSize;  
		this.outerMargin = MapSettings.outerSize;


		
		// Sprites are processed in placement order, so a later sprite can turn an earlier one's
		// fence into its own wall.
		for (Sprite sprite : (Vector<Sprite>)placements)
		{
			// Spawn points get no wall, fence or road raise, but flattenTerrain still marks their
			// footprint.
			if (sprite.spawnPoint)
				continue;
								
			// wall surface
			for (int i=sprite.posX-sprite.halfWidth-borderMargin; i<=sprite.posX+sprite.halfWidth+borderMargin; i++)
				if (sprite.walled)
			for (int j=sprite.posY - sprite.halfHeight-borderMargin; j<=sprite.posY+sprite.halfHeight+borderMargin; j++)
			{
				// Only walled sprites reach here, scanning a box that extends borderMargin beyond
				// the footprint.
				boolean isWall = false;
				
				// Without the grid, north and west get a wallThickness band and south and east a
				// fenceWidth band. Bounds are strict, so a band of thickness t covers t - 1
				// pixels. Example: footprint top 100 and wallThickness 3 give rows 98 and 99.
				if (settings.cityGridEnabled == false)
				{
					if (j < sprite.posY-sprite.halfHeight && j > sprite.posY-sprite.halfHeight-wallThickness) isWall = true; // north
					if (i < sprite.posX-sprite.halfWidth && i > sprite.posX-sprite.halfWidth-wallThickness) isWall = true; // west				
					
					if (j > sprite.posY+sprite.halfHeight && j < sprite.posY+sprite.halfHeight+fenceWidth && i > sprite.posX-sprite.halfWidth-fenceWidth && i < sprite.posX+sprite.halfWidth+fenceWidth) isWall = true; // south				
					if (i > sprite.posX+sprite.halfWidth && i < sprite.posX+sprite.halfWidth+fenceWidth && j > sprite.posY-sprite.halfHeight-fenceWidth && j < sprite.posY+sprite.halfHeight+fenceWidth) isWall = true; // east				
				}
				else
				{
					// with the grid the wall follows the full prefab square, plus the fence
					
					if (j < sprite.posY-sprite.halfSize && j > sprite.posY-sprite.halfSize-wallThickness) isWall = true; // north
					if (i < sprite.posX-sprite.halfSize && i > sprite.posX-sprite.halfSize-wallThickness) isWall = true; // west				
										
					// With the grid the outer wall follows halfSize on north and west, while the
					// fenceWidth bands follow the actual half width and height on all four sides.
					if (j < sprite.posY-sprite.halfHeight && j > sprite.posY-sprite.halfHeight-fenceWidth) isWall = true; // fence north
					if (i < sprite.posX-sprite.halfWidth && i > sprite.posX-sprite.halfWidth-fenceWidth) isWall = true; // fence west
					if (j > sprite.posY+sprite.halfHeight && j<sprite.posY+sprite.halfHeight + fenceWidth && i > sprite.posX-sprite.halfWidth-fenceWidth && i < sprite.posX+sprite.halfWidth+fenceWidth) isWall = true; // south				
					if (i > sprite.posX+sprite.halfWidth && i<sprite.posX+sprite.halfWidth + fenceWidth && j > sprite.posY-sprite.halfHeight-fenceWidth && j < sprite.posY+sprite.halfHeight+fenceWidth) isWall = true; // east				
				}
				
				if (isWall)
				{
					// A cell still at 0 becomes a gap with chance 1 in wallGapChance; a gap is
					// never overwritten, while any other value, including a fence's 3, becomes
					// wall 2.
					if (random.nextInt(MapSettings.wallGapChance) == 0 && occupancy[i][j] == 0)
						occupancy[i][j] = 1;
										
					if (occupancy[i][j] != 1)
							occupancy[i][j] = 2;
						
				}	
			}
			
			
			// This ring runs only for fenced or bordered sprites.
			for (int i=sprite.posX-sprite.halfWidth-outerMargin; i<=sprite.posX+sprite.halfWidth+outerMargin; i++)
				if (sprite.fenced || sprite.bordered)
			for (int j=sprite.posY - sprite.halfHeight-outerMargin; j<=sprite.posY+sprite.halfHeight+outerMargin; j++)
			{
				boolean isWall = false;
				
				
					// The same four fenceWidth bands as in the walled case, scanned over a box
					// extended by outerMargin.
					if (j < sprite.posY-sprite.halfHeight && j > sprite.posY-sprite.halfHeight-fenceWidth) isWall = true; // north
					if (i < sprite.posX-sprite.halfWidth && i > sprite.posX-sprite.halfWidth-fenceWidth) isWall = true; // west				
					
					if (j > sprite.posY+sprite.halfHeight && j < sprite.posY+sprite.halfHeight+fenceWidth && i > sprite.posX-sprite.halfWidth-fenceWidth && i < sprite.posX+sprite.halfWidth+fenceWidth) isWall = true; // south				
					if (i > sprite.posX+sprite.halfWidth && i < sprite.posX+sprite.halfWidth+fenceWidth && j > sprite.posY-sprite.halfHeight-fenceWidth && j < sprite.posY+sprite.halfHeight+fenceWidth) isWall = true; // east				
				
				
				if (isWall)
				{
					// Gaps here use fenceGapChance instead of wallGapChance.
					if (random.nextInt(MapSettings.fenceGapChance) == 0 && occupancy[i][j] == 0)
						occupancy[i][j] = 1;

					// Cells already holding 1 or 2 are left alone, so walls and gaps win over
					// fences. If both flags are set, bordered is tested last and its 2 wins over
					// fenced's 3.
					if (occupancy[i][j] != 1 && occupancy[i][j] != 2)
					{
						if (sprite.fenced)
							occupancy[i][j] = 3;
						if (sprite.bordered)
							occupancy[i][j] = 2;
						
					}	
				}	

							
			}
			
			
			
		}	
		
		if (settings.roadsEnabled == true)
		{
		
		
			// Routing runs only when roads exist; otherwise occupancy keeps just walls and fences.
			if (this.roads.size()>0)
			{											
				// integer heightmap indexed [x][y]
				int hmSize = terrain.settings.mapSize;
				// A transposed integer copy, [x][y] from heights[y][x], so prefab raising changes
				// the routing costs without touching the terrain.
				int[][] heightMap = new int[hmSize][hmSize];
				for (int y=0; y<hmSize; y++)
					for (int x=0; x<hmSize; x++)
						heightMap[x][y] = (int)terrain.heights[y][x];
			
				// The raised box is halfSize + 8 on each side of the center, lifted by 50 plus
				// 0..9 per pixel.
				for (Sprite sprite : (Vector<Sprite>)placements)
				{
					if (sprite.spawnPoint)
						continue;
	
					// raise prefab areas so roads avoid them
					for (int i=sprite.posX-sprite.halfSize-8; i<=sprite.posX+sprite.halfSize+8; i++)
						for (int j=sprite.posY - sprite.halfSize-8; j<=sprite.posY+sprite.halfSize+8; j++)
							heightMap[i][j] += 50 + random.nextInt(10);
				}
	
	
				MapPathfinder pf = new MapPathfinder();
				pf.pixelSize = settings.mapSize;
				// One route cell per 16 pixels; integer division drops any remainder of mapSize.
				int cells = settings.mapSize / 16;
				
				// cost grid sampled at the center of each 16x16 cell
				int[][] costGrid = new int[settings.mapSize / 16][settings.mapSize / 16];
				for (int cx=0; cx<cells; cx++)
					for (int cy=0; cy<cells; cy++)
					{
						// Cell (3, 5) samples pixel (56, 88). The mask test runs last, so an
						// unbuildable low cell costs 10000..10999, not 1000..1999.
						costGrid[cx][cy] = heightMap[(cx<<4)+8][(cy<<4)+8];
						// low ground is expensive to cross
						if (costGrid[cx][cy] < MapSettings.groundLevel - 2)
							costGrid[cx][cy] = 1000 + pf.random.nextInt(1000);
						// outside the build mask even more so
						if (settings.useBuildMask && !buildableMask[(cx<<4)+8][(cy<<4)+8])
							costGrid[cx][cy] = 10000 + pf.random.nextInt(1000);
					}
				// One visited grid is passed to every tracePaths call rather than one per site.
				boolean[][] visited = new boolean[settings.mapSize / 16][settings.mapSize / 16];
				pf.gridSize = cells;
				
				// The first pass only counts sites that end at least one road, for the progress
				// log.
				int index = 1;
				int total = 0;
				for (Site site : (Vector<Site>)allSites)
				{
					Vector siteRoads = new Vector();
					for (Road rd : (Vector<Road>)roads)
						if (rd.end == site)
							siteRoads.add(rd);
					if (siteRoads.size() > 0)
						total++;
				}
				
				// Roads are routed per end site: all roads ending at a site go to tracePaths
				// together with that site's position.
				for (Site site : (Vector<Site>)allSites)
				{
					Vector siteRoads = new Vector();
					for (Road rd : (Vector<Road>)roads)
						if (rd.end == site)
							siteRoads.add(rd);
					if (siteRoads.size() > 0)
					{
						Console.log("("+(index++)+"/"+total+")");
						pf.tracePaths(costGrid, visited, occupancy, siteRoads, site.x, site.y);
					}
				}
				
				// Road heights are stamped into the terrain before the routes are painted into
				// occupancy.
				applyRoadHeights(roads);
				pf.paintRoutes(roads, occupancy, settings, buildableMask);
			}
						
		}
		
	}


	/** Flatten terrain below POIs, mark their footprint and collect water sources for lakes */
	private void flattenTerrain()
	{
		// Levels a square of side 2·halfSize + 2 centered on each sprite to its groundHeight.
		// Example: halfSize 20 at (1000, 2000) sets x 979..1020 and y 1979..2020.
		for (Sprite sprite : (Vector<Sprite>)placements)
		{			
			// Spawnpoints and lake prefabs (fixedSize) keep their terrain.
			if (sprite.spawnPoint || sprite.fixedSize)
				continue;
			
			int width = (sprite.halfSize<<1)+2;
			int height = (sprite.halfSize<<1)+2;

			int posX = sprite.posX - sprite.halfSize - 1;
			int posY = sprite.posY - sprite.halfSize - 1;

			float h = sprite.groundHeight;
			
			for (int i=0; i<height; i++)
				for (int j=0; j<width; j++)
				{
					if (j>=0 && j<terrain.settings.mapSize && i>=0 && i<terrain.settings.mapSize)
					{
						// heights is indexed [y][x].
						terrain.heights[posY+i][posX+j] = h;
					}
				}
			
		}

		// Every sprite footprint, spawn points and fixed-size ones included, becomes 1,
		// overwriting whatever buildOccupancy wrote there.
		for (Sprite sprite : (Vector<Sprite>)placements)
		{
			for (int i=sprite.posX-sprite.halfWidth; i<=sprite.posX+sprite.halfWidth; i++)
				for (int j=sprite.posY - sprite.halfHeight; j<=sprite.posY+sprite.halfHeight; j++)
				{
					occupancy[i][j] = 1;
				}
		}
				
		// Water samples start at 32 and step 64 on each axis, each averaging heights within radius
		// 4. Example: mapSize 4096 gives 64 × 64 samples.
		final int sampleRange = 4;
		
		this.waterSources = new Vector();
				
		for (int x=sampleRange*8; x<settings.mapSize; x+=sampleRange*8*2)
			for (int y=sampleRange*8; y<settings.mapSize; y+=sampleRange*8*2)
			{
				float height = Terrain.areaHeight(terrain.heights, x,y,sampleRange, terrain.settings.mapSize, terrain.settings.mapSize);
				
				// Clamped to 0..255 before truncation, so negative averages count as 0.
				height = Math.max(0,height);
				height = Math.min(255,height);
				int level = (int)height;						
				
				
				// Each sample below waterLevel becomes one water source in map pixel coordinates.
				if (level < MapSettings.waterLevel)
				{
					// place spawner
					waterSources.add(new Point(x,y));
				}
						
			}
		
	}
				
						
	

	
	/** Export the generated maps and XML files to disk */
	private void exportMaps() throws IOException
	{
		// export			
		PrefabRegistry.exportTerrain(terrain, settings.mapSize, settings.previewScale);
		Console.log("exporting (1/3)");						
		// Heights go to the dtm file before the preview; both need them, and they are cleared
		// right after.
		PrefabRegistry.writeHeights(settings.outputPath+MapSettings.dtmFile, terrain.heights, settings.mapSize);
		Console.log("exporting (2/3)");			
						
		
		if (MapSettings.previewMapEnabled)
		{
			String f1 = settings.outputPath+MapSettings.previewFile;
			String f2 = settings.outputPath+MapSettings.grayPreviewFileName;			
			// The full preview writes one file; the gray preview also receives the second file
			// name.
			if (MapSettings.previewMapFull)
				Terrain.exportPreview(terrain.heights, terrain.settings.mapSize, terrain.settings.mapSize, 255.0f, f1, placements, occupancy, waterSources);
			else
				Terrain.exportGrayPreview(terrain.heights, terrain.settings.mapSize, terrain.settings.mapSize, 255.0f, f1, placements, occupancy, waterSources, f2);  // GRAYSCALE
		}
		// From here terrain.heights is null; nothing after this may read it.
		terrain.heights = null;
		
				
		Console.log("exporting (3/3)");
		
		// we need occupied mask too
		writeMaskPng(settings.outputPath+MapSettings.splatFile, occupancy);
		
		
		// prefabs
		Vector lines = new Vector();
 
		// Positions are centered on the map: x and z are the footprint corner minus mapSize / 2,
		// and y is groundHeight + 1 + yOffset. Example: mapSize 4096, posX 1000 and halfWidth 20
		// give x = -1068.
		lines.add("<prefabs>");
		for (Sprite sprite : (Vector<Sprite>)placements)
		{
			// Sprites without a prefab are left out of this file.
			if (sprite.prefab == null)
			{
				continue;  
			}
			
			lines.add("<decoration type=\"model\" name=\""+sprite.prefab.name+"\" position=\""+(sprite.posX - sprite.halfWidth - settings.mapSize / 2)+","+(sprite.groundHeight + 1 + sprite.prefab.yOffset)+","+(sprite.posY - sprite.halfHeight - settings.mapSize / 2)+"\" rotation=\""+sprite.orientation+"\" />");								
		}
		lines.add("</prefabs>");
		writeLines(lines, settings.outputPath+MapSettings.prefabsFile);
		
		
		

		lines = new Vector();
				
		lines.add("<WaterSources>");
		
																																		
		// Every water source gets bounds covering the whole map, -mapSize/2 to mapSize/2 on x and
		// z.
		int minX = -settings.mapSize/2;
		int minZ = -settings.mapSize/2;
		int maxX = settings.mapSize/2;
		int maxZ = settings.mapSize/2;					
		
		// water sources for lake prefabs
		for (Sprite sprite : (Vector<Sprite>)placements)
		{		
			if (sprite.fixedSize)
			{
				// Fixed-size sprites get a water source at their center, 2 below their ground
				// height.
				lines.add(" <Water pos=\""+(sprite.posX-settings.mapSize/2)+","+(sprite.groundHeight-2)+","+(sprite.posY-settings.mapSize/2)+"\" minx=\""+(minX)+"\" maxx=\""+(maxX)+"\" minz=\""+(minZ)+"\" maxz=\""+(maxZ)+"\"/>");
			}
		}		
		
								
		// a water source for each low-lying sample point
		lines.add("<!-- spawners for large lakes -->");

		// Sampled sources sit at waterLevel, centered the same way as prefabs.
		for (Point sp : (Vector<Point>)waterSources)
			lines.add(" <Water pos=\""+(sp.x-settings.mapSize/2)+","+(MapSettings.waterLevel)+","+(sp.y-settings.mapSize/2)+"\" minx=\""+(minX)+"\" maxx=\""+(maxX)+"\" minz=\""+(minZ)+"\" maxz=\""+(maxZ)+"\"/>");
		
		lines.add("</WaterSources>");
		
		
		writeLines(lines, settings.outputPath+MapSettings.waterFile);


		// spawnpoints
		lines = new Vector();
		
		lines.add("<spawnpoints>");
		for (Sprite sprite : (Vector<Sprite>)placements)
		{
			if (sprite.spawnPoint)
			{
				// Spawn points use the sprite center, 1 above its ground height; the rotation is a
				// fixed string.
				lines.add("<spawnpoint position=\""+(sprite.posX - settings.mapSize / 2)+","+(sprite.groundHeight+1)+","+(sprite.posY - settings.mapSize / 2)+"\" rotation=\""+"0,79,0"+"\"/>");  // ONLY COORDINATES ARE IMPORTANT
			}				
		}
		lines.add("</spawnpoints>");
		writeLines(lines, settings.outputPath+MapSettings.spawnsFile);
		
		
		// map_info.xml
		String mapinfo = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><MapInfo><property name=\"Scale\" value=\"1\" /><property name=\"HeightMapSize\" value=\""+settings.mapSize+","+settings.mapSize+"\" /> <property name=\"Modes\" value=\"Survival,SurvivalSP,SurvivalMP,Creative\" /><property name=\"FixedWaterLevel\" value=\"false\" /><property name=\"RandomGeneratedWorld\" value=\"true\" /></MapInfo>"; 		
		String filename = settings.outputPath+MapSettings.mapInfoFile;
		
		// map_info holds the height-map size and fixed properties and is written in one call.
		final BufferedWriter out = new BufferedWriter(new FileWriter(new File(filename)));
		out.write(mapinfo);
		out.close();
	}

	
	
	/** Place feature **/
	private void placeFeature(int startX, int startY, int groupId)
	{
		// Searches a square around the start for a spot for one feature sprite, widening it as
		// draws fail; the loop only ends by placing the sprite.
		int posX = startX;
		int posY = startY;
		
		int radius = 10;
		int n = 0;
		
		int grandTries = 0;

		Sprite sprite = new Sprite(groupId);
		
		while (true) {				
			
			// get a random position within size of "placed point"

			// point in square						
			int offX = posX-radius + random.nextInt(radius << 1); 
			// nextInt(2r) gives offsets from -r to r-1. Example: radius 10 around x 500 yields
			// 490..509.
			int offY = posY-radius + random.nextInt(radius << 1);
			
			// because of random once in a while it will place one at 0
			if (offX <= 0) offX = 1;
			// Only the low side is clamped; large offsets are left to the placement checks.
			if (offY <= 0) offY = 1;
			

			grandTries++;
			
			
			// Only draws on ground at least groundLevel - 1 reach the checks; lower draws still
			// count toward grandTries and n.
			if (terrain.heightAt(offX, offY, 4) >= MapSettings.groundLevel-1)  // precheck if it is mountain before doing more accurate isplaceall
			{
				// After 100000 draws the sprite is placed without isPlaceable, at orientation 0,
				// when it fits the map bounds and either there is no mask or isOpen returns false;
				// otherwise isPlaceable is still tried.
				if (grandTries > 100000) // force here, otherwise it may never force in extreme cases
				{
					sprite.posX = offX;
					sprite.posY = offY;
					sprite.orientation = 0;

					boolean fits = true;
					if (!sprite.fitsInBounds(offX, offY, settings.mapSize, MapSettings.edgeMargin))
						fits = false;
					if (fits && buildableMask != null && Sprite.isOpen(buildableMask, offX, offY))
						fits = false;
					if (fits)
					{
						placements.add(sprite);
						return;
					}					
				}
				
				
				// Normal path: isPlaceable with orientation 0 and spacing 2.
				if (sprite.isPlaceable(offX, offY, 0, placements, settings, 2, buildableMask)) {										
					placements.add(sprite);																		
					break;
				}
			}
											
			// Every 51 draws the square grows by 40 pixels on each side.
			if (++n > 50) {
				n = 0;
				radius += 40;
			}
		}
	}
	
	
	/** Place random objects at specific place */
	private void placeScatter(int n, int startX, int startY, int groupId, Vector placedPrefabs)
	{
		int posX = startX;
		int posY = startY;
		
		int radius = 10;
		int n2 = 0;
		int count = 0;
		
		int grandTries = 0;
		
		while (true) {				
			// Each round makes a new sprite from a random value of 10..24 and tries to place it.
			Sprite sprite = new Sprite(random.nextInt(15)+10, groupId);

			
			boolean placed = false;
			while (true) {				
				
				// get a random position within size of "placed point"
				
				// point in square						
				int offX = posX-radius + random.nextInt(radius << 1); 
				int offY = posY-radius + random.nextInt(radius << 1);										
				

				if (offX <= 0) offX = 1;
				if (offY <= 0) offY = 1;

				grandTries++;
				
				// 10000 draws across the whole group end it, keeping the sprites already placed.
				if (grandTries > 10000)
				{
					return;
				}
				
				// Scatter sprites use spacing 30 and orientation 0.
				if (sprite.isPlaceable(offX, offY, 0, placements, settings, 30, buildableMask)) {										
					placed = true;
					placements.add(sprite);			
					placedPrefabs.add(sprite);
					// n2 resets on success, so the radius only grows during a run of failures.
					n2 = 0;
					count++;
				}
				
				// Every 51 failed draws the radius grows by 3; from 10 it passes 50 after 14
				// steps, so about 714 failed draws in a row stop the group.
				if (++n2 > 50) {
					n2 = 0;
					radius += 3;
				}
				
				// The inner loop ends on a placement or once the radius reaches 50.
				if (placed || radius >= 50) break;
			}
			
			
			if (!placed) break; // can not add any more
			
			// The group ends when n sprites are placed or the radius limit is reached, even if
			// this sprite was placed.
			if (count >= n) break;
			if (radius >= 50) break;
		}
		
		
	}
		
	
	/** Place n POIs tagged with the given template around the start point */
	private void placeTemplate(int n, int startX, int startY, String template, int groupId, 
			Vector placedPrefabs, boolean walled, boolean bordered, boolean fenced, boolean useGrid)
	{
				
		// With firstScenario set, only the trader template places anything.
		if (MapSettings.firstScenario && !template.equalsIgnoreCase("trader")) return;
		// A template with no prefab in the list places nothing.
		if (!hasPrefabType(template, true)) return;
		
		int posX = startX;
		int posY = startY;
		
		// One search center serves the whole group, and the radius keeps growing across sprites,
		// so later sprites land farther out.
		int radius = 10;
		int n2 = 0;
		int count = 0;
		// Counts every draw for the whole group; past 10000 the method returns, keeping what was
		// placed.
		int tryCounter = 0;
		
		while (true) {				
			// A new prefab is picked for each sprite, steering away from prefabs already in
			// placedPrefabs.
			Prefab prefab = pickPrefab(template, placedPrefabs);
			Sprite sprite = new Sprite(prefab, groupId);
			
			// At most one enclosure flag is set, with walled first, then bordered, then fenced.
			if (walled)
				sprite.walled = true;
			else if (bordered)
				sprite.bordered = true;
			else if (fenced)
				sprite.fenced = true;

			boolean placed = false;
			while (true) {				
				
				// get a random position within size of "placed point"
				
				// point in square						
				int offX = posX-radius + random.nextInt(radius << 1); 
				int offY = posY-radius + random.nextInt(radius << 1);
								
				
				// Each axis snaps independently with chance (10 - cityGridLooseness) in 10. For
				// example, cityGridLooseness 3 snaps 70% of the time. A snapped value is a multiple
				// of cityGridSize plus the sprite's halfSize.
				if (settings.cityGridEnabled && useGrid)
				{
					// snap to the grid, unless settings.cityGridLooseness lets it stay loose
					if (random.nextInt(10) >= settings.cityGridLooseness) 					
						offX = offX / settings.cityGridSize * settings.cityGridSize + sprite.halfSize;
					if (random.nextInt(10) >= settings.cityGridLooseness)
						offY = offY / settings.cityGridSize * settings.cityGridSize + sprite.halfSize;
				}
				
								

				// Clamped after snapping, so the draw stays positive.
				if (offX <= 0) offX = 1;
				if (offY <= 0) offY = 1;

				
				tryCounter++;
				if (tryCounter>10000)
					return;

				
				// Orientation is a random 0..3 and spacing is prefabSpacing.
				if (sprite.isPlaceable(offX, offY, random.nextInt(4), placements, settings, MapSettings.prefabSpacing, buildableMask)) {										
					placed = true;
					placements.add(sprite);			
					placedPrefabs.add(sprite);
					n2 = 0;
					count++;
				}
				
				// Every 31 failed draws the radius grows by 1.
				if (++n2 > 30) {
					n2 = 0;
					radius += 1;
				}
				
				if (placed) break;
			}
		
					
			if (!placed) break; // can not add any more
			
			// Returns once n sprites are placed; a group can end smaller only through the
			// 10000-draw limit.
			if (count >= n) break;
		}
		
		
	}
	
	
	/**
	 * Returns a random prefab tagged with template, or any prefab when template is null,
	 * preferring ones not yet used on the map and, for the first 199 rounds, ones not already in
	 * placedPrefabs. It loops until a match exists, so callers check hasPrefabType first; the
	 * result is added to usedPrefabs.
	 */
	private Prefab pickPrefab(String template, Vector placedPrefabs)
	{		
		int tries = 0;
		while (true) {
			
			// Counts matching draws in this round; it restarts each round.
			int reps = 0;
			
			
			Prefab prefab = null;
			while (true) {
				
				// random
				prefab = (Prefab)this.prefabs.get(random.nextInt(this.prefabs.size()));
									
				// skip stays true for prefabs without the template tag, so only matching prefabs
				// can end the inner loop.
				boolean skip = true;
				
				// unique
				if (prefab.tags.contains("unique") && usedPrefabs.contains(prefab)) skip = true; 
				else
				if (template == null || prefab.tags.contains(template.toLowerCase()))
				{ 									
					// The first 5 matching draws reject prefabs already used; from the sixth on a
					// used prefab is accepted. A used prefab tagged unique is rejected every time.
					if (reps < 5 && usedPrefabs.contains(prefab)) skip = true;
					else skip = false;
					reps++;																							
				}

				if (skip == false) break;
																								
			}
			
			
			
			// avoid repeating a prefab within the group, for the first 200 rounds
			if (++tries < 200)				
			for (Sprite sprite : (Vector<Sprite>)placedPrefabs)
			{
				if (sprite.prefab == prefab)  
				{
					prefab = null;	
				}
			}
			
						
			
			// prefab is null only when it was found in placedPrefabs, which starts another round.
			if (prefab != null) 
			{
				if (!usedPrefabs.contains(prefab))
				 usedPrefabs.add(prefab);
				return prefab;
			}
		}
		
	}
	
	
	
	/**
	 * Returns true when any prefab's tags contain the lower-cased string; otherwise it logs a
	 * warning unless noDisplay is true, and returns false.
	 */
	private boolean hasPrefabType(String string, boolean noDisplay)
	{
		for (Prefab p : (Vector<Prefab>)prefabs) {
			if (p.tags.contains(string.toLowerCase())) return true;
		}
		if (noDisplay == false)
			Console.log("Warning: prefab list does not contain POIs of type "+string);
		return false;
	}

	
	

	/**
	 * Writes each line followed by a newline through FileWriter, which uses the platform default
	 * character set.
	 */
	private static void writeLines(Vector lines, String filename) throws IOException {
		final BufferedWriter out = new BufferedWriter(new FileWriter(new File(filename)));
		for (String line : (Vector<String>)lines)
			out.write(line + "\n");
		out.close();
		
	}
	
	
	
	/** Writes the occupancy map as a PNG mask */
	private void writeMaskPng(String filename, int[][] occupancy)
	{
		// One ABGR pixel per map pixel; all bytes start at 0.
		BufferedImage img = new BufferedImage(settings.mapSize, settings.mapSize, BufferedImage.TYPE_4BYTE_ABGR);
		byte[] pixels = ((DataBufferByte)(img.getRaster().getDataBuffer())).getData(); 							
		for (int i=0; i<pixels.length; i+=4)
		{
			// i / 4 is the pixel index in row-major order, and rows are flipped so image row 0
			// holds occupancy y = mapSize - 1. Example: mapSize 4096 and pixel 4097 read
			// occupancy[1][4094].
			int x = i/4 % settings.mapSize;
			int y = (settings.mapSize-1) - i/4 / settings.mapSize;
						
			int b = 0x00;
			int g = 0x00;
			int r = 0x00;
			
			// green for value 3, red for values 2 and 4
			if (occupancy[x][y] == 3) g = 0xff;
			if (occupancy[x][y] == 2) r = 0xff;
			if (occupancy[x][y] == 4) r = 0xff;
																			
			// bytes are in ABGR order, alpha stays 0
			pixels[i+0] = (byte)0x00;
			pixels[i+1] = (byte)b;
			pixels[i+2] = (byte)g;
			pixels[i+3] = (byte)r;
			
						
		}
		
		// A write failure is rethrown as UncheckedIOException carrying the file name.
		try {
			File outputfile = new File(filename);
			ImageIO.write(img, "png", outputfile);
		} catch (IOException e) {
			throw new UncheckedIOException(filename + " : Image could not be saved", e);
		}	
	}

	/** Set road node heights from the terrain, smooth them along each road and then apply them to the terrain */
	private void applyRoadHeights(Vector roads)
	{
		// Roads without a path are logged and skipped, here and again in applyRoadHeightsTrue.
		for (Road rd : (Vector<Road>)roads)
		{
			if (rd.path == null) {
				Console.log("road has no path!");
				continue;
			}
					
		
			for (PathNode pn : (Vector<PathNode>)rd.path)
			{
				final int heightMapSize = terrain.settings.mapSize;
				
				int r = terrain.settings.roadSampleRadius;
				
				// Each node starts from the mean terrain height within roadSampleRadius of it.
				float h = Terrain.areaHeight(terrain.heights, pn.x, pn.y, r, heightMapSize, heightMapSize);
				
				// cells that already have a height keep it
				float hm = terrain.gridHeights[pn.y/16][pn.x/16];
				// A grid cell that already has a height pins the node: it takes that height and
				// stays out of smoothing, so crossing roads share one level.
				if (hm > 0) {
					h = hm;
					pn.fixed = true;
				}
				
				// minimal height to walk on	
				if (h < MapSettings.groundLevel)
				{
					h = MapSettings.groundLevel;
				}
				
				pn.height = h;	
			}
			
			
			// soften up each node
			int n = 100;
			
			// Smoothing needs at least 3 nodes; the first and last nodes never change.
			if (rd.path.size() >= 3)
			for (int j=0; j<n; j++)
			{
				// All targets are computed before any height changes, so each round uses the
				// previous round's heights.
				for (int i=1; i<rd.path.size()-1; i++)
				{
					PathNode pn = (PathNode)rd.path.get(i);
					if (pn.fixed == false)
					{
						pn.smoothedHeight = 0.5f*(((PathNode)rd.path.get(i-1)).height + ((PathNode)rd.path.get(i+1)).height);
					}
				}
				
				for (int i=1; i<rd.path.size()-1; i++)
				{
					PathNode pn = (PathNode)rd.path.get(i);
					if (pn.fixed == false)
					{
						// Each round moves a free node 20% toward its neighbours' mean. Example:
						// neighbours at 10 and 14 with its own height 20 give 0.2·12 + 0.8·20 =
						// 18.4.
						pn.height = 0.2f*pn.smoothedHeight + 0.8f*pn.height;								
					}
				}
				
			}
			
			
			// fill grid cells that have no height yet
			for (PathNode pn : (Vector<PathNode>)rd.path)
			{					
				// Only unset cells are filled, so the first road through a cell fixes the height
				// later roads take there.
				if (terrain.gridHeights[pn.y/16][pn.x/16] <= 0)
				{
					terrain.gridHeights[pn.y/16][pn.x/16] = pn.height;
				}				
			}
		
		} // roads
		
		// Stamps the results into the terrain once every road has its node heights.
		applyRoadHeightsTrue(roads);
	}	
	
		
	
	/** Adjust terrain to match road node heights */
	private void applyRoadHeightsTrue(Vector roads)
	{				
		
		for (Road rd : (Vector<Road>)roads)
		{
			if (rd.path == null) {
				Console.log("road has no path!");
				continue;
			}			
		
				// last is the previous stamped node; nodes skipped by the mask do not update it,
				// so the next stamp interpolates from the last buildable node.
				PathNode last = null;
				for (PathNode pn : (Vector<PathNode>)rd.path)
				{
					
					if (terrain.settings.useBuildMask)
					{
						if (!buildableMask[pn.x][pn.y]) continue;
					}
					
					float h = pn.height;
					
					// size 4 fills 3 points between nodes, at steps 0.25, 0.5 and 0.75. Example:
					// from (0,0) at height 10 to (8,4) at 14, stamps go to (2,1) at 11, (4,2) at
					// 12 and (6,3) at 13, then (8,4) at 14.
					final int size = 4;
					
					// fill in points between the previous node and this one
					if (last != null)
						for (float step=1f/size; step<1.0f; step+=1f/size)
						{
							float x = last.x + step*(pn.x - last.x);
							float y = last.y + step*(pn.y - last.y);
							float h2 = last.height + step*(h - last.height);
											
							terrain.stampHeight((int)x, (int)y, terrain.settings.roadWidth, terrain.settings.roadBlend, h2);
						}
					
					// Each node is stamped with the road width and blend from the terrain
					// settings.
					terrain.stampHeight(pn.x, pn.y, terrain.settings.roadWidth, terrain.settings.roadBlend, h);
					
					
					last = pn;
				}
					
		
		} // roads

	}
	
}
