/*
 * Helpers shared by the Updater tests: the installation and backup folders, taken from user.dir
 * and user.home, file helpers, and a way to answer Swing dialogs from the test thread. Tests call
 * clean first, start a job, answer its dialogs through answer or find, which poll the open windows
 * for a showing dialog of a given title, and end with finish.
 */
package update;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import tfcomp.utils.VersionId;

/**
 * Installation folder and home folder of the tests (the forked JVM's
 * user.dir and user.home), and the dialogs answered as their user would.
 */
class UpdaterFixture {

    static final File INSTALL = new File(System.getProperty("user.dir"));
    static final File BACKUP =
        new File(System.getProperty("user.home"), "TFCompanion/backup");

    /**
     * Closes the windows of earlier tests, empties the installation
     * folder and removes the backup folder
     */
    static void clean() throws Exception {
        // Disposing every window on the event thread keeps dialogs left by an earlier test from
        // matching a title in the next one.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (Window window : Window.getWindows()) {
                    window.dispose();
                }
            }
        });
        // Only the folder's contents go; INSTALL itself, the working folder, stays.
        for (File file : INSTALL.listFiles()) {
            delete(file);
        }
        delete(BACKUP);
        // Only the parent is recreated; the backup folder itself is left absent.
        BACKUP.getParentFile().mkdirs();
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file, which ends the recursion; children are deleted
        // before their folder.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    static void write(File dir, String path, String content) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    static void writeVersionId(String build) throws IOException {
        new File(INSTALL, "init").mkdirs();
        ObjectOutputStream out = new ObjectOutputStream(
            new FileOutputStream(new File(INSTALL, "init/VersionId")));
        out.writeObject(new VersionId(build));
        out.close();
    }

    /** Waits for the job, at most 20 seconds */
    static void finish(Thread job) throws InterruptedException {
        job.join(20000);
        if (job.isAlive()) {
            throw new AssertionError("the job did not end");
        }
    }

    /** Answers the showing dialog of that title as its user would */
    static void answer(String title, final Object input, final Object value)
        throws Exception {

        final JOptionPane pane = find(title, JOptionPane.class);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // A null input leaves the input value alone, for message and option dialogs that
                // take none.
                if (input != null) {
                    pane.setInputValue(input);
                }
                // Setting the value closes the pane's dialog, so the show call blocked on the
                // job's thread returns.
                pane.setValue(value);
            }
        });
    }

    /** Waits for a showing dialog of that title and finds its component */
    static <T extends Component> T find(String title, Class<T> type)
        throws InterruptedException {

        // 200 tries 50 ms apart give a dialog about 10 seconds to appear.
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                if (window.isShowing()
                    && window instanceof Dialog
                    && title.equals(((Dialog) window).getTitle())) {
                    // A matching dialog without the component yet is searched again on the next
                    // pass.
                    T component = find(window, type);
                    if (component != null) {
                        return component;
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    /**
     * Depth-first: each child's subtree is searched before the next sibling, and the first
     * component of the type wins, or null.
     */
    private static <T extends Component> T find(Container container, Class<T> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
