/*
 * Drives the main VPN screen after login. The user picks one of two networks, taps the status
 * image to connect or disconnect, and the screen shows the connection state, traffic stats and a
 * one-off bandwidth rating. onResume creates a VPNConnector whose onUpdate callback refreshes the
 * stats and the state-dependent UI on the UI thread, and onPause unbinds it and stops the
 * auto-logout poll. Connecting moves to the next server in a stored comma-separated list, may
 * start a local SSL helper first, and then passes a profile UUID to GrantPermissionsActivity.
 * Shared state lives in the static Application flags and in UserDefaults, which each method
 * creates fresh and saves.
 */
package app.fourG.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import app.fourG.Application;
import app.fourG.model.OurUtility;
import app.fourG.requestHandler.ApiUtils;
import app.fourG.service.OpenVpnService;
import app.fourG.vpn.R;
import app.openconnect.VpnProfile;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;
import app.utils.Connectivity;
import app.utils.UserDefaults;

import com.rbuild.mushroom.injector.phcyber.ssl.SSLHelper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * The static flags Application.isConnected, isConnectAttempted and isOpenConnect are read and
 * written throughout, and they decide whether a tap on the status image connects or asks to
 * disconnect.
 */
public class DemoActivity extends AppCompatActivity implements View.OnClickListener {


    Toolbar toolbar;
    LinearLayout statsLayout;
    ImageButton networkButton;
    ImageView statusImage;
    private RadioGroup radioGroup;
    private RadioButton etisalat, du;
    private TextView tvSessionTime, tvRemainingDays;

    private TextView tvDownVolume, tvUpVolume, tvDownSpeed, tvUpSpeed;
    private TextView userName;
    private ProgressDialog pDialog;
    private TextView tvStatus;
    private Handler logoutHandler;
    /**
     * A "host:port" entry picked by connect from the stored server list of the checked network.
     */
    String selectedServer;
    /**
     * Wall-clock milliseconds around the bandwidth download, written from the AsyncTask's
     * background thread.
     */
    long testStart, testEnd;
    /**
     * Set on the first connected update so the bandwidth test runs once per session, and cleared
     * again in the disconnected state.
     */
    boolean networkTested = false;
    /**
     * Thresholds in kbps compared against the networkTest result. Up to POOR is rated bad, up to
     * AVERAGE is average, and anything higher is shown as good.
     */
    public int AVERAGE_BANDWIDTH = 550, GOOD_BANDWIDTH = 2000, POOR_BANDWIDTH = 150;
    /**
     * Selects which menu resource onCreateOptionsMenu inflates. Every change to it is followed by
     * invalidateOptionsMenu so the menu is rebuilt.
     */
    boolean showDisconnectOption = false;
    /**
     * Delay in milliseconds between auto-logout checks.
     */
    public long HANDLER_INTERVAL = 5000;
    private Runnable logoutRunnable;


