/*
 * Builds the main window: two numbered tree panels side by side above the shared log, and a menu
 * bar whose items call into those panels or into this window. The panels get this frame and can
 * reach the file handler, the log and the worker lock through its getters. main loads the saved
 * options on the calling thread before queuing the window's creation on the event thread, so
 * Options already holds the saved values when any window code runs.
 */
package fr.torrebex.sptool;

import fr.torrebex.sptool.sptree.SPHtml2Text;
import fr.torrebex.sptool.ui.FileHandler;
import fr.torrebex.sptool.ui.PrefDialog;
import fr.torrebex.sptool.ui.ResultPanel;
import fr.torrebex.sptool.ui.SPAction;
import fr.torrebex.sptool.ui.StatusLine;
import fr.torrebex.sptool.ui.TreePanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.io.StringReader;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * The main window: two tree panels side by side, the log below them and the menu bar.
 */
public class SptoolMain extends JFrame {

	private static final long serialVersionUID = 4529386203197781523L;

	private TreePanel tree1;
	private TreePanel tree2;
	private StatusLine statusLine;
	private FileHandler fileHandler;
	/**
	 * The lock the workers share. Not the window itself: AWT locks the frame while it holds
	 * the component tree lock, which a worker needs to change the panels.
	 */
	private final Object workerLock = new Object();

	public SptoolMain() {
		super("Series-parallel tree tool");
		statusLine = new StatusLine();
		// The status line must exist before the file handler, which is given it along with this
		// frame.
		fileHandler = new FileHandler(statusLine, this);
		// Each panel is told which tree it is, 1 or 2, and gets this frame.
		tree1 = new TreePanel(1, this);
		tree2 = new TreePanel(2, this);
		tree1.setBorder(BorderFactory.createTitledBorder("Tree 1"));
		tree2.setBorder(BorderFactory.createTitledBorder("Tree 2"));

		JSplitPane trees = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tree1, tree2);
		// Extra width is split evenly between the trees; below, three quarters of any extra height
		// goes to the trees and one quarter to the log.
		trees.setResizeWeight(0.5);
		JSplitPane main = new JSplitPane(JSplitPane.VERTICAL_SPLIT, trees, statusLine);
		main.setResizeWeight(0.75);
		ResultPanel resultPanel = new ResultPanel();
		resultPanel.setLayout(new BorderLayout());
		resultPanel.add(main, BorderLayout.CENTER);
		setContentPane(resultPanel);

		setJMenuBar(createMenuBar());
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(900, 650);
		setLocationRelativeTo(null);
	}

	private JMenuBar createMenuBar() {
		JMenu file = new JMenu("File");
		file.setMnemonic(KeyEvent.VK_F);
		// The menu is built after both panels are set, and each lambda reads the panel field only
		// when its item is chosen.
		file.add(new MenuAction("Load Tree 1", () -> tree1.loadTree()));
		file.add(new MenuAction("Load Tree 2", () -> tree2.loadTree()));
		file.addSeparator();
		file.add(new MenuAction("Save Tree 1", () -> tree1.saveTree()));
		file.add(new MenuAction("Save Tree 2", () -> tree2.saveTree()));
		file.add(new MenuAction("Save log", () -> saveLog()));
		file.addSeparator();
		file.add(new MenuAction("Preferences", () -> new PrefDialog(this, true).setVisible(true)));
		file.addSeparator();
		// Closed as by the window's close button, which ends the program.
		SPAction exit = new MenuAction("Exit",
				() -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING)));
		exit.setMnemonic(KeyEvent.VK_X);
		file.add(exit);

		JMenu tools = new JMenu("Tools");
		tools.setMnemonic(KeyEvent.VK_T);
		// The check starts from tree 1, with tree 2 passed in.
		tools.add(new MenuAction("Check equivalence", () -> tree1.isEquivalent(tree2)));

		JMenuBar bar = new JMenuBar();
		bar.add(file);
		bar.add(tools);
		return bar;
	}

	/**
	 * A menu item that runs the given code.
	 */
	private static class MenuAction extends SPAction {

		private static final long serialVersionUID = 2906174532286510375L;

		/**
		 * Run on each activation, on the event thread, where Swing delivers action events.
		 */
		private final Runnable action;

		MenuAction(String text, Runnable action) {
			super(text);
			this.action = action;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			action.run();
		}
	}

	/**
	 * Writes the log, without its HTML tags, to the file the user chooses.
	 */
	private void saveLog() {
		// When no stream comes back, nothing is written.
		FileOutputStream out = fileHandler.getSaveLogStream();
		if (out == null) return;
		try {
			SPHtml2Text html2Text = new SPHtml2Text();
			// The log is read as a whole HTML document; the parser drops the tags, and the break
			// after each message becomes a line break in the text.
			html2Text.parse(new StringReader(statusLine.getText()));
			// Always written as UTF-8, whatever the platform's default charset.
			out.write(html2Text.getText().getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			// A failure in parsing or in writing gives this one error line in the log.
			statusLine.reportError("Error saving the log.");
		}
	}

	public FileHandler getFileHandler() {
		return fileHandler;
	}

	public StatusLine getStatusBar() {
		return statusLine;
	}

	public Object getWorkerLock() {
		return workerLock;
	}

	public static void main(String[] args) {
		// Options are read before the window exists, and the window is created and shown on the
		// event thread.
		Options.loadOptions();
		SwingUtilities.invokeLater(() -> new SptoolMain().setVisible(true));
	}
}
