/*
 * Fetches a CountryDetails object from the ip-api.com endpoint on a background thread, using a
 * Retrofit RestAdapter backed by an OkHttp client. The request path and response mapping come from
 * ICountryDetailsAPI.
 */
package com.jalrarel.jalrarel.AsyncTasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.jalrarel.jalrarel.app.R;
import com.jalrarel.jalrarel.interfaces.ICountryDetailsAPI;
import com.jalrarel.jalrarel.model.CountryDetails;
import com.squareup.okhttp.OkHttpClient;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class CountryDetailsAsyncTask extends AsyncTask<String, CountryDetails, CountryDetails>
{

    private Context context;
    private ProgressDialog dialog;

    public CountryDetailsAsyncTask(Context context)
    {
        this.context = context;
    }


    @Override
    protected void onPreExecute()
    {
        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getResources().getString(R.string.registering_user_message) + "...");
    }

    @Override
    protected CountryDetails doInBackground(String... params)
    {
        // A new adapter and HTTP client are built on every execution, and the endpoint is plain
        // HTTP.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint("http://ip-api.com").setClient(new OkClient(new OkHttpClient())).build();

        ICountryDetailsAPI service = restAdapter.create(ICountryDetailsAPI.class);

        // The interface method returns its result directly, so the call is synchronous and blocks
        // this worker thread until the response is parsed; a network failure surfaces as an
        // exception.
        return service.getCountryDetails();
    }

    @Override
    protected void onPostExecute(CountryDetails countryDetails)
    {
        if (dialog != null && dialog.isShowing())
        {
            dialog.isShowing();
        }
    }
}
