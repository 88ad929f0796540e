package update;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Category;

import tfcomp.utils.Handler;
import tfcomp.utils.TFCompException;
import tfcomp.utils.VersionId;

/**
 * This class provides Backup and Restore feature for TFCompanion
 */
public class BackupRestore implements Runnable {

    /**
     * Backup or restore mode
     */
    public static final int BACKUP = 0;
    public static final int RESTORE = 1;

    // DIRECTORIES
    private static final String userDirectory = System.getProperty("user.dir");
    /**
     * Ends with a separator so that "VersionId" can be appended directly.
     */
    private static final String initDirectory =
        userDirectory + File.separator + "init" + File.separator;

    private static final String homeDirectory = 
    							SystemUtils.USER_HOME + File.separator +
                                "TFCompanion";

    private static final String backupDirectory =
        homeDirectory + File.separator + "backup";

    /**
     * This object is controlled by another thread too.
     * It is called by cancel() method from the progress monitor
     * (see restore())
     */
    volatile boolean running = true;

    /**
     * LOG4J category
     */
    private static final Category logger =
        Category.getInstance("update.BackupRestore.class");

    /**
     * Splash screen
     */
    private UpdaterSplashScreen splashScreen = null;

    /**
     * Backup or restore
     */
    private int mode = BACKUP;

    // CONSTRUCTOR -------------------------------------------------------------

    public BackupRestore(UpdaterSplashScreen splashScreen) {
        this.splashScreen = splashScreen;
    }

    /**
     * What should the thread do.
     *
     * @param mode backup (0) or restore (1)
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    // IMPLEMENTATION ----------------------------------------------------------

    public void run() {
        try {

            // Any mode other than BACKUP runs a restore.
            if (mode == BACKUP) {
                if (!backup()) {
                    Handler.instance().popMessage(
                        new String[] {
                            "There was a problem during backup",
                            "Please check the log file for details" },
                        "Backup problem",
                        "warning");
                }

            } else if (!restore()) {
            	// restore
                Handler.instance().popMessage(
                    new String[] {
                        "There was a problem Restore operation",
                        "Please check the log file for details" },
                    "Restore problem",
                    "warning");
            }
        } catch (Throwable e) {
            // Throwable is caught so that a failure in either mode is logged instead of ending the
            // thread silently.
            logger.error("Problem executing backup or restore", e);
        }

    }

    /**
     * File name is expected to be TFC_VERSION_ID.zip
     * @param file
     * @return
     */
    private String getVersionFromFileName(File file) {

        String version = null;

        try {
            String fileName = file.getName();
            // Takes the text between the first '_' and the last '.': "TFC_2.1.0.zip" gives
            // "2.1.0", and "TFC_a_b.zip" gives "a_b". A name without a '.' throws, is logged, and
            // yields null.
            version =
                fileName.substring(
                    fileName.indexOf('_') + 1,
                    fileName.lastIndexOf('.'));
        } catch (Exception e) {
            logger.error(
                "Problem parsing the name of the backup file", e);
        }

        return version;
    }

