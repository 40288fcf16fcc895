/*
 * Shows the saved username, expiry and remaining days as three lines in a plain TextView, all read
 * from the preferences written at login.
 */
package app.fourG.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.utils.UserDefaults;

public class AccountInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        TextView textView = new TextView(this);
        // Every getter defaults to an empty string, so a key that was never saved shows nothing
        // after its label.
        textView.setText("Username: " + userDefaults.getUserName() + "\nExpiry: " + userDefaults.getValidity() + "\nRemaining days: " + userDefaults.getRemainingDays());
        setContentView(textView);
    }
}
