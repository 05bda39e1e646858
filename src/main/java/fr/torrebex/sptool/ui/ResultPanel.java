/*
 * An opaque panel whose only setup is a green background.
 */
package fr.torrebex.sptool.ui;

import java.awt.Color;

import javax.swing.JPanel;

public class ResultPanel extends JPanel {

  /** for serialization */
  private static final long serialVersionUID = 7402619869990218119L;

  public ResultPanel() {

    super();
    setOpaque(true);
    setBackground(Color.green);

  }

}
