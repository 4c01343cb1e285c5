package com.jalbebex.framework.voice.alexa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the parts of a multipart body one by one as they arrive, so it also serves the
 * downchannel, whose parts come over minutes.
 */
class MultipartReader {

    static class Part {
        /**
         * Header names are lower case.
         */
        final Map<String, String> headers = new HashMap<>();
        byte[] body;
    }

    private final InputStream mIn;
    private final byte[] mDelimiter;
    private boolean mStarted;
    private boolean mEnded;

    MultipartReader(InputStream in, String boundary) {
        mIn = new java.io.BufferedInputStream(in);
        mDelimiter = ("\r\n--" + boundary).getBytes();
    }

    /**
     * Returns the next part, or null after the closing delimiter or at the end of the stream.
     */
    Part next() throws IOException {
        if (mEnded) {
            return null;
        }
        if (!mStarted) {
            // Skip the preamble up to the first delimiter line.
            String line;
            do {
                line = readLine();
                if (line == null) {
                    mEnded = true;
                    return null;
                }
            } while (!line.startsWith(new String(mDelimiter, 2, mDelimiter.length - 2)));
            mStarted = true;
            if (line.endsWith("--")) {
                mEnded = true;
                return null;
            }
        }
        Part part = new Part();
        String line;
        while ((line = readLine()) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                part.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        if (line == null) {
            mEnded = true;
            return null;
        }
        part.body = readUntilDelimiter();
        if (part.body == null) {
            mEnded = true;
            return null;
        }
        // After the delimiter comes "--" for the last part, or the end of the delimiter line.
        String rest = readLine();
        if (rest == null || rest.startsWith("--")) {
            mEnded = true;
        }
        return part;
    }

    private byte[] readUntilDelimiter() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int matched = 0;
        int b;
        while ((b = mIn.read()) != -1) {
            if (b == mDelimiter[matched]) {
                matched++;
                if (matched == mDelimiter.length) {
                    return out.toByteArray();
                }
            } else {
                if (matched > 0) {
                    out.write(mDelimiter, 0, matched);
                    matched = 0;
                    if (b == mDelimiter[0]) {
                        matched = 1;
                        continue;
                    }
                }
                out.write(b);
            }
        }
        return null;
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = mIn.read()) != -1) {
            if (b == '\n') {
                String line = out.toString("UTF-8");
                return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
            }
            out.write(b);
        }
        return out.size() > 0 ? out.toString("UTF-8") : null;
    }
}
