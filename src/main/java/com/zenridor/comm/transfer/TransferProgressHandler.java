/*
 * Shows a modal dialog with a percentage bar and a Cancel button while a SwingWorker does a
 * transfer. The caller sets the worker and then calls start(), which runs the worker and blocks on
 * the modal dialog. The worker's own code moves the bar with setSubset() and increment() and polls
 * isCancel(). When the worker ends it calls finish(), which disposes the dialog and lets start()
 * return.
 */
package com.zenridor.comm.transfer;

import com.zenridor.common.LWEI18N;
import com.zenridor.core.project.UDWProject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

/**
 * Modal progress dialog with a Cancel button for a transfer that runs in a SwingWorker: start()
 * runs the worker and returns once the worker calls finish().
 */
public class TransferProgressHandler {

    private final String title;
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    /**
     * The Cancel button writes this on the event thread and the worker thread reads it, hence
     * volatile; nothing resets it, so one handler serves one transfer.
     */
    private volatile boolean cancel;
    private double stepSize = 1;
    private double progress;
    private SwingWorker<?, ?> swingWorker;
    private JDialog dialog;

    public TransferProgressHandler(String title) {
        this.title = title;
        progressBar.setPreferredSize(new Dimension(320, 24));
        progressBar.setStringPainted(true);
    }

    public TransferProgressHandler(UDWProject udwProject, String title) {
        this(title);
    }

    // the bar runs to total in the given number of steps
    public void setSubset(int total, int steps) {
        progressBar.setMaximum(total);
        // For example, a total of 100 in 3 steps gives a step of 33.33, and the increments round
        // to 33, 67 and 100. With 0 steps, one step is the whole total.
        stepSize = steps > 0 ? (double) total / steps : total;
        progress = 0;
        progressBar.setValue(0);
    }

    public void increment(int steps) {
        progress += steps * stepSize;
        progressBar.setValue((int) Math.round(progress));
    }

    public boolean isCancel() {
        return cancel;
    }

    public JProgressBar getInternalHandler() {
        return progressBar;
    }

    public void setSwingWorker(SwingWorker<?, ?> swingWorker) {
        this.swingWorker = swingWorker;
    }

    public void start() {
        dialog = new JDialog((Frame) null, title, true);
        JButton cancelButton = new JButton(LWEI18N.getInstance().getProperty("i18n.button.cancel", "Cancel"));
        cancelButton.addActionListener(e -> {
            cancel = true;
            cancelButton.setEnabled(false);
        });
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        panel.add(progressBar, BorderLayout.CENTER);
        panel.add(cancelButton, BorderLayout.EAST);
        dialog.add(panel);
        // The window's close button does nothing, so the dialog closes only through finish().
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        // execute() is queued before the modal dialog shows, so the worker's done() callback,
        // which disposes the dialog, can run on the event thread only once the dialog is visible.
        LogoProgressBar.showOnEventThread(dialog, swingWorker::execute);
    }

    public void finish() {
        if (dialog != null) {
            dialog.dispose();
        }
    }
}
