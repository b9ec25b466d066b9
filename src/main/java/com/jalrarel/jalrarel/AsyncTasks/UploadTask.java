/*
 * Uploads a file with accompanying form values on a background thread and returns the HTTP
 * response to an UploadTaskListener, with an "Uploading..." dialog shown meanwhile. doInBackground
 * sorts single-entry maps into the url, the method, the file path (key "fileName") and other
 * parameters. It builds a RestClient, adds those parameters, then calls uploadFile with the file
 * path and the same key and value lists. onPostExecute cancels the dialog before
 * onFileUploadCompleted receives the response.
 */
package com.jalrarel.jalrarel.AsyncTasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.jalrarel.jalrarel.interfaces.UploadTaskListener;
import com.jalrarel.jalrarel.util.MyHttpClient;
import com.jalrarel.jalrarel.util.RestClient;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

public class UploadTask extends AsyncTask<Map<String, String>, String, HttpResponse>
{
    Context context;

    RestClient restClient;
    ProgressDialog progressDialog;
    HttpResponse response = null;
    UploadTaskListener listener;

    public UploadTask(Context context, UploadTaskListener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected HttpResponse doInBackground(Map<String, String>... params)
    {
        String urlValue = null;
        String methodValue = null;
        String filePath = null;
        ArrayList<String> keyArrayList = new ArrayList<>();
        ArrayList<String> valueArrayList = new ArrayList<>();

        for (Map<String, String> map : params)
        {
            Set<String> set = map.keySet();
            String[] array = set.toArray(new String[set.size()]);
            // Only the first key of each map is checked, so an empty map throws at array[0]. "url"
            // must match exactly, while "method" and "fileName" ignore case.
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
            else if (array[0].equalsIgnoreCase("fileName"))
            {
                // The "fileName" entry supplies the path passed to uploadFile, under the key's
                // own spelling.
                filePath = map.get(array[0]);
            }
            else
            {
                keyArrayList.add(array[0]);
                valueArrayList.add(map.get(array[0]));
            }
        }
        // If no url map was passed, urlValue is still null here.
        restClient = new RestClient(urlValue);

        for (int i = 0; i < keyArrayList.size(); i++)
        {
            restClient.addParam(keyArrayList.get(i), valueArrayList.get(i));
        }
        // The parameters reach RestClient twice: as addParam entries above, and as the two lists
        // passed on here, where key i pairs with value i.
        response = executeRequestBasedOnMethod(filePath, methodValue, keyArrayList, valueArrayList);
        return response;
    }

    /**
     * Every request goes through uploadFile, whatever methodValue holds.
     */
    private HttpResponse executeRequestBasedOnMethod(String filePath, String methodValue, ArrayList<String> keyArrayList, ArrayList<String> valueArrayList)
    {
        return restClient.uploadFile(new MyHttpClient(context), filePath, keyArrayList, valueArrayList);
    }



    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Uploading...");
        progressDialog.show();
    }


    @Override
    protected void onPostExecute(HttpResponse response)
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.cancel();
        }
        // Runs on the UI thread with the same response object that doInBackground stored in the
        // field.
        listener.onFileUploadCompleted(response);
    }

    @Override
    protected void onProgressUpdate(String... values)
    {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
    }
}
