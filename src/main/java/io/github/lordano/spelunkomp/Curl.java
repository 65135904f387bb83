/*
 * Turns a curl-style argument array into one HTTP request made with HttpURLConnection and returns
 * the outcome as a string. The parse loop only fills local variables, and the request phase then
 * reads them, so calls share no state. The result is the decoded response body with any -w text
 * appended, or "" when the body was saved with -o. It is null when no URL was given, when fail
 * mode meets a status of 400 or more, or when anything throws.
 */
package io.github.lordano.spelunkomp;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A minimal {@code curl}: handles only the options it recognises, fetching the URL with
 * {@code HttpURLConnection} in the app's own process.
 */
final class Curl {
    private Curl() {}

    static String run(String[] args) {
        int maxTimeSeconds = 30;
        String url = null, method = null, body = null, outputPath = null, writeOut = null;
        List<String[]> headers = new ArrayList<>();
        boolean failOnError = false;
        for (int i = 0; i < args.length; i++) {
            String argument = args[i];
            boolean hasValue = i + 1 < args.length;
            if (argument.equals("--max-time") && hasValue) {
                // Fractions round up, so 2.5 becomes 3 seconds; a later --max-time replaces an
                // earlier --connect-timeout, so "--connect-timeout 60 --max-time 5" ends at 5.
                maxTimeSeconds = (int) Math.ceil(Double.parseDouble(args[++i]));
            } else if (argument.equals("-X") && hasValue) {
                method = args[++i];
            } else if (argument.equals("-H") && hasValue) {
                String header = args[++i];
                int colon = header.indexOf(':');
                // "Accept: text/plain" becomes the pair Accept and text/plain; a header with no
                // colon, or with the colon first, is dropped.
                if (colon > 0) headers.add(new String[]{header.substring(0, colon).trim(),
                        header.substring(colon + 1).trim()});
            } else if (argument.equals("--data-binary") && hasValue) {
                body = args[++i];
            } else if (argument.equals("-w") && hasValue) {
                writeOut = args[++i];
            } else if (argument.equals("-o") && hasValue) {
                outputPath = args[++i];
            } else if (argument.equals("--connect-timeout") && hasValue) {
                // Connect and read share one timeout, so take the larger of the two.
                maxTimeSeconds = Math.max(maxTimeSeconds,
                        (int) Math.ceil(Double.parseDouble(args[++i])));
            } else if ((argument.equals("-A") || argument.equals("--speed-limit")
                    || argument.equals("--speed-time") || argument.equals("--retry")) && hasValue) {
                // These options are ignored, but their value is still consumed so it is not taken
                // as the URL.
                i++;
            } else if (argument.startsWith("-") && !argument.startsWith("--")
                    && argument.indexOf('f') > 0) {
                // Any single-dash cluster with an f after the dash, such as -sSf, turns on fail
                // mode, while -sS alone does not.
                failOnError = true;
            } else if (!argument.startsWith("-")) {
                // When several bare arguments appear, the last one is the URL.
                url = argument;
            }
        }
        if (url == null) return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int timeoutMillis = maxTimeSeconds * 1000;
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            // An explicit -X wins; otherwise a body implies POST and no body implies GET.
            connection.setRequestMethod(method != null ? method : body != null ? "POST" : "GET");
            for (String[] header : headers) connection.setRequestProperty(header[0], header[1]);
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (failOnError && status >= 400) return null;
            if (outputPath != null) {
                // Write the raw response bytes to the file; a failed download leaves no file behind.
                File output = new File(outputPath);
                try (InputStream stream = connection.getInputStream();
                     OutputStream file = new FileOutputStream(output)) {
                    byte[] buffer = new byte[65536];
                    int count;
                    while ((count = stream.read(buffer)) > 0) file.write(buffer, 0, count);
                } catch (Exception error) {
                    // The partial file is removed, and the rethrow reaches the outer catch, which
                    // returns null.
                    output.delete();
                    throw error;
                }
                return "";
            }
            // Error responses are read from the error stream so their body is still returned; that
            // stream can be null, hence the check below.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (stream != null) {
                try (InputStream source = stream) {
                    byte[] chunk = new byte[8192];
                    int count;
                    while ((count = source.read(chunk)) > 0) buffer.write(chunk, 0, count);
                }
            }
            String response = buffer.toString("UTF-8");
            // With -w "%{http_code}\n" and status 404, the text "404" plus a real newline is
            // appended, because the literal backslash-n is converted.
            if (writeOut != null) response += writeOut.replace("%{http_code}", String.valueOf(status)).replace("\\n", "\n");
            return response;
        } catch (Exception error) {
            // Malformed URLs, bad numbers in options, timeouts and I/O failures all end here and
            // are reported to the caller as null.
            Log.w("spelunkomp", "curl " + url + ": " + error);
            return null;
        } finally {
            // This runs on every return path, including the early fail-mode and file-output
            // returns.
            if (connection != null) connection.disconnect();
        }
    }
}
