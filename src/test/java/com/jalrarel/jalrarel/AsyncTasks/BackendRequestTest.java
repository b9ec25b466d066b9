package com.jalrarel.jalrarel.AsyncTasks;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.jalrarel.jalrarel.interfaces.BaseAsyncTaskListener;
import com.jalrarel.jalrarel.testsupport.Servers;
import com.jalrarel.jalrarel.util.RestClient;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's own request path (BaseAsyncTask, RestClient, MyHttpClient) against the backend
 * stand-in over HTTPS.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendRequestTest {

    @Test
    public void registrationStatusOfAnUnknownDeviceIsUnregistered() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous listener hand back the answer, which arrives
        // after execute returns.
        final String[] body = new String[1];
        BaseAsyncTask task = new BaseAsyncTask(activity, new BaseAsyncTaskListener() {
            @Override
            public void onResponse(HttpResponse response) {
                body[0] = new RestClient().getStringFromResponse(response);
            }

            @Override
            public void onTaskCompleted(AbstractXMPPConnection connection) {
            }
        });
        // A fresh device number each run keeps the IMEI unknown to the backend, so the answer is
        // Unregistered even if the backend keeps earlier registrations.
        task.execute(map("url", "https://service.example/appUser"), map("method", "POST"),
                map("imei", "device-" + Servers.newNumber()), map("type", "checkUserRegistrationStatus"));

        // The test fails if no body arrives within 30000 ms.
        Servers.waitUntil("the backend's answer", 30000, () -> body[0] != null);
        assertEquals("Unregistered", new JSONObject(body[0]).getString("regStatus"));
    }

    private static Map<String, String> map(String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
