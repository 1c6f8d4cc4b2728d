/*
 * Builds a Swing window that gathers map-generation choices into a settings object and runs
 * generation on a background thread. The constructor lays out three absolutely positioned columns
 * of labelled combo boxes, text fields and buttons. Each combo box is registered in a map under
 * its label text; the persistence helper saves that map on every action and restores it at the end
 * of construction. Every event goes through actionPerformed, which dispatches on source or action
 * command: generate copies the selections into the settings, checks the output folder, then starts
 * a thread whose run method drives terrain generation and mapping. A shared generating flag blocks
 * overlapping runs and keeps updateMapName from changing the settings mid-run.
 */
package nitrogen.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.DefaultCaret;

import nitrogen.generator.MapGenerator;
import nitrogen.terraingen.TerrainGenerator;
import nitrogen.terraingen.ToolImageProcessor;

/**
 * Serves as the listener for every control and as the Runnable handed to the generation thread, so
 * user input and the worker share these fields.
 */
public class NitroGenUI extends JFrame implements ActionListener, Runnable
{

	private JTextArea logArea;
	private JButton generateButton;
	private JButton openOutputButton;
	private JButton openGeneratedButton;
	private JTextField mapNameField;
	private JTextField outputField;
	private JTextField customSizeField;
	/**
	 * Keys are the exact label texts passed to addComboBox; applyOptions and the persistence
	 * helper look combo boxes up by these strings, so renaming a label without changing the
	 * lookups makes get return null.
	 */
	private HashMap<String, JComponent> componentMap;
	private Vector comboBoxes;

	// setup stuff
	private MapSettings config;
	/**
	 * Set by the constructor when the resources folder is missing or its test image cannot be
	 * read; the generate command checks it and aborts.
	 */
	private boolean resourceError = false;

	// make persistent selection in ui (save and restore dropdown content)
	private PrefabRegistry persister = new PrefabRegistry();

	private JPanel optionsPanel;
	/**
	 * Next free row per column index; each row is 28 pixels high, so a control's y position is row
	 * * 28.
	 */
	private int[] rowCounts = new int[4];
	/**
	 * True while run executes: a second run returns at once, and updateMapName stops after
	 * cleaning the field text.
	 */
	private boolean generating = false;

	// CONSTRUCTOR
	public NitroGenUI()
	{		
		// set icon
		this.setIconImage(ToolImageProcessor.readImage("resources/icon.png", BufferedImage.TYPE_4BYTE_ABGR));

		// restore persistance file
		persister.load();

		// ======================= BUILD USER INTERFACE ================================

		// build config
		config = new MapSettings();

		// The theme is applied before any component is created, because Swing components take
		// their look from the UIManager at construction time.
		applyLookAndFeel(config.lookAndFeel);
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.setTitle("NitroGen World Generator (v0.441)      customized for: 7DaysToDie (Alpha 18 experimental)");
		this.setPreferredSize(new Dimension(850, 850));
		this.setLayout(new BorderLayout());

		// =================== setup options panel ========================

		componentMap = new HashMap<String, JComponent>();
		this.comboBoxes = new Vector();

		this.optionsPanel = new JPanel();
		// With no layout manager, every child is placed by explicit setLocation and setSize calls
		// computed from rowCounts.
		optionsPanel.setLayout(null);


		JPanel logPanel = new JPanel();
		logPanel.setLayout(new BorderLayout());

		// split panel
		JSplitPane splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, optionsPanel, logPanel);
		// Gives 65% of any extra height to the options panel and the rest to the log.
		splitter.setResizeWeight(0.65);
		this.add(splitter);

		// log
		logArea = new JTextArea();
		logArea.setWrapStyleWord(true);
		logArea.setLineWrap(true);
		logArea.setFont(new Font("Calibri", Font.PLAIN, 12) );

		JScrollPane scp = new JScrollPane(logArea);
		logPanel.add(scp);
		// Bound before the first Console.log call in this constructor.
		Console.bind(logArea);

