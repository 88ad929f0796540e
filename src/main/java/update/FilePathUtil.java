package update;

import java.io.File;
import java.io.IOException;

/**
 * Paths of the files of the installation folder (the working folder)
 */
public class FilePathUtil {

    /**
     * @return the path of the file relative to the installation folder,
     * with '/' between names, such as lib/app.jar
     */
    public String getRelativePath(File file) throws IOException {
        // The trailing separator keeps a sibling such as /opt/tfc2 from passing the check for base
        // /opt/tfc.
        String base =
            new File(System.getProperty("user.dir")).getAbsolutePath()
                + File.separator;
        String path = file.getAbsolutePath();

        if (!path.startsWith(base)) {
            throw new IOException(
                "File is outside of the installation directory: " + path);
        }
        // For example, /opt/tfc/lib/app.jar gives lib/app.jar. Windows backslashes become '/'.
        return path.substring(base.length()).replace(File.separatorChar, '/');
    }
}
