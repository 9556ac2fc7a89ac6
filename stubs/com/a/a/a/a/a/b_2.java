// Stands in for a multipart string request of an extension package under Volley's toolbox: a string
// request whose body is multipart/form-data built from the parts added with a(...).
package com.a.a.a.a.a;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class b_2 extends StringRequest {

    private final String boundary = "----" + Long.toHexString(System.nanoTime());
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public b_2(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    // A text part.
    public void a(String name, String contentType, String value) {
        part(name, null, contentType, value.getBytes(StandardCharsets.UTF_8));
    }

    // A file part when value names a file, else a text part.
    public void a(String name, String value) {
        File file = new File(value);
        try {
            if (file.isFile()) {
                part(name, file.getName(), "application/octet-stream", Files.readAllBytes(file.toPath()));
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        a(name, "text/plain", value);
    }

    private void part(String name, String fileName, String contentType, byte[] data) {
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                + (fileName == null ? "" : "; filename=\"" + fileName + "\"")
                + "\r\nContent-Type: " + contentType + "\r\n\r\n";
        byte[] headBytes = head.getBytes(StandardCharsets.UTF_8);
        body.write(headBytes, 0, headBytes.length);
        body.write(data, 0, data.length);
        body.write('\r');
        body.write('\n');
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        byte[] end = ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(body.toByteArray(), 0, body.size());
        out.write(end, 0, end.length);
        return out.toByteArray();
    }
}
