/*
 * Builds the login screen and decides how the session starts. When the device reports mobile or
 * Wi-Fi connectivity, it reads the stored registration status and username through
 * PrefsAppManager. If the status read back is null, it waits for a tap on the login button.
 * Otherwise it opens MainActivity when the shared XMPP connection already exists, or calls
 * connectAndLogin at once. connectAndLogin hands the username and a flag to ConnectionService as
 * intent extras and then finishes the host activity. With no connectivity it only shows a toast.
 */
package com.jalrarel.jalrarel.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalrarel.jalrarel.account.AccountInfo;
import com.jalrarel.jalrarel.app.MainActivity;
import com.jalrarel.jalrarel.app.R;
import com.jalrarel.jalrarel.data.XMPPServerConnection;
import com.jalrarel.jalrarel.interfaces.BaseAsyncTaskListener;
import com.jalrarel.jalrarel.service.connection.ConnectionService;
import com.jalrarel.jalrarel.storage.PrefsAppManager;
import com.jalrarel.jalrarel.util.ConnectionChecker;

public class WelcomeFragment extends Fragment {

    private EditText etUserId;
    private Button bLogin;
    /**
     * Sent as the registerUser extra when a stored username exists; nothing here changes it from
     * "false".
     */
    private String registerUser = "false";
    /**
     * Set to "true" and sent only when the username is taken from the input field.
     */
    private String saveUsername = "false";
    /**
     * Read from preferences in onCreateView; if it is null, connectAndLogin uses the typed text
     * instead.
     */
    private String userName;
    private AccountInfo accountInfo;
    private PrefsAppManager prefsAppManager;
    private Context context;
    private BaseAsyncTaskListener baseAsyncTaskListener;

    public WelcomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.welcome_fragment, container,
                false);
        context = view.getContext();
        prefsAppManager = new PrefsAppManager(context);
        etUserId = (EditText) view.findViewById(R.id.etUserId);
        bLogin = (Button) view.findViewById(R.id.bLogin);

        // Check whether network connection is available
        if (ConnectionChecker.getConnectivityStatus(context) == ConnectionChecker.TYPE_MOBILE
                || ConnectionChecker.getConnectivityStatus(context) == ConnectionChecker.TYPE_WIFI) {

            String regStatus = prefsAppManager.getXMPPRegStatus().get(
                    "false");
            accountInfo = new AccountInfo();
            userName = prefsAppManager.getXMPPUsername().get(
                    "");
            // A null status means no registration record, so login waits for the button tap.
            if (regStatus == null) {//not registered yet
                bLogin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        connectAndLogin();
                    }
                });
            } else {//if user is already registered
                if (XMPPServerConnection.getInstance().getConnection() != null) {
                    /*If the user left the app without logging out.
					* We will not launch connection service again.
					* We just launch the home screen of the app.
					* */
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent);
                } else {
                    // No live connection, so the service starts straight away without waiting for
                    // a tap.
                    connectAndLogin();
                }
            }

        } else {
            Toast.makeText(context, "Please connect to internet first",
                    Toast.LENGTH_LONG).show();
        }
        return view;
    }

    /**
     * Starts ConnectionService with either the typed or the stored username as the jid extra; the
     * typed branch adds saveUsername and the stored branch adds registerUser.
     */
    private void connectAndLogin() {
        Intent intent = new Intent(getActivity(), ConnectionService.class);
        if (userName == null) {
            // Text is read at tap time, and an empty field is saved and sent as it is.
            String username = etUserId.getText().toString();
            saveUsername = "true";
            // The username is persisted before the service starts so that later launches can read
            // it back.
            prefsAppManager.setXMPPUsername(username);
            intent.putExtra("saveUsername", saveUsername);
            intent.putExtra("jid", username);
        } else {
            intent.putExtra("registerUser", registerUser);
            intent.putExtra("jid", userName);
        }

        getActivity().startService(intent);
        // Finishing the host activity right after starting the service takes this screen off the
        // back stack.
        getActivity().finish();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
