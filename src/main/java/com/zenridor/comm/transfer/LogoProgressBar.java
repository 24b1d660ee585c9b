package com.zenridor.comm.transfer;

import com.zenridor.common.LWEI18N;

import java.awt.EventQueue;
import java.awt.Frame;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JProgressBar;

/**
 * Busy dialog shown while a task runs on a thread of its own; the task disposes it when it ends,
 * and getResult() then gives the task's value.
 */
public class LogoProgressBar extends JDialog {

    private FutureTask<Object> task;

    public LogoProgressBar(Frame owner, boolean modal) {
        this(owner, modal, LWEI18N.getInstance().getProperty("i18n.LogoProgressBar.titile", "Connecting"));
    }

    public LogoProgressBar(Frame owner, boolean modal, String title) {
        super(owner, title, modal);
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        progressBar.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        add(progressBar);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setSize(320, 80);
        setLocationRelativeTo(owner);
    }

    /**
     * Starts the task and shows the dialog until it is disposed. The task starts on the event
     * thread just before the dialog shows, so a dispose from a task that ends at once still comes
     * after the dialog is shown.
     */
    public void display(final Callable<Object> callable) {
        task = new FutureTask<Object>(callable);
        showOnEventThread(this, () -> new Thread(task, "LogoProgressBar").start());
    }

    // gives the task's value, or throws the task's own exception
    public Object getResult() throws Exception {
        try {
            return task.get();
        } catch (ExecutionException ex) {
            throw ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
        }
    }

    /**
     * Runs beforeShow, then shows the dialog, both on the event thread, and returns when a modal
     * dialog is closed.
     */
    static void showOnEventThread(final JDialog dialog, final Runnable beforeShow) {
        Runnable show = () -> {
            beforeShow.run();
            dialog.setVisible(true);
        };
        if (EventQueue.isDispatchThread()) {
            show.run();
        } else {
            try {
                EventQueue.invokeAndWait(show);
            } catch (InterruptedException | InvocationTargetException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
