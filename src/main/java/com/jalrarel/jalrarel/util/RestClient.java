package com.jalrarel.jalrarel.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the app's backend or media server: the url, the params and the headers are
 * collected first, then the request is run with one of the execute, upload or download methods.
 * Responses are read into memory before they are returned, so they can be read on any thread.
 */
public class RestClient {

    /**
     * Kept in the order added, and duplicate names are allowed. In the JSON post, a later value
     * with the same name replaces the earlier one.
     */
    private final ArrayList<NameValuePair> params = new ArrayList<>();
    private final ArrayList<NameValuePair> headers = new ArrayList<>();
    private String url;

    public RestClient() {
    }

    public RestClient(String url) {
        this.url = url;
    }

    public void addParam(String name, String value) {
        params.add(new BasicNameValuePair(name, value));
    }

    public void addHeader(String name, String value) {
        headers.add(new BasicNameValuePair(name, value));
    }

    /**
     * POSTs the params as one JSON object, {"name": "value", ...}, to the url.
     *
     * @return the response, or null when the request failed
     */
    public HttpResponse executeHttpsOrHttpPost(HttpClient client) {
        HttpPost request = new HttpPost(url);
        addHeaders(request);
        try {
            JSONObject body = new JSONObject();
            for (NameValuePair param : params) {
                // JSONObject.put with a null value removes the name, so a null param is left out
                // of the body.
                body.put(param.getName(), param.getValue());
            }
            request.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
            return execute(client, request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * POSTs the file at filePath as a multipart form (part "file") together with the params and
     * the given key/value pairs as text parts.
     *
     * @return the response, or null when the request failed
     */
    public HttpResponse uploadFile(HttpClient client, String filePath, ArrayList<String> keys, ArrayList<String> values) {
        HttpPost request = new HttpPost(url);
        addHeaders(request);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // Parts are written the way browsers send form uploads.
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // With no file path only the text parts are sent.
        if (filePath != null) {
            File file = new File(filePath);
            builder.addBinaryBody("file", file, ContentType.DEFAULT_BINARY, file.getName());
        }
        ContentType textType = ContentType.create("text/plain", "UTF-8");
        for (NameValuePair param : params) {
            // addTextBody needs text, so a null value is sent as an empty string.
            builder.addTextBody(param.getName(), param.getValue() == null ? "" : param.getValue(), textType);
        }
        if (keys != null && values != null) {
            // Keys and values pair up by index; entries past the shorter list are dropped.
            for (int i = 0; i < keys.size() && i < values.size(); i++) {
                builder.addTextBody(keys.get(i), values.get(i) == null ? "" : values.get(i), textType);
            }
        }
        request.setEntity(builder.build());
        return execute(client, request);
    }

    /**
     * Downloads url + fileName and saves it as fileName in the folder (relative to the external
     * storage directory), creating the folder when needed.
     *
     * @return the saved file's absolute path, or null when the download failed
     */
    public String downloadFile(String fileName, Context context, String folder) {
        if (fileName == null || fileName.length() == 0) {
            return null;
        }
        File directory = Environment.getExternalStorageDirectory();
        if (folder != null && folder.length() > 0) {
            directory = new File(directory, folder);
        }
        if (!directory.exists() && !directory.mkdirs()) {
            Log.e("DOWNLOAD FOLDER", directory.getAbsolutePath());
            return null;
        }
        // Only the last path part names the local file, e.g. "img/a.jpg" is saved as a.jpg, while
        // the url uses the full name.
        File target = new File(directory, new File(fileName).getName());

        // Each download uses its own client, closed in the finally block.
        MyHttpClient client = new MyHttpClient(context);
        // Uri.encode also encodes "/", e.g. "img/a b.jpg" becomes "img%2Fa%20b.jpg".
        HttpGet request = new HttpGet(url + Uri.encode(fileName));
        addHeaders(request);
        try {
            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            int status = response.getStatusLine().getStatusCode();
            if (status != 200 || entity == null) {
                // Consuming the body releases the connection even when nothing is saved.
                EntityUtils.consumeQuietly(entity);
                Log.e("DOWNLOAD STATUS", String.valueOf(status));
                return null;
            }
            InputStream in = entity.getContent();
            // An existing file of the same name is overwritten.
            OutputStream out = new FileOutputStream(target);
            try {
                ByteStreams.copy(in, out);
            } finally {
                out.close();
                in.close();
            }
            return target.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            // Removes a partly written file, so a returned path always points to a complete
            // download.
            target.delete();
            return null;
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @return the response body as text, or "" when there is none or it cannot be read
     */
    public String getStringFromResponse(HttpResponse response) {
        // A failed request from the execute methods passes null here and gets "".
        if (response == null || response.getEntity() == null) {
            return "";
        }
        try {
            // UTF-8 is used only when the response names no charset.
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    private void addHeaders(HttpRequest request) {
        for (NameValuePair header : headers) {
            request.addHeader(header.getName(), header.getValue());
        }
    }

    private HttpResponse execute(HttpClient client, HttpUriRequest request) {
        try {
            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // Read the body now, off the UI thread; callers read it later on the UI thread.
                response.setEntity(new BufferedHttpEntity(entity));
                // The body is already copied into memory. Consuming the original closes its stream
                // and returns the connection to the pool.
                EntityUtils.consume(entity);
            }
            return response;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
