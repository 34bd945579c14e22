/*
 * Manages the installed app under root/app, which holds an integer version in version.txt and is
 * launched as run.jar by the JRE at root/jre. updateApp stops the app's processes, moves the
 * current app aside to old_app, renames the new directory into place and deletes old_app. startApp
 * launches only when a version number can be read, so a missing or broken install is never
 * started.
 */
package ru.bririra.app.starter.helper;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.bririra.app.starter.utility.FileUrilites;
import ru.bririra.app.starter.utility.ProcessUtilities;

public class LocalAppHelper {
	private static final Logger LOG = Logger.getLogger(LocalAppHelper.class.getName());

	private static final String APP_DIR_NAME = "app";
	private static final String OLD_APP_DIR_NAME = "old_app";
	private static final String APP_VERSION_FILE_NAME = "version.txt";

	private static final String RELATIVE_JRE_PATH = "jre/bin/java.exe";
	private static final String JAR_NAME = "run.jar";

	private final File appDir;
	private final File oldAppDir;
	private final File appVersionFile;

	private final File jre;
	private final File jar;

	public LocalAppHelper(File rootDir) {
		this.appDir = new File(rootDir, APP_DIR_NAME);
		this.oldAppDir = new File(rootDir, OLD_APP_DIR_NAME);
		this.appVersionFile = new File(appDir, APP_VERSION_FILE_NAME);

		this.jre = new File(rootDir, RELATIVE_JRE_PATH);
		this.jar = new File(appDir, JAR_NAME);
	}

	/**
	 * @return Returns -1 if the appVersionFile file can't be read.
	 */
	public int getVersion() {
		// -1 marks a missing or non-numeric file, so any remote version of 0 or more counts as
		// newer.
		int appVersion = -1;
		try {
			// fileToText joins lines with no separator, so a file holding "1" and "2" on two lines
			// parses as 12.
			appVersion = Integer.parseInt(FileUrilites.fileToText(appVersionFile));
		} catch (IOException | NumberFormatException e) {
			LOG.log(Level.WARNING, "No local version file.", e);
		}

		return appVersion;
	}

	public void updateApp(File newAppDir) {
		// Processes go first so none holds files in appDir during the renames; stopApp throws if
		// any survive, and then nothing is moved.
		stopApp();

		// An old_app left by an earlier interrupted update is cleared so it is free as the rename
		// target.
		if (oldAppDir.exists()) {
			FileUrilites.deleteDir(oldAppDir);
		}

		// On a first install appDir does not exist, and only the new directory is moved in.
		if (appDir.exists() && !appDir.renameTo(oldAppDir)) {
			throw new RuntimeException(String.format(
				"Can't rename addDir %s to %s", appDir, oldAppDir));
		}

		// If this rename fails, the previous app stays in old_app, because the exception skips the
		// cleanup below.
		if (!newAppDir.renameTo(appDir)) {
			throw new RuntimeException(String.format(
				"Can't rename newAppDir %s to %s", newAppDir, appDir));
		}

		if (oldAppDir.exists()) {
			FileUrilites.deleteDir(oldAppDir);
		}
	}

	@SuppressWarnings("SpellCheckingInspection")
	public void startApp() throws IOException {
		// The process is started and not awaited; inheritIO sends its output to this console, and
		// user.dir points it at the app directory.
		if (getVersion() > -1) {
			new ProcessBuilder(
				jre.getCanonicalFile().getAbsolutePath(),
				"-Duser.dir=" + appDir.getCanonicalFile().getAbsolutePath(),
				"-jar", jar.getCanonicalFile().getAbsolutePath()).inheritIO().start();
		}
	}

	private void stopApp() {
		ProcessUtilities.stopAllProcessesInDir(appDir);
	}
}
