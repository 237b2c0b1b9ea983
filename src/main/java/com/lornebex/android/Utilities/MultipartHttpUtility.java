/*
 * Builds a multipart/form-data request body piece by piece on an HttpURLConnection. The
 * constructor sets the headers and opens the output stream. addFormField and addFilePart each
 * append one part and may be called in any order, any number of times. getFinalizedUrlConnection
 * writes the closing boundary and closes the stream, so it must come last and only once. Text goes
 * through a PrintWriter over the same stream that file bytes are copied into directly.
 */
package com.lornebex.android.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Writes a multipart/form-data request body (form fields and files) to a connection that is
 * already set up for output.
 */
public class MultipartHttpUtility {

    private static final String LINE_FEED = "\r\n";
    private final String boundary;
    private final HttpURLConnection connection;
    private final OutputStream outputStream;
    private final PrintWriter writer;

    public MultipartHttpUtility(HttpURLConnection connection, String charset) throws IOException {
        this.connection = connection;
        // The boundary comes from the current time, and it must not occur inside the content of
        // any part.
        boundary = "===" + System.currentTimeMillis() + "===";
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        // Headers must be set before getOutputStream, which connects.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        outputStream = connection.getOutputStream();
        // Autoflush acts only on println, which is never used here, so every method flushes the
        // writer itself.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value).append(LINE_FEED);
        writer.flush();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        // The type is guessed from the file name's extension alone. When nothing matches, the part
        // is declared application/octet-stream.
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        writer.append("Content-Type: ").append(contentType == null ? "application/octet-stream" : contentType)
                .append(LINE_FEED);
        writer.append(LINE_FEED);
        // Flushing here puts the part headers on the stream ahead of the raw file bytes. Otherwise
        // they could stay buffered in the writer and end up after those bytes.
        writer.flush();
        try (InputStream inputStream = new FileInputStream(uploadFile)) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
        outputStream.flush();
        // A CRLF after the file bytes ends the part before the next boundary.
        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Ends the body; the response is then read from the returned connection.
     */
    public HttpURLConnection getFinalizedUrlConnection() throws IOException {
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        // Closing the writer also closes the connection's output stream, so no part can be added
        // afterwards.
        writer.close();
        return connection;
    }
}