    /**
     * Polls on the main thread every HANDLER_INTERVAL ms. When the stored auto-logout flag is set
     * and the VPN is not connected, it stops the VPN and logs out. onResume calls this each time
     * and onPause removes all callbacks, so one poll chain runs while the screen is visible.
     */
    private void checkAutoLogout() {
        logoutHandler = new Handler();
        logoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (new UserDefaults(getApplicationContext()).shouldAutoLogout()) {
                    if (!Application.isConnected) {
                        disconnectVpn();
                        logout();
                    }
                }
                // Re-posts itself so polling continues after each check.
                logoutHandler.postDelayed(this, HANDLER_INTERVAL);
            }
        };
        // Posting without a delay makes the first check run as soon as the main looper gets to it.
        logoutHandler.post(logoutRunnable);

    }


    /**
     * Puts the stored username and password on the clipboard as plain text under the label shown.
     */
    private void copyCredential() {
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        String data = "Username : " + userDefaults.getUserName() + "\nPassword : " + userDefaults.getPassword();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Login Credential", data);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getApplicationContext(), "Credential Copied !!!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the stored reset URL and credentials on an IO thread and handles the reply on the main
     * thread. Any non-empty reply logs the user out. An error only hides the progress dialog and
     * leaves the session as it was.
     */
    private void resetURL() {
        showProgressBar();
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        ApiUtils.getAPIService().reset(userDefaults.getReseturl(), userDefaults.getUserName(), userDefaults.getPassword())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String result) {
                        Log.e("result", "-" + result);
                        hideProgressBar();
                        // A null or empty reply keeps the user logged in, and only the dialog is
                        // dismissed.
                        if (result != null && !result.equalsIgnoreCase("")) {
                            logout();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        hideProgressBar();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    /**
     * Builds a send intent carrying username, password and expiry and restricts it to one mail
     * package. Any exception while building or starting it is printed and ignored.
     */
    private void sendCredentialViaMail() {
        try {
            UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            String data = "Username : " + userDefaults.getUserName() + "\nPassword : " + userDefaults.getPassword() + "\nExpiry Date : " + userDefaults.getValidity();
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL, "");
            i.putExtra(Intent.EXTRA_SUBJECT, "Login Credential");
            i.putExtra(Intent.EXTRA_TEXT, data);
            i.setType("text/html");
            i.setPackage("com.google.android.gm");
            startActivity(Intent.createChooser(i, "Send mail"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * HtmlActivity receives a numeric "value" extra that selects what it shows. This helper and
     * the other page helpers differ only in that number.
     */
    private void showDisclaimer() {
        Intent i = new Intent(this, HtmlActivity.class);
        i.putExtra("value", 1002);
        startActivity(i);
    }

    private void showPrivacyPolicy() {
        Intent i = new Intent(this, HtmlActivity.class);
        i.putExtra("value", 1001);
        startActivity(i);
    }

    private void showTerms() {
        Intent i = new Intent(this, HtmlActivity.class);
        i.putExtra("value", 1003);
        startActivity(i);
    }


    /**
     * Only the profile's UUID string goes into the intent, keyed by the package name plus ".UUID".
     */
    private void startOpenConnectVPN(VpnProfile profile) {

        Intent intent = new Intent(this, GrantPermissionsActivity.class);
        intent.putExtra(getPackageName() + ".UUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);

    }

    /**
     * Shows the stats panel only when connected and the connector reports valid stats. deltaStats
     * feed the two speed fields and newStats the two volume fields, all formatted by
     * OpenVpnService.humanReadableByteCount. Any exception is printed and leaves the views as they
     * were.
     */
    void updateStats(OpenVpnService service) {
        try {
            if (Application.isConnected && mConn.statsValid) {
                statsLayout.setVisibility(View.VISIBLE);
                tvSessionTime.setText(OpenVpnService.formatElapsedTime(service.startTime.getTime()));
                tvUpSpeed.setText(OpenVpnService.humanReadableByteCount(mConn.deltaStats.txBytes, true));
                tvUpVolume.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, false));
                tvDownSpeed.setText(OpenVpnService.humanReadableByteCount(mConn.deltaStats.rxBytes, true));
                tvDownVolume.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, false));
            } else {
                statsLayout.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private VPNConnector mConn;

    /**
     * Maps the bound service's numeric connection state onto the status text, icon, menu and radio
     * group. It returns at once unless the OpenConnect path is active and a connector with a
     * service is present. States without a case leave the UI unchanged.
     */
    private void updateOpenConnectUI(OpenVpnService service) {
        if (!Application.isOpenConnect) {
            return;
        }
        if (mConn != null && mConn.service != null) {
            int connState = mConn.service.getConnectionState();
            Log.e("log", "--" + connState);
            switch (connState) {

                // connected
                case 5:
                    tvStatus.setText(R.string.connected);
                    Application.isConnected = true;
                    StopAnimVpnLoading();
                    statusImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_connected));
                    showDisconnectOption = true;
                    invalidateOptionsMenu();
                    // Starts the bandwidth test on the first connected update only; later updates
                    // in state 5 skip it until a disconnect resets networkTested.
                    if (!networkTested) {
                        networkTested = true;
                        new networkTest(getApplicationContext()).execute(new String[0]);
                    }
                    // The network choice is hidden while a session is up or starting, so it cannot
                    // be changed mid-connection.
                    radioGroup.setVisibility(View.INVISIBLE);
                    break;
                // connecting
                case 4:
                    tvStatus.setText(R.string.connecting);
                    Application.isConnected = false;
                    StartAnimVpnLoading();
                    showDisconnectOption = true;
                    invalidateOptionsMenu();
                    radioGroup.setVisibility(View.INVISIBLE);

                    break;
                // disconnected
                case 6:
                    tvStatus.setText(R.string.disconnected);
                    Application.isConnected = false;
                    // Clearing isConnectAttempted makes the next tap on the status image call
                    // connect instead of showing the disconnect dialog.
                    Application.isConnectAttempted = false;
                    networkTested = false;
                    networkButton.setVisibility(View.INVISIBLE);
                    StopAnimVpnLoading();
                    statusImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_connect_icon));
                    showDisconnectOption = false;
                    invalidateOptionsMenu();
                    statsLayout.setVisibility(View.INVISIBLE);
                    radioGroup.setVisibility(View.VISIBLE);
                    break;
                // not connected yet, but the disconnect option stays available
                case 1:
                case 3:
                    Application.isConnected = false;
                    showDisconnectOption = true;
                    invalidateOptionsMenu();


            }
        }
    }

    /**
     * Creates the progress dialog once and reuses it afterwards; showProgressBar calls this before
     * showing it.
     */
    public void Progressdialog() {
        if (pDialog == null) {
            pDialog = new ProgressDialog(this, R.style.DialogTheme);
            pDialog.setMessage("Reset in progress...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
        }
    }

    /**
     * Spins the status image continuously. Each 360-degree, 1200 ms linear turn uses the same
     * runnable as its end action, which starts the next turn. The chain ends only when
     * StopAnimVpnLoading cancels the animator.
     */
    public void StartAnimVpnLoading() {
        tvStatus.setText("Connecting VPN");
        statusImage.setImageResource(R.drawable.ic_loading);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                statusImage.animate().rotationBy(360).withEndAction(this).setDuration(1200).setInterpolator(new LinearInterpolator()).start();
            }
        };
        r.run();
    }

    /**
     * Cancelling the view's property animator breaks the end-action chain, and resetting the
     * rotation to 0 leaves the icon upright. clearAnimation alone affects only view animations,
     * not animate()-based ones.
     */
    public void StopAnimVpnLoading() {
        statusImage.clearAnimation();
        statusImage.animate().cancel();
        statusImage.setRotation(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {


        }
    }

    /**
     * Reuses the disconnect dialog layout as a one-button message box. The yes button is hidden,
     * and the no button is relabelled OK and only dismisses.
     */
    void showMessageDialog(String message) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.custom_dialog_layout_disconnect);
        AppCompatButton yes_btn = dialog.findViewById(R.id.yes_btn);
        AppCompatButton no_btn = dialog.findViewById(R.id.no_btn);
        TextView title = dialog.findViewById(R.id.title);
        TextView messageTextView = dialog.findViewById(R.id.message);
        title.setText(getResources().getString(R.string.app));

        messageTextView.setText(message);
        yes_btn.setVisibility(View.INVISIBLE);
        no_btn.setText("OK");
        no_btn.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }


    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with ViewPump so that inflated views pass through its
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    /**
     * Saves the chosen server, then reuses the first existing profile or creates one, and starts
     * the VPN. With the etisalat button checked, it first runs a local SSL helper to the server's
     * host and port using the stored SNI. It then saves getEncServer() plus ":" plus the local
     * port as the server. Example: a random value of 237 gives port 5237, saved as getEncServer()
     * + ":5237".
     */
    void connectToServer(String server) {
        final UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        userDefaults.setAnyConnectServer(server);
        userDefaults.save();
        VpnProfile profile;
        if (ProfileManager.getProfiles().size() > 0) {
            profile = ProfileManager.getProfiles().iterator().next();
        } else {
            profile = ProfileManager.create("1.1.1.1");
        }

        if (etisalat.isChecked()) {

            try {
                Log.e("---", "---expected---");
                // nextInt(1000) returns 0 to 999, so the local port falls between 5000 and 5999.
                int localport = new Random().nextInt(1000) + 5000;
                // Expects "host:port". An entry with no colon or a non-numeric port throws here
                // and goes to the catch, which clears the attempt flag and shows an error message.
                SSLHelper.runSSL(this, localport, server.split(":")[0],
                        Integer.valueOf(server.split(":")[1]), userDefaults.getSni());

                userDefaults.setAnyConnectServer(userDefaults.getEncServer() + ":" + localport);
                userDefaults.save();


                startOpenConnectVPN(profile);

            } catch (Exception e) {
                e.printStackTrace();
                Application.isConnectAttempted = false;
                showMessageDialog("Could not connect to " + server);
            }
        } else {
            startOpenConnectVPN(profile);
        }


    }

    /**
     * The tag holds the rating text last set by the bandwidth test.
     */
    void onNetworkButtonClick() {
        showMessageDialog("" + networkButton.getTag());
    }


    /**
     * Requires connectivity and a checked network. It saves the network index (0 or 1), reads that
     * network's list, and takes the position after the stored one, wrapping to 0 past the end.
     * Example: with the list "a,b,c" and stored position 2, the next value 3 is not below 3, so
     * pos is 0 and server "a" is used. A stored position of 0 gives 1 and server "b".
     */
    void connect() {
        if (Connectivity.isConnected(getApplicationContext())) {
            String entServerList = "";
            final UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            if (etisalat.isChecked()) {
                userDefaults.setNetwork(0);
                entServerList = userDefaults.getEtisalatServerList();
            } else if (du.isChecked()) {
                userDefaults.setNetwork(1);
                entServerList = userDefaults.getDUServerList();
            } else {
                Toast.makeText(getApplicationContext(), "Please select network", Toast.LENGTH_SHORT).show();
                return;
            }
            userDefaults.save();
            // An empty stored list splits into a single empty string, so pos becomes 0 and that
            // empty entry is passed on.
            final String[] splitStringServerList = entServerList.split(",");
            int pos = 0;
            if (userDefaults.getSelectedServerPosition() + 1 < splitStringServerList.length) {
                pos = userDefaults.getSelectedServerPosition() + 1;
            }
            userDefaults.setSelectedServerPosition(pos);
            userDefaults.save();
            selectedServer = splitStringServerList[pos];
            // Set before connecting, so a tap on the status image now offers disconnect and
            // updateOpenConnectUI is allowed to act on updates.
            Application.isConnectAttempted = true;
            Application.isOpenConnect = true;
            connectToServer(selectedServer);
        } else {
            Toast.makeText(getApplicationContext(), "Please check your internet connection", Toast.LENGTH_SHORT).show();
        }

    }


    void openAbout() {
        Intent i = new Intent(this, About.class);
        startActivity(i);
    }

    void showFaq() {
        Intent i = new Intent(this, HtmlActivity.class);
        i.putExtra("value", 1005);
        startActivity(i);
    }

    /**
     * Confirms logout. Yes stops the VPN first, then clears the session and returns to the login
     * screen; No only closes the dialog.
     */
    void showLogoutDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.custom_dialog_layout_logout);
        AppCompatButton yes_btn = dialog.findViewById(R.id.yes_btn);
        AppCompatButton no_btn = dialog.findViewById(R.id.no_btn);
        yes_btn.setOnClickListener(v -> {
            dialog.dismiss();
            disconnectVpn();
            logout();
        });
        no_btn.setOnClickListener(v -> {
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Confirms disconnect without logging out. The UI then follows the state updates that arrive
     * from the service.
     */
    void showDisconnectDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.custom_dialog_layout_disconnect);
        AppCompatButton yes_btn = dialog.findViewById(R.id.yes_btn);
        AppCompatButton no_btn = dialog.findViewById(R.id.no_btn);
        yes_btn.setOnClickListener(v -> {
            dialog.dismiss();
            disconnectVpn();
        });
        no_btn.setOnClickListener(v -> {
            dialog.dismiss();
        });
        dialog.show();
    }


    public void hideProgressBar() {
        if (pDialog != null) pDialog.dismiss();

    }

    /**
     * Stops the bound service's VPN if a connector and service are present. It then calls
     * OurUtility.stop, printing and ignoring any exception, and halts the spinner.
     */
    void disconnectVpn() {

        if (mConn != null && mConn.service != null) {
            mConn.service.stopVPN();
        }
        try {
            OurUtility.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        StopAnimVpnLoading();

    }

    /**
     * Clears the login flag, validity, both server lists, remaining days and auto-logout, then
     * saves. It opens LoginActivity and finishes this screen so Back does not return to it. With
     * auto-logout cleared, later poll checks no longer fire.
     */
    void logout() {
        final UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        userDefaults.setLoggedIn(false);
        userDefaults.setValidity("");
        userDefaults.setEtisalatServerList("");
        userDefaults.setDuServerList("");
        userDefaults.setRemainingDays("");
        userDefaults.setShouldAutoLogout(false);
        userDefaults.save();
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }


    /**
     * Binds the views and shows the app version in the toolbar title, falling back to the bare app
     * name. It restores the saved network choice, wires up the taps, and calls
     * OurUtility.checkAndExtract, ignoring any failure. The VPN connector is created in onResume,
     * not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);
        toolbar = findViewById(R.id.toolbar);
        radioGroup = findViewById(R.id.radioGroup);
        etisalat = findViewById(R.id.eti);
        du = findViewById(R.id.du);

        TextView toolbar_title = toolbar.findViewById(R.id.toolbar_title);


        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            toolbar_title.setText(getResources().getString(R.string.app) + " (V" + version + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            toolbar_title.setText(R.string.app);
        }


        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        tvRemainingDays = findViewById(R.id.tv_remaining_days);

        networkButton = findViewById(R.id.networkbtn);

        tvSessionTime = findViewById(R.id.tv_session_time);
        tvDownVolume = findViewById(R.id.tv_down_vol);
        tvUpVolume = findViewById(R.id.tv_up_vol);
        tvDownSpeed = findViewById(R.id.tv_down_speed);
        tvUpSpeed = findViewById(R.id.tv_up_speed);
        statsLayout = findViewById(R.id.stats);
        statsLayout.setVisibility(View.INVISIBLE);

        statusImage = findViewById(R.id.img_state);
        tvStatus = findViewById(R.id.tv_status);
        userName = findViewById(R.id.username);
        final UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        tvRemainingDays.setText("Expiry: " + userDefaults.getValidity());
        userName.setText(userDefaults.getUserName());
        // Any stored network other than 0 selects the du button.
        if (userDefaults.getNetwork() == 0) {
            etisalat.setChecked(true);
            du.setChecked(false);
        } else {
            etisalat.setChecked(false);
            du.setChecked(true);
        }


        // A pending attempt or a live connection turns the tap into a disconnect request;
        // otherwise it starts connect.
        statusImage.setOnClickListener(view -> {
            if (Application.isConnectAttempted || Application.isConnected) {
                showDisconnectDialog();
            } else {
                connect();
            }

        });
        networkButton.setOnClickListener(view -> onNetworkButtonClick());


        try {
            OurUtility.checkAndExtract(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Picks the menu with or without a disconnect entry based on showDisconnectOption. The
     * invalidateOptionsMenu calls elsewhere make this run again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (showDisconnectOption) {
            getMenuInflater().inflate(R.menu.customer_menu, menu);
        } else {
            getMenuInflater().inflate(R.menu.customer_menu_without_disconnect, menu);
        }


        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_account:
                Intent i = new Intent(this, AccountInfoActivity.class);
                startActivity(i);
                return true;

            case R.id.menu_copy:
                copyCredential();
                return true;
            case R.id.menu_policy:
                showPrivacyPolicy();
                return true;
            case R.id.menu_disclaimer:
                showDisclaimer();
                return true;
            case R.id.menu_terms:
                showTerms();
                return true;
            case R.id.menu_about:
                openAbout();
                return true;
            case R.id.menu_logout:
                showLogoutDialog();
                return true;
            case R.id.menu_mail:
                sendCredentialViaMail();
                return true;
            case R.id.menu_faq:
                showFaq();
                return true;
            case R.id.menu_reset:
                resetURL();
                return true;
            // These two items are consumed with no action.
            case R.id.menu_refund_policy:
                return true;
            case R.id.menu_sub:
                return true;
            case R.id.menu_disconnect:
                showDisconnectDialog();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Unbinds the connector and cancels every pending auto-logout post, so nothing polls while the
     * screen is hidden. onResume creates both again.
     */
    @Override
    protected void onPause() {
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
        try {
            logoutHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // A new connector is made on every resume. Its onUpdate posts its work to the UI thread
        // because that work touches views.
        super.onResume();
        mConn = new VPNConnector(this, true) {
            @Override
            public void onUpdate(final OpenVpnService service) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (Application.isOpenConnect) {
                            // Stats are refreshed only in state 5, and before the state UI is
                            // updated.
                            int state = mConn.service.getConnectionState();
                            if (state == 5) {
                                updateStats(service);
                            }
                            updateOpenConnectUI(service);
                        }

                    }
                });
            }
        };
        checkAutoLogout();

    }


    /**
     * Lazily builds the shared dialog, then shows it; hideProgressBar dismisses the same instance.
     */
    public void showProgressBar() {
        Progressdialog();
        pDialog.show();
    }

    /**
     * Downloads a fixed image once after connecting and turns the elapsed time into a kbps figure.
     * That figure is passed back as a string and mapped to a rating icon and tag on the network
     * button.
     */
    private class networkTest extends AsyncTask {
        Context context;

        public networkTest(Context context) {
            this.context = context;
        }

        protected String measureBandwidth(String... url) {
            HttpURLConnection con = null;
            try {
                // Timing starts before the connection is opened, so connection setup counts toward
                // the download time.
                testStart = System.currentTimeMillis();
                URL link = new URL("https://thewallpaper.co//wp-content/uploads/2016/10/very-high-resolution-images-for-desktop-cool-mac-windows-2560x1600.jpg");
                con = (HttpURLConnection) link.openConnection();
                if (con.getResponseCode() == 200) {
                    InputStream is = con.getInputStream();
                    int i = -1;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Reads one byte at a time into memory, and the whole body is buffered before
                    // the end time is taken.
                    while ((i = is.read()) != -1) {
                        baos.write(i);
                    }
                    baos.close();
                    long fileSize = baos.size();
                    testEnd = System.currentTimeMillis();
                    // Clamped to at least 1 ms so the division below never divides by zero.
                    long downloadTime = Math.max(1, testEnd - testStart);
                    // Integer kilobytes per second. Example: 2,048,000 bytes in 4000 ms gives 2000
                    // × 1000 / 4000 = 500 KB/s, then 500 × 8 × 100 = 400000, which becomes 4000.0
                    // and is returned as "4000" kbps, rated good.
                    long bandwidthInKilobytes = (fileSize / 1024) * 1000 / downloadTime;
                    long bandwidthInKilobits = Math.round((bandwidthInKilobytes * 8) * 100.0);
                    double bandwidthInKbps = bandwidthInKilobits / 100.0;
                    return "" + (int) bandwidthInKbps;
                }


            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
            // A non-200 response or any exception yields "0", which is rated as a bad network.
            return "" + 0;

        }

        /**
         * Called from onPostExecute, which already runs on the main thread, so runOnUiThread
         * executes the runnable immediately. With the default thresholds, 150 or less is bad, 151
         * to 550 is average, and anything above that is good.
         */
        protected void showBandwidth(final String result) {
            super.onPostExecute(result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.e("res", result);
                        if (Integer.parseInt(result) <= POOR_BANDWIDTH) {
                            networkButton.setTag("Bad Network");
                            networkButton.setBackgroundResource(R.drawable.ic_bad);
                        } else if (Integer.parseInt(result) > POOR_BANDWIDTH && Integer.parseInt(result) <= AVERAGE_BANDWIDTH) {
                            networkButton.setTag("Average Network");
                            networkButton.setBackgroundResource(R.drawable.ic_average);
                        } else if (Integer.parseInt(result) > AVERAGE_BANDWIDTH && Integer.parseInt(result) <= GOOD_BANDWIDTH) {
                            networkButton.setTag("Good Network");
                            networkButton.setBackgroundResource(R.drawable.ic_good);
                        } else {
                            networkButton.setTag("Good Network");
                            networkButton.setBackgroundResource(R.drawable.ic_good);
                        }
                        networkButton.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The argument array from execute is empty, and measureBandwidth does not use it.
            return measureBandwidth((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {

            showBandwidth((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

}
