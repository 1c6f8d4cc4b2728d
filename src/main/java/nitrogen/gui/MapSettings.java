/*
 * Holds the map generator's configuration: static defaults and option tables, plus per-instance
 * values that a caller sets by name through setOption. The constructor sizes the map for 4k,
 * builds the output folder from the working directory and mapName, and reads the theme from
 * config.txt. setOption matches an option name and either copies a row or entry from one of the
 * tables, scaling counts by areaFactor, or sets flags directly. Counts use the areaFactor current
 * at the call, so the size option must come before the count options; a later size change does not
 * rescale them. Many settings are static, so writes to them are seen by every instance.
 */
package nitrogen.gui;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public final class MapSettings
{
    public static int defaultScale = 1;
    public static float detailScale = 11.0f;
    public static int generalIntOne, generalIntTwo, generalIntThree, generalIntFour;
    public static boolean firstScenario = false;
    public static boolean secondScenario = false;
    /**
     * The four weights are filled from the landscape table by the "landscape" option;
     * playerSpawns, biomes, northSouth, borderBiome and smoothing hold the option value unchanged.
     */
    public int weightPlain, weightRough, weightMountain, weightDesert, playerSpawns, biomes,
    northSouth, borderBiome, smoothing;
    /**
     * landscapeNone is set only by "landscape" option 0, and noiseEnabled is cleared only by
     * "smoothing" 3 or 4.
     */
    public boolean landscapeNone = false, noiseEnabled = true;

    /**
     * Read only by setMapSize case 3, so it must be assigned before choosing size option 3.
     */
    public int customSize = 4096;
    /**
     * The constructor replaces the 8192 initializer through setMapSize(0), so a new instance
     * starts at 4096 with both factors 1. The scaled counts stay 0 until their options are set.
     * The city and town size defaults equal row 2 of citySizes and townSizes.
     */
    public int mapSize = 8192, mapFactor, areaFactor, cityCount, traderCount, tradersLocation = 0,
    townCount, farmCount, customTownCount, oldTownCount, redneckCount, outbackCount, mountainHutCount,
    smallLakeCount, bigLakeCount, spawnPointCount, cityCenterCount = 12, downtownCount = 20, cityHouseCount = 10, cityIndustrialCount = 25,
    cityCarLotCount = 8, smallTownPrefabCount = 8, townHouseCount = 2, townIndustrialCount = 12,
    townCarLotCount = 5;

    // road presets (connections per site, width): option 1, default, option 3
    public static int roadSettingSmall, roadSettingNormal, roadSettingLarge;
    public static int roadConnectionsSmall = 1, roadConnectionsNormal = 2, roadConnectionsLarge = 3;
    public static int roadWidthSmall = 2, roadWidthNormal = 3, roadWidthLarge = 4;

    public static int gridSettingOne, gridSettingTwo;
    public static int cityGridSizeOpt2 = 48, cityGridSizeOpt1 = 64, cityGridSizeOpt4 = 96, cityGridLoosenessOpt1 = 4;

    public static int tuningIntOne, tuningIntTwo, tuningIntThree, tuningIntFour, tuningIntFive, tuningIntSix;
    public static float tuningFloatOne, tuningFloatTwo, tuningFloatThree, tuningFloatFour;
    public static int tuningIntSeven, tuningIntEight, tuningIntNine, tuningIntTen,
    tuningIntEleven, tuningIntTwelve, tuningIntThirteen, tuningIntFourteen;
    public static float tuningFloatFive, tuningFloatSix;

    // per-option counts, scaled by areaFactor
    public static int[] traderCounts = {0, 2, 3, 5, 8};
    /**
     * Float entries keep half steps and are rounded only after scaling: option 1 gives round(0.5 *
     * 1) = 1 city on 4k and round(0.5 * 4) = 2 on 8k.
     */
    public static float[] cityCounts = {0, 0.5f, 1, 1.5f, 2, 3};
    public static int[] townCounts = {0, 1, 2, 3, 4, 6};
    public static int[] oldTownCounts = {0, 1, 1, 2, 3, 4};
    public static int[] farmCounts = {0, 1, 2, 4, 6, 8};
    public static int[] customTownCounts = {0, 1, 1, 2, 3, 4};
    public static int[] redneckCounts = {0, 1, 2, 3, 5, 8};
    public static int[] outbackCounts = {0, 2, 4, 6, 10, 15};
    public static int[] mountainHutCounts = {0, 1, 2, 4, 6, 8};
    public static int[] smallLakeCounts = {0, 1, 2, 4, 6, 8};
    public static int[] bigLakeCounts = {0, 2, 3, 4, 6, 8};

    /** spawn points of a 4k map */
    public static int baseSpawnPointCount = 24;
    public static int areaSettingOne, areaSettingTwo, areaSettingThree, areaSettingFour, areaSettingFive,
    areaSettingSix, areaSettingSeven, areaSettingEight, areaSettingNine, areaSettingTen, areaSettingEleven,
    areaSettingTwelve, areaSettingThirteen, areaSettingFourteen, areaSettingFifteen, areaSettingSixteen,
    areaSettingSeventeen, areaSettingEighteen, areaSettingNineteen;

    /**
     * The "city size" option picks row val, from 0 to 3; row 2 matches the field defaults 12, 20,
     * 10 and 25.
     */
    private int [][] citySizes =
        {
//          citycenter, downtown, houses, industrial
            {4, 8, 3, 8},
            {8, 12, 6, 14},
            {12, 20, 10, 25},
            {19, 30, 16, 40}, 
        };
    /**
     * The "town size" option picks row val, from 0 to 3; row 2 matches the defaults 8, 2 and 12.
     */
    private int [][] townSizes =
        {
//            smalltown, houses, industrial
            {1, 0, 4},
            {3, 0, 8},
            {8, 2, 12},
            {12, 4, 18},
        };

    /**
     * The defaults for staticTerrain, useBuildMask, runTerrain and runMapping match "gen mode" 0.
     */
    public boolean roadsEnabled = true, cracks, cancelIfNotEmpty = true, staticTerrain = false,
    useBuildMask = false, runTerrain = true, runMapping = true;
    
    /**
     * roadWidth is written by both "roads" and "road type", so whichever of them is called last
     * decides it.
     */
    public int roadWidth = 4, rivers = 2;
    /**
     * Stays 0 until the "roads" option is set.
     */
    public int roadConnections; 

    // road type presets per option: A width, B blend, C height sample radius
    public int roadBlend, roadSampleRadius, roadTypeD;
    /**
     * The D values have no initializer and are 0; "road type" option v copies the four values of
     * preset v.
     */
    public static int roadType0A = 2, roadType0B = 4, roadType0C = 4, roadType0D;
    public static int roadType1A = 3, roadType1B = 6, roadType1C = 6, roadType1D;
    public static int roadType2A = 5, roadType2B = 8, roadType2C = 8, roadType2D;
    public static float tuningFloatSeven;
    public static float tuningFloatEight;

    // plain, rough, mountain and desert weights per landscape option (option 0 = none)
    private static int [][] landscape =
        {
            {8, 1, 3, 4},
            {6, 0, 0, 0},
            {6, 5, 0, 5},
            {6, 5, 5, 0},
            {6, 0, 5, 5},
            {12, 0, 0, 0},
            {9, 0, 6, 0},
            {5, 0, 8, 0},
            {4, 6, 6, 0},
            {5, 0, 0, 8},
            {8, 0, 0, 6},
            {4, 5, 0, 6},
            {1, 0, 0, 15},
        };
    
    /**
     * cityGridSize starts at 60, which no option produces; it keeps that value until "city grid" 1
     * to 4 is chosen.
     */
    public boolean cityGridEnabled = false;
    public int cityGridSize = 60, cityGridLooseness =0;

    /**
     * outputPath is stored, not derived on read, so updatePath must run again after mapName
     * changes.
     */
    public String outputPath, mapName = "NitroGenMap";
    public static String importHeightmapFile = "import_HM.png";
    public static String maskFile = "mask.png";
    /**
     * Resolved once, when the class loads, from the working directory at that moment.
     */
    private static String outputRoot = System.getProperty("user.dir")+"/output/";
    public static String heightmapFile = "genHM.png";
    public static String biomesFile = "biomes.png";
    public static String previewFile = "previewMap.png";
    public static String splatFile = "splat3.png";
    public static String prefabsFile = "prefabs.xml";
    public static String waterFile = "water_info.xml";
    public static String spawnsFile = "spawnpoints.xml";
    public static String dtmFile = "dtm.raw";
    public static String mapInfoFile = "map_info.xml";

    /**
     * Both resource paths are fixed when the class loads and are relative to the working
     * directory.
     */
    public static final String prefabListPath = System.getProperty("user.dir")+"/resources/prefablist.txt";
    public static final String mainTtwPath = System.getProperty("user.dir")+"/resources/main.ttw";
    public static boolean previewMapEnabled = false;
    public static boolean previewMapFull = false;
    public static boolean importEnabled = false;
    public static String grayPreviewFileName = "previewMapGray.png";

    public static float fontScale = 12f;
    /** 1 dark Nimbus theme, 0 the system look; read from config.txt */
    public int lookAndFeel = 1;
    public int previewScale = 1;
    /** one in this many single houses and mountain huts gets a road */
    public int aloneRoadChance = 3;

    // terrain
    public static int groundLevel = 40;
    public static int waterLevel = 37;
    public static int snowHeight = 160, snowChanceHeight = 140;
    public static int radiationBorder = 320;
    public static int burnCount = 4, burnCountHeavy = 8, craterCount = 4, craterCountHeavy = 8, crackCount = 4;
    public static float riverBase = 3f;
    public static boolean forceFlatTerrain = false;
    public static float desertBandFraction = 0.1f, snowBandFraction = 0.1f;

    // placement: distances in map cells, site checks as step, radius, height tolerance
    public static int edgeMargin = 400;
    public static int prefabSpacing = 8, ownSpacing = 3;
    public static int townMinDistance = 1000, smallTownSpacing = 500;
    public static int townCheckStep = 16, townCheckRadius = 128, townCheckTolerance = 12;
    public static int smallTownCheckStep = 16, smallTownCheckRadius = 96, smallTownCheckTolerance = 10;
    public static int outpostCheckStep = 8, outpostCheckRadius = 48, outpostCheckTolerance = 8;
    public static int ruralCheckStep = 8, ruralCheckRadius = 64, ruralCheckTolerance = 10;
    public static int mountainCheckStep = 8, mountainCheckRadius = 32, mountainCheckTolerance = 40;
    public static int scatterCheckStep = 8, scatterCheckRadius = 32, scatterCheckTolerance = 6;
    public static int wallSize = 3, borderSize = 4, fenceSize = 3, outerSize = 4, wallGapChance = 8, fenceGapChance = 6;
    
    public MapSettings()
    {
        outputPath = null;
        // Every instance starts at the 4k size, with spawnPointCount taken from
        // baseSpawnPointCount as it is now.
        setMapSize(0);
        updatePath();
        // try-with-resources closes the reader. A missing file raises FileNotFoundException, an
        // IOException, so it is only logged and lookAndFeel keeps 1.
        try (BufferedReader in = new BufferedReader(new FileReader(System.getProperty("user.dir")+"/config.txt")))
        {
            for (String line; (line = in.readLine()) != null; )
            {
                // Only lines with exactly one '=' count. The key is trimmed and compared
                // case-sensitively, so "DARK_THEME = 0" sets 0, and a later DARK_THEME line
                // overrides an earlier one.
                String[] kv = line.split("=");
                if (kv.length == 2 && kv[0].trim().equals("DARK_THEME")) lookAndFeel = Integer.parseInt(kv[1].trim());
            }
        }
        catch (IOException | NumberFormatException e)
        {
            // A value that is not a number ends reading at that line; any DARK_THEME value parsed
            // before it is kept.
            Console.log("config.txt: "+e.getMessage());
        }
    }

    private void setMapSize(int i)
    {
        // i is the "size" option: 0 is 4k, 1 is 8k, 2 is 16k and 3 is custom. mapFactor is the
        // edge length relative to 4096, and areaFactor is its square.
        switch(i)
        {
            default: Console.print("ERROR, not supported Map size!! "+i); // falls through to the 4k defaults
            case 0: 
                mapSize = 4096;
                mapFactor = 1;
                areaFactor = 1;
                break;

            case 1: 
                mapSize = 8192;
                mapFactor = 2;
                areaFactor = 4;
                break;

            case 2: 
                mapSize = 16384;
                mapFactor = 4;
                areaFactor = 16;
                break;

            case 3:
            	mapSize = customSize;
            	// Both factors are rounded separately. customSize 6144 gives mf 1.5, so mapFactor
            	// round(1.5) = 2 while areaFactor is round(2.25) = 2, not 4.
            	float mf = customSize / 4096f;
            	mapFactor = Math.round(mf);
            	areaFactor = Math.round(mf * mf);
            	Console.print("using custom map size: "+mapSize+" x "+mapSize+" (f:"+mapFactor+"  a:"+areaFactor+")");
        }
        // The warnings are keyed to i after the switch, so the default case, which ran case 0,
        // prints none of them.
        if(i == 2) Console.print("Warning, 16k maps are just experimental ! They will take very long to generate, and might require higher memory allocation.");
        if(i == 3) Console.print("Warning, custom map sizes are experimental, choose 4k or 8k for tested sizes...");
        // Only a custom size can get here, since the fixed sizes stop at 16384.
        if(mapSize > 16384) Console.print("VERY huge map size! Either have enough ram assigned, or be someone from the future...");
        // spawnPointCount is computed from whatever baseSpawnPointCount holds at this moment, so
        // baseSpawnPointCount must be assigned before a MapSettings is built or resized, otherwise
        // spawnPointCount stays 0.
        spawnPointCount = baseSpawnPointCount * areaFactor;
    }
    
    public final void updatePath() 
    {outputPath = outputRoot+mapName+"/"; 
    }
    
    /**
     * Names are compared case-insensitively, and the first matching branch returns. val must index
     * the chosen table: 0 to 5 for most counts, 0 to 4 for traders, 0 to 3 for city and town size,
     * and 1 to 12 for landscape. Any other value throws ArrayIndexOutOfBoundsException.
     */
    public final void setOption(String name, int val)
    {
        if (name.equalsIgnoreCase("size")) 
        {
            setMapSize(val);
            return;
        }
        
        if (name.equalsIgnoreCase("city")) 
        {
            // Math.round on the float product; option 3 on 4k gives round(1.5) = 2 cities.
            cityCount = Math.round(cityCounts[val] * areaFactor);
            return;
        }
        
        if (name.equalsIgnoreCase("town")) 
        {
            townCount = townCounts[val] * areaFactor;
            return;
        }
        
        if (name.equalsIgnoreCase("farms")) 
        {
            farmCount = farmCounts[val] * areaFactor;
            return;
        }
        
        if (name.equalsIgnoreCase("custom towns")) 
        {
            customTownCount = customTownCounts[val] * areaFactor;
            return;
        }
        
        if (name.equalsIgnoreCase("rednecks")) 
        {
        	redneckCount = redneckCounts[val] * areaFactor;
            return;
        }
        
        if (name.equalsIgnoreCase("old towns")) 
        {
            oldTownCount = oldTownCounts[val] * areaFactor;
            return;
        }
        
        if (name.equalsIgnoreCase("outback POIs")) 
        {
            outbackCount = outbackCounts[val] * areaFactor;
            return;
        }
        
        if (name.equalsIgnoreCase("mountain huts")) 
        {
            mountainHutCount = mountainHutCounts[val] * areaFactor;
            return;
        }
        
        if (name.equalsIgnoreCase("small lakes")) 
        {
            smallLakeCount = smallLakeCounts[val] * areaFactor;
            return;
        }
        
        if (name.equalsIgnoreCase("big lakes")) 
        {
            bigLakeCount = bigLakeCounts[val] * areaFactor;
            return;
        }
        
        if (name.equalsIgnoreCase("city size")) 
        {
            cityCenterCount = citySizes[val][0];
            downtownCount = citySizes[val][1];
            cityHouseCount = citySizes[val][2];
            cityIndustrialCount = citySizes[val][3];
            return;
        }
        
        if (name.equalsIgnoreCase("town size")) 
        {
            smallTownPrefabCount = townSizes[val][0];
            townHouseCount = townSizes[val][1];
            townIndustrialCount = townSizes[val][2];
            return;
        }
        
        if (name.equalsIgnoreCase("roads"))
        {
            // Roads switched off (0) still get the normal connections and width. Option 2 also uses
            // the normal preset, and only 1 and 3 override it.
            roadsEnabled = val > 0;
            roadConnections = roadConnectionsNormal;
            roadWidth = roadWidthNormal;
                     
            if(val ==1)
            {
                roadConnections = roadConnectionsSmall;
                roadWidth = roadWidthSmall;
            }
            
            if(val == 3) 
            {
                roadConnections = roadConnectionsLarge;
                roadWidth = roadWidthLarge;
            }
            
            return;
        }
        
        if (name.equalsIgnoreCase("landscape")) 
        {
            landscapeNone = false;
            // With option 0, the weights keep whatever values they had before; only landscapeNone
            // tells them apart.
            if(val == 0) 
            {
                landscapeNone = true;
                return;
            }

            
            // Row val-1 is used, so option 1 reads {8, 1, 3, 4} and option 12 reads the last row
            // {1, 0, 0, 15}.
            weightPlain = landscape[val-1][0];
            
            weightRough = landscape[val-1][1]; 
            
            weightMountain = landscape[val-1][2];
            
            weightDesert = landscape[val-1][3];

            return;
        }
        
        if (name.equalsIgnoreCase("player spawns")) 
        {
            playerSpawns = val;
            return;
        }
        
        if (name.equalsIgnoreCase("traders"))
        {
            // traderCounts has five entries, so only options 0 to 4 are valid here.
            traderCount = traderCounts[val] * areaFactor;
            return;
        }
        
        if (name.equalsIgnoreCase("traders loc")) 
        {
            tradersLocation = val;
            return;
        }
        
        if (name.equalsIgnoreCase("extra car lots")) 
        {
            // City lots are doubled with a shift: val 3 gives 6 city lots and 3 town lots,
            // replacing the defaults 8 and 5.
            cityCarLotCount = val<<1;
            townCarLotCount = val;
            return;
        }
        
        if (name.equalsIgnoreCase("check folder")) 
        {
            // Any value other than 1 turns the check off.
            cancelIfNotEmpty = val == 1;
            return;
        }
        
        if (name.equalsIgnoreCase("preview map")) 
        {
            // 0 gives the full preview, 1 the plain preview, and any other value disables both;
            // the fields are static and shared.
            previewMapEnabled = val == 0 || val == 1;
            previewMapFull = val == 0;
            return;
        }
        
        if (name.equalsIgnoreCase("gen mode"))
        {
            // All four flags are reset first, so an earlier mode never leaks into the next one. 0
            // generates terrain and maps it, 1 imports the heightmap instead, 2 imports it and
            // uses the build mask, 3 skips the mapping, and 4 skips the terrain.
            staticTerrain = false;
            useBuildMask = false;
            runTerrain = true;
            runMapping = true;
            
            if(val == 1 || val == 2) staticTerrain = true;
            
            if(val == 2) useBuildMask = true;
            
            if(val == 3) runMapping = false;
            
            if(val == 4) runTerrain = false;
            return;
        }
        
        if (name.equalsIgnoreCase("biomes")) 
        {
            biomes = val;
            return;
        }
        
        if (name.equalsIgnoreCase("north/south")) 
        {
            northSouth = val;
            return;
        }
        
        if (name.equalsIgnoreCase("border biome")) 
        {
            borderBiome = val;
            return;
        }
        
        if (name.equalsIgnoreCase("road type")) 
        {
            // Values outside 0 to 2 leave all four road fields unchanged; a matching value also
            // overrides the width set by "roads".
            if(val == 0)
            {
                roadWidth = roadType0A;
                roadBlend = roadType0B;
                roadSampleRadius = roadType0C;
                roadTypeD = roadType0D;
            }
            
            if(val == 1)
            {
                roadWidth = roadType1A;
                roadBlend = roadType1B;
                roadSampleRadius = roadType1C;
                roadTypeD = roadType1D;
            }
            
            if(val == 2)
            {
                roadWidth = roadType2A;
                roadBlend = roadType2B;
                roadSampleRadius = roadType2C;
                roadTypeD = roadType2D;
            }
            return;
        }
        
        if (name.equalsIgnoreCase("smoothing")) 
        {
            smoothing = val;
            // Noise is re-enabled first, so leaving smoothing 3 or 4 for another value turns it
            // back on.
            noiseEnabled = true;
            if(val == 3 || val == 4) 
            {
            	noiseEnabled = false;
            	Console.print("deactivate noise");
            }

            return;
        }
        
        if (name.equalsIgnoreCase("cracks")) 
        {
            // Only 1 enables cracks; every other value clears them.
            cracks = val == 1;
            return;
        }
        
        if (name.equalsIgnoreCase("rivers")) 
        {
            rivers = val;
            return;
        }
        
        if (name.equalsIgnoreCase("import from")) 
        {
            // importEnabled is static, so this affects every instance.
            importEnabled = val == 1;
            return;
        }
        
        if (name.equalsIgnoreCase("scenario")) 
        {
            // At most one scenario flag is true; 0 or any value other than 1 and 2 clears both
            // static flags.
            firstScenario = val == 1;
            secondScenario = val == 2;
            return;
        }
        
        if (name.equalsIgnoreCase("city grid")) 
        {
            cityGridEnabled = val > 0;
            // Options 1 and 3 share the same grid size and differ only in looseness, which only
            // option 1 sets. Option 0 disables the grid but keeps the previous size.
            cityGridLooseness = 0;
            
            if(val == 1) 
            {
                cityGridSize = cityGridSizeOpt1;
                cityGridLooseness = cityGridLoosenessOpt1;
            }

            if(val == 2)
            {
                cityGridSize = cityGridSizeOpt2;
            }
            
            if(val == 3)
            {
                cityGridSize = cityGridSizeOpt1;
            }
            
            if(val == 4)
            {
                cityGridSize = cityGridSizeOpt4;
            }
            return;
        }
        
        // An unrecognised name changes nothing and is only printed.
        Console.print("unknown property "+name);
    }
}
