/*
 * Gives static accessors for the localized action names, each read by key from this package's
 * resource bundle through NbBundle.
 */
package com.zenridor.comm.transfer;

import org.openide.util.NbBundle;

class Bundle {

    static String CTL_DownloadAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_DownloadAction");
    }

    static String CTL_UploadAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_UploadAction");
    }

    private Bundle() {
    }
}
