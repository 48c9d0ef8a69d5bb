/*
 * Shows the about screen, either as this activity or, on a tablet UI, as managed dialog 11 of the
 * active activity, and holds the static logic that the dialog form reuses. Both forms call
 * startEntity when they come up, which fills the shared static buffer with the version line. They
 * pass clicks to processClick, which opens links, market pages, feedback or invitations. The
 * static fields isShownDate, showLogState and the cached build date carry a hidden tap sequence
 * from one click to the next, which reveals a debug entry. The buffer is emptied on pause or stop,
 * so the next start rebuilds it.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.URLProvider;
import de.evrizo.im.util.FeedbackUtility;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.impluslite.R;

public class AboutActivity extends BaseFragmentActivity {

    /**
     * Menu item id for the debug entry that onPrepareOptionsMenu adds; onOptionsItemSelected
     * matches it to start DebugActivity.
     */
    private final int       DEBUGID                 = 0x69;

    /**
     * Version line shared by the activity and the dialog. startEntity builds it only when it is
     * empty, clearBuffer empties it, and switchDate shows it again when toggling back from the
     * date.
     */
    private static final StringBuffer buffer        = new StringBuffer();
    /**
     * True while the version line is shown, false while the build date is shown; switchDate
     * toggles it and startEntity sets it back to true with the version line.
     */
    public static boolean   isShownDate             = true;
    private TextView        txtVersion;
    /**
     * Build date, fetched on the first version tap and cached; while appBuildDate returns an empty
     * string it stays empty and is fetched again on the next tap.
     */
    private static String   date                    = "";
    /**
     * Progress through the hidden tap sequence: 1 to 3 after logo taps while the date is shown, 4
     * after the closing version tap, and 0 after any other click. startEntity and
     * onPrepareOptionsMenu also set it back to 0.
     */
    public static int       showLogState            = 0;

    // shows about activity (or dialog in case of tablet)
    public static void show(Activity caller){
        // On a tablet UI the dialog belongs to whichever activity is active, not to caller; if
        // there is none, nothing is shown.
        if ( IMplusApp.isTabletUI() ) {
            Activity activity = IMplusApp.getActiveActivity();
            if ( activity != null ) {
                // Removing the managed dialog first makes showDialog create a new instance instead
                // of reusing the one kept from an earlier showing.
                activity.removeDialog(11);
                activity.showDialog(11);
            }

        } else {
            // start about activity
            Intent aboutIntent = new Intent(caller, AboutActivity.class);
            caller.startActivity(aboutIntent);
        }
    }

    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // The theme is applied after super.onCreate but before setContentView, so the layout is
        // inflated with it.
        ThemeUtils.onActivityCreateSetTheme(this);

        setContentView(R.layout.ver4_about);

        TextView txtView = (TextView) findViewById(R.id.website_link);
        SpannableString spanString = new SpannableString("www.vendor.example");
        // The underline covers the whole text, from index 0 to its length.
        spanString.setSpan( new UnderlineSpan(), 0, spanString.length(), 0);
        txtView.setText(spanString);

        View otrLibInfo = findViewById(R.id.otrLibInfo);
        // The view is made visible only when the layout contains it.
        if ( otrLibInfo != null ) {
            otrLibInfo.setVisibility(View.VISIBLE);
        }

        // adds onTouch and onFocusChange listeners to twitter and FB buttons
        // to add special click animation for them
        Button fbButton = (Button) findViewById(R.id.facebook);
        fbButton.setOnTouchListener( new View.OnTouchListener() {
            public boolean onTouch( View v, MotionEvent event ) {

                twitterAndFBButtonsOnTouch( v, event );
                // Returning false leaves the touch event unconsumed, so normal click handling
                // still follows the resize.
                return false;
            }
        });

        fbButton.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            public void onFocusChange( View v, boolean hasFocus ) {

                twitterAndFBButtonsOnFocus( v, hasFocus );
            }
        });

        Button twitterButton = (Button) findViewById(R.id.twitter);
        twitterButton.setOnTouchListener( new View.OnTouchListener() {
            public boolean onTouch( View v, MotionEvent event ) {

                twitterAndFBButtonsOnTouch( v, event );
                return false;
            }
        });

        twitterButton.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            public void onFocusChange( View v, boolean hasFocus ) {

                twitterAndFBButtonsOnFocus( v, hasFocus );
            }
        });

        if ( !IMplusApp.getInstance().isHasFSBAccount() ) {
            findViewById(R.id.likebutton).setVisibility(View.GONE);
        } else {
            // sets margins to like button
            setMarginsToView ( findViewById(R.id.likebutton), 20, 0, 0, 0);
        }
        // When an update exists, the link shows the stored update version, or "1.0.0" if none is
        // stored. The landscape string is the default and is replaced for any other orientation.
        if ( IMplusApp.getInstance().isExistUpdate() ) {
            TextView updateUrl = (TextView) findViewById( R.id.updateurl );
            updateUrl.setVisibility(View.VISIBLE);
            SpannableString ss = new SpannableString( getString(de.evrizo.R.string._update_string_land, SettingsManager.getStringProperty( "updateversion", "1.0.0" )));
            if ( getScreenOrientation() != Configuration.ORIENTATION_LANDSCAPE ) {
                ss = new SpannableString( getString(de.evrizo.R.string._update_string, SettingsManager.getStringProperty( "updateversion", "1.0.0" )));
            }
            ss.setSpan( new UnderlineSpan(), 0, ss.length(), 0 );
            updateUrl.setText( ss );
        }

        ((TextView)findViewById( R.id.app_name )).setText( IMplusApp.APP_NAME );

        if ( "lite".equals("lite") ) {
            ((TextView)findViewById( R.id.supportText )).setText( de.evrizo.R.string.feedback_l );
        }
        // remove "full version" button for non-Lite versions
        if ( !"lite".equals("lite") ) {
            ( (LinearLayout) findViewById(R.id.about_btn_linear)).removeView( findViewById(R.id.fullVersion) );
        }
        ( (LinearLayout) findViewById(R.id.about_btn_linear)).removeView( findViewById(R.id.discuss) );
    }

    /**
     * Widens the button to 3/2 of its current width on focus and narrows it to 2/3 when focus is
     * lost. Height and the top and bottom margins are kept, and the side margins are set to 0.
     * Integer division rounds down: a width of 101 becomes 151, then 302 / 3 = 100.
     */
    public static void twitterAndFBButtonsOnFocus( View v, boolean hasFocus ) {
        LinearLayout.LayoutParams params;
        LinearLayout.LayoutParams lparam = (LinearLayout.LayoutParams) v.getLayoutParams();
        int mTop = lparam.topMargin;
        int mBot = lparam.bottomMargin;
        if ( hasFocus ) {
            // Evaluated left to right as (width * 3) / 2, so 100 becomes 150.
            params = new LinearLayout.LayoutParams( v.getWidth() * 3/2, v.getHeight() );
            params.setMargins(0, mTop, 0, mBot);
            v.setLayoutParams( params );
            v.invalidate();
        } else {
            params = new LinearLayout.LayoutParams( v.getWidth() * 2/3, v.getHeight() );
            params.setMargins(0, mTop, 0, mBot);
            v.setLayoutParams( params );
            v.invalidate();
        }
    }

    /**
     * Same resize as on focus, for touch down and touch up or cancel. Other actions such as move leave the
     * width unchanged.
     */
    public static void twitterAndFBButtonsOnTouch( View v, MotionEvent event ) {
        LinearLayout.LayoutParams params;
        LinearLayout.LayoutParams lparam = (LinearLayout.LayoutParams) v.getLayoutParams();
        int mTop = lparam.topMargin;
        int mBot = lparam.bottomMargin;
        // UP and CANCEL share the shrink path, so an aborted press also restores the width.
        switch ( event.getAction() ) {
            case MotionEvent.ACTION_DOWN:
                params = new LinearLayout.LayoutParams( v.getWidth() * 3/2, v.getHeight() );
                params.setMargins(0, mTop, 0, mBot);
                v.setLayoutParams( params );
                v.invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                params = new LinearLayout.LayoutParams( v.getWidth() * 2/3, v.getHeight() );
                params.setMargins(0, mTop, 0, mBot);
                v.setLayoutParams( params );
                v.invalidate();
                break;
        }
    }

    protected void onPause() {
        super.onPause();
        // Empties the shared version line so the next startEntity rebuilds it from the current
        // resources.
        clearBuffer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Looked up again on every resume. startEntity resets the text to the version line and the
        // tap counter to 0, so returning to the screen restarts the sequence.
        txtVersion = (TextView) findViewById(R.id.version_text);
        startEntity( this.getWindow().getDecorView(), this, txtVersion );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        super.onCreateOptionsMenu( menu );
        getMenuInflater().inflate( R.menu.about, menu );
        if ( "lite".equals("lite") ) {
            menu.findItem(R.id.menuFullVersion).setVisible( true );
            menu.findItem(R.id.menuSupport).setTitle(de.evrizo.R.string.feedback_l);
        }
        // The discuss entry is removed from the menu here, just as the discuss button is removed
        // from the layout.
        menu.removeItem( R.id.menuDiscuss );
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        // The debug entry is added only if the sequence has reached 4 when the menu is prepared.
        // The counter is then reset, so any later preparation removes the entry again.
        if ( showLogState == 4 ) {
            menu.add( 0, DEBUGID, 0, de.evrizo.R.string.debug );
        } else {
            menu.removeItem( DEBUGID );
        }
        showLogState = 0;

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch ( item.getItemId() ) {
            case R.id.menuFullVersion:
                buyIMplusPro( this );
                return true;
            case R.id.menuTellAFriend:
                tellAFriend( this );
                return true;
            case R.id.menuMoreApps:
                moreApps( this );
                return true;

            case R.id.menuSupport:
                support( this );
                return true;

            case R.id.menuDiscuss:
                discussing( this );
                return true;

            case DEBUGID:
                Intent intent = new Intent(this, DebugActivity.class);
                this.startActivity(intent);
                return true;

        }
        return super.onOptionsItemSelected( item );
    }

    /**
     * Passes no debug button, so in the activity form the completed sequence shows up only through
     * the options menu.
     */
    public void clickHandler ( View view ) {
        processClick( view, this, txtVersion, null );
    }

    /**
     * Dispatches a click by view id, then updates showLogState. Only the two sequence steps
     * increment it; any other click, including an id not listed, resets it to 0. debugButton may
     * be null, and owner must not be null for the debug button case.
     */
    public static void processClick ( View v, FragmentActivity owner, TextView version, Button debugButton ) {
        boolean dontNeedClearClickCounter = false;
        switch ( v.getId() ) {

            case R.id.tellAFriend:
                tellAFriend( owner );
                break;

            case R.id.fullVersion:
                buyIMplusPro( owner );
                break;

            case R.id.support:
                support( owner );
                break;

            case R.id.discuss:
                discussing( owner );
                break;

            case R.id.facebook:
                facebookFan( owner );
                break;

            case R.id.twitter:
                twitter( owner );
                break;

            case R.id.website_link:
                websiteurl( owner );
                break;

            case R.id.updateurl:
                IMplusActivity.openMarketPageorPageForApp( owner );
                break;

            case R.id.bigimpluslogo:
                // A tap counts only while the date is shown and fewer than three taps have been
                // counted. A fourth logo tap fails showLogState < 3 and resets the count to 0.
                if ( !isShownDate && !date.equals("") && showLogState < 3 ) {
                    // logo taps while the build date is shown keep counting towards the debug menu
                    dontNeedClearClickCounter = true;
                }
                break;

            case R.id.version_text:
                // Toggles the text before checking the count. Trace: tap version (date shown,
                // count 0), logo three times (counts 1, 2, 3), then version again (version text
                // back, debug button shown, count 4).
                switchDate( version, buffer );
                if ( showLogState == 3 ) {
                    if ( debugButton != null ) {
                        debugButton.setVisibility(View.VISIBLE);
                    }
                    dontNeedClearClickCounter = true;
                }
                break;

            case R.id.ratebutton:
                // open Google Play page for current application
                IMplusActivity.openMarketPageForApp( owner );
                break;

            case R.id.likebutton:
                // No post is started while isFbTaskFlag returns true.
                if ( !IMplusApp.isFbTaskFlag() ) {
                    View progressBar = null;
                    // With no owner, the task gets a null progress bar.
                    if ( owner != null ){
                        progressBar = owner.findViewById( R.id.progressBar1 );
                    }
                    IMplusApp.PostOnFacebookWallTask postTask = new IMplusApp.PostOnFacebookWallTask( progressBar );
                    postTask.execute("");
                }
                break;

            case R.id.about_debug_button:
                Intent debugIntent = new Intent(owner, DebugActivity.class);
                owner.startActivity(debugIntent);
                break;
        }

        if ( dontNeedClearClickCounter ) {
            showLogState++;
        } else {
            showLogState = 0;
        }
    }

    public static void clearBuffer(){
        buffer.setLength(0);
    }

    /**
     * Shows or hides the gate line, then sets the version text, marks the version as shown and
     * resets the tap sequence. Both forms call it each time they come up.
     */
    public static void startEntity( View globalView, Activity activity, TextView txtVersion ) {

        // A nonzero CONNECT_VIA setting shows the connect URL and the poster's base URL. The base
        // URL stays null when there is no transport or poster.
        if ( SettingsManager.getIntProperty( "CONNECT_VIA", 0 ) != 0 ) {
            String address = null;
            if ( IMplusApp.getTransport() != null && IMplusApp.getTransport().getPoster() != null ) {
                address = IMplusApp.getTransport().getPoster().getBaseUrl();
            }

            TextView textView = (TextView) globalView.findViewById( R.id.gate_address);
            textView.setText("Using Gate: " + URLProvider.getConnectUrl() + "\nactual IP:  " + address );
            globalView.findViewById(R.id.gate_address).setVisibility(View.VISIBLE);
        } else {
            globalView.findViewById(R.id.gate_address).setVisibility(View.GONE);
        }

        // Built only when the buffer is empty, so after clearBuffer the string is fetched again
        // and otherwise the earlier text is reused.
        if ( buffer.length() == 0 ) {
            buffer.append(activity.getString( de.evrizo.R.string.about_app_version ));
            buffer.append(" ").append(Utils.getApplicationVersion());
        }

        txtVersion.setText(buffer);
        isShownDate = true;
        showLogState = 0;
    }

    /**
     * target must sit in a LinearLayout, or the cast throws ClassCastException. The margins are
     * layout parameters in pixels.
     */
    public static void setMarginsToView(View target, int left, int top, int right, int bottom ) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) target.getLayoutParams();
        params.setMargins(left,top,right,bottom);
        target.setLayoutParams( params );
    }

    public static void buyIMplusPro(Activity owner) {
        // Opens the market details page of the full edition through openURL.
        String path = "market://details?id=de.evrizo.implusfull";
        IMplusActivity.openURL( path, owner );
    }

    private static void moreApps(Activity owner) {
        String link = "http://www.vendor.example/android/";
        IMplusActivity.openURL( link, owner );
    }

    private static void tellAFriend( FragmentActivity owner ) {
        // Takes a FragmentActivity rather than an Activity, which is why processClick requires one
        // as owner.
        BeepInvitationActivity.show( owner );
    }

    private static void support( Activity owner ) {
        FeedbackUtility.supportFeedback( owner );
    }

    private static void discussing( Activity owner ) {
        String forumLink = "http://www.vendor.example/en/support/forum/viewforum.php?f=7";
        IMplusActivity.openURL( forumLink, owner );
    }

    private static void facebookFan( Activity owner ) {
        String link = "http://www.facebook.com/pages/example-vendor/000000000000";
        IMplusActivity.openURL( link, owner );
    }

    private static void twitter( Activity owner ) {
        String link = "http://twitter.com/example_vendor";
        IMplusActivity.openURL( link, owner );
    }

    private static void websiteurl(Activity owner) {
        String link = "http://www.vendor.example";
        IMplusActivity.openURL( link, owner );
    }

    /**
     * Shows the date only while the version is shown and a date is known. In every other case it
     * shows buf and marks the version as shown, so with no build date each tap keeps the version
     * line.
     */
    private static void switchDate ( TextView version, StringBuffer buf ) {
        if ( date.equals("") ) {
            date = IMplusApp.appBuildDate();
        }
        if ( isShownDate && !date.equals("") ) {
                version.setText( date );
                isShownDate = false;
        } else {
            version.setText( buf );
            isShownDate = true;
        }
    }
}
