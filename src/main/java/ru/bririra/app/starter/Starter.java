/*
 * Launches the local app under a bundled JRE, then checks a remote version number every ten
 * minutes and replaces and restarts the app when the remote number is higher. It exits early
 * unless SecurityUtilities reports it runs as a service and the JVM working directory matches the
 * starter folder under the root. RemoteAppHelper downloads and unpacks a package into the shared
 * root, and LocalAppHelper swaps that package into place and starts it.
 */
package ru.bririra.app.starter;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import ru.bririra.app.starter.helper.LocalAppHelper;
import ru.bririra.app.starter.helper.RemoteAppHelper;
import ru.bririra.app.starter.utility.SecurityUtilities;

public class Starter {
    /**
     * TimeUnit converts this at the sleep call, giving one update check every ten minutes.
     */
    private final static int UPDATE_TIME = 600; // seconds
    /**
     * Can be overridden with -Dupdate.url, and must end with a slash because RemoteAppHelper
     * appends file names to it by plain string concatenation.
     */
    private final static String UPDATE_URL = System.getProperty("update.url", "https://www.app-updates.example/client_app/v1/");

    /**
     * Check if app ran as a service from the expected working dir.
     * Start the app and periodically update it.
     */
    public static void main(String[] args) {
        if (!SecurityUtilities.isService()) {
            System.out.println("Is not ran as a service.");
            return;
        }

        File rootDir = new File("C:\\facetimer");
        File workingDir = new File(rootDir, "starter");
        //noinspection ConstantConditions
        try {
            // Canonical forms are compared so that different spellings of the same directory still
            // match.
            if (!workingDir.getCanonicalFile().equals(new File(System.getProperty("user.dir")).getCanonicalFile())) {
                System.out.println("Unexpected working dir.");
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        RemoteAppHelper remoteAppHelper;
        try {
            remoteAppHelper = new RemoteAppHelper(rootDir, new URL(UPDATE_URL));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }

        LocalAppHelper localAppHelper = new LocalAppHelper(rootDir);
        try {
            // A failed first start is only printed, and the loop still runs so a later update can
            // install a working app.
            localAppHelper.startApp();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // update cycle
        while (true) {
            try {
                // Both helpers return -1 when they cannot read a version, and -1 > -1 is false, so
                // a failed remote fetch never triggers an update; remote 5 against local 4 does.
                if (remoteAppHelper.getVersion() > localAppHelper.getVersion()) {
                    localAppHelper.updateApp(remoteAppHelper.prepareUpdate());
                    localAppHelper.startApp();
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }

            try {
                Thread.sleep(TimeUnit.SECONDS.toMillis(UPDATE_TIME));
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
