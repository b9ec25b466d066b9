/*
 * Sends an HTTP request on a background thread and passes the response to a BaseAsyncTaskListener,
 * with a progress dialog shown meanwhile. The caller supplies single-entry maps, which
 * doInBackground sorts into the url, the method and request parameters. It builds a RestClient
 * from the url, adds the parameters and JSON headers, then runs the request picked by the method.
 * onPreExecute and onPostExecute run on the UI thread around that work, so the dialog is cancelled
 * before onResponse is called.
 */
package com.jalrarel.jalrarel.AsyncTasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.jalrarel.jalrarel.app.R;
import com.jalrarel.jalrarel.interfaces.BaseAsyncTaskListener;
import com.jalrarel.jalrarel.util.MyHttpClient;
import com.jalrarel.jalrarel.util.RestClient;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

public class BaseAsyncTask extends AsyncTask<Map<String, String>, String, HttpResponse>
{
    Context context;
    RestClient restClient;
    ProgressDialog progressDialog;
    /**
     * Written by doInBackground on the worker thread and read in onPostExecute, which AsyncTask
     * runs only after doInBackground has returned.
     */
    HttpResponse response = null;

    BaseAsyncTaskListener baseAsyncTaskListener;

    public BaseAsyncTask(Context context, BaseAsyncTaskListener baseAsyncTaskListener)
    {
        this.context = context;
        this.baseAsyncTaskListener = baseAsyncTaskListener;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.registering_user_message) + "...");
        progressDialog.show();
    }

    @SafeVarargs
    @Override
    protected final HttpResponse doInBackground(Map<String, String>... params)
    {
        String urlValue = null;
        String methodValue = null;
        ArrayList<String> keyArrayList = new ArrayList<>();
        ArrayList<String> valueArrayList = new ArrayList<>();

        // Each map carries one entry: the url, the method, or a request parameter
        for (Map<String, String> map : params)
        {
            Set<String> set = map.keySet();
            String[] array = set.toArray(new String[set.size()]);
            // Only the first key of each map is read, so extra entries are ignored and an empty
            // map throws at array[0]. The url key is case-sensitive, unlike method, so a key of
            // "URL" becomes a request parameter.
            if (array[0].equals("url"))
            {
                String urlKey = array[0];
                urlValue = map.get(urlKey);
                continue;
            }
            else if (array[0].equalsIgnoreCase("method"))
            {
                String methodKey = array[0];
                methodValue = map.get(methodKey);
            }
            else
            {
                keyArrayList.add(array[0]);
                valueArrayList.add(map.get(array[0]));
            }
        }
        // urlValue stays null if no url map was passed. Parameters are added in map order: maps
        // {url}, {name=a}, {age=3} give addParam(name, a) then addParam(age, 3).
        restClient = new RestClient(urlValue);

        for (int i = 0; i < keyArrayList.size(); i++)
        {
            restClient.addParam(keyArrayList.get(i), valueArrayList.get(i));
        }
        restClient.addHeader("content-type", "application/json");
        restClient.addHeader("Accept", "application/json");
        for (int i = 0; i < valueArrayList.size(); i++)
        {
        }
        // methodValue comes only from a "method" map; if none was passed it is null and
        // equalsIgnoreCase throws.
        response = executeRequestBasedOnMethod(methodValue);
        return response;
    }

    /**
     * Returns the result of executeHttpsOrHttpPost when the method is "post" in any letter case,
     * and null for "get" or any other value.
     */
    private HttpResponse executeRequestBasedOnMethod(String methodValue)
    {
        HttpResponse httpResponse = null;
        if (methodValue.equalsIgnoreCase("post"))
        {
            httpResponse = restClient.executeHttpsOrHttpPost(new MyHttpClient(context));
        }
        if (methodValue.equalsIgnoreCase("get"))
        {
        }
        return httpResponse;
    }

    private void setMethodAndUrl(String urlValue, String methodValue)
    {
        if (methodValue.equalsIgnoreCase("post"))
        {
            restClient = new RestClient(urlValue);
        }
        if (methodValue.equalsIgnoreCase("p"))
        {
            restClient = new RestClient(urlValue);
        }
        if (methodValue.equalsIgnoreCase("post"))
        {
            restClient = new RestClient(urlValue);
        }
        if (methodValue.equalsIgnoreCase("post"))
        {
            restClient = new RestClient(urlValue);
        }
    }

    @Override
    protected void onPostExecute(HttpResponse jsonResponse)
    {

        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.cancel();
        }
        // Runs on the UI thread; the listener gets null whenever the method was not "post".
        baseAsyncTaskListener.onResponse(response);
    }
}
