/*
 * Opens real NitroGenUI windows through UiDriver and checks the startup state, option handling,
 * the name and size fields, saved dropdowns, theme choice, the working-directory check and the
 * folder buttons. The user's configUI.txt and explorer.log are saved once before all tests and
 * written back after them, so tests may create and delete those files. Tests that need another
 * working directory swap the user.dir property and reset it in a finally block from UiDriver.DIR,
 * which was read once when UiDriver loaded.
 */
package nitrogen.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowTest
{
	@BeforeAll
	static void keep() throws Exception
	{
		UiDriver.keep();
	}

	@AfterAll
	static void restore() throws Exception
	{
		UiDriver.restore();
	}

	@Test
	void startShowsTheOptionsWithTheDefaultMap() throws Exception
	{
		UiDriver w = new UiDriver();
		assertTrue(w.ui.isShowing());
		assertEquals(850, w.ui.getWidth());
		// The window registers 32 named dropdowns, so adding or removing one changes this count.
		assertEquals(32, ((HashMap)w.get("componentMap")).size());
		assertTrue(w.log().contains("Hit 'GENERATE WORLD' to create a default 8K map."));
		assertFalse(w.log().contains("Could find resources"));
		assertTrue(((JTextField)w.get("outputField")).getText().endsWith("/output/NitroGenMap/"));
		assertEquals(8192, ((MapSettings)w.get("config")).mapSize);
		w.close();
	}

	@Test
	void everyDropdownChoiceIsApplied() throws Exception
	{
		UiDriver w = new UiDriver();
		Method apply = NitroGenUI.class.getDeclaredMethod("applyOptions");
		apply.setAccessible(true);
		// Every entry in componentMap is cast to JComboBox, so each dropdown gets every index and
		// applyOptions runs after each one. The test passes if no choice throws, and the old
		// selection is put back afterwards.
		for (Object name : ((HashMap)w.get("componentMap")).keySet())
		{
			JComboBox box = w.combo((String)name);
			int selected = box.getSelectedIndex();
			for (int i = 0; i < box.getItemCount(); i++)
			{
				w.select((String)name, i);
				apply.invoke(w.ui);
			}
			w.select((String)name, selected);
		}
		w.close();
	}

	@Test
	void mapNameIsCleanedAndNamesTheOutputFolder() throws Exception
	{
		UiDriver w = new UiDriver();
		w.enter("mapNameField", " my/map.v2 ");
		// Surrounding spaces are trimmed, and both the slash and the dot become underscores.
		assertEquals("my_map_v2", ((JTextField)w.get("mapNameField")).getText());
		assertTrue(((JTextField)w.get("outputField")).getText().endsWith("/output/my_map_v2/"));
		w.close();
	}

	@Test
	void customSizeIsClampedAndChecked() throws Exception
	{
		UiDriver w = new UiDriver();
		JTextField size = w.get("customSizeField");
		w.enter("customSizeField", "100000");
		assertEquals("65536", size.getText());
		// Values above 65536 or below 4096 are clamped to those bounds. Text that is not an
		// integer keeps the last value and logs an error.
		w.enter("customSizeField", "1000");
		assertEquals("4096", size.getText());
		w.enter("customSizeField", "abc");
		assertEquals("4096", size.getText());
		assertTrue(w.log().contains("not an integer in custom size!"));
		w.close();
	}

	@Test
	void dropdownsAreSavedAndRestored() throws Exception
	{
		UiDriver w = new UiDriver();
		w.select("town", 1);
		w.select("landscape", 5);
		// Closing the window writes each dropdown to configUI.txt as name=index, and the next
		// window reads these back.
		w.close();
		String saved = Files.readString(Path.of(UiDriver.DIR, "configUI.txt"));
		assertTrue(saved.contains("town=1") && saved.contains("landscape=5"), saved);

		w = new UiDriver();
		assertEquals(1, w.combo("town").getSelectedIndex());
		assertEquals(5, w.combo("landscape").getSelectedIndex());
		w.close();

		// Without configUI.txt the defaults return, which is index 4 for town.
		new File(UiDriver.DIR, "configUI.txt").delete();
		w = new UiDriver();
		assertEquals(4, w.combo("town").getSelectedIndex());
		w.close();
	}

	@Test
	void themeFollowsConfigTxt(@TempDir Path dir) throws Exception
	{
		try
		{
			System.setProperty("user.dir", dir.toString());
			Files.writeString(dir.resolve("config.txt"), "DARK_THEME = 0\n");
			new UiDriver().close();
			assertNotEquals("Nimbus", UIManager.getLookAndFeel().getName());
			Files.writeString(dir.resolve("config.txt"), "DARK_THEME = 1\n");
			new UiDriver().close();
			assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
		}
		finally
		{
			System.setProperty("user.dir", UiDriver.DIR);
		}
	}

	@Test
	void wrongWorkingDirectoryStopsGeneration(@TempDir Path dir) throws Exception
	{
		UiDriver w;
		try
		{
			System.setProperty("user.dir", dir.toString());
			w = new UiDriver();
		}
		finally
		{
			// The property is reset right after construction, so only the window's startup check
			// sees the empty directory. Generation then refuses to run because that check failed.
			System.setProperty("user.dir", UiDriver.DIR);
		}
		assertTrue(w.log().contains("Could find resources, working directory seems to be set wrong"));
		assertTrue(w.generate().contains("wrong working directory, generation aborted"));
		w.close();
	}

	@Test
	void folderButtonsRunTheExplorerStandIn() throws Exception
	{
		UiDriver w = new UiDriver();
		File output = new File(UiDriver.DIR, "output");
		output.mkdirs();
		w.press("openOutputButton");
		String text = explorerLog("total ");
		assertTrue(text.startsWith("explorer.exe /open,.\\output\\\n"), text);
		w.press("openGeneratedButton");
		assertTrue(explorerLog("7DaysToDie").contains("null/7DaysToDie/: folder does not exist"));
		w.close();
	}

	/** Waits for the stand-in's output, which the window never reads. */
	static String explorerLog(String expected) throws Exception
	{
		Path log = Path.of(UiDriver.DIR, "explorer.log");
		String text = "";
		// Polls every 100 ms for about ten seconds. It returns whatever was read even if the
		// expected text never came, so the caller's assertion prints it.
		for (int i = 0; i < 100 && !text.contains(expected); i++)
		{
			Thread.sleep(100);
			text = log.toFile().exists() ? Files.readString(log) : "";
		}
		return text;
	}
}
