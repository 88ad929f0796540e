/*
 * Restores hand-made backup zips through Updater.start and checks what lands in the installation
 * folder. Each restore first answers the "Backup file selection" dialog with the zip's name. The
 * tests cover a normal restore, an entry whose path climbs out of the installation, Cancel in the
 * "Installation" progress dialog, and Cancel when the installed and backup builds match.
 */
package update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static update.UpdaterFixture.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

public class RestoreTest {

    @Before
    public void setUp() throws Exception {
        clean();
        new File(INSTALL, "lib").mkdir();
    }

    /** Writes a backup zip of (name, content) pairs */
    private void backup(String fileName, String... entries) throws IOException {
        BACKUP.mkdirs();
        ZipOutputStream out =
            new ZipOutputStream(new FileOutputStream(new File(BACKUP, fileName)));
        // Entries alternate name and content; an odd count such as ("a", "x", "b") throws at i = 2
        // on entries[i + 1].
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(entries[i + 1].getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();
    }

    private Thread restore(String fileName) throws Exception {
        Thread job = Updater.start(BackupRestore.RESTORE);
        // The file name becomes the input value, and OK_OPTION stands for pressing OK.
        answer("Backup file selection", fileName, JOptionPane.OK_OPTION);
        return job;
    }

    @Test
    public void restoreWritesTheBackupIntoTheInstallation() throws Exception {
        backup("TFC_1.0.zip", "lib/app.jar", "application", "notes.txt", "notes",
            "docs/manual.txt", "manual");

        finish(restore("TFC_1.0.zip"));

        assertEquals("application", read(new File(INSTALL, "lib/app.jar")));
        assertEquals("notes", read(new File(INSTALL, "notes.txt")));
        assertEquals("manual", read(new File(INSTALL, "docs/manual.txt")));
    }

    @Test
    public void entryOutsideTheInstallationIsRefused() throws Exception {
        backup("TFC_1.0.zip", "../outside.txt", "outside");

        Thread job = restore("TFC_1.0.zip");
        answer("Restore problem", null, JOptionPane.OK_OPTION);
        finish(job);

        // Following "../" would put outside.txt in the parent of the installation folder.
        assertFalse(new File(INSTALL.getParentFile(), "outside.txt").exists());
    }

    @Test
    public void cancelOnTheMonitorStopsTheRestore() throws Exception {
        backup("TFC_1.0.zip", "lib/app.jar", "application");

        Thread job = restore("TFC_1.0.zip");
        final JButton cancel = find("Installation", JButton.class);
        // The click runs on the event thread, where Swing components expect to be used.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                cancel.doClick();
            }
        });
        finish(job);

        assertFalse(new File(INSTALL, "lib/app.jar").exists());
    }

    @Test
    public void sameVersionAnsweredCancelWritesNothing() throws Exception {
        // Installed build and zip name both say 2.1, which is expected to raise "Versions match".
        writeVersionId("2.1");
        backup("TFC_2.1.zip", "lib/app.jar", "application");

        Thread job = restore("TFC_2.1.zip");
        answer("Versions match", null, "Cancel");
        finish(job);

        assertFalse(new File(INSTALL, "lib/app.jar").exists());
    }
}
