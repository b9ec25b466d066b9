/*
 * Opens the shared XMPP connection on a background thread and hands it to a BaseAsyncTaskListener,
 * optionally behind a progress dialog. doInBackground asks ConnectionChecker for the network type
 * and, on Wi-Fi or mobile, has the XMPPServerConnection singleton set up its connection. It then
 * returns whatever connection that singleton holds. onPostExecute closes the dialog if one was
 * shown and passes the connection to onTaskCompleted.
 */
package com.jalrarel.jalrarel.AsyncTasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.jalrarel.jalrarel.data.XMPPServerConnection;
import com.jalrarel.jalrarel.interfaces.BaseAsyncTaskListener;
import com.jalrarel.jalrarel.util.ConnectionChecker;

import org.jivesoftware.smack.AbstractXMPPConnection;

public class ConnectAndLoginTask extends AsyncTask<String, Object, AbstractXMPPConnection>
{
    private final Context context;
    private final BaseAsyncTaskListener baseAsyncTaskListener;
    private ProgressDialog progressDialog;
    private boolean showProgressDialog = false;


    public ConnectAndLoginTask(Context context,
                               BaseAsyncTaskListener baseAsyncTaskListener, boolean showProgressDialog)
    {
        this.context = context;
        this.baseAsyncTaskListener = baseAsyncTaskListener;
        this.showProgressDialog = showProgressDialog;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        // The dialog is built and shown only when requested. Otherwise it stays null and
        // onPostExecute skips it.
        if (showProgressDialog)
        {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait...");
            progressDialog.show();
        }
    }
    @Override
    protected AbstractXMPPConnection doInBackground(String... strings)
    {
        // Only connect when the device reports an active network type
        if (ConnectionChecker.getConnectivityStatus(context) == ConnectionChecker.TYPE_WIFI ||
            ConnectionChecker.getConnectivityStatus(context) == ConnectionChecker.TYPE_MOBILE)
        {
            XMPPServerConnection.getInstance().setConnection(context);
        }
        // With no Wi-Fi or mobile network the singleton is left as it was, so this returns
        // whatever connection it already held.
        return XMPPServerConnection.getInstance().getConnection();
    }

    @Override
    protected void onPostExecute(AbstractXMPPConnection connection)
    {

        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.cancel();
        }
        // Runs on the UI thread once doInBackground has returned, so the listener may touch views
        // directly.
        baseAsyncTaskListener.onTaskCompleted(connection);
    }
}
