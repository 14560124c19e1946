/*
 * Builds a multipart/form-data body by hand for Volley. Each entry that getByteData returns
 * becomes one part carrying its form name, file name and content type, separated by this request's
 * boundary. The raw NetworkResponse goes to the listener without being parsed.
 */
package com.brimetra.cardassessor.Volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Multipart/form-data request that delivers the raw NetworkResponse. Subclasses give the file
 * parts in getByteData().
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    /**
     * The same boundary appears in the Content-Type header and between the parts, which is how the
     * server splits the body. It must not occur inside any file's bytes.
     */
    private final String boundary = "apiclient-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // A null map yields a body holding only the closing delimiter.
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    DataPart part = entry.getValue();
                    // Each part header ends with CRLF, and a blank line separates the headers from
                    // the file bytes.
                    bos.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + part.fileName + "\"\r\nContent-Type: " + part.type + "\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8));
                    bos.write(part.content);
                    bos.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
            }
            // The closing delimiter is the boundary with a trailing "--".
            bos.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    protected Map<String, DataPart> getByteData() {
        return null;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // Cache headers are parsed so Volley can cache the response as its headers allow.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }

    /**
     * getBody reads these fields directly, since it is in the enclosing class.
     */
    public static class DataPart {
        private final String fileName;
        private final byte[] content;
        private final String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }
    }
}
