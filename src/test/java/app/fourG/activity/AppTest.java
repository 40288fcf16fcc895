package app.fourG.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.appcompat.view.menu.MenuBuilder;

import app.fourG.Application;
import app.fourG.model.OurUtility;
import app.fourG.service.OpenVpnService;
import app.fourG.vpn.R;
import app.utils.UserDefaults;

import java.net.*;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private OpenVpnService service;

    @Before
    public void bindService() {
        Application.isConnected = Application.isConnectAttempted = Application.isOpenConnect = false;
        service = Robolectric.setupService(OpenVpnService.class);
        // An intent with no action makes onBind return the LocalBinder rather than the platform
        // binder, so the UI polls this test's service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVpnService.class), service.onBind(new Intent()));
    }

    @After
    public void stopTunnels() {
        // Cancels any running engine so the next case starts with no live connection.
        service.stopVPN();
        OurUtility.stop();
    }

    // waits in real time for the servers while the app's clock moves on a second each round
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 150 rounds of 100 ms each: about 15 seconds of real time and 150 seconds of
        // looper time, after which the final assert reports the timeout.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            // Idling the main looper runs the posted work, including VPNConnector's one-second
            // ticks and the Rx callbacks delivered on the main thread.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    private LoginActivity submitLogin(String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_username)).setText("demo");
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        // The login request is asynchronous, so callers wait for its toast or for a started
        // activity.
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    private DemoActivity loggedIn() throws InterruptedException {
        LoginActivity login = submitLogin("secret");
        // LoginActivity starts DemoActivity only after a successful reply, so a started intent
        // marks the login as done; peek leaves that intent in place for the next line.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(DemoActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String started(Activity activity) {
        // Consumes the intent, so each call returns the next activity started after the previous
        // one.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private void setPassword(String password) {
        UserDefaults userDefaults = new UserDefaults(app);
        // Changes only the stored password and leaves the user logged in, so that later logins by
        // the service, or a reset, are refused or accepted on purpose.
        userDefaults.setPassword(password);
        userDefaults.save();
    }

    private void clickDialog(int button) {
        // The dialogs use custom layouts, so their buttons are found by id on the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    // taps the status image and plays the host's part: the user grants VPN permission, the service starts
    private void startVpn(DemoActivity demo) {
        demo.findViewById(R.id.img_state).performClick();
        Intent grant = shadowOf(demo).getNextStartedActivity();
        // The intent the main screen started is replayed into GrantPermissionsActivity, so the
        // UUID extra it carries flows on to the service.
        Activity permission = Robolectric.buildActivity(GrantPermissionsActivity.class, grant).setup().get();
        // The consent screen that the activity started is answered with RESULT_OK, which makes it
        // call startService.
        shadowOf(permission).receiveResult(shadowOf(permission).getNextStartedActivity(), Activity.RESULT_OK, null);
        Intent start = null;
        // Drains every recorded service start and keeps the last one; the earlier ones are
        // discarded.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) start = next;
        // Robolectric only records startService, so onStartCommand is called by hand on the bound
        // instance.
        service.onStartCommand(start, 0, 1);
    }

    private void connect(DemoActivity demo) throws InterruptedException {
        startVpn(demo);
        waitFor(() -> "Connected".equals(text(demo, R.id.tv_status)));
    }

    @Test
    public void loginRefusesEmptyAndWrongThenRemembersTheAccount() throws InterruptedException {
        // An empty password fails locally with a toast, before any request is sent.
        LoginActivity login = submitLogin("");
        assertEquals("Please enter username and password", ShadowToast.getTextOfLatestToast());
        submitLogin("wrong");
        // The wrong password reaches the server, whose refusal message is shown as a toast, and no
        // activity starts.
        waitFor(() -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        loggedIn();
        // Once an account is saved, a fresh LoginActivity forwards straight to the main screen.
        assertEquals(DemoActivity.class.getName(), started(Robolectric.setupActivity(LoginActivity.class)));
    }

    @Test
    public void mainScreenShowsAccountAndSavedNetwork() throws InterruptedException {
        DemoActivity demo = loggedIn();
        assertEquals("VPN Client (V1.0)", text(demo, R.id.toolbar_title));
        assertEquals("demo", text(demo, R.id.username));
        // Assumes the server knows the account demo with password secret, expiring 2099-12-31.
        assertEquals("Expiry: 2099-12-31", text(demo, R.id.tv_remaining_days));
        assertTrue(((RadioButton) demo.findViewById(R.id.eti)).isChecked());
        UserDefaults userDefaults = new UserDefaults(app);
        userDefaults.setNetwork(1);
        userDefaults.save();
        // A new activity is set up so that the saved choice of 1 is read afresh.
        assertTrue(((RadioButton) Robolectric.setupActivity(DemoActivity.class).findViewById(R.id.du)).isChecked());
    }

    @Test
    public void etisalatConnectsThroughTheSniTunnelDisconnectsAndNeedsInternet() throws Exception {
        DemoActivity demo = loggedIn();
        connect(demo);
        String tunnel = new UserDefaults(app).getAnyConnectServer();
        // Over the TLS route, the saved server is a loopback port from 5000 to 5999 instead of a
        // listed gateway address.
        assertTrue(tunnel.matches("127\\.0\\.0\\.1:5\\d{3}"));
        waitFor(() -> !text(demo, R.id.tv_down_vol).isEmpty());
        String received = text(demo, R.id.tv_down_vol);
        // Waits for the download figure to change, which proves that traffic is counted between
        // ticks.
        waitFor(() -> !text(demo, R.id.tv_down_vol).equals(received));
        // The session is under a minute old, in the h:mm:ss form that formatElapsedTime produces.
        assertTrue(text(demo, R.id.tv_session_time).matches("0:00:\\d\\d"));
        Menu menu = new MenuBuilder(demo);
        demo.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.menu_disconnect));

        demo.findViewById(R.id.img_state).performClick();
        clickDialog(R.id.no_btn);
        // Declining keeps the session open; 5 is the state run sets once the first keepalive
        // succeeds.
        assertEquals(5, service.getConnectionState());
        demo.findViewById(R.id.img_state).performClick();
        clickDialog(R.id.yes_btn);
        waitFor(() -> "Disconnected".equals(text(demo, R.id.tv_status)));
        assertEquals(View.VISIBLE, demo.findViewById(R.id.radioGroup).getVisibility());
        // After the disconnect, the local tunnel port no longer accepts connections.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", Integer.parseInt(tunnel.split(":")[1])));
        UserDefaults userDefaults = new UserDefaults(app);
        userDefaults.setEtisalatServerList("127.0.0.1");
        userDefaults.save();
        demo.findViewById(R.id.img_state).performClick();
        // With a list entry that lacks a port, the tap is expected not to attempt a connection.
        assertFalse(Application.isConnectAttempted);

        // Clearing the active network makes Connectivity.isConnected return false for the next
        // tap.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        demo.findViewById(R.id.img_state).performClick();
        assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(demo).getNextStartedActivity());
    }

    @Test
    public void duConnectsStraightRatesTheNetworkAndDisconnectsFromTheMenu() throws InterruptedException {
        DemoActivity demo = loggedIn();
        ((RadioButton) demo.findViewById(R.id.du)).setChecked(true);
        connect(demo);
        assertEquals("127.0.0.1:9002", new UserDefaults(app).getAnyConnectServer());
        View networkButton = demo.findViewById(R.id.networkbtn);
        waitFor(() -> networkButton.getVisibility() == View.VISIBLE);
        networkButton.performClick();
        assertEquals("Bad Network", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText());

        shadowOf(demo).clickMenuItem(R.id.menu_disconnect);
        clickDialog(R.id.yes_btn);
        waitFor(() -> "Disconnected".equals(text(demo, R.id.tv_status)));
        demo.findViewById(R.id.img_state).performClick();
        // After the disconnect, a new tap is expected to leave the saved server position at 0.
        assertEquals(0, new UserDefaults(app).getSelectedServerPosition());
    }

    @Test
    public void gatewayRefusalShowsTheReasonAndLogsOut() throws InterruptedException {
        DemoActivity demo = loggedIn();
        // The server now refuses the service's login, so run records a reason and sets the
        // auto-logout flag.
        setPassword("changed");
        startVpn(demo);
        waitFor(() -> shadowOf(demo).peekNextStartedActivity() != null);
        // The main screen is expected to react by opening login and showing an alert that contains
        // the reason.
        assertEquals(LoginActivity.class.getName(), started(demo));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("refused"));
    }

    @Test
    public void menuShowsScreensCopiesMailsAndLogsOut() throws Exception {
        DemoActivity demo = loggedIn();
        int[] items = {R.id.menu_account, R.id.menu_policy, R.id.menu_disclaimer, R.id.menu_terms, R.id.menu_faq, R.id.menu_about};
        // The remaining days are computed from today, so the expected text stays right on any
        // date.
        String[] shown = {"Username: demo\nExpiry: 2099-12-31\nRemaining days: " + ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2099, 12, 31)),
                "Privacy policy", "Disclaimer", "Terms and conditions", "FAQ", "VPN Client\nVersion 1.0"};
        for (int i = 0; i < items.length; i++) {
            shadowOf(demo).clickMenuItem(items[i]);
            Intent intent = shadowOf(demo).getNextStartedActivity();
            // Each started intent is built into its own activity class; the first child of the
            // content view is the TextView that screen set.
            Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            String content = ((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
            assertTrue(content, content.startsWith(shown[i]));
        }
        shadowOf(demo).clickMenuItem(R.id.menu_copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Username : demo\nPassword : secret", clipboard.getPrimaryClip().getItemAt(0).getText());
        assertEquals("Credential Copied !!!", ShadowToast.getTextOfLatestToast());
        shadowOf(demo).clickMenuItem(R.id.menu_mail);
        // The mail item wraps its intent in a chooser, so the real intent is read from
        // EXTRA_INTENT.
        Intent mail = shadowOf(demo).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Username : demo\nPassword : secret\nExpiry Date : 2099-12-31", mail.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(demo).clickMenuItem(R.id.menu_logout);
        clickDialog(R.id.no_btn);
        // Declining the logout leaves the activity open.
        assertFalse(demo.isFinishing());
        shadowOf(demo).clickMenuItem(R.id.menu_logout);
        clickDialog(R.id.yes_btn);
        assertEquals(LoginActivity.class.getName(), started(demo));
        assertFalse(new UserDefaults(app).isLoggedIn());
    }

    @Test
    public void resetLogsOutOnlyWithKnownCredentialsAndClosesTheSession() throws InterruptedException {
        DemoActivity demo = loggedIn();
        connect(demo);
        // Unknown credentials make the reset fail; the progress dialog closes, but the main screen
        // stays open.
        setPassword("unknown");
        shadowOf(demo).clickMenuItem(R.id.menu_reset);
        assertEquals("Reset in progress...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(demo.isFinishing());
        setPassword("secret");
        shadowOf(demo).clickMenuItem(R.id.menu_reset);
        // Correct credentials close the session on the server, so keepalive fails, the state
        // returns to 6 and the main screen finishes.
        waitFor(() -> demo.isFinishing() && service.getConnectionState() == 6);
    }
}
