/*
 * Builds the whole multipart/form-data body into a byte array once, in the constructor.
 * getContentType carries the same random boundary, so it must be sent as the header of exactly
 * this body. getContentLength is the body's exact byte count, and writeRequest can write it any
 * number of times.
 */
package com.brareno.network.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

/**
 * A multipart/form-data body of the given parts.
 */
public class PPMultipartRequestEntity {
    /**
     * A new random boundary per instance, "----PP" followed by 32 hex digits.
     */
    private final String boundary = "----PP" + UUID.randomUUID().toString().replace("-", "");
    private final byte[] body;

    public PPMultipartRequestEntity(Set<PPPart> parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Parts are written in the Set's iteration order; an empty set gives only the closing
        // delimiter.
        for (PPPart part : parts) {
            StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(part.name).append('"');
            if (part.fileName != null) {
                head.append("; filename=\"").append(part.fileName).append('"');
            }
            head.append("\r\n");
            if (part.contentType != null) {
                head.append("Content-Type: ").append(part.contentType).append("\r\n");
            }
            // The extra CRLF is the blank line that ends a part's headers and starts its data.
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.write(part.data);
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing delimiter is the boundary with a trailing "--".
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        body = out.toByteArray();
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public long getContentLength() {
        return body.length;
    }

    public void writeRequest(OutputStream out) throws IOException {
        out.write(body);
        out.flush();
    }
}
