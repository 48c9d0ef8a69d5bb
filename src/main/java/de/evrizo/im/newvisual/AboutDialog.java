/*
 * Shows the tablet form of the about screen as a dialog that inflates its own layout. Each
 * actionable view gets a click listener that forwards to AboutActivity.processClick together with
 * this dialog's debug button. Touch and focus on the Facebook and Twitter buttons reuse the
 * activity's resize helpers. onStart hides the debug button and calls startEntity to fill in the
 * version line and reset the tap sequence. onStop empties the shared buffer and hides the button
 * again, so the button appears only when the sequence is completed within a single showing.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.impluslite.R;

public class AboutDialog extends SafeDialog {
    /**
     * Made visible by processClick once the tap sequence reaches its closing version tap; hidden
     * on every start and stop.
     */
    private Button          debugButton         = null;

    /**
     * Owner activity, used for strings, as the context passed to processClick and as the base of
     * startEntity's resources.
     */
    private FragmentActivity currentActivity;
    private TextView        txtVersion;

    public AboutDialog (final FragmentActivity owner ){
        // The third argument is a name string passed to SafeDialog.
        super( owner, R.style.HoneyCombDialog, "About dialog" );
        currentActivity = owner;

        // Inflated with no parent, so the root keeps whatever layout parameters setContentView
        // assigns.
        LayoutInflater inflater = ThemeUtils.getInflater(owner);
        View root = inflater.inflate(R.layout.ver5_tablet_about, null);
        setContentView( root );

        // add debug button
        debugButton = (Button)findViewById( R.id.about_debug_button );
        // The debug button forwards too, and processClick starts DebugActivity for its id.
        debugButton.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick( View v ){
                onClickHandler(v);
            }
        });

        TextView txtView = (TextView) findViewById( R.id.website_link );
        txtView.setOnClickListener( new View.OnClickListener(){
            public void onClick( View v ) {
                onClickHandler( v );
            }
        });

        SpannableString spanString = new SpannableString("www.vendor.example");
        spanString.setSpan( new UnderlineSpan(), 0, spanString.length(), 0 );

        txtView.setText( spanString );

        View otrLibInfo = findViewById(R.id.otrLibInfo);
        if ( otrLibInfo != null ) {
            otrLibInfo.setVisibility(View.VISIBLE);
        }

        findViewById( R.id.support ).setOnClickListener( new View.OnClickListener(){
            public void onClick( View v ) {
                onClickHandler( v );
            }
        });

        findViewById( R.id.likebutton ).setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                onClickHandler( v );
            }
        });

        Button fbButton = (Button) findViewById(R.id.facebook);
        // As in the activity, returning false lets the click listener below still fire after the
        // resize.
        fbButton.setOnTouchListener( new View.OnTouchListener() {
            public boolean onTouch( View v, MotionEvent event ) {

                AboutActivity.twitterAndFBButtonsOnTouch( v, event );
                return false;
            }
        });

        fbButton.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            public void onFocusChange( View v, boolean hasFocus ) {

                AboutActivity.twitterAndFBButtonsOnFocus( v, hasFocus );
            }
        });

        fbButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                onClickHandler( v );
            }
        });

        Button twitterButton = (Button) findViewById(R.id.twitter);
        twitterButton.setOnTouchListener( new View.OnTouchListener() {
            public boolean onTouch( View v, MotionEvent event ) {

                AboutActivity.twitterAndFBButtonsOnTouch( v, event );
                return false;
            }
        });

        twitterButton.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            public void onFocusChange( View v, boolean hasFocus ) {

                AboutActivity.twitterAndFBButtonsOnFocus( v, hasFocus );
            }
        });

        twitterButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                onClickHandler( v );
            }
        });

        // Logo taps drive the middle of the tap sequence in processClick.
        findViewById(R.id.bigimpluslogo).setOnClickListener( new View.OnClickListener() {

            public void onClick( View v ) {
                onClickHandler( v );
            }
        });

        txtVersion = (TextView) findViewById(R.id.version_text);
        // Version taps toggle between version and build date, and open and close the tap sequence.
        txtVersion.setOnClickListener( new View.OnClickListener() {

            public void onClick( View v ) {
                onClickHandler( v );
            }
        });

        findViewById(R.id.ratebutton).setOnClickListener( new View.OnClickListener() {

            public void onClick( View v ) {
                onClickHandler( v );
            }
        });


        findViewById( R.id.tellAFriend ).setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                onClickHandler( v );
                // After the invitation opens, dialog 11 is removed from the active activity, which
                // dismisses it and discards the managed instance.
                Activity activity = IMplusApp.getActiveActivity();
                if ( activity != null ) {
                    activity.removeDialog(11);
                }
            }
        });

        findViewById( R.id.fullVersion ).setOnClickListener( new View.OnClickListener() {

            public void onClick( View v ) {
                onClickHandler( v );
            }
        });

        // if no FB account exists, hide like button from view
        if ( !IMplusApp.getInstance().isHasFSBAccount() ) {
            findViewById(R.id.likebutton).setVisibility(View.GONE);
        } else {
            AboutActivity.setMarginsToView( findViewById(R.id.likebutton), 20, 0, 0, 0);
        }
        // Unlike the activity, the dialog always uses the landscape update string, whatever the
        // orientation.
        if ( IMplusApp.getInstance().isExistUpdate() ) {
            TextView updateUrl = (TextView) findViewById( R.id.updateurl );
            updateUrl.setOnClickListener(new View.OnClickListener() {
                public void onClick( View v ){
                    onClickHandler(v);
                }
            });
            updateUrl.setVisibility( View.VISIBLE );

            SpannableString ss = new SpannableString( currentActivity.getString(de.evrizo.R.string._update_string_land, SettingsManager.getStringProperty( "updateversion", "1.0.0" )));
            ss.setSpan( new UnderlineSpan(), 0, ss.length(), 0 );
            updateUrl.setText( ss );
        }


        ((TextView)findViewById(R.id.app_name)).setText(IMplusApp.APP_NAME);
        if ( "lite".equals("lite") ) {
            ((TextView)findViewById( R.id.supportText )).setText( de.evrizo.R.string.feedback_l );
        }

        // remove "full version" button for non-Lite versions
        if ( !"lite".equals("lite") ) {
            ( (LinearLayout) findViewById(R.id.about_btn_linear)).removeView( findViewById(R.id.fullVersion) );
        }
        ( (LinearLayout) findViewById(R.id.about_btn_linear)).removeView( findViewById(R.id.discuss) );
    }

    protected void onStop() {
        super.onStop();
        // Empties the shared version line so the next start, in either form, rebuilds it.
        AboutActivity.clearBuffer();
        debugButton.setVisibility(View.GONE);
    }

    protected void onStart() {
        super.onStart();
        // Hidden before startEntity resets the counter, so each showing starts with no debug
        // button.
        debugButton.setVisibility(View.GONE);
        AboutActivity.startEntity( this.getWindow().getDecorView(), currentActivity, txtVersion );
    }

    /**
     * Every listener in the constructor routes here, so all dialog clicks share processClick's
     * counter rules.
     */
    private void onClickHandler ( View view ) {
        AboutActivity.processClick ( view, currentActivity, txtVersion, debugButton );
    }
}
