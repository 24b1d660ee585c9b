package com.zenridor.core.ui.dialog;

import javax.swing.JPanel;

/**
 * A panel of fields shown in a dialog.
 */
public abstract class AbstractDataPanel extends JPanel {
}