		// auto scroll to bottom
		final DefaultCaret caret = (DefaultCaret) logArea.getCaret();
		// ALWAYS_UPDATE moves the caret on every document change, including text appended from the
		// generation thread, which keeps the view scrolled to the newest line.
		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);


		// ============================== build options ====================================
		// columns: 0=general, 1=terrain, 2=POIs

		// GENERAL stuff
		this.addLabel("General", 0);
		// The third argument is the default index, so "8K" is preselected here; the last argument
		// is the column (0 general, 1 terrain, 2 POIs).
		this.addComboBox("size", new String[]{"4K    (4096 x 4096)", "8K    (8192 x 8192)", "16K  (experimental)", "custom (experimental)"}, 1, 0);
		mapNameField = this.addTextField("map name", config.mapName, 0);
		mapNameField.addActionListener(this);
		// Read-only; updateMapName fills it from config.outputPath.
		outputField = this.addTextField("output to", "./genworld/JunkTown/", 0);
		outputField.setEditable(false);
		// addButton ignores its column argument and always uses column 0.
		openOutputButton = this.addButton("Open Output Folder", "openfolder", 0);
		openGeneratedButton = this.addButton("Open 7Days GeneratedWorlds Folder", "open7dfolder", 0);
		this.addLabel("", 0);
		this.addComboBox("gen mode", new String[]{"automatic", "use import_HM.png", "import + mask", "only generate HM", "only map POIs"}, 0, 0);
		this.addComboBox("import from", new String[]{"resources", "output folder"}, 0, 0);
		this.addComboBox("preview map", new String[]{"render preview", "classic preview", "no preview map"}, 0, 0);
		this.addComboBox("check folder", new String[]{"overwrite existing files",  "cancel when not empty" }, 1, 0);
		this.addLabel("", 0);
		generateButton = this.addButton("GENERATE WORLD", "generate", 0);

		// TERRAIN stuff
		this.addLabel("Terrain", 1);
		this.addComboBox("landscape", new String[]{"completely flat", "balanced", "random", "random (no mountains)", "random (no deserts)", "random (no rocky hills)", 
				"mostly flatland", "mountains and flatland", "more mountains", "mountains + rocky hills", "more deserts", "deserts + flatland", 
				"deserts + rocky hills", "oasis"}, 1, 1);
		this.addComboBox("smoothing", new String[]{"default", "rough", "smoother", "smooth", "smoothest"}, 0, 1);
		this.addComboBox("biomes", new String[]{"normal", "add burned & wasteand", "more burned & wasteand", "only greenland", "only snow", "only desert", "only burned", "only wasteland"}, 1, 1);
		this.addComboBox("border biome", new String[]{"normal", "forest", "desert", "snow", "burned", "wasteland"}, 0, 1);
		this.addComboBox("north/south", new String[]{"none", "N-snow & S-desert", "North: snow", "South: desert"}, 1, 1);
		this.addComboBox("roads", new String[]{"none (fast generation)", "few", "default", "many (slow)"}, 2, 1);
		this.addComboBox("road type", new String[]{"narrow", "default", "wide"}, 1, 1);
		this.addComboBox("small lakes", new String[]{"none", "very few", "few", "default", "many", "lots"}, 3, 1);
		this.addComboBox("big lakes", new String[]{ "none", "very few", "few", "default", "many", "lots"}, 3, 1);
		this.addComboBox("rivers", new String[]{"none", "few", "default", "many"}, 2, 1);
		this.addComboBox("cracks", new String[]{"none", "vicious cracks"}, 1, 1);
		this.addComboBox("player spawns", new String[]{"random", "far from town", "near town", "single spawnpoint (CO-OP)"}, 2, 1);
		// Pressing Enter here reaches actionPerformed, which calls applyCustomSize.
		customSizeField = this.addTextField("custom map size", "4096", 1);
		customSizeField.addActionListener(this);

		// POI stuff
		this.addLabel("POIs", 2);
		this.addComboBox("traders", new String[]{"none", "few", "default", "many", "lots"}, 2, 2);
		this.addComboBox("traders loc", new String[]{"random", "far from town", "near town"}, 0, 2);
		this.addComboBox("city", new String[]{"none", "very few", "few", "default", "many", "lots"}, 3, 2);
		this.addComboBox("city size", new String[]{"tiny", "small", "default", "large"}, 2, 2);
		this.addComboBox("city grid", new String[]{"none (tight)", "irregular", "tight", "medium", "wide"}, 0, 2);
		this.addComboBox("town", new String[]{"none", "very few", "few", "default", "many", "lots"}, 4, 2);
		this.addComboBox("town size", new String[]{"tiny", "small", "default", "large"}, 1, 2);
		this.addComboBox("farms", new String[]{"none", "very few", "few", "default", "many", "lots"}, 3, 2);
		this.addComboBox("rednecks", new String[]{"none", "very few", "few", "default", "many", "lots"}, 3, 2);
		this.addComboBox("old towns", new String[]{"none", "very few", "few", "default", "many", "lots"}, 3, 2);
		this.addComboBox("outback POIs", new String[]{"none", "very few", "few", "default", "many", "lots"}, 3, 2);
		this.addComboBox("mountain huts", new String[]{"none", "very few", "few", "default", "many", "lots"}, 3, 2);
		this.addComboBox("extra car lots", new String[]{"none", "very few", "few", "default", "many", "lots"}, 3, 2);  
		this.addComboBox("custom towns", new String[]{"none", "very few", "few", "default", "many", "lots"}, 3, 2);
		this.addComboBox("scenario", new String[]{"none", "no POIs", "OCD world (debugging)" }, 0, 2);

		// Must run after every combo box is registered, because it calls applyOptions, which looks
		// up each one by name.
		this.updateMapName();

		// =================================== now assemble everything, show the ui ==================================

		this.pack();
		this.setLocationRelativeTo(null);
		// Shown before the resource check so the following log lines appear in a visible window.
		this.setVisible(true);

		// ============================== show instructions in logger ===========================================
		Console.log("NitroGen v0.441,       a 7 Days To Die World Map Generator by Norvik (2019)");
		Console.log("");
		Console.log("Hit 'GENERATE WORLD' to create a default 8K map.");
		Console.log("The world data will be saved to a folder (map name)" +
				" inside the output folder.");
		Console.log("");
		Console.log("You will have to copy the created world-files folder to your 'GeneratedWorlds' Directory for 7 DaysToDie");
		Console.log("It should be somewhat like this: C:\\Users\\--MyUserName--\\AppData\\Roaming\\7DaysToDie\\GeneratedWorlds");
		Console.log("Then you can start a new world from within the game (the generated world-name will show up in the selection when starting a new world)");
		Console.log("Hint: close the Explorer window of the GeneratedWorlds folder after copying the world over, as A18 likes to throw an access violation when having an active explorer window for the world-files.");
		
			

		Console.log("v0.441 -added larger wasteland and burned fores biomes");
		
		Console.log("-build for Alpha 18");
		Console.log("-saving state of dropdowns. To reset the selection to default, just delete the configUI.txt");
		Console.log("-dark theme. You can change it to the normal setting by editing the config.txt (DARK_THEME = 0)");
		Console.log("-first iteration of smoother curving roads");
		Console.log("");
		Console.log("Current working directory: " + System.getProperty("user.dir"));
		Console.log("(please check if this is valid)");

		// check resource path
		File resourcePath = new File(System.getProperty("user.dir") + "/resources");
		// Both the folder and a readable test image are required; a null from readImage counts as
		// failure just like a missing folder.
		if(resourcePath.exists())
		{
			BufferedImage img = ToolImageProcessor.readImage(System.getProperty("user.dir")+"/resources/TEST_512_ABS_Alpine_top.png", BufferedImage.TYPE_4BYTE_ABGR);
			if(img == null)
			{
				Console.log("Could find resources, working directory seems to be set wrong. Please check the installation loaction.");
				resourceError = true;
			}
		}
		else
		{
			Console.log("Could find resources, working directory seems to be set wrong. Please check the installation loaction.");
			resourceError = true;
		}

		warnIfNot64Bit();

		// restore stuff from persistance
		persister.restore(this.componentMap);
	}

	/**
	 * sun.arch.data.model is a JVM-specific property; if it is absent (null) the warning is also
	 * printed.
	 */
	private static void warnIfNot64Bit() {
		// check 64 bit
		String bit = System.getProperty("sun.arch.data.model");
		if(bit == null || !bit.equalsIgnoreCase("64"))
		{
			Console.log("\n\n#### WARNING #####\nCannot detect a 64 bit Java VM, you might run this programm in 32 a bit Java VM. please make sure you run a 64 bit installation of Java to avoid out of memory errors\n####"
					+ "##########\n");
		}
	}

	public static void main(String[] args) {
		new NitroGenUI();
	}

	/**
	 * A value of 0 selects the platform look and feel; any other value selects Nimbus with a dark
	 * palette. The color keys are put before Nimbus is installed because Nimbus reads them as
	 * defaults then; if Nimbus is not installed, the loop finds nothing and the current look and
	 * feel stays.
	 */
	private static void applyLookAndFeel(int lookAndFeel) {
		// set preferred look and feel
		if(lookAndFeel == 0)
		{
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) { e.printStackTrace(); }
		}
		else // dark background theme
		{
			Color background = new Color(80,80,80);
			UIManager.put("control", background);
			UIManager.put("info", background);

			UIManager.put("nimbusBase", new Color( 18,30, 49));
			UIManager.put("nimbusAlertYellow", new Color(248, 187, 0));
			UIManager.put("nimbusDisabledText", background);
			UIManager.put("nimbusFocus", new Color(115,164,209));
			UIManager.put("nimbusGreen", new Color(176,179,50));
			UIManager.put("nimbusInfoBlue", new Color(66,139,221));
			UIManager.put("nimbusLightBackground", new Color(30,30,30));
			UIManager.put("nimbusOrange", new Color(191,98,4));
			UIManager.put("nimbusRed", new Color(169,46,34));
			UIManager.put("nimbusSelectedText", new Color(0, 255, 255));
			UIManager.put("nimbusSelectionBackground", new Color( 50, 80, 120));
			UIManager.put("text", new Color(255, 255, 255));

			try {
				for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
					if ("Nimbus".equals(info.getName())) {
						UIManager.setLookAndFeel(info.getClassName());
						break;
					}
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
	}

	private void addComboBox(String name, String[] entries, int selection, int col)
	{
		JLabel label = new JLabel(name);
		// The label takes the current row and advances the counter. Example: column 1 at row 3
		// puts the label at x 278, y 84 and makes the count 4.
		label.setLocation(8+col*270, rowCounts[col]++*28);
		label.setSize(100, 24);
		this.optionsPanel.add(label);

		JComboBox comboBox = new JComboBox(entries);
		comboBox.setSelectedIndex(selection);
		comboBox.addActionListener(this);
		// Subtracting 28 from the advanced count puts the box on the label's row: 4 * 28 - 28 =
		// 84, at x 100 + 270 = 370.
		comboBox.setLocation(100+col*270, rowCounts[col]*28-28);
		comboBox.setSize(160, 24);
		this.optionsPanel.add(comboBox);
		componentMap.put(name, comboBox);
		this.comboBoxes.add(comboBox);

		label.setFont(label.getFont().deriveFont(MapSettings.fontScale));
		comboBox.setFont(comboBox.getFont().deriveFont(MapSettings.fontScale));
	}

	private void addLabel(String name, int col)
	{
		JLabel label = new JLabel(name);
		// Uses one full row; the x offset of 90 lines the header up over the combo box area.
		label.setLocation(90+col*270, rowCounts[col]++*28);
		label.setSize(70, 24);
		this.optionsPanel.add(label);
		label.setFont(label.getFont().deriveFont(MapSettings.fontScale));
	}

	private JTextField addTextField(String name, String content, int col)
	{
		// name
		JLabel label = new JLabel(name);
		// A text field takes two rows, label above and field below: with count 3 in column 0, the
		// label goes to y 84, the field to y 112, and the count ends at 5.
		label.setLocation(8+col*270, rowCounts[col]++*28);
		label.setSize(120, 24);
		this.optionsPanel.add(label);

		// text field
		JTextField field = new JTextField(content);
		field.setLocation(8+col*270, rowCounts[col]++*28);
		field.setSize(250, 24);
		this.optionsPanel.add(field);

		label.setFont(label.getFont().deriveFont(MapSettings.fontScale));
		field.setFont(field.getFont().deriveFont(MapSettings.fontScale));
		return field;
	}



	// buttons are always placed in the first column
	private JButton addButton(String txt, String command, int col)
	{
		JButton button = new JButton(txt);
		button.setActionCommand(command);
		button.addActionListener(this);
		// Always advances column 0's counter, so buttons interleave with the other column-0
		// controls in call order.
		button.setLocation(8, rowCounts[0]++*28);
		button.setSize(250, 28);
		this.optionsPanel.add(button);
		button.setFont(button.getFont().deriveFont(MapSettings.fontScale));
		return button;
	}

	/**
	 * Trims the name and replaces every backslash, slash and dot with an underscore, so the map
	 * name adds no path separators when it becomes part of a folder path. Example: " my.map/v2 "
	 * becomes "my_map_v2".
	 */
	private static String sanitizeName(String name)
	{
		String t;
		t = name.trim();
		// replaceAll takes a regex, so four escaped backslashes in source match one literal
		// backslash.
		t = t.replaceAll("\\\\", "_");
		t = t.replaceAll("/", "_");
		t = t.replaceAll("\\.", "_");
		return t;
	}

	private void updateMapName()
	{
		// check name
		mapNameField.setText(sanitizeName(mapNameField.getText()));
		// The cleaned text is written back even during generation, but the settings and output
		// path stay untouched until the running thread finishes.
		if(this.generating) return;

		// adjust stuff
		config.mapName = sanitizeName(mapNameField.getText());
		applyOptions();
		// Read after applyOptions, which calls config.updatePath with the new name already set.
		outputField.setText(config.outputPath);
	}

	private void applyCustomSize()
	{
		try
		{
			// The value is clamped to 4096..65536: "5000" stays, "1000" becomes 4096, "70000"
			// becomes 65536. Text that does not parse, including numbers too large for int,
			// restores the previous config.customSize.
			int customSize = Integer.parseInt(customSizeField.getText().trim());
			if(customSize < 4096) customSize = 4096;
			if(customSize > 65536) customSize = 65536;
			config.customSize = customSize;
			customSizeField.setText(""+config.customSize);
		}
		catch (NumberFormatException exc)
		{
			Console.log("not an integer in custom size!");
			customSizeField.setText(""+config.customSize);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) 
	{
		// Saved on every event, combo changes included, so the selections survive a restart.
		persister.save(this.componentMap);


		if(event.getSource() == mapNameField)
		{
			// Moves focus off the name field once Enter has been pressed.
			this.requestFocusInWindow();
			updateMapName();
		}

		if(event.getSource() == customSizeField)
		{
			this.applyCustomSize();
		}

		// Buttons dispatch by their action command; events from combo boxes and text fields fall
		// through these checks after the save above.
		if(event.getActionCommand().equalsIgnoreCase("generate"))
		{			
			if(this.resourceError)
			{
				Console.log("wrong working directory, generation aborted");
				return;
			}

			persister.save(this.componentMap);

			// Disabled before the thread starts; run re-enables it when finished, and the cancel
			// path below re-enables it itself.
			generateButton.setEnabled(false);
			updateMapName();
			// The log is cleared for the new run, so the 64-bit warning is logged again.
			Console.clear();
			warnIfNot64Bit();
			// refresh config with new map name
			applyOptions();

			// check output
			if(checkOutputFolder() == false)
			{
				Console.log("!! generation cancelled, check OUTPUT directory settings !!");
				// fix button state
				generateButton.setEnabled(true);
				return;
			}

			// run generation thread
			Thread t = new Thread(this);
			t.start();
		}

		if(event.getActionCommand().equalsIgnoreCase("openfolder"))
		{
			// Opens Windows Explorer on the output folder, resolved against the working directory.
			try { Runtime.getRuntime().exec("explorer.exe /open,.\\output\\"); } 
			catch (IOException exc) { exc.printStackTrace(); }
		}

		if(event.getActionCommand().equalsIgnoreCase("open7Dfolder"))
		{
			try { 
				// Builds the path from the APPDATA environment variable.
				Runtime.getRuntime().exec("explorer.exe /open, "+System.getenv("APPDATA")+"\\7DaysToDie\\");
			} 
			catch (IOException exc) { exc.printStackTrace(); }
		}
	}

	/**
	 * Copies each combo box's zero-based selected index into config under its label name; for
	 * example "balanced" in landscape is index 1.
	 */
	private void applyOptions()
	{
		// size
		applyCustomSize();
		// applyCustomSize runs before updatePath and the option calls, so a typed size is clamped even
		// if Enter was never pressed.
		config.updatePath();
		// Index 3 is the "custom" entry, which uses the clamped custom size.
		config.setOption("size", ((JComboBox)this.componentMap.get("size")).getSelectedIndex());

		// POIs
		config.setOption("city", ((JComboBox)this.componentMap.get("city")).getSelectedIndex());
		config.setOption("town", ((JComboBox)this.componentMap.get("town")).getSelectedIndex());
		config.setOption("farms", ((JComboBox)this.componentMap.get("farms")).getSelectedIndex());
		config.setOption("custom towns", ((JComboBox)this.componentMap.get("custom towns")).getSelectedIndex());
		config.setOption("rednecks", ((JComboBox)this.componentMap.get("rednecks")).getSelectedIndex());
		config.setOption("old towns", ((JComboBox)this.componentMap.get("old towns")).getSelectedIndex());
		config.setOption("outback POIs", ((JComboBox)this.componentMap.get("outback POIs")).getSelectedIndex());
		config.setOption("mountain huts", ((JComboBox)this.componentMap.get("mountain huts")).getSelectedIndex());


		// lakes
		config.setOption("small lakes", ((JComboBox)this.componentMap.get("small lakes")).getSelectedIndex());
		config.setOption("big lakes", ((JComboBox)this.componentMap.get("big lakes")).getSelectedIndex());

		// city size
		config.setOption("city size", ((JComboBox)this.componentMap.get("city size")).getSelectedIndex());
		config.setOption("town size", ((JComboBox)this.componentMap.get("town size")).getSelectedIndex());

		// roads
		config.setOption("roads", ((JComboBox)this.componentMap.get("roads")).getSelectedIndex());

		// terrain
		config.setOption("landscape", ((JComboBox)this.componentMap.get("landscape")).getSelectedIndex());
		config.setOption("player spawns", ((JComboBox)this.componentMap.get("player spawns")).getSelectedIndex());

		// traders
		config.setOption("traders", ((JComboBox)this.componentMap.get("traders")).getSelectedIndex());
		config.setOption("traders loc", ((JComboBox)this.componentMap.get("traders loc")).getSelectedIndex());

		// general
		config.setOption("check folder", ((JComboBox)this.componentMap.get("check folder")).getSelectedIndex());
		config.setOption("preview map", ((JComboBox)this.componentMap.get("preview map")).getSelectedIndex());
		config.setOption("gen mode", ((JComboBox)this.componentMap.get("gen mode")).getSelectedIndex());
		config.setOption("biomes", ((JComboBox)this.componentMap.get("biomes")).getSelectedIndex());
		config.setOption("border biome", ((JComboBox)this.componentMap.get("border biome")).getSelectedIndex());
		config.setOption("road type", ((JComboBox)this.componentMap.get("road type")).getSelectedIndex());
		config.setOption("smoothing", ((JComboBox)this.componentMap.get("smoothing")).getSelectedIndex());
		config.setOption("cracks", ((JComboBox)this.componentMap.get("cracks")).getSelectedIndex());
		config.setOption("rivers", ((JComboBox)this.componentMap.get("rivers")).getSelectedIndex());

		config.setOption("import from", ((JComboBox)this.componentMap.get("import from")).getSelectedIndex());

		// car lots
		config.setOption("extra car lots", ((JComboBox)this.componentMap.get("extra car lots")).getSelectedIndex());

		//scenario
		config.setOption("scenario", ((JComboBox)this.componentMap.get("scenario")).getSelectedIndex());

		config.setOption("north/south", ((JComboBox)this.componentMap.get("north/south")).getSelectedIndex());
		config.setOption("city grid", ((JComboBox)this.componentMap.get("city grid")).getSelectedIndex());

	}

	@Override
	public void run() {

		// reject multi running
		if(generating)
		{
			return;
		}
		generating = true;

		Console.log("running generation thread");

		// time measuring
		long t = System.currentTimeMillis();

		// ======================= do stuff ===================
		try
		{
			// terrain generation
			if(config.runTerrain)
			{
				Console.log("... running terrain generation ...");
				TerrainGenerator gen = new TerrainGenerator();

				// With staticTerrain, the static exportTerrain is called instead of
				// generateTerrain on the new instance.
				if(config.staticTerrain)
				{
					TerrainGenerator.exportTerrain(config);
				}
				else
				{
					gen.generateTerrain(config);
				}
				Console.log("... terrain generation ... DONE ...");
			}

			// mapping
			if(config.runMapping)
			{
				Console.log("... running world mapping ...");
				MapGenerator mapper = new MapGenerator();
				mapper.generate(config);
				Console.log("... world mapping ... DONE ...");
				Console.log("");
				Console.log("FINISHED GENERATING NEW WORLD");
			}
		}
		catch(Throwable exc)
		{
			exc.printStackTrace();
			Console.log(exc.getMessage());
		}




		long millis = System.currentTimeMillis() - t;
		// Example: 125430 ms gives 125 whole seconds, so min is 2 and sec is 5.
		long sec = (millis / 1000) % 60;
		long min = (millis / 1000) / 60;
		Console.log("Total time taken: "+min+" min "+ sec + " sec");

		// ======================= finish ===================
		generating = false;
		// Clearing the flag before re-enabling the button lets the next generate click start a new
		// run.
		generateButton.setEnabled(true);
	}

	/**
	 * Returns false only when the folder already exists, the cancel-if-not-empty option is on, and
	 * listing the folder returns at least one entry. A missing folder is created with mkdirs, and
	 * the method returns true whether or not that works.
	 */
	private boolean checkOutputFolder()
	{
		boolean success = true;
		// check output directory
		File outputDir = new File(this.config.outputPath);
		if(!outputDir.exists())
		{
			Console.log("creating output directory: " + outputDir.getName() + "  "+ outputDir.getAbsolutePath());
			boolean created = false;
			try
			{
				// mkdirs also creates a missing output root. If that fails, it is logged and
				// success stays true.
				created = outputDir.mkdirs();
			}
			catch (SecurityException exc)
			{
				Console.log(exc.getMessage());
				exc.printStackTrace();
			}
			if(created)
			{
				Console.log("output directory created");
			}
		}
		else if(this.config.cancelIfNotEmpty)
		{
			File targetDir = new File(this.config.outputPath);
			// listFiles returns null when the path is not a directory or cannot be read; that case
			// is treated like an empty folder.
			File[] content = targetDir.listFiles();	
			if(content == null)
			{
				success = true;
			}
			else if(content.length == 0)
			{
				success = true;
			}
			else
			{
				Console.log("target directory contains: " + content.length + " files");
				success = false;
			}
		}

		// Only the non-empty case reaches this warning.
		if(!success)
		{
			Console.log("WARNING, output folder ("+config.outputPath+") not empty");
			Console.log("delete the files or folder, OR select the option 'check folder'");
		}
		return success;
	}


}
