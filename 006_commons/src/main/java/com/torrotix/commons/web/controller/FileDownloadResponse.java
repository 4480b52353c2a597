package com.torrotix.commons.web.controller;

import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends the content of a stream as a file download (an attachment of type
 * application/octet-stream). The stream is closed once sent.
 */
public class FileDownloadResponse extends DynamicResponse {

    private final InputStream in;
    private final long length;
    private final String name;

    /**
     * @param length the number of bytes the stream holds, or a negative value when not known
     * @param name the file name offered to the browser
     */
    public FileDownloadResponse(InputStream in, long length, String name) {
        this.in = in;
        this.length = length;
        this.name = name;
    }

    @Override
    public void respond(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            response.setContentType("application/octet-stream");
            if (length >= 0) {
                response.setHeader("Content-Length", String.valueOf(length));
            }
            // The plain name is for old browsers; quotes, backslashes and line breaks are
            // replaced so the header cannot be broken. filename* carries the exact UTF-8 name.
            String plainName = name.replaceAll("[\"\\\\\\r\\n]", "_");
            String encodedName = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
            response.setHeader("Content-Disposition",
                    "attachment; filename=\"" + plainName + "\"; filename*=UTF-8''" + encodedName);
            OutputStream out = response.getOutputStream();
            IO.copy(in, out);
            out.flush();
        }
        finally {
            in.close();
        }
    }
}
