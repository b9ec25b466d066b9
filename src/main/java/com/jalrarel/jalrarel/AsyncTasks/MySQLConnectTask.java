/*
 * AsyncTask whose doInBackground performs no work and always returns null.
 */
package com.jalrarel.jalrarel.AsyncTasks;

import android.os.AsyncTask;

public class MySQLConnectTask extends AsyncTask<String, String, String>
{
    @Override
    protected String doInBackground(String... params)
    {
        return null;
    }
}
