package update;

/**
 * The TFCompanion Updater: backs up or restores
 * the installation in the working folder
 */
public class Updater {

    public static void main(String[] args) throws InterruptedException {
        int mode;
        // Exactly one argument is required; anything else prints usage and exits with 1.
        if (args.length == 1 && "backup".equals(args[0])) {
            mode = BackupRestore.BACKUP;
        } else if (args.length == 1 && "restore".equals(args[0])) {
            mode = BackupRestore.RESTORE;
        } else {
            System.err.println("Usage: java -jar updater.jar backup|restore");
            System.exit(1);
            // Unreachable, but it tells the compiler that mode is assigned on every path.
            return;
        }

        // The explicit exit is needed because open Swing windows would otherwise keep the JVM
        // running.
        start(mode).join();
        System.exit(0);
    }

    /**
     * Shows the splash screen and starts backup or restore on its own thread
     */
    static Thread start(int mode) {
        // The splash constructor makes itself visible, so it shows before the job starts.
        BackupRestore backupRestore =
            new BackupRestore(new UpdaterSplashScreen());
        backupRestore.setMode(mode);

        Thread thread = new Thread(backupRestore, "BackupRestore");
        thread.start();
        return thread;
    }
}
