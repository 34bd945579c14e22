/*
 * Each test builds a fresh install tree, launches Starter as a child JVM through starter(), and
 * inspects its output, its files and the update server's request log. Launching Starter through
 * ProcessBuilder leaves it with piped streams rather than a terminal.
 */
package ru.bririra.app.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.bririra.app.UpdateServer;

/**
 * Starts Starter.main as the scheduler task does: a child JVM with no console, in the starter folder of an
 * install whose app is at version 1. Its link C:\facetimer -> .. stands in for the Windows drive path, and
 * its jre/bin/java.exe for an app that writes more than a pipe holds, then its arguments to started.txt.
 */
class StarterTest {
    /**
     * JUnit creates a new folder for each test and removes it afterwards.
     */
    @TempDir
    File dir;
    File rootDir;
    File starterDir;
    File appVersionFile;

    @BeforeEach
    void install() throws Exception {
        // Outside Windows the backslash is part of the name, so rootDir is a single folder inside
        // dir.
        rootDir = new File(dir, "C:\\facetimer");
        starterDir = new File(rootDir, "starter");
        appVersionFile = new File(rootDir, "app/version.txt");
        // && stops at the first failure, and both calls return true only for folders that did not
        // exist yet.
        assertTrue(appVersionFile.getParentFile().mkdirs() && starterDir.mkdir());
        Files.writeString(appVersionFile.toPath(), "1");
        // The link resolves back to rootDir, so starterDir/C:\facetimer/app/version.txt reaches
        // rootDir/app/version.txt.
        Files.createSymbolicLink(new File(starterDir, "C:\\facetimer").toPath(), Path.of(".."));
        File java = new File(rootDir, "jre/bin/java.exe");
        assertTrue(java.getParentFile().mkdirs());
        // "$*" joins the arguments with spaces, so the whole command line becomes one line in
        // started.txt in the script's working directory.
        Files.writeString(java.toPath(), "#!/bin/sh\nhead -c 100000 /dev/zero\nprintf '%s\\n' \"$*\" > started.txt\n");
        assertTrue(java.setExecutable(true));
    }

    private ProcessBuilder starter(String updateUrl, File workingDir) {
        // This is the class folder or jar Starter was loaded from, so the child JVM runs the same
        // code as the test.
        String classes = new File(Starter.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();
        // stderr is merged into stdout, so output() and the log files capture both.
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classes,
                "-Dupdate.url=" + updateUrl, Starter.class.getName()).directory(workingDir).redirectErrorStream(true);
    }

    private static String output(ProcessBuilder processBuilder) throws Exception {
        Process process = processBuilder.start();
        // This waits for the child to exit before reading, so it is only used for runs that are
        // expected to end.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        return new String(process.getInputStream().readAllBytes());
    }

    @Test
    void startedByHandFromATerminalEnds() throws Exception {
        // script -qec runs the joined command under a pseudo-terminal, so the child has a console;
        // the joined string splits correctly only while no argument contains a space.
        String command = String.join(" ", starter("http://127.0.0.1:1/", starterDir).command());
        assertTrue(output(new ProcessBuilder("script", "-qec", command, "/dev/null"))
                .contains("Is not ran as a service."));
    }

    @Test
    void startedFromAnotherFolderEnds() throws Exception {
        // Everything matches the other tests except the working directory, which is the install
        // root instead of starterDir.
        assertTrue(output(starter("http://127.0.0.1:1/", rootDir)).contains("Unexpected working dir."));
    }

    @Test
    void updatesTheAppToTheServersHigherVersion() throws Exception {
        // Through the link this is the app's version file, and the tail holding it plays a running
        // app.
        File appFile = new File(starterDir, "C:\\facetimer/app/version.txt");
        Process app = new ProcessBuilder("tail", "-f", appFile.getAbsolutePath()).start();
        // This file sits outside app, so the tail holding it must survive the update.
        File parametersFile = new File(starterDir, "C:\\facetimer/app_data\\parameters.conf");
        Files.writeString(parametersFile.toPath(), "");
        Process besideApp = new ProcessBuilder("tail", "-f", parametersFile.getAbsolutePath()).start();
        try (UpdateServer server = new UpdateServer(new File(dir, "update"), 2)) {
            // Redirecting output to a file means the child never waits on an unread pipe.
            Process starter = starter(server.url, starterDir).redirectOutput(new File(dir, "starter.log")).start();
            try {
                UpdateServer.await("app version 2", () -> "2".equals(Files.readString(appVersionFile.toPath())));
                assertTrue(app.waitFor(10, TimeUnit.SECONDS));
                assertFalse(new File(rootDir, "new_app").exists());
                assertFalse(new File(rootDir, "old_app").exists());
                assertTrue(besideApp.isAlive());
            } finally {
                // Starter keeps running after the update, so it is force-killed.
                starter.destroyForcibly();
                besideApp.destroy();
            }
        }
    }

    @Test
    void keepsRunningAfterAFailedUpdate() throws Exception {
        try (UpdateServer server = new UpdateServer(new File(dir, "update"), 2)) {
            // http.server reads files from disk on each request, so overwriting app.zip after the
            // server has started still changes what the starter downloads.
            Files.writeString(new File(dir, "update/app.zip").toPath(), "not a zip");
            File log = new File(dir, "starter.log");
            Process starter = starter(server.url, starterDir).redirectOutput(log).start();
            try {
                UpdateServer.await("the failed update", () -> Files.readString(log.toPath()).contains("Error during unzipping."));
                // A false result means Starter was still alive a second after reporting the error.
                assertFalse(starter.waitFor(1, TimeUnit.SECONDS));
            } finally {
                starter.destroyForcibly();
            }
        }
    }

    @Test
    void startsTheAppAndLeavesItAloneWhenTheServerHasNoHigherVersion() throws Exception {
        try (UpdateServer server = new UpdateServer(new File(dir, "update"), 1)) {
            Process starter = starter(server.url, starterDir).redirectOutput(new File(dir, "starter.log")).start();
            try {
                // http.server logs each request to stderr, which UpdateServer sends to the file
                // that requests() reads.
                UpdateServer.await("the version check", () -> server.requests().contains("GET /version.txt"));
                File app = new File(rootDir, "app").getCanonicalFile();
                // started.txt lands in starterDir, because the script writes to its working
                // directory.
                File started = new File(starterDir, "started.txt");
                // app is canonical, so the link is resolved; for example, with rootDir at
                // /t/C:\facetimer this expects "-Duser.dir=/t/C:\facetimer/app -jar
                // /t/C:\facetimer/app/run.jar" plus the newline from printf.
                String arguments = "-Duser.dir=" + app + " -jar " + app + "/run.jar\n";
                UpdateServer.await("the app's start with " + arguments,
                        () -> started.exists() && arguments.equals(Files.readString(started.toPath())));
                // The extra second gives Starter time to request app.zip before the test asserts
                // that it never did.
                Thread.sleep(1000);
                assertFalse(server.requests().contains("app.zip"));
                assertEquals("1", Files.readString(appVersionFile.toPath()));
                assertFalse(new File(rootDir, "new_app").exists());
            } finally {
                starter.destroyForcibly();
            }
        }
    }
}
