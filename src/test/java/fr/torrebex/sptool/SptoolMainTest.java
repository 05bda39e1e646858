/*
 * Drives one shared window through the whole class. start writes an options file, runs
 * SptoolMain.main, finds the showing frame and its two panels, and each test then acts through
 * menus, panel buttons and file choosers, polling with waitFor until the log or the components
 * show the result. The tests share the window, the panels and the log, so each records the log's
 * length first and reads only what was added after it. Only the first test and the last are
 * ordered; the last closes the window. Running Maude must be findable, as the first test asserts.
 */
package fr.torrebex.sptool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.torrebex.sptool.ui.FileHandler;
import fr.torrebex.sptool.ui.StatusLine;
import fr.torrebex.sptool.ui.TreePanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the window that SptoolMain.main opens, as a user would, with the real Maude.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SptoolMainTest {

	/**
	 * One directory for the whole class; it holds the written files and the run.d folder name.
	 */
	@TempDir
	static Path dir;

	static SptoolMain window;
	static TreePanel tree1;
	static TreePanel tree2;

	@BeforeAll
	static void start() throws Exception {
		// Written before main, so loadOptions reads indent_level=4 and keeps the defaults for
		// every other option.
		Path home = Path.of(System.getProperty("user.home"));
		Files.createDirectories(home);
		Files.writeString(home.resolve(".sptool.properties"), "indent_level=4\n");
		// Started from a folder with a dot in its name, which the default file names must keep.
		System.setProperty("user.dir", dir.resolve("run.d").toString());
		// main returns once the window's creation is queued, so the frame is looked for until it
		// shows.
		SptoolMain.main(new String[0]);
		waitFor(() -> edt(() -> {
			for (Frame f : Frame.getFrames()) {
				if (f instanceof SptoolMain && f.isShowing()) {
					window = (SptoolMain) f;
				}
			}
			return window != null;
		}));
		// find walks the component tree depth first in container order, so the left panel comes
		// first; the first test confirms it by number.
		List<TreePanel> panels = find(window, TreePanel.class);
		tree1 = panels.get(0);
		tree2 = panels.get(1);
	}

	@Test
	@Order(1)
	void startOpensTheWindowWithSavedOptions() throws Exception {
		assertEquals(1, tree1.getNumber());
		assertEquals(2, tree2.getNumber());
		assertEquals(1, find(window, StatusLine.class).size());
		for (String item : new String[] {"Load Tree 1", "Load Tree 2", "Save Tree 1", "Save Tree 2",
				"Save log", "Preferences", "Exit", "Check equivalence"}) {
			// item throws an AssertionError when an entry is missing, so each name is checked.
			item(item);
		}
		assertEquals(4, Options.indent_level.intValue());
		// found_maude is absolute only when checkMaude found an executable; otherwise it stays the
		// bare command.
		assertTrue(new File(Options.found_maude).isAbsolute(), Options.found_maude);
	}

	@Test
	void canonicalFormIsShownAndToggled() throws Exception {
		int mark = logMark();
		findCanonical(tree1, "AND(a,OR(b,c))");
		// Whitespace is stripped because the canonical text may be laid out on several lines.
		assertEquals("OR(AND(a,b),AND(a,c))", strip(edt(() -> canonicalArea(tree1).getText())));
		// Each nesting level adds four spaces, the indent_level from the saved file, and multiline
		// stays at its default of true.
		assertEquals("AND(\n    a,\n    OR(\n        b,\n        c\n    )\n)",
				edt(() -> editArea(tree1).getText()));
		// Requires the panel's timing line and Maude's timing line to follow one another.
		assertTrue(log(mark).matches(".*Tree 1: \\d+ ms\\.<br>Maude running time: \\d+ ms\\..*"),
				log(mark));
		// The button toggles between the two views; its text names the view it would switch to.
		click(tree1);
		assertEquals("Show canonical tree", buttonText(tree1));
		assertTrue(edt(() -> editArea(tree1).isShowing()));
		click(tree1);
		assertTrue(edt(() -> canonicalArea(tree1).isShowing()));
	}

	@Test
	void typingMistakeIsShownAndHighlighted() throws Exception {
		int mark = logMark();
		setText(tree2, "AND(a,,b)");
		click(tree2);
		waitFor(() -> log(mark).contains("Validation of terms was not possible"));
		assertEquals("Identifier cannot be empty.", edt(() -> errorArea(tree2).getText()));
		assertTrue(edt(() -> errorArea(tree2).isShowing()));
		// Offset 5 is where the parser's span for the empty identifier starts (5 to 6 in
		// ParserTest), the first of the two commas.
		assertEquals(5, edt(() -> editArea(tree2).getHighlighter().getHighlights()[0].getStartOffset()));
		idle();
		// A failed run leaves no canonical terms.
		assertNull(tree2.getCanonicalTerms());

		// Empty text: nothing is computed and nothing is reported but the start.
		int mark2 = logMark();
		setText(tree2, "");
		click(tree2);
		idle();
		// No report is awaited here, so a fixed pause gives any late message time to reach the
		// log.
		Thread.sleep(300);
		assertFalse(log(mark2).contains("Total time"), log(mark2));
		assertFalse(log(mark2).contains("<font"), log(mark2));
		assertNull(tree2.getCanonicalTerms());
	}

	@Test
	void equivalenceIsCheckedInOneOrTwoRounds() throws Exception {
		assertTrue(equivalence("OR(b,a)", "OR(a,b,a)").contains("are <b>equivalent"));
		// The first round settled it, so no canonical form was computed.
		assertNull(tree1.getCanonicalTerms());
		// Here the first round is not enough: the two sides match only after distribution, in the
		// canonical forms.
		assertTrue(equivalence("AND(a,OR(b,c))", "OR(AND(c,a),AND(a,b))").contains("are <b>equivalent"));
		assertTrue(equivalence("SAND(a,b)", "SAND(b,a)").contains("NOT equivalent"));
		assertTrue(equivalence("AND(a,a)", "a").contains("NOT equivalent"));
	}

	@Test
	void equivalenceWithOneCanonicalFormKnown() throws Exception {
		// Tree 2's canonical form is computed first; Tree 1, longer to parse and simplify, then
		// finishes its first round last.
		StringBuilder big = new StringBuilder("OR(AND(a,OR(b,c))");
		for (int i = 0; i < 3000; i++) {
			big.append(",AND(a,OR(b,c))");
		}
		big.append(")");
		for (String[] pair : new String[][] {{big.toString(), "OR(AND(c,a),AND(a,b))", "are <b>equivalent"},
				{"SAND(a,b)", "SAND(b,a)", "NOT equivalent"}}) {
			// For each pair, tree 2's form is computed and both workers are idle before tree 1's
			// text is set, so the check starts with one canonical form already known.
			findCanonical(tree2, pair[1]);
			idle();
			setText(tree1, pair[0]);
			int mark = logMark();
			menu("Check equivalence");
			waitFor(() -> log(mark).contains("equivalent</b>"));
			assertTrue(log(mark).contains(pair[2]), log(mark));
		}
	}

	@Test
	void treeIsLoadedFromFile() throws Exception {
		int mark = logMark();
		menu("Load Tree 1");
		// Cancelling the chooser writes a line in the log.
		cancel(dialog("Load Sequential Atack Tree..."));
		waitFor(() -> log(mark).contains("Open command cancelled by the user."));

		File file = dir.resolve("load.txt").toFile();
		Files.writeString(file.toPath(), "OR(x,SAND(y,z))");
		menu("Load Tree 2");
		approve(dialog("Load Sequential Atack Tree..."), file);
		// The loaded text is laid out again, so it is compared without whitespace, and the next
		// line checks that it spans several lines.
		waitFor(() -> strip(edt(() -> editArea(tree2).getText())).equals("OR(x,SAND(y,z))"));
		assertTrue(edt(() -> editArea(tree2).getText()).contains("\n"));

		// A FileHandler without a status line returns null on cancel.
		FileHandler alone = new FileHandler(window);
		AtomicReference<Object> got = new AtomicReference<>(alone);
		SwingUtilities.invokeLater(() -> got.set(alone.getLoadTreeStream()));
		cancel(dialog("Load Sequential Atack Tree..."));
		waitFor(() -> got.get() == null);
	}

	@Test
	void treeIsSavedUnderTheNameOfItsKind() throws Exception {
		findCanonical(tree1, "AND(a,OR(b,c))");
		idle();
		File c1 = dir.resolve("c1.txt").toFile();
		menu("Save Tree 1");
		JDialog first = dialog("Save Canonical SPTree...");
		// With no earlier save, the canonical form is offered under a fixed default name.
		assertEquals("canonicalSPTerm.txt", proposed(first));
		approve(first, c1);
		waitFor(() -> c1.length() > 0);
		assertEquals(edt(() -> canonicalArea(tree1).getText()), Files.readString(c1.toPath()));

		click(tree1);
		File t1 = dir.resolve("t1.txt").toFile();
		menu("Save Tree 1");
		JDialog save = dialog("Save SPTree...");
		// The edited tree has a file name of its own, apart from the canonical one.
		assertNotEquals("c1.txt", proposed(save));
		approve(save, t1);
		waitFor(() -> t1.length() > 0);
		assertEquals(edt(() -> editArea(tree1).getText()), Files.readString(t1.toPath()));

		// The canonical name is proposed again, and overwriting it asks first.
		click(tree1);
		menu("Save Tree 1");
		JDialog again = dialog("Save Canonical SPTree...");
		assertEquals("c1.txt", proposed(again));
		approve(again, c1);
		// Approving a file that exists opens a confirmation; setting its value to YES answers it
		// and lets the save dialog close.
		JOptionPane prompt = find(dialog("Existing file"), JOptionPane.class).get(0);
		assertEquals("The file exists, overwrite?", prompt.getMessage());
		SwingUtilities.invokeLater(() -> prompt.setValue(JOptionPane.YES_OPTION));
		waitFor(() -> !again.isShowing());
	}

	@Test
	void logIsSavedAsText() throws Exception {
		// Makes sure the log holds a known line before it is saved.
		menu("Load Tree 1");
		cancel(dialog("Load Sequential Atack Tree..."));
		File file = dir.resolve("log.txt").toFile();
		menu("Save log");
		JDialog save = dialog("Save log file...");
		assertEquals("sptreeLog.txt", proposed(save));
		approve(save, file);
		waitFor(() -> file.length() > 0);
		String text = Files.readString(file.toPath());
		// A newline on each side shows that the break between messages became a line break.
		assertTrue(text.contains("\nOpen command cancelled by the user.\n"), text);
		assertFalse(text.contains("<"), text);
	}

	@Test
	void preferencesAreCheckedSavedAndKept() throws Exception {
		// Kept so that the finally block can restore the values in memory; the options file keeps
		// what was last saved.
		String options = Options.maude_options;
		String maude = Options.found_maude;
		try {
			menu("Preferences");
			JDialog prefs = dialog("Program Preferences");
			List<JTextField> fields = find(prefs, JTextField.class);
			// Clicked later, as Browse opens a modal chooser.
			click(prefs, "Browse");
			cancel(dialog("Select the Maude executable..."));

			int mark = logMark();
			edt(() -> {
				// The first text field is the Maude path, the second the Maude options, in the
				// order find returns them.
				fields.get(0).setText(dir.resolve("no-maude").toString());
				return null;
			});
			click(prefs, "OK");
			waitFor(() -> log(mark).contains("Maude path is not correct."));
			// A path that names no executable is reported, and the dialog stays open.
			assertTrue(prefs.isShowing());

			edt(() -> {
				fields.get(0).setText("maude");
				fields.get(1).setText(options + " -no-prelude");
				return null;
			});
			click(prefs, "OK");
			waitFor(() -> !prefs.isShowing());

			// A restart loads the saved options.
			Options.maude_command = "x";
			Options.maude_options = "";
			Options.loadOptions();
			assertTrue(new File(Options.maude_command).isAbsolute(), Options.maude_command);
			assertEquals(Options.maude_command, Options.found_maude);
			assertEquals(options + " -no-prelude", Options.maude_options);

			// Maude still runs with the added -no-prelude option.
			findCanonical(tree2, "AND(x)");
			assertEquals("x", edt(() -> canonicalArea(tree2).getText()));

			// A path with a space in it is started as one argument.
			Path spaced = Files.createDirectories(dir.resolve("my maude")).resolve("maude");
			Files.createSymbolicLink(spaced, Path.of(Options.found_maude));
			menu("Preferences");
			JDialog again = dialog("Program Preferences");
			edt(() -> {
				find(again, JTextField.class).get(0).setText(spaced.toString());
				return null;
			});
			click(again, "OK");
			waitFor(() -> !again.isShowing());
			findCanonical(tree2, "AND(y)");
			assertEquals("y", edt(() -> canonicalArea(tree2).getText()));
		} finally {
			Options.maude_options = options;
			Options.found_maude = maude;
		}
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void exitClosesTheWindow() throws Exception {
		assertEquals(JFrame.EXIT_ON_CLOSE, window.getDefaultCloseOperation());
		// Disposed instead, so that the test run goes on.
		window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		menu("Exit");
		// A disposed window is no longer displayable.
		waitFor(() -> !window.isDisplayable());
	}

	/** Sets both texts, checks equivalence and returns what the log says. */
	private static String equivalence(String text1, String text2) throws Exception {
		// Waits for earlier workers so that none of them writes into this check's part of the log.
		idle();
		setText(tree1, text1);
		setText(tree2, text2);
		int mark = logMark();
		menu("Check equivalence");
		waitFor(() -> log(mark).matches(".*equivalent</b>\\.<br>Total time checking equivalence: \\d+ ms\\."
				+ "<br>Maude running time: \\d+ ms\\.<br>.*"));
		return log(mark);
	}

	private static void idle() throws Exception {
		waitFor(() -> !tree1.isBusy() && !tree2.isBusy());
	}

	private static int logMark() {
		// The length includes the closing "</body></html>", which later messages are inserted
		// before.
		return window.getStatusBar().getText().length();
	}

	private static String log(int mark) {
		// Steps back over the 14 characters of "</body></html>", so the substring starts where the
		// first new message is appended.
		return window.getStatusBar().getText().substring(mark - "</body></html>".length());
	}

	private static String strip(String text) {
		return text.replaceAll("\\s", "");
	}

	private static JTextArea editArea(TreePanel panel) {
		// The edit area is the only editable text area in a panel.
		for (JTextArea area : find(panel, JTextArea.class)) {
			if (area.isEditable()) {
				return area;
			}
		}
		return null;
	}

	private static JTextArea canonicalArea(TreePanel panel) {
		for (JTextArea area : find(panel, JTextArea.class)) {
			// The canonical area is told apart by its yellow background.
			if (Color.YELLOW.equals(area.getBackground())) {
				return area;
			}
		}
		return null;
	}

	/** The error pane's text, null while the pane is hidden. */
	private static JTextArea errorArea(TreePanel panel) {
		for (JTextArea area : find(panel, JTextArea.class)) {
			// The error area is the one text area that is neither of the other two.
			if (area != editArea(panel) && area != canonicalArea(panel)) {
				return area;
			}
		}
		return null;
	}

	private static JButton button(Container c, String text) {
		for (JButton b : find(c, JButton.class)) {
			// With null, the first button with any text is returned, which in a panel is its
			// toggle button.
			if (text == null ? !b.getText().isEmpty() : text.equals(b.getText())) {
				return b;
			}
		}
		return null;
	}

	private static String buttonText(TreePanel panel) throws Exception {
		return edt(() -> button(panel, null).getText());
	}

	private static void setText(TreePanel panel, String text) throws Exception {
		edt(() -> {
			editArea(panel).setText(text);
			// Switches the panel back to its edit view.
			panel.showOriginal();
			return null;
		});
	}

	/** Types a tree and waits until the button under it has shown its canonical form. */
	private static void findCanonical(TreePanel panel, String text) throws Exception {
		setText(panel, text);
		click(panel);
		// The text "Edit original tree" shows that the canonical view is displayed.
		waitFor(() -> buttonText(panel).equals("Edit original tree"));
	}

	/** Presses the button under a tree once it is enabled. */
	private static void click(TreePanel panel) throws Exception {
		// Waits until the button is enabled, then clicks it on the event thread.
		waitFor(() -> edt(() -> button(panel, null).isEnabled()));
		edt(() -> {
			button(panel, null).doClick();
			return null;
		});
	}

	/** Presses a button of a dialog, later, as it may open another one. */
	private static void click(JDialog dialog, String text) {
		// invokeLater rather than invokeAndWait, since a modal dialog opened by the click would
		// block the waiting call.
		SwingUtilities.invokeLater(() -> button(dialog, text).doClick());
	}

	private static JMenuItem item(String text) {
		for (int i = 0; i < window.getJMenuBar().getMenuCount(); i++) {
			JMenu menu = window.getJMenuBar().getMenu(i);
			for (int j = 0; j < menu.getItemCount(); j++) {
				// getItem returns null for separators, which are skipped.
				if (menu.getItem(j) != null && text.equals(menu.getItem(j).getText())) {
					return menu.getItem(j);
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	private static void menu(String text) {
		// Queued for the same reason: the item may open a modal dialog.
		SwingUtilities.invokeLater(() -> item(text).doClick());
	}

	private static JDialog dialog(String title) throws Exception {
		AtomicReference<JDialog> found = new AtomicReference<>();
		waitFor(() -> edt(() -> {
			for (Window w : Window.getWindows()) {
				// If several showing dialogs share the title, the last one in Window.getWindows()
				// order is kept.
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
					found.set((JDialog) w);
				}
			}
			return found.get() != null;
		}));
		return found.get();
	}

	private static String proposed(JDialog dialog) throws Exception {
		// The proposed name is the chooser's selected file when the dialog opens.
		return edt(() -> find(dialog, JFileChooser.class).get(0).getSelectedFile().getName());
	}

	private static void approve(JDialog dialog, File file) {
		// The chooser is found on the test thread; selecting and approving are done later, on the
		// event thread.
		JFileChooser chooser = find(dialog, JFileChooser.class).get(0);
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	private static void cancel(JDialog dialog) {
		JFileChooser chooser = find(dialog, JFileChooser.class).get(0);
		SwingUtilities.invokeLater(chooser::cancelSelection);
	}

	/**
	 * Collects each descendant of the given type, searching every child's own children depth
	 * first.
	 */
	private static <T> List<T> find(Container c, Class<T> type) {
		List<T> result = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				result.add(type.cast(child));
			}
			if (child instanceof Container) {
				result.addAll(find((Container) child, type));
			}
		}
		return result;
	}

	/**
	 * invokeAndWait runs the task on the event thread; its exception is thrown again on the
	 * calling thread. Swing throws an Error if this is called from the event thread itself.
	 */
	private static <T> T edt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	private interface Check {
		boolean ok() throws Exception;
	}

	private static void waitFor(Check check) throws Exception {
		// Polls every 50 ms for up to 20 s; a timeout failure includes the whole log.
		long end = System.currentTimeMillis() + 20000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; log: "
						+ (window == null ? "" : window.getStatusBar().getText()));
			}
			Thread.sleep(50);
		}
	}
}
