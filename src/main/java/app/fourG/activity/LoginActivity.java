/*
 * Gate to the main screen. When the preferences already mark the user as logged in, it forwards
 * straight to DemoActivity; otherwise it shows a form. login checks the fields and the network,
 * posts the credentials through the Retrofit service on an IO thread, and handles the JSON reply
 * on the main thread. A successful reply is staged field by field into one UserDefaults, committed
 * once, and then the main screen opens and this activity finishes.
 */
package app.fourG.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.fourG.requestHandler.ApiUtils;
import app.fourG.vpn.R;
import app.utils.Connectivity;
import app.utils.UserDefaults;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check runs before setContentView, so a remembered user never sees the form; the
        // return skips the listener setup for views that were never inflated.
        if (new UserDefaults(getApplicationContext()).isLoggedIn()) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_login);
        EditText etUsername = findViewById(R.id.et_username), etPassword = findViewById(R.id.et_password);
        // Only the username is trimmed; the password is sent exactly as typed.
        findViewById(R.id.btn_login).setOnClickListener(view -> login(etUsername.getText().toString().trim(), etPassword.getText().toString()));
    }

    void login(String username, String password) {
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Please enter username and password", Toast.LENGTH_SHORT).show();
            return;
        }
        // Checked before the request, so an offline device gets this message rather than a network
        // error in onError.
        if (!Connectivity.isConnected(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), "Please check your internet connection", Toast.LENGTH_SHORT).show();
            return;
        }
        // The request runs on the IO scheduler and the callbacks come back on the main thread,
        // which the toasts and startActivity below rely on.
        ApiUtils.getAPIService().login(username, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String result) {
                        try {
                            JSONObject json = new JSONObject(result);
                            // A false status carries a message to show, such as "Wrong username or
                            // password"; nothing is stored and the form stays open.
                            if (!json.getBoolean("status")) {
                                Toast.makeText(getApplicationContext(), json.getString("message"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The setters only stage values in this instance's editor. If any key
                            // below is missing, the JSONException fires before save, so no part of
                            // the reply is stored and the user stays logged out.
                            UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                            userDefaults.setUserName(username);
                            userDefaults.setPassword(password);
                            userDefaults.setValidity(json.getString("validity"));
                            userDefaults.setRemainingDays(json.getString("remaining_days"));
                            userDefaults.setEtisalatServerList(json.getString("etisalat_servers"));
                            userDefaults.setDuServerList(json.getString("du_servers"));
                            userDefaults.setSni(json.getString("sni"));
                            userDefaults.setEncServer(json.getString("enc_server"));
                            userDefaults.setReseturl(json.getString("reset_url"));
                            userDefaults.setLoggedIn(true);
                            userDefaults.save();
                            openMain();
                        } catch (JSONException e) {
                            // A missing or mistyped key is reported with the same "Login failed"
                            // toast as a network error.
                            onError(e);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(getApplicationContext(), "Login failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void openMain() {
        startActivity(new Intent(this, DemoActivity.class));
        // finishing removes the form from the back stack, so Back from the main screen does not
        // return to it.
        finish();
    }
}
