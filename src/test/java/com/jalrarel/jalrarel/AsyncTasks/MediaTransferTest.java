package com.jalrarel.jalrarel.AsyncTasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.jalrarel.jalrarel.testsupport.Servers;
import com.jalrarel.jalrarel.util.RestClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Media upload and download through UploadTask / DownloadTask, RestClient and MyHttpClient
 * against the media stand-in, with the maps the app's screens pass.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTransferTest {

    /**
     * DownloadTask receives this as filePath, and the saved file is expected under the external
     * storage root plus this path.
     */
    private static final String FOLDER = "JALRAREL/Media/Pictures/Received";

    @Test
    public void uploadedFileIsDownloadedIntoTheReceivedFolder() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File picture = File.createTempFile("picture", ".jpg");
        // A fresh number makes each run's content unique, so a byte match shows this upload was
        // stored, not an earlier one.
        byte[] content = ("picture " + Servers.newNumber()).getBytes(StandardCharsets.UTF_8);
        Files.write(picture.toPath(), content);

        final HttpResponse[] uploaded = new HttpResponse[1];
        new UploadTask(activity, response -> uploaded[0] = response).execute(map("url", "https://media.chat.example:9082/upload"), map("method", "post"),
                map("fileName", picture.getAbsolutePath()));
        Servers.waitUntil("the upload's answer", 30000, () -> uploaded[0] != null);
        assertEquals(200, uploaded[0].getStatusLine().getStatusCode());
        String storedName = new RestClient().getStringFromResponse(uploaded[0]).trim();
        // Only the ending must match the local name, so the stored name may carry extra leading
        // text; that stored name is what gets downloaded.
        assertTrue(storedName, storedName.endsWith(picture.getName()));

        String path = download(activity, storedName);
        File saved = new File(new File(Environment.getExternalStorageDirectory(), FOLDER), storedName);
        assertEquals(saved.getAbsolutePath(), path);
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void missingFileHandsOnNullAndSavesNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String name = "missing_" + Servers.newNumber() + ".jpg";

        // The listener must still be called with null for a missing file, or the wait below times
        // out after 30 s.
        assertEquals(null, download(activity, name));
        assertFalse(new File(new File(Environment.getExternalStorageDirectory(), FOLDER), name).exists());
    }

    /** Runs DownloadTask with the maps in the order ConnectionService passes them; the listener's value. */
    private static String download(Activity activity, String fileName) throws Exception {
        // A separate done flag is needed because null is a valid path answer and cannot signal
        // completion.
        final boolean[] done = new boolean[1];
        final String[] path = new String[1];
        new DownloadTask(activity, fileNameWithPath -> {
            path[0] = fileNameWithPath;
            done[0] = true;
        }).execute(map("urlFull", "https://media.chat.example:9082/storage/media/"),
                map("url", "https://media.chat.example"), map("method", "post"),
                map("fileName", fileName), map("filePath", FOLDER));
        Servers.waitUntil("the download", 30000, () -> done[0]);
        return path[0];
    }

    private static Map<String, String> map(String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
