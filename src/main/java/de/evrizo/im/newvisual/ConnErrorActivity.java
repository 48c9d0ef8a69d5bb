/*
 * Shows a connection error text from the intent extras with a single button whose action depends
 * on those extras. With "reconnect" set, the button is relabelled, and one second after the tap
 * connecting restarts for the passed transport char and login. Otherwise it sends the user to the
 * accounts screen: a separate activity on tablets, or a forced accounts tab on phones. In both
 * cases the activity finishes right after the tap.
 */
package de.evrizo.im.newvisual;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.impluslite.R;

import java.util.HashMap;
import java.util.Map;

public class ConnErrorActivity extends IMplusActivity {

    private boolean reconnect = false;
    private String login;
    /**
     * Transport code taken from the first character of the "trtoconfigure" extra; it stays '\0'
     * when the extra is absent.
     */
    private char tr;
    private String fbLogin;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.conn_err);

		Bundle b = null;
        if (getIntent() != null) {
            b = getIntent().getExtras();
        }
		// Without extras the error text stays empty.
		String msg = "";

        if (b != null) {
	        msg = b.getString("errtext");
            if (b.containsKey("reconnect")) {
                reconnect = b.getBoolean("reconnect");
            }
            if (b.containsKey("login")) {
                login = b.getString("login");
            }
            if (b.containsKey("trtoconfigure")) {
                tr = b.getString("trtoconfigure").charAt(0);
            }
            if (b.containsKey("fbLogin")) {
                fbLogin = b.getString("fbLogin");
            }
        }

        ((TextView)findViewById(R.id.error_msg_textview)).setText(msg);

        final Button ok = (Button) findViewById(R.id.ok_but);
        if (reconnect) {
            ok.setText(de.evrizo.R.string.reconnect);
        }

        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (reconnect) {
                    // The connect runs one second later on the app handler, after this activity
                    // has already finished, using the tr and login captured at that point.
                    IMplusApp.mHandler.postDelayed(new Runnable() {

                        public void run() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("source", ConnErrorActivity.this.getClass().getSimpleName());
                            params.put("tr", String.valueOf(tr));
                            IMplusApp.getTransport().startConnecting(tr, login);
                        }
                    }, 1000);
                } else {
                    //plus open the Login fields again
                    if (IMplusApp.isTabletUI()) {
                        startActivity(new Intent(ConnErrorActivity.this, AccountsFragmentActivity.class));
                    } else {
                        MainActivity.setForcedTab("accounts", null);
                    }
                }
                finish();
            }
        });
    }

    public void onStart() {
        super.onStart();
        // Each time the screen becomes visible, the Informer entry with id 4370 is cancelled.
        Informer.cancel(4370);
    }

}
