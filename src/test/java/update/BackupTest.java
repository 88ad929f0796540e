/*
 * Runs a backup through Updater.start on an installation of build 3.2 and checks the zip left in
 * the backup folder. setUp rebuilds the installation before each test, including an Updater folder
 * that the zip must not hold. The second test answers the dialogs raised when a zip of that name
 * already exists.
 */
package update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static update.UpdaterFixture.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

import org.junit.Before;
import org.junit.Test;

public class BackupTest {

    /**
     * Named after the 3.2 build that setUp writes into init/VersionId.
     */
    private final File zip = new File(BACKUP, "TFC_3.2.zip");

    @Before
    public void setUp() throws Exception {
        clean();
        writeVersionId("3.2");
        write(INSTALL, "lib/app.jar", "application");
        write(INSTALL, "lib/help.txt", "help");
        write(INSTALL, "lib/ext/plugin.jar", "plugin");
        write(INSTALL, "Updater/updater.jar", "updater");
    }

    @Test
    public void backupZipsTheInstallationFoldersButTheUpdater() throws Exception {
        finish(Updater.start(BackupRestore.BACKUP));

        ZipFile zipFile = new ZipFile(zip);
        List<String> names = new ArrayList<String>();
        for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {
            names.add(e.nextElement().getName());
        }
        Collections.sort(names);
        // Sorted names, so the check does not depend on the order of the zip's entries.
        assertEquals("[init/VersionId, lib/app.jar, lib/ext/plugin.jar, lib/help.txt]", names.toString());
        // Eleven bytes, the length of "application", so one read holds the whole entry.
        byte[] bytes = new byte[11];
        zipFile.getInputStream(zipFile.getEntry("lib/app.jar")).read(bytes);
        assertEquals("application", new String(bytes, "UTF-8"));
        assertNull(zipFile.getEntry("Updater/updater.jar"));
        zipFile.close();
    }

    @Test
    public void cancelKeepsTheExistingBackup() throws Exception {
        write(BACKUP, zip.getName(), "old backup");

        Thread job = Updater.start(BackupRestore.BACKUP);
        // After Cancel on the overwrite warning, the test expects a "Backup problem" message and
        // closes it with OK.
        answer("Backup exist - warning", null, "Cancel");
        answer("Backup problem", null, JOptionPane.OK_OPTION);
        finish(job);

        // The folder must hold only the old zip, with its text unchanged.
        assertArrayEquals(new String[] { zip.getName() }, BACKUP.list());
        assertEquals("old backup", read(zip));
    }
}
