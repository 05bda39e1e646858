package fr.torrebex.sptool.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Wraps one shared file chooser for saving and loading tree and log files, and remembers the last
 * chosen names so later dialogs can propose them.
 */
public class FileHandler {

  protected StatusLine statusLine;

  protected String treeFileName = null;

  protected String canonicalTreeFileName = null;

  protected String logFileName = null;

  protected JFrame mainWindow;

  protected JFileChooser fc;

  /** Used to remember the file name */
  private String tempFileName = "";

  /**
   * Constructs a FileHandler without a status line.
   *
   * @param newMainWindow
   *          main window.
   */
  public FileHandler(JFrame newMainWindow) {

    this(null, newMainWindow);

  }

  public FileHandler(StatusLine newStatusLine, JFrame newMainWindow) {

    statusLine = newStatusLine;
    mainWindow = newMainWindow;
    // The chooser is built once and reused by every dialog, so its title, selected file and
    // directory carry over between calls unless a method resets them.
    initFileChooser();

  }

  /**
   * Opens a file save dialog to select a file to write to.
   *
   * @return an out stream to the selected file. Returns <code>null</code> if the dialog is
   *         canceled, the file is protected or another error occures.
   */
  public FileOutputStream getSaveLogStream() {

    // Set again on each call because getSaveStream resets the choosable filters, which keeps the
    // accept-all filter only while it is enabled.
    fc.setAcceptAllFileFilterUsed(true);
    FileFilter filter = new FileNameExtensionFilter("Log file", "txt", "TXT", "Txt", "log", "Log", "LOG");
    // Proposes the last log name, or a default in the working directory, with the extension
    // replaced by txt; for example "run.log" becomes "run.txt".
    fc.setSelectedFile(new File(getLogFileNameWithExt("txt")));
    fc.setDialogTitle("Save log file...");
    FileOutputStream result = getSaveStream(filter);
    // Only a successful open updates the remembered name, so a cancel or a failed open keeps the
    // previous one.
    if (result != null) {
      // tempFileName is the bare file name, without its directory.
      setLogFileName(tempFileName);
    }
    return result;

  }

  /**
   * Opens a file save dialog to select the file to write the tree to.
   *
   * @param isCanonical
   *          if true, this means that we are saving the canonical tree
   * @return an out stream to the selected file. Returns null if the dialog is canceled or another
   *         error occurs.
   */
  public FileOutputStream getSaveTreeStream(boolean isCanonical) {

    fc.setAcceptAllFileFilterUsed(true);
    FileFilter filter = new FileNameExtensionFilter("SPTree file", "txt", "TXT", "Txt");
    // Canonical and plain trees propose different default names.
    fc.setSelectedFile(new File(getTreeFileNameWithExt("txt", isCanonical)));
    if (isCanonical)
      fc.setDialogTitle("Save Canonical SPTree...");
    else
      fc.setDialogTitle("Save SPTree...");

    FileOutputStream result = getSaveStream(filter);
    if (result != null) {
      // Stored under the kind of tree saved, so each kind proposes its own last name.
      if (isCanonical)
        canonicalTreeFileName = tempFileName;
      else
        setTreeFileName(tempFileName);
    }
    return result;

  }

