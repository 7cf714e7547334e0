package com.bellarix.core;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

/**
 * Asks for the VPN permission, then starts OpenVpnService with the profile named by the
 * "<package>.UUID" extra; finishes either way.
 */
public class GrantPermissionsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            startActivityForResult(prepare, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            startVpn();
        }
        finish();
    }

    protected void startVpn() {
        startService(new Intent(this, OpenVpnService.class).putExtras(getIntent()));
    }
}
