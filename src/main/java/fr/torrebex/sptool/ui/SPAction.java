/*
 * A base class for Swing actions. Each final setter stores one standard Action property through
 * putValue, so buttons and menu items built from the action show its accelerator, icon, tooltip,
 * description and mnemonic. Subclasses supply only actionPerformed.
 */
package fr.torrebex.sptool.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public abstract class SPAction extends AbstractAction {

  /** for serialization */
  private static final long serialVersionUID = 8109471015693338014L;

  public SPAction(String text) {
    super(text);
  }

  public final void setAccelerator(KeyStroke accelerator) {
    putValue(Action.ACCELERATOR_KEY, accelerator);
  }

  public final void setSmallIcon(Icon icon) {
    putValue(Action.SMALL_ICON, icon);
  }

  public final void setToolTip(String text) {
    putValue(Action.SHORT_DESCRIPTION, text);
  }

  public final void setDescription(String text) {
    putValue(Action.LONG_DESCRIPTION, text);
  }

  /**
   * A key code such as KeyEvent.VK_S, boxed because MNEMONIC_KEY expects an Integer value.
   */
  public final void setMnemonic(Integer mnemonic) {
    putValue(Action.MNEMONIC_KEY, mnemonic);
  }

  @Override
  public abstract void actionPerformed(ActionEvent e);

}
