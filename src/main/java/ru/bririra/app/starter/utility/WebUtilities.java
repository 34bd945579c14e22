/*
 * Reads a URL either directly into a file or into one string made of its lines joined with no
 * separators, which is the form in which the remote version number is parsed.
 */
package ru.bririra.app.starter.utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

public class WebUtilities {
    public static void urlToFile(URL url, File file) throws IOException {
        try (ReadableByteChannel rbc = Channels.newChannel(url.openStream())) {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // Long.MAX_VALUE as the count lets the transfer run until the source stream ends.
                fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
            }
        }
    }

    public static String urlToText(URL url) throws Exception {
        URLConnection connection = url.openConnection();
        // The reader uses the platform default charset, and readLine drops line breaks, so a body
        // of "7" followed by a newline becomes "7".
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            StringBuilder response = new StringBuilder();
            String lineText;

            while ((lineText = reader.readLine()) != null) {
                response.append(lineText);
            }

            return response.toString();
        }
    }
}
