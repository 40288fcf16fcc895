/*
 * Asks the system for VPN consent, then starts OpenVpnService with the profile UUID extra copied
 * from its own intent, and finishes in every case.
 */
package app.fourG.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import app.fourG.service.OpenVpnService;

public class GrantPermissionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent prepare = VpnService.prepare(this);
        // prepare returns null when consent was already given, so the result path runs at once as
        // if the user had accepted.
        if (prepare != null) {
            startActivityForResult(prepare, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // The key is the package name plus ".UUID", the same key that
            // OpenVpnService.onStartCommand reads back.
            String uuid = getPackageName() + ".UUID";
            startService(new Intent(this, OpenVpnService.class).putExtra(uuid, getIntent().getStringExtra(uuid)));
        }
        finish();
    }
}
