/*
 * Shows an OK/Cancel confirmation through DialogDisplayer, which blocks until the user answers. It
 * gives true only for OK, so Cancel or closing the dialog gives false.
 */
package com.zenridor.core.ui;

import com.zenridor.common.LWEI18N;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * Asks whether the open projects may be closed.
 */
public class UDWExitDialog {

    // true on OK
    public static boolean showDialog() {
        NotifyDescriptor nd = new NotifyDescriptor.Confirmation(LWEI18N.getInstance().getProperty("i18n.dialog.exit.message", "The open projects will be closed. Do you want to continue?"),
                LWEI18N.getInstance().getProperty("i18n.action.confirm"),
                NotifyDescriptor.OK_CANCEL_OPTION);
        return DialogDisplayer.getDefault().notify(nd) == NotifyDescriptor.OK_OPTION;
    }
}
