package ru.bririra.app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * The update server for tests: python3's static file server on 127.0.0.1, on a free port, over a folder
 * that holds version.txt and app.zip, an app of that version made at run time with the JDK's jar.
 */
public class UpdateServer implements AutoCloseable {
    public final String url;
    private final File log;
    private final Process process;

    public UpdateServer(File dir, int version) throws Exception {
        File app = new File(dir, "app");
        assertTrue(app.mkdirs());
        Files.writeString(new File(dir, "version.txt").toPath(), String.valueOf(version));
        Files.writeString(new File(app, "version.txt").toPath(), String.valueOf(version));
        String jar = new File(System.getProperty("java.home"), "bin/jar").getPath();
        assertTrue(new ProcessBuilder(jar, "cfM", new File(dir, "app.zip").getPath(), "-C", app.getPath(), ".")
                .inheritIO().start().waitFor() == 0);

        log = new File(dir, "server.log");
        process = new ProcessBuilder("python3", "-u", "-m", "http.server", "0", "--bind", "127.0.0.1",
                "--directory", dir.getPath()).redirectError(log).start();
        // "Serving HTTP on 127.0.0.1 port 41234 (http://127.0.0.1:41234/) ..."
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        url = line.substring(line.indexOf('(') + 1, line.indexOf(')'));
    }

    public String requests() throws Exception {
        return Files.readString(log.toPath());
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }

    /** Polls the condition for up to a minute. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }
}
