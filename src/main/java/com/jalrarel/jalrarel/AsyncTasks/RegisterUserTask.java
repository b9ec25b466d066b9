/*
 * Posts a registration request on a background thread and reports the HTTP response to an
 * AsyncTaskListener, while a progress dialog is shown. The caller passes single-entry maps, which
 * doInBackground splits into the url, the method and request parameters. It builds a RestClient,
 * adds the parameters and JSON content-type and accept headers, then runs the request matching the
 * method. The dialog is cancelled on the UI thread before onRegisterTaskCompleted receives the
 * response.
 */
package com.jalrarel.jalrarel.AsyncTasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.jalrarel.jalrarel.app.R;
import com.jalrarel.jalrarel.interfaces.AsyncTaskListener;
import com.jalrarel.jalrarel.util.MyHttpClient;
import com.jalrarel.jalrarel.util.RestClient;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

public class RegisterUserTask extends AsyncTask<Map<String, String>, String, HttpResponse>
{
    Context context;
    RestClient restClient;
    ProgressDialog progressDialog;
    /**
     * Set by doInBackground on the worker thread and read in onPostExecute, which AsyncTask runs
     * only after doInBackground returns.
     */
    HttpResponse response = null;

    AsyncTaskListener asyncTaskListener;

    public RegisterUserTask(Context context, AsyncTaskListener asyncTaskListener)
    {
        this.context = context;
        this.asyncTaskListener = asyncTaskListener;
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
            // Each map's first key decides its role, so an empty map throws at array[0] and extra
            // keys are ignored. "url" is compared case-sensitively but "method" is not, so a key
            // of "Url" ends up as a request parameter.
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
        // A missing url map leaves urlValue null. Parameters keep the map order: {url}, {email=x},
        // {pass=y} yield addParam(email, x) then addParam(pass, y).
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
        // A "method" map is required, since a null methodValue makes equalsIgnoreCase throw.
        response = executeRequestBasedOnMethod(methodValue);
        return response;
    }

    /**
     * Only "post", in any letter case, runs executeHttpsOrHttpPost; "get" and every other value
     * return null.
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
        // The listener runs on the UI thread and gets null whenever the method was not "post".
        asyncTaskListener.onRegisterTaskCompleted(response);
    }
}
