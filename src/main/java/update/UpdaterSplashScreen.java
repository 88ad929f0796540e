/*
 * Borderless window with a fixed heading, a changeable line of text and a progress bar, shown at
 * the screen centre as soon as it is constructed. Callers drive it only through setText,
 * setMaximum and setValue.
 */
package update;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

/**
 * Splash window of the Updater: a line of text and a progress bar
 */
public class UpdaterSplashScreen extends JWindow {

    private static final long serialVersionUID = 1L;

    /**
     * A single space gives the label a line's height when the window is packed.
     */
    private final JLabel text = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar();

    public UpdaterSplashScreen() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(new JLabel("TFCompanion Updater"), BorderLayout.NORTH);
        panel.add(text, BorderLayout.CENTER);
        panel.add(progressBar, BorderLayout.SOUTH);
        panel.setPreferredSize(new Dimension(450, 100));

        getContentPane().add(panel);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    public void setText(String text) {
        this.text.setText(text);
    }

    public void setMaximum(int maximum) {
        progressBar.setMaximum(maximum);
    }

    public void setValue(int value) {
        progressBar.setValue(value);
    }
}
