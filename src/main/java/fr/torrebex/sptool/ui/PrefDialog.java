/*
 * A preferences dialog for editing the Maude executable path and the Maude command-line options,
 * with both fields starting from the values in Options. Browse hands the current text to the main
 * window's FileHandler to pick an executable. OK, or Enter, checks a non-blank path, writes the
 * results back into Options, saves them and closes. Cancel, or Escape, closes and leaves Options
 * untouched. The fields are filled once, at construction, so later changes to Options show only in
 * a newly built dialog.
 */
package fr.torrebex.sptool.ui;

import fr.torrebex.sptool.Options;
import fr.torrebex.sptool.SptoolMain;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class PrefDialog extends JDialog {

  private static final long serialVersionUID = -6958211349515934583L;

  /**
   * Path text: selectMaude reads it as the browse start and may replace it; actionOK checks it and
   * stores it.
   */
  private JTextField maudePath;

  private JTextField maudeOptions;

  private JButton maudeButton;

  /**
   * Gives access to the file handler for browsing and to the status bar for reporting a rejected
   * path.
   */
  private SptoolMain mainWindow;

  /**
   * Constructs a PrefDialog and initialise GUI.
   */
  public PrefDialog(SptoolMain newMainWindow, boolean modal) {

    super(newMainWindow, modal);
    setTitle("Program Preferences");
    mainWindow = newMainWindow;
    initGui();

  }

  /**
   * Init GUI by constructing it.
   */
  private void initGui() {

    setLayout(new BorderLayout());

    JPanel buttonPanel = createButtons();
    add(buttonPanel, BorderLayout.SOUTH);

    JPanel settingsPanel = createSettings();
    add(settingsPanel, BorderLayout.CENTER);

    // Sizes the dialog from the children's preferred sizes, so it must come after both panels are
    // added; the 400-pixel options field sets most of the width.
    pack();

    // A null argument centres the dialog on the screen, not on the main window.
    setLocationRelativeTo(null);

  }

  /**
   * Creates settings panel.
   */
  private JPanel createSettings() {

    JPanel settings = new JPanel();
    settings.setLayout(new BoxLayout(settings, BoxLayout.PAGE_AXIS));
    settings.add(Box.createRigidArea(new Dimension(5, 5)));

    JPanel l1Panel = new JPanel();
    l1Panel.setLayout(new BoxLayout(l1Panel, BoxLayout.LINE_AXIS));
    l1Panel.add(Box.createRigidArea(new Dimension(10, 10)));
    l1Panel.add(new JLabel("Maude executable:"));
    l1Panel.add(Box.createHorizontalGlue());
    settings.add(l1Panel);
    settings.add(Box.createRigidArea(new Dimension(5, 5)));

    // Maude path's
    JPanel maudePanel = new JPanel();
    maudePanel.setLayout(new BoxLayout(maudePanel, BoxLayout.LINE_AXIS));
    maudePanel.add(Box.createRigidArea(new Dimension(10, 10)));
    maudePanel.add(Box.createHorizontalGlue());
    // Read only here; the field does not follow later changes to Options.maude_command.
    maudePath = new JTextField(Options.maude_command);
    maudePath.setPreferredSize(new Dimension(200, 24));
    maudePanel.add(maudePath);
    maudePanel.add(Box.createRigidArea(new Dimension(10, 10)));
    maudePanel.add(Box.createHorizontalGlue());
    maudeButton = new JButton("Browse");
    maudeButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        selectMaude();
      }
    });
    maudePanel.add(maudeButton);
    maudePanel.add(Box.createRigidArea(new Dimension(10, 10)));
    maudePanel.add(Box.createHorizontalGlue());
    settings.add(maudePanel);
    settings.add(Box.createRigidArea(new Dimension(10, 10)));

    JPanel l2Panel = new JPanel();
    l2Panel.setLayout(new BoxLayout(l2Panel, BoxLayout.LINE_AXIS));
    l2Panel.add(Box.createRigidArea(new Dimension(10, 10)));
    l2Panel.add(new JLabel("Maude command line options:"));
    l2Panel.add(Box.createHorizontalGlue());
    settings.add(l2Panel);
    settings.add(Box.createRigidArea(new Dimension(5, 5)));

    JPanel optPanel = new JPanel();
    optPanel.setLayout(new BoxLayout(optPanel, BoxLayout.LINE_AXIS));
    optPanel.add(Box.createRigidArea(new Dimension(10, 10)));
    maudeOptions = new JTextField(Options.maude_options);
    maudeOptions.setPreferredSize(new Dimension(400, 24));
    optPanel.add(maudeOptions);
    optPanel.add(Box.createRigidArea(new Dimension(10, 10)));
    settings.add(optPanel);
    settings.add(Box.createRigidArea(new Dimension(5, 5)));

    settings.add(new JSeparator(JSeparator.HORIZONTAL));

    return settings;

  }

  /**
   * Lets the user browse for the maude executable and puts the chosen path in the text field.
   */
  private void selectMaude() {

    FileHandler fh = mainWindow.getFileHandler();
    // getMaudePath returns an empty string when the dialog is cancelled, which the test below uses
    // to keep the old text.
    String mp = fh.getMaudePath(maudePath.getText());
    if (!mp.equals("")) {
      maudePath.setText(mp);
    }

  }

  /**
   * Creates buttons panel and returns it.
   *
   * @return JPanel
   */
  private JPanel createButtons() {

    JPanel vertPanel = new JPanel();
    vertPanel.setLayout(new BoxLayout(vertPanel, BoxLayout.PAGE_AXIS));
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));

    JButton okButton = new JButton("OK");
    okButton.setPreferredSize(new Dimension(100, 24));
    okButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        actionOK();
      }
    });

    JButton cancelButton = new JButton("Cancel");
    cancelButton.setPreferredSize(new Dimension(100, 24));
    cancelButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        actionCancel();
      }
    });

    buttonPanel.add(Box.createHorizontalGlue());
    buttonPanel.add(okButton);
    buttonPanel.add(Box.createHorizontalGlue());
    buttonPanel.add(cancelButton);
    buttonPanel.add(Box.createHorizontalGlue());

    vertPanel.add(Box.createRigidArea(new Dimension(5, 5)));
    vertPanel.add(buttonPanel);
    vertPanel.add(Box.createRigidArea(new Dimension(5, 5)));

    return vertPanel;

  }

  /**
   * Creates the root pane for lower-level UI delegate class.
   */
  @Override
  protected JRootPane createRootPane() {

    // JDialog's constructor calls this before this class's fields are assigned. That works because
    // the listeners read maudePath and mainWindow only when a key is pressed.
    KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    // Bound with WHEN_IN_FOCUSED_WINDOW, so Enter confirms even while a text field has focus.
    KeyStroke ret_stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);

    JRootPane rootPane = new JRootPane();
    rootPane.registerKeyboardAction(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        actionCancel();
      }
    }, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
    rootPane.registerKeyboardAction(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        actionOK();
      }
    }, ret_stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
    return rootPane;

  }

  /**
   * Saves settings and close the dialog.
   */
  private void actionOK() {
    // A blank path, such as "   ", skips the check and leaves both the stored command and
    // found_maude as they were; a non-blank path goes to checkMaude untrimmed.
    if (!maudePath.getText().trim().isEmpty()) {
      String checkedPath = Options.checkMaude(maudePath.getText());
      // A null result rejects the path: the method returns before anything is saved and leaves the
      // dialog open, so the options text is not stored either.
      if (checkedPath == null) {
        mainWindow.getStatusBar().report("Maude path is not correct.");
        return;
      }
      // Both fields take the value checkMaude returned, not the raw text.
      Options.found_maude = checkedPath;
      Options.maude_command = checkedPath;
    }

    // Stored trimmed on every accepted OK, even when empty, so clearing the field removes all
    // options.
    Options.maude_options = maudeOptions.getText().trim();
    // Runs only after every Options field above is updated, so the saved state matches the dialog.
    Options.saveOptions();

    dispose();
  }

  /**
   * Close the dialog.
   */
  private void actionCancel() {
    // Discards every edit; Options keeps its earlier values.
    dispose();
  }

}
