package fr.torrebex.sptool.ui;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The program's log: HTML messages shown one under another, warnings and errors in colour.
 * The report methods may be called from any thread.
 */
public class StatusLine extends JScrollPane {

  /** for serialization */
  private static final long serialVersionUID = 3198342712437460731L;

  private JEditorPane view;

  /** The messages so far, each closed by a line break. */
  private StringBuilder messages = new StringBuilder();

  public StatusLine() {

    view = new JEditorPane("text/html", "");
    view.setEditable(false);
    setViewportView(view);

  }

  public void report(String msg) {

    append(msg);

  }

  public void reportWarning(String msg) {

    append("<font color=\"#c07000\">" + msg + "</font>");

  }

  public void reportError(String msg) {

    append("<font color=\"red\">" + msg + "</font>");

  }

  /**
   * Returns the log as an HTML document.
   *
   * @return the messages so far
   */
  public synchronized String getText() {

    return "<html><body>" + messages + "</body></html>";

  }

  private void append(String msg) {

    final String text;
    synchronized (this) {
      // A simple tag between messages, so that SPHtml2Text puts each on a line of its own.
      messages.append(msg).append("<br>");
      text = getText();
    }
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        view.setText(text);
        // Keeps the newest message in sight.
        view.setCaretPosition(view.getDocument().getLength());
      }
    });

  }

}