    /**
     * This method is used to restore to previous (backup) version of TFCompanion
     * IMPORTANT: the backup is expected as zip file with
     * elements of the file containing relative path to the installation
     * directory
     *
     */
    private boolean restore() {

        boolean success = true;

        // Two splash steps: file selection, then the result or the hand-off to the progress
        // monitor.
        splashScreen.setMaximum(2);

        // select new version
        String message = "Selecting backup file to restore...";
        splashScreen.setText(message);

        File backupFile = selectBackupFile();
        splashScreen.setValue(1);
        splashScreen.setText(message + "completed");

        // CHECK if the backup version is the same
        // as the current
        String systemBuildVersion = getBuildVersion(RESTORE);
        logger.info("Current build version: " + systemBuildVersion);

        String backupVersion = getVersionFromFileName(backupFile);
        logger.info("Backup build version: " + backupVersion);

        // The warning appears only when both versions are known and equal. A missing VersionId
        // file or an unparsable name skips the check.
        if (StringUtils.isNotBlank(systemBuildVersion)
            && StringUtils.isNotBlank(backupVersion)
            && systemBuildVersion.equals(backupVersion)) {

            String options[] = { "Continue", "Cancel" };

            int option =
                Handler.instance().popOptionDialog(
                    new String[] {
                        "You current installation appears to have the same version",
                        "As a backup installation - Do you want to continue?" },
                    "Versions match",
                    "warning",
                    options,
                    options[1]);

            // Index 1 is "Cancel". Returning true keeps run() from reporting a failure for a
            // deliberate cancel.
            if (option == 1) {
                // cancel
                return success;
            }
        }

        if (backupFile != null) {

            ZipFile zipFile = null; // input zip version

            try {
                // zip file to decompress
                zipFile = new ZipFile(backupFile);

                int zipEntriesCount = zipFile.size();

                // INSTALLATION PROGRESS MONITOR
                final ProgressMonitor progressMonitor =
                    new ProgressMonitor(
                        "Installation",
                        "Restoring backup version: " + backupFile.getName(),
                        zipEntriesCount);

                // Cancelling only clears the running flag. The loop checks it before each entry,
                // so the current entry completes and earlier ones are not rolled back.
                progressMonitor.addCancelListener(new ActionListener() {

                    // setting backup restore running flag to false
                    public void actionPerformed(ActionEvent e) {
                        progressMonitor.cancel();
                        progressMonitor.close();
                        running = false;
                    }
                });

                // start thread that monitors the current installation level
                new Thread(
                    progressMonitor,
                    "Restore_version").start();

                // pause a bit to allow progress monitor to be created
                try {
                    // A fixed one-second wait gives the monitor thread time to build its window
                    // before updates start.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    logger.error(
                        "Problem pausing thread to allow "
                            + "the display of progress monitor",
                        e);
                }

                InputStream iStream = null;

                // get all elements of the zip file
                Enumeration entries = zipFile.entries();
                // UNZIP all elements one by one
                // generate progress
                int count = 1;

                // Because count starts at 1, progress after the n-th entry is n, and it ends at
                // zipEntriesCount.
                while (running && entries.hasMoreElements()) {
                    // get the next entry
                    ZipEntry zipEntry =
                        (ZipEntry) entries
                            .nextElement();

                    progressMonitor.setNote(
                        message = "Extracting " + zipEntry.getName());

                    // GET hold of the input stream that
                    // contains the content of the zip file
                    iStream = zipFile.getInputStream(zipEntry);

                    // save the content to the user's TFCompanion installation dir
                    extractEntry(iStream, zipEntry.getName());

                    logger.info(
                        "Unziped and saved :: " + zipEntry.getName());

                    // increase progress bar by one
                    progressMonitor.setNote(message + "... installed");
                    progressMonitor.setProgress(count++);

                }// end while

            } catch (FileNotFoundException e) {
                logger.error("Backup file zip problem during restore", e);
                success = false;
            } catch (IOException e) {
                logger.error("Backup file zip problem during restore", e);
                success = false;
            } catch (TFCompException e) {
                logger.error(
                    e.getId() + ":" + e.getInfo() + ":" + e.getMsg(),
                    e);
                success = false;
            } finally {
                // quit the restore procedure
                try {
                    if (zipFile != null) {
                        zipFile.close();
                    }
                } catch (IOException ioe) {
                    logger.warn("Could not close zip after restore", ioe);
                }
            }

        } else {
            // source directory or restore was not selected
            splashScreen.setValue(2);
            splashScreen.setText(
                "No backup file was selected to restore...operation failed");
        }