  /**
   * Generic open command for save streams.
   *
   * @param filter
   *          file filter of the dialog
   * @return file output stream (or null if aborted or other error)
   */
  public FileOutputStream getSaveStream(FileFilter filter) {

    FileOutputStream out = null;

    // init
    fc.resetChoosableFileFilters();
    // Resetting first keeps filters from an earlier dialog out of the list.
    fc.setFileFilter(filter);
    // Blocks until the user approves or cancels. The overwrite prompt in approveSelection runs
    // before this returns.
    int returnVal = fc.showSaveDialog(mainWindow);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File file = fc.getSelectedFile();

      try {
        // Creates or truncates the file. The caller owns the returned stream and must close it.
        out = new FileOutputStream(file);
        // Set only after the open succeeds.
        tempFileName = file.getName();
        // Without a status line, as the one-argument constructor leaves it, nothing is reported.
        if (statusLine != null)
          statusLine.report("Saved to: " + file.getName() + ".");
      } catch (FileNotFoundException e) {
        if (statusLine != null)
          statusLine.reportError("File not found:\"" + file.getName() + "\".");
      }
    } else if (statusLine != null) {
      // Also reached when the user picks Cancel in the overwrite prompt, which cancels the whole
      // dialog.
      statusLine.reportWarning("Save command cancelled by the user.");
    }
    return out;
  }

  /**
   * Opens a file selection dialog for selecting maude executable.
   *
   * @param oldPath
   *          used as init file path.
   *
   * @return the selected path or an empty string if the operation is aborted.
   */
  public String getMaudePath(String oldPath) {
    // init
    fc.resetChoosableFileFilters();
    // Pre-selects the current path so the dialog opens in its folder. No filter is set here.
    fc.setSelectedFile(new File(oldPath));
    fc.setDialogTitle("Select the Maude executable...");

    int returnVal = fc.showOpenDialog(mainWindow);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File file = fc.getSelectedFile();
      return file.getAbsolutePath();
    }
    // An empty string, not null, signals a cancel; callers compare against "".
    return "";
  }

  /**
   * Opens a file open dialog to select the file to read from.
   *
   * @return an in stream to the selected file. Returns null if the dialog is canceled or another
   *         error occures.
   */
  public FileInputStream getLoadTreeStream() {

    FileFilter filter = new FileNameExtensionFilter("Tree file", "txt", "TXT", "Txt");
    // Proposes the plain tree name, never the canonical one.
    fc.setSelectedFile(new File(getTreeFileNameWithExt("txt", false)));
    fc.setDialogTitle("Load Sequential Atack Tree...");
    FileInputStream result = getLoadStream(filter);
    if (result != null) {
      setTreeFileName(tempFileName);
    }
    return result;

  }

  /**
   * Generic open command.
   *
   * @param filter
   *          file filter of the dialog
   * @return file input stream (or null if aborted or other error)
   */
  private FileInputStream getLoadStream(FileFilter filter) {
    FileInputStream in = null;

    // init
    fc.resetChoosableFileFilters();
    fc.setFileFilter(filter);
    int returnVal = fc.showOpenDialog(mainWindow);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File file = fc.getSelectedFile();
      // Recorded before the stream is opened, so it holds the pick even if the open fails.
      // getLoadTreeStream still stores it only when a stream is returned.
      tempFileName = file.getName();

      try {
        in = new FileInputStream(file);
        if (statusLine != null)
          statusLine.report("Loaded sequence tree from file: " + file.getName() + ".");
      } catch (FileNotFoundException e) {
        if (statusLine != null)
          statusLine.reportError("File not found.");
      }
    } else if (statusLine != null) {
      statusLine.reportWarning("Open command cancelled by the user.");
    }
    return in;
  }

  /**
   * Initializes file chooser dialog.
   */
  private void initFileChooser() {

    JPanel jp = new JPanel();

    fc = new JFileChooser() {
      /** for serialization */
      private static final long serialVersionUID = 7266914590845770955L;

      @Override
      public void approveSelection() {
        File f = getSelectedFile();
        // The overwrite prompt appears only in save dialogs, so open dialogs accept existing files
        // directly.
        if (f.exists() && getDialogType() == SAVE_DIALOG) {
          int result = JOptionPane.showConfirmDialog(this, "The file exists, overwrite?",
              "Existing file", JOptionPane.YES_NO_CANCEL_OPTION);
          // Closing the prompt or answering No keeps the chooser open for another choice. Cancel
          // closes the chooser as cancelled.
          switch (result) {
          case JOptionPane.CLOSED_OPTION:
            return;
          case JOptionPane.YES_OPTION:
            super.approveSelection();
            return;
          case JOptionPane.NO_OPTION:
            return;
          case JOptionPane.CANCEL_OPTION:
            cancelSelection();
            return;
          }
        }
        super.approveSelection();
      }
    };

    // Directories cannot be approved as the selection.
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

    JCheckBox showHiddenCheckBox = new JCheckBox();
    showHiddenCheckBox.setText("Show hidden files");
    showHiddenCheckBox.setMnemonic(KeyEvent.VK_H);
    // the check box shows hidden files, so it is selected when file hiding is disabled
    showHiddenCheckBox.setSelected(!fc.isFileHidingEnabled());
    showHiddenCheckBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        JCheckBox source = (JCheckBox) e.getSource();
        boolean showHidden = source.isSelected();
        // Inverted because the box means "show" while the chooser flag means "hide".
        fc.setFileHidingEnabled(!showHidden);
      }
    });

    jp.setLayout(new BoxLayout(jp, BoxLayout.PAGE_AXIS));
    jp.add(showHiddenCheckBox);
    fc.setAccessory(jp);
  }

  /**
   * Get the filename of the tree.
   *
   * @return filename
   */
  public String getTreeFileName() {

    return treeFileName;

  }

  /**
   * Sets the filename of the tree.
   *
   * @param s
   *          filename
   */
  public void setTreeFileName(String s) {

    treeFileName = s;

  }

  /**
   * Sets the filename of the log file.
   *
   * @param s
   *          filename
   */
  public void setLogFileName(String s) {

    logFileName = s;

  }

  /**
   * Returns filename of the tree with an extension.
   *
   * @param ext
   *          extension
   * @return filename name with ext extension
   */
  private String getTreeFileNameWithExt(String ext, boolean isCanonical) {

    String s = getTreeFileNameForStream(isCanonical);
    // Only the text after the last dot of the file name is replaced; for example "a.b.log" becomes
    // "a.b.txt", and "SPTerm", also in a folder "x.d", becomes "SPTerm.txt".
    if (s.lastIndexOf('.') > s.lastIndexOf(File.separatorChar)) {
      return s.substring(0, s.lastIndexOf('.')) + '.' + ext;
    }
    return s + '.' + ext;

  }

  /**
   * Returns filename with ext extension.
   *
   * @param ext
   *          extension
   * @return filename name with ext extension
   */
  private String getLogFileNameWithExt(String ext) {

    String s = getLogFileNameForStream();
    if (s.lastIndexOf('.') > s.lastIndexOf(File.separatorChar)) {
      return s.substring(0, s.lastIndexOf('.')) + '.' + ext;
    }
    return s + '.' + ext;

  }

  /**
   * Gets the filename for the tree, or a default one in the working directory.
   *
   * @return filename
   */
  private String getTreeFileNameForStream(boolean isCanonical) {

    if (isCanonical) {
      if (canonicalTreeFileName != null) {
        return canonicalTreeFileName;
      }
      // The default is a full path in the working directory and is used until a name has been
      // chosen.
      return System.getProperty("user.dir") + File.separator + "canonicalSPTerm";
    }
    if (treeFileName != null) {
      return treeFileName;
    }
    return System.getProperty("user.dir") + File.separator + "SPTerm";
  }

  /**
   * Gets the filename for the log, or a default one in the working directory.
   *
   * @return filename
   */
  private String getLogFileNameForStream() {

    if (logFileName != null) {
      return logFileName;
    }
    return System.getProperty("user.dir") + File.separator + "sptreeLog";

  }

}
