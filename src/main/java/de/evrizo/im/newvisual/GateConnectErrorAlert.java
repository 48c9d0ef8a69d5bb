/*
 * Shows a critical error from the intent extras "errmsg" and "errtype", finishing at once when
 * there are no extras. OK closes the screen. A reconnect button, visible only for type 1, asks the
 * transport to log on again and then closes.
 */
package de.evrizo.im.newvisual;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Informer;
import de.evrizo.impluslite.R;

/**
 * Activity is shown when critical message is received from core.
 */
public class GateConnectErrorAlert extends IMplusActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gate_conn_err);
        Bundle b = null;
        if (getIntent() != null) {
            b = getIntent().getExtras();
        }
        if (b == null) {
            finish();
            return;
        }
        String activityTitle = b.getString("errmsg");
        String errMsg = activityTitle;
        // getByte yields 0 for a missing key, which falls to the default branch. Types 1 and 2 use
        // fixed string resources, type 3 uses errmsg, and the default uses errmsg or "Unknown
        // critical error" when it is null or empty.
        Byte type = b.getByte("errtype");
        switch(type){
	        case 1:	errMsg = getString(de.evrizo.R.string._cant_connect_to_server);break; 
	        case 2:	errMsg = getString(de.evrizo.R.string._buy_full_functionalver_at);break;
	        case 3:	errMsg = activityTitle;break;
	        default:	if(activityTitle==null || activityTitle.equals(""))	errMsg = "Unknown critical error";break;
        }
        TextView errorTxt = (TextView) findViewById(R.id.gate_error_msg_textview);
        errorTxt.setText(errMsg);

        Button reconnectBut = (Button) findViewById(R.id.reconnect_but);
        if (type.byteValue() == 1) {
            reconnectBut.setVisibility(View.VISIBLE);
        } else {
            reconnectBut.setVisibility(View.GONE);
        }
    }

    public void clickHandler(View v) {
        int id = v.getId();
        if (id == R.id.ok_but) {
            finish();
        } else if (id == R.id.reconnect_but) {
            IMplusApp.getTransport().relogon(); // try to reconnect
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    	// Runs Informer.cancel(4370) every time the screen starts.
    	Informer.cancel(4370);
    }
}
