/*
 * Reads a URL's body either into a file, streaming it as bytes, or into a string of text.
 */
package ru.bririra.app.installer.utility;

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
        try (ReadableByteChannel readableByteChannel = Channels.newChannel(url.openStream());
             FileOutputStream fos = new FileOutputStream(file)) {
            // Long.MAX_VALUE as the count copies the whole body from offset 0. FileOutputStream
            // has already truncated any existing file.
            fos.getChannel().transferFrom(readableByteChannel, 0, Long.MAX_VALUE);
        }
    }

    public static String urlToText(URL url) throws Exception {
        URLConnection con = url.openConnection();
        // Uses the platform default charset. readLine drops line breaks and the lines are joined,
        // so a body "12\n" returns "12".
        try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
            StringBuilder response = new StringBuilder();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }

            return response.toString();
        }
    }
}
