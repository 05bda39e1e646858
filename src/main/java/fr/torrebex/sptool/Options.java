package fr.torrebex.sptool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The program's settings, kept in static fields and stored in a properties file in the user's
 * home directory.
 */
public class Options {

	/** The Maude executable as the user set it. */
	public static String maude_command = "maude";

	/** The checked path of the Maude executable, the one MaudeRunner starts. */
	public static String found_maude = "maude";

	/** Maude's command line options, separated by single spaces. */
	public static String maude_options = "-no-banner -no-advise -no-wrap";

	/** Whether trees are laid out on several lines in the editor. */
	public static boolean multiline = true;

	/** Number of spaces a nested node is indented by. */
	public static Integer indent_level = 2;

	private static File getOptionsFile() {
		return new File(System.getProperty("user.home"), ".sptool.properties");
	}

	/**
	 * Loads the saved options, keeping the defaults for any not saved, and checks the Maude
	 * command.
	 */
	public static void loadOptions() {
		Properties p = new Properties();
		File f = getOptionsFile();
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			} catch (IOException e) {
				System.err.println("Could not read " + f + ": " + e.getLocalizedMessage());
			}
		}
		maude_command = p.getProperty("maude_command", maude_command);
		maude_options = p.getProperty("maude_options", maude_options);
		multiline = Boolean.parseBoolean(p.getProperty("multiline", String.valueOf(multiline)));
		indent_level = Integer.valueOf(p.getProperty("indent_level", String.valueOf(indent_level)));
		// An unchecked command is still kept, so a failed run names what it tried to start.
		String checked = checkMaude(maude_command);
		found_maude = checked != null ? checked : maude_command;
	}

	/**
	 * Writes the options to the properties file in the user's home directory.
	 */
	public static void saveOptions() {
		Properties p = new Properties();
		p.setProperty("maude_command", maude_command);
		p.setProperty("maude_options", maude_options);
		p.setProperty("multiline", String.valueOf(multiline));
		p.setProperty("indent_level", String.valueOf(indent_level));
		File f = getOptionsFile();
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, "SP tree tool options");
		} catch (IOException e) {
			System.err.println("Could not write " + f + ": " + e.getLocalizedMessage());
		}
	}

	/**
	 * Finds the executable the given path names. A bare name such as "maude" is looked up in
	 * the directories of the PATH.
	 * @param path Path or name of the Maude executable.
	 * @return The absolute path of the executable, or null when there is none.
	 */
	public static String checkMaude(String path) {
		path = path.trim();
		if (path.isEmpty()) {
			return null;
		}
		File f = new File(path);
		if (path.contains(File.separator)) {
			return f.isFile() && f.canExecute() ? f.getAbsolutePath() : null;
		}
		String dirs = System.getenv("PATH");
		if (dirs != null) {
			for (String dir : dirs.split(File.pathSeparator)) {
				f = new File(dir, path);
				if (f.isFile() && f.canExecute()) {
					return f.getAbsolutePath();
				}
			}
		}
		return null;
	}
}