        return success;
    }

    /**
     * Saves ZIP entry in the installation directory
     *
     * @param iStream is the inputstream of the zip file
     * @param entryName is the name of the entry as zip file entry name
     * @throws TFCompException
     */
    private void extractEntry(
        InputStream iStream,
        String entryName)
        throws TFCompException {

        // prepare output streams
        OutputStream oStream = null;
        File outputFile = new File(userDirectory, entryName);

        try {
            String basePath = new File(userDirectory).getCanonicalPath();
            // The trailing separator stops a sibling directory from passing the prefix test: with
            // base "/opt/app", an output "/opt/app2/x" would match, but against "/opt/app/" it
            // does not.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            String outputPath = outputFile.getCanonicalPath();
            // Any entry whose canonical path leaves the installation directory, such as "../x"
            // resolving to "/opt/x", is rejected. An entry resolving to the directory itself is
            // still accepted.
            if (!outputPath.startsWith(basePath)
                && !(outputPath + File.separator).equals(basePath)) {
                throw new IOException(
                    "Entry is outside of the installation directory: "
                        + entryName);
            }

            // Zip entry names use '/', so a trailing '/' marks a directory entry even when it does
            // not exist on disk yet.
            if (outputFile.isDirectory() || entryName.endsWith("/")) {

                // the directory may exist if last file
                // for the derectory is already unziped
                if (!outputFile.exists()) {
                    outputFile.mkdirs();
                }

            } else {
                // backup zips hold no directory entries
                outputFile.getParentFile().mkdirs();
                // An existing file at this path is truncated and overwritten.
                oStream = new FileOutputStream(outputFile);

                // SAVING INROUTINE
                int len = 0;
                byte[] buffer = new byte[4096];

                while ((len = iStream.read(buffer)) != -1) {
                    oStream.write(buffer, 0, len);
                }

                // release resources
                oStream.flush();
                oStream.close();
                // Nulling the stream stops the finally block from closing it a second time.
                oStream = null;

            }

        } catch (IOException e) {
            logger.error("Problem installing backup version", e);
            // The rejection and any write error reach restore() as TFCompException, which ends the
            // extraction loop. Entries already written stay on disk.
            throw new TFCompException(
                "IOException.Problem with saving files from backup to installation",
                e.getMessage(),
                "Please check directory attributes and sharing violation");
        } catch (Exception e) {
            logger.error("Problem installing backup version", e);
            throw new TFCompException(
                "Problem with saving files from backup to installation",
                e.getMessage(),
                "Please check that the directory in not Write-Only");
        } finally {
            if (oStream != null) {
                try {
                    oStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                    // An exception thrown here replaces any exception already propagating from the
                    // try block.
                    throw new TFCompException(
                        "unzipToFile",
                        "Problem with saving files from backup to TFCompanion installation",
                        "Please check that the directory in not Write-Only and TFCompanion is closed");
                }
            }
        }

    }

    /**
     * Selects backup file to restore
     * @return
     */
    private File selectBackupFile() {

        File backupFile = null;
        File backupDir = new File(backupDirectory);

        // list() returns null when the path is not a readable directory; ArrayUtils.isEmpty treats
        // null as empty.
        if (backupDir.exists() && !ArrayUtils.isEmpty(backupDir.list())) {

            String[] files = backupDir.list();
            String fileId =
                Handler.instance().popInputSelectDialog(
                    new String[] {
                        "Please select the version to restore",
                        "from available backup files" },
                    "Backup file selection",
                    files,
                    files[0]);

            if (StringUtils.isNotBlank(fileId)) {
                // A blank selection leaves the file null, and restore() reports that nothing was
                // selected.
                backupFile = new File(backupDirectory + File.separator + fileId);
            }

        } else {

            Handler.instance().popMessage(
                new String[] {
                    "No backup version is found on this computer",
                    "Backup is expected in the following directory:",
                    backupDirectory },
                "No backup found",
                "warning");
        }

        return backupFile;
    }

    /**
     * This method creates backup zip file and archives the files
     * of all directories in the current installation folder
     *
     */
    private boolean backup() {

        boolean success = true;

        splashScreen.setMaximum(2);

        String message = "Selecting backup file ...";
        splashScreen.setText(message);

        File backupFile = createBackupFile();

        splashScreen.setValue(1);
        splashScreen.setText(message + "done");

        // if backup dir creation canceled
        if (backupFile != null) {
            message = "Archiving installation...";
            splashScreen.setText(message);

            // create zip to add the components
            ZipOutputStream zipOut = null;

            File[] installationFolders = listInstallFolders();
            try {
                zipOut =
                    new ZipOutputStream(new FileOutputStream(backupFile));

                File[] files = null;
                // objects needed for reading and input
                BufferedInputStream bufIn = null;
                FileInputStream fileInput = null;
                File fileToZip = null;

                FilePathUtil utils = new FilePathUtil();

                // add to zip all installation folders
                for (int i = 0; i < installationFolders.length; i++) {

                    files = installationFolders[i].listFiles();

                    // insert every file from this folder to zip file
                    if (files != null && files.length > 0) {

                        for (int j = 0; j < files.length; j++) {

                            if (!files[j].isDirectory()) {

                                fileToZip = files[j];

                                // restore() resolves entry names against the user directory, so
                                // this name decides where the file is written back.
                                String relPath =
                                    utils.getRelativePath(fileToZip);

                                fileInput = new FileInputStream(fileToZip);
                                bufIn = new BufferedInputStream(fileInput);

                                // The failure is accumulated, but the remaining files are still
                                // archived.
                                success &= addToZip(zipOut, bufIn, relPath);

                                // notify user
                                splashScreen.setText(
                                    message + relPath);

                                // releaase opened streams
                                fileInput.close();
                                bufIn.close();

                            } else {
                                // zip the nested folder's files too
                                installationFolders = (File[]) ArrayUtils.add(
                                    installationFolders, files[j]);
                            }
                        }
                    }
                }

                // Closing writes the zip directory. The finally block closes again only when an
                // exception skipped this line.
                zipOut.close();

                // notify user
                splashScreen.setValue(2);
                splashScreen.setText(message + " done.");

            } catch (FileNotFoundException e) {
                logger.error("Problem backing up installation", e);
                success = false;
            } catch (IOException e) {
                logger.error("Problem backing up installation", e);
                success = false;
            } catch (Throwable e) {
                logger.error("Problem backing up installation", e);
                success = false;
            } finally {
                if (zipOut != null) {
                    try {
                        zipOut.close();
                        zipOut = null;
                    } catch (Exception e) {
                        logger.error(
                            "Problem closing Zip output file",
                            e);
                    }
                }
            }

        } else {
            // notify user that dir creation is rejected
            splashScreen.setValue(2);
            splashScreen.setText(
                "Backup file was NOT found - backup failed");
            success = false;
        }

        return success;
    }

    private boolean addToZip(
        ZipOutputStream zos,
        BufferedInputStream fileInput,
        String relPath) {

        boolean res = true;

        try {

            // set the name of the file in the zip file
            ZipEntry zipEntry =
                new ZipEntry(relPath);

            // create the entry in zip output stream
            zos.putNextEntry(zipEntry);

            // put the content of the zip file
            int count = 0;
            byte[] data = new byte[2048];

            // Stops at end of stream, when read returns -1.
            while ((count = fileInput.read(data, 0, data.length)) > 0) {
                zos.write(data, 0, count);
            }

            // close entry
            zos.flush();
            // Each entry must be closed before the next putNextEntry.
            zos.closeEntry();

        } catch (IOException e) {
            e.printStackTrace();
            res = false;
        }

        return res;
    }

    // VERSION holds reference only to the root of the installation
    // SO backup is built for the entire directory
    private File[] listInstallFolders() {

        // select only directories that are part
        // of the installation (Updater and Uninstaller are excluded)

        File[] folders =
            new File(userDirectory).listFiles(new FileFilter() {

                /* (non-Javadoc)
                 * @see java.io.FileFilter#accept(java.io.File)
                 */
                public boolean accept(File file) {
                    boolean accept = false;

                    String fileName = file.getName();

                    // These are prefix matches, so any folder starting with these words is also
                    // excluded. Plain files in the user directory are never archived.
                    if (file.isDirectory()
                        && !fileName.startsWith("Updater")
                        && !fileName.startsWith("Uninstaller")) {
                        accept = true;
                    }

                    return accept;
                }

            });

        return folders;
    }

    private boolean ensureDirectories() {

        boolean result = true;

        File dir = new File(homeDirectory);

        // mkdir creates only the last level, so the user home must already exist. An existing
        // directory passes.
        if (!dir.exists() && !dir.mkdir()) {
            // user home dir
            Handler.instance().popMessage(
                new String[] {
                    "Cannot create TFCompanion home directory: ",
                    dir.getPath(),
                    "Their maybe sharing violation - please close file browser or other application",
                    "And try again. If the problem persist - try to reboot the computer" },
                "Problem creating directory",
                "error");
            result = false;
        }

        // then create the backup dir
        if (result) {

            dir = new File(backupDirectory);

            if (!dir.exists() && !dir.mkdir()) {

                Handler.instance().popMessage(
                    new String[] {
                        "Cannot create TFCompanion backup directory: ",
                        dir.getPath(),
                        "Their maybe sharing violation - please close file browser or other application",
                        "And try again. If the problem persist - try to reboot the computer" },
                    "Problem creating directory",
                    "error");
                result = false;
            }
        }

        return result;

    }

    /**
     * Creates file in the backup directory
     *
     * @return
     */
    private File createBackupFile() {

        File backupFile = null;
        String version = getBuildVersion(BACKUP);

        // Short-circuit order matters: without a version, no directories are created and no
        // directory errors are shown.
        if (StringUtils.isNotBlank(version) && ensureDirectories()) {

            // This name must stay parseable by getVersionFromFileName: version "2.1.0" gives
            // "TFC_2.1.0.zip", which parses back to "2.1.0".
            String fileName = "TFC_" + version;

            backupFile =
                new File(
                    backupDirectory
                        + File.separator
                        + fileName
                        + ".zip");

            if (backupFile.exists()) {

                String options[] =
                    { "Create new backup", "Cancel" };

                // Popup warning asking if the
                // backup can be created
                int option =
                    Handler.instance().popOptionDialog(
                        new String[] {
                            "Backup for this version of TFCompanion installation",
                            "already exists.",
                            "Do you want to delete it and create new backup" },
                        "Backup exist - warning",
                        "warning",
                        options,
                        options[1]);

                // Only option 0 ("Create new backup") proceeds. Any other result, including
                // closing the dialog, cancels the backup.
                switch (option) {
                case 0 :
                    // delete the existing file
                    backupFile.delete();
                    backupFile =
                        new File(
                            backupDirectory
                                + File.separator
                                + fileName
                                + ".zip");
                    break;
                default :
                    backupFile = null;
                }
            }

        }

        return backupFile;
    }

    /**
     * Restore or backup version number
     * @param mode if mode is for backup ask the user for an id if it is not existing
     * @return version build number
     */
    private String getBuildVersion(int mode) {

        String version = null;
        // The current installation's version is read from this serialized file under the init
        // directory.
        File versionFile = new File(initDirectory + "VersionId");

        // IF the version file doesn't exists
        if (!versionFile.exists()) {
            // ask user to enter backup version
            if (mode == BACKUP) {
                // In RESTORE mode a missing version file leaves the version null rather than
                // prompting.
                version =
                    Handler.instance().popInputDialog(
                        new String[] {
                            "Version build id is not found",
                            "Please enter the id/name manually",
                            "This id will be used to create a backup directory" },
                        "Backup ID input",
                        "info");
            }

        } else {
            // if version file exists
            // get the VersionId object from it
            // GET hold of the version id for the current installation
            try {
                FileInputStream fis = new FileInputStream(versionFile);
                ObjectInputStream objectIn = new ObjectInputStream(fis);
                // The file must hold a serialized VersionId. A wrong type or a read failure lands
                // in the catch, and the version stays null.
                VersionId versionId = (VersionId) objectIn.readObject();
                objectIn.close();

                version = versionId.getBuildString();

            } catch (Exception ioe) {
                // With a null version, backup() gets no file and reports failure.
                Handler.instance().popMessage(
                    new String[] {
                        "Problem reading local VersionId file",
                        " There maybe a sharing violation or internal problem",
                        "Please close any directory listing where VersionId file is located",
                        "To prevent sharing violation and try again",
                        "If the problem persist please contact bug_report@vendor.example" },
                    "Problem VersionId",
                    "error");
            }
        }

        return version;
    }

}
