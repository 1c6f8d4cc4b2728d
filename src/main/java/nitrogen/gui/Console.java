package nitrogen.gui;

import javax.swing.JTextArea;

/**
 * The log: every line goes to stdout and, once a window has bound its text area, to that area too.
 */
public final class Console
{
	private static JTextArea area;

	public static void bind(JTextArea textArea)
	{
		area = textArea;
	}

	public static void log(String line)
	{
		System.out.println(line);
		if (area != null) area.append(line + "\n");
	}

	public static void print(String line)
	{
		log(line);
	}

	public static void clear()
	{
		if (area != null) area.setText("");
	}
}
