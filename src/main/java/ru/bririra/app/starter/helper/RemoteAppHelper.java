/*
 * Reads the remote version number and turns the remote app.zip into a local new_app directory
 * beside the installed app. prepareUpdate downloads to new_app.zip through a .tmp file, unpacks
 * into new_app.tmp, deletes the zip and renames the folder to new_app. Each stage writes under a
 * temporary name and renames only when complete, so a finished name on disk marks a finished stage
 * and is reused on the next call. LocalAppHelper.updateApp then moves the returned directory away.
 */
package ru.bririra.app.starter.helper;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import ru.bririra.app.starter.utility.FileUrilites;
import ru.bririra.app.starter.utility.WebUtilities;

public class RemoteAppHelper {
    private static final String REMOTE_PACKAGE_VERSION_FILE_NAME = "version.txt";
    private static final String REMOTE_PACKAGE_FILE_NAME = "app.zip";
    private static final String LOCAL_PACKAGE_FILE_NAME = "new_app.zip";
    private static final String UPDATE_DIR_NAME = "new_app";
    private static final String TEMP_POSTFIX = ".tmp";

    private final URL remotePackageVersionFile;
    private final URL remotePackageFile;

    private final File localPackageFile;
    private final File updateDir;

    public RemoteAppHelper(File localRootDir, URL remoteRootDir) throws MalformedURLException {
        // Plain string concatenation: a root ending in "/v1/" plus "version.txt" gives
        // ".../v1/version.txt", while a root without the trailing slash would glue the name onto
        // its last segment.
        this.remotePackageVersionFile = new URL(remoteRootDir + REMOTE_PACKAGE_VERSION_FILE_NAME);
        this.remotePackageFile = new URL(remoteRootDir + REMOTE_PACKAGE_FILE_NAME);
        this.localPackageFile = new File(localRootDir, LOCAL_PACKAGE_FILE_NAME);
        this.updateDir = new File(localRootDir, UPDATE_DIR_NAME);
    }

    /**
     * @return Returns -1 if can't download version file or file content is corrupted.
     */
    public int getVersion() {
        try {
            // Network, HTTP and parse failures all become -1, which is never greater than a local
            // version.
            return Integer.parseInt(WebUtilities.urlToText(remotePackageVersionFile));
        } catch (Exception ex) {
            return -1;
        }
    }

    public File prepareUpdate() throws IOException {
        // A new_app left by an earlier call is returned as it is, without another download.
        if (updateDir.exists()) {
            return updateDir;
        }

        downloadUpdate();

        unpackUpdate();

        return updateDir;
    }

    private void downloadUpdate() throws IOException {
        // An existing zip counts as complete because it only appears through the rename at the end
        // of this method.
        if (localPackageFile.exists()) {
            return;
        }

        File tempLocalPackageFile = new File(localPackageFile + TEMP_POSTFIX);
        File tempLocalPackageFileParent = tempLocalPackageFile.getAbsoluteFile().getParentFile();
        // Checked before downloading so that a read-only root fails with a clear message instead
        // of partway through.
        if (!tempLocalPackageFileParent.canWrite()) {
            throw new RuntimeException(String.format(
                "tempLocalPackageFile parent %s is not writable.", tempLocalPackageFileParent));
        }

        // A .tmp left by an interrupted download is discarded and the package is fetched again in
        // full.
        if (tempLocalPackageFile.exists() && !tempLocalPackageFile.delete()) {
            throw new RuntimeException(String.format(
                "Can't remove old tempLocalPackageFile %s.", tempLocalPackageFile));
        }

        WebUtilities.urlToFile(remotePackageFile, tempLocalPackageFile);

        if (!tempLocalPackageFile.renameTo(localPackageFile)) {
            throw new RuntimeException(String.format(
                "Can't rename tempLocalPackageFile file %s to %s.", tempLocalPackageFile, localPackageFile));
        }
    }

    private void unpackUpdate() {
        File tempUpdateDir = new File(updateDir + TEMP_POSTFIX);
        File tempUpdateDirParent = tempUpdateDir.getAbsoluteFile().getParentFile();
        if (!tempUpdateDirParent.canWrite()) {
            throw new RuntimeException(String.format(
                "tempUpdateDir parent %s is not writable.", tempUpdateDirParent));
        }

        if (tempUpdateDir.exists()) {
            FileUrilites.deleteDir(tempUpdateDir);
        }

        // unZipIt creates tempUpdateDir itself and fails if it already exists, hence the deletion
        // above.
        FileUrilites.unZipIt(localPackageFile, tempUpdateDir);

        // The zip is deleted before the rename, so if the rename then fails, the next call finds
        // no zip and downloads again.
        if (!localPackageFile.delete()) {
            throw new RuntimeException(String.format("Can't delete localPackageFile %s.", localPackageFile));
        }

        if (!tempUpdateDir.renameTo(updateDir)) {
            throw new RuntimeException(String.format(
                "Can't rename tempUpdateDir %s to %s", tempUpdateDir, updateDir));
        }
    }
}
