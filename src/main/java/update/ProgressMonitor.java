/*
 * Builds an ownerless dialog with a note, a progress bar from 0 to the given maximum and a Cancel
 * button, then centres it at 450 pixels wide. run() only makes it visible, so it can be handed to
 * a thread; setProgress disposes it once the value reaches the maximum. The button does nothing of
 * its own until addCancelListener gives it listeners, and cancel() only raises a flag: after it,
 * setNote and setProgress change nothing, and the dialog stays until close().
 */
package update;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Progress window with a note, a progress bar and a Cancel button.
 * run() shows it; reaching the maximum closes it.
 */
public class ProgressMonitor implements Runnable {

    private final JDialog dialog;
    private final JLabel note;
    private final JProgressBar progressBar;
    private final JButton cancelButton = new JButton("Cancel");

    /**
     * Volatile, so a cancel() made on one thread is seen by setNote and setProgress called on
     * another.
     */
    private volatile boolean cancelled = false;

    public ProgressMonitor(String title, String note, int maximum) {
        this.note = new JLabel(note);
        progressBar = new JProgressBar(0, maximum);

        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(this.note, BorderLayout.NORTH);
        panel.add(progressBar, BorderLayout.CENTER);
        panel.add(cancelButton, BorderLayout.SOUTH);

        dialog = new JDialog((Frame) null, title);
        dialog.getContentPane().add(panel);
        dialog.pack();
        dialog.setSize(450, dialog.getHeight());
        dialog.setLocationRelativeTo(null);
    }

    public void run() {
        dialog.setVisible(true);
    }

    public void addCancelListener(ActionListener listener) {
        cancelButton.addActionListener(listener);
    }

    public void setNote(String note) {
        if (!cancelled) {
            this.note.setText(note);
        }
    }

    public void setProgress(int progress) {
        if (!cancelled) {
            progressBar.setValue(progress);
            // At or past the maximum, for example setProgress(10) with a maximum of 10, the dialog
            // is disposed.
            if (progress >= progressBar.getMaximum()) {
                close();
            }
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public void close() {
        dialog.dispose();
    }
}
