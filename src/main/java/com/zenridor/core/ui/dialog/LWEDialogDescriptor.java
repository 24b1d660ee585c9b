/*
 * Passes every argument unchanged to the DialogDescriptor constructor that also takes an option
 * alignment, a help context and a listener for button presses.
 */
package com.zenridor.core.ui.dialog;

import java.awt.event.ActionListener;

import org.openide.DialogDescriptor;
import org.openide.util.HelpCtx;

public class LWEDialogDescriptor extends DialogDescriptor {

    public LWEDialogDescriptor(Object innerPane, String title, boolean modal, int optionType, Object initialValue, int optionsAlign, HelpCtx helpCtx, ActionListener listener) {
        super(innerPane, title, modal, optionType, initialValue, optionsAlign, helpCtx, listener);
    }
}
