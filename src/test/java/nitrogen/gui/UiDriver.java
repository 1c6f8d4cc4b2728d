package nitrogen.gui;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.function.IntBinaryOperator;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import nitrogen.terraingen.ToolImageProcessor;

/**
 * Drives a NitroGenUI through its own components, as a user would. keep() and restore() put
 * back the user's configUI.txt and explorer.log, and remove the output the tests wrote.
 */
public class UiDriver
{
	public static final String DIR = System.getProperty("user.dir");
	static final String[] USER_FILES = {"configUI.txt", "explorer.log"};
	static byte[][] saved = new byte[USER_FILES.length][];
	static boolean hadOutput;

	NitroGenUI ui;

	UiDriver() throws Exception
	{
		ui = new NitroGenUI();
	}

	static void keep() throws IOException
	{
		hadOutput = new File(DIR, "output").exists();
		for (int i = 0; i < USER_FILES.length; i++)
		{
			File f = new File(DIR, USER_FILES[i]);
			saved[i] = f.exists() ? Files.readAllBytes(f.toPath()) : null;
			f.delete();
		}
	}

	static void restore() throws IOException
	{
		for (int i = 0; i < USER_FILES.length; i++)
		{
			File f = new File(DIR, USER_FILES[i]);
			f.delete();
			if (saved[i] != null) Files.write(f.toPath(), saved[i]);
		}
		if (!hadOutput) delete(new File(DIR, "output"));
	}

	public static void delete(File f) throws IOException
	{
		if (f == null || !f.exists()) return;
		try (Stream<java.nio.file.Path> all = Files.walk(f.toPath()))
		{
			all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/** Writes a size x size PNG of the colours rgb(x, y); a grey heightmap when r = g = b. */
	public static void png(File f, int size, IntBinaryOperator rgb)
	{
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++)
				img.setRGB(x, y, rgb.applyAsInt(x, y));
		f.getParentFile().mkdirs();
		ToolImageProcessor.saveImage(img, f.getPath());
	}

	<T> T get(String name) throws Exception
	{
		Field f = NitroGenUI.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T)f.get(ui);
	}

	JComboBox combo(String name) throws Exception
	{
		return (JComboBox)((HashMap)get("componentMap")).get(name);
	}

	void select(String name, int index) throws Exception
	{
		JComboBox box = combo(name);
		SwingUtilities.invokeAndWait(() -> box.setSelectedIndex(index));
	}

	/** Types text into the field and presses Enter. */
	void enter(String field, String text) throws Exception
	{
		JTextField f = get(field);
		SwingUtilities.invokeAndWait(() -> { f.setText(text); f.postActionEvent(); });
	}

	String log() throws Exception
	{
		return ((JTextArea)get("logArea")).getText();
	}

	void press(String button) throws Exception
	{
		JButton b = get(button);
		SwingUtilities.invokeAndWait(b::doClick);
	}

	/** Presses GENERATE WORLD and waits until the button is enabled again; returns the log. */
	String generate() throws Exception
	{
		press("generateButton");
		return waitDone();
	}

	String waitDone() throws Exception
	{
		JButton b = get("generateButton");
		for (int i = 0; i < 6000 && !b.isEnabled(); i++) Thread.sleep(100);
		return log();
	}

	/** Selects a map name, overwriting, and the given gen mode; deletes an old map of that name. */
	File map(String name, int genMode) throws Exception
	{
		enter("mapNameField", name);
		select("check folder", 0);
		select("gen mode", genMode);
		File dir = new File(DIR, "output/" + name);
		delete(dir);
		return dir;
	}

	void close() throws Exception
	{
		SwingUtilities.invokeAndWait(ui::dispose);
	}
}
