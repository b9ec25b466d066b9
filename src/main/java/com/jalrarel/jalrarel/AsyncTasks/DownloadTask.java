/*
 * Downloads a file through RestClient on a background thread and reports the resulting file path
 * to a DownloadTaskListener. The caller passes single-entry maps, which doInBackground sorts into
 * the url (key "urlFull"), the method, the file name, the file path and leftover request
 * parameters. It builds a RestClient from the url, adds the parameters and returns what
 * downloadFile gives back. onPostExecute closes the progress dialog and passes that string to
 * onFileDownloadCompleted.
 */
package com.jalrarel.jalrarel.AsyncTasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.jalrarel.jalrarel.interfaces.DownloadTaskListener;
import com.jalrarel.jalrarel.util.RestClient;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

public class DownloadTask extends AsyncTask<Map<String, String>, String, String>
{
    Context context;

    RestClient restClient;
    ProgressDialog progressDialog;
    HttpResponse response = null;
    DownloadTaskListener listener;

    public DownloadTask(Context context, DownloadTaskListener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
    }

    @Override
    protected String doInBackground(Map<String, String>... params)
    {
        String urlValue = null;
        String methodValue = null;
        String displayName = null;
        String filePath = null;
        ArrayList<String> keyArrayList = new ArrayList<>();
        ArrayList<String> valueArrayList = new ArrayList<>();

        for (Map<String, String> map : params)
        {
            Set<String> set = map.keySet();
            // Only each map's first key is read, so an empty map throws at array[0]. "urlFull"
            // must match exactly, while the other keys are compared ignoring case.
            String[] array = set.toArray(new String[set.size()]);
            if (array[0].equals("urlFull"))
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
                displayName = map.get("fileName");
            }
            else if (array[0].equalsIgnoreCase("filePath"))
            {
                filePath = map.get("filePath");
            }
            else
            {
                keyArrayList.add(array[0]);
                valueArrayList.add(map.get(array[0]));
            }
        }
        // urlValue is still null here if no "urlFull" map was passed. Leftover parameters are
        // added in the order their maps arrived.
        restClient = new RestClient(urlValue);

        for (int i = 0; i < keyArrayList.size(); i++)
        {
            restClient.addParam(keyArrayList.get(i), valueArrayList.get(i));
        }
        // The "fileName" value is passed as the display name along with filePath. The String
        // returned here reaches onPostExecute as fileNameWithPath.
        return restClient.downloadFile(displayName, context, filePath);
    }

    @Override
    protected void onPostExecute(String fileNameWithPath)
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.cancel();
        }
        // Runs on the UI thread with the exact String that downloadFile returned.
        listener.onFileDownloadCompleted(fileNameWithPath);
    }
}
