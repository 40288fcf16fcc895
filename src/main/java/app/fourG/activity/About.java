/*
 * Shows the app name and the installed version in a bare TextView, or the name alone when the
 * package lookup throws.
 */
package app.fourG.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.fourG.vpn.R;

public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        try {
            // With versionName 1.0 this reads "VPN Client\nVersion 1.0", which the menu test
            // expects.
            textView.setText(getString(R.string.app) + "\nVersion " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            textView.setText(R.string.app);
        }
        setContentView(textView);
    }
}
