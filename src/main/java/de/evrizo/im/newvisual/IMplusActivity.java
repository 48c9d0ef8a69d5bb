/*
 * Base activity for the app's screens, plus static helpers that build dialogs and launch intents
 * from any Activity. The lifecycle overrides keep app-wide state current. Once
 * ExitApplicationProcessor is in exit state, onResume finishes the screen. Otherwise it runs the
 * master-password check, registers the activity with IMplusApp and sets the shared static isActive
 * flag, which onPause clears. onCreateDialog maps numeric ids to dialogs for the managed-dialog
 * API, and the auth-fail and close-conference dialogs read their parameters from the shared
 * SettingsManager.showDialogExtras bundle at the moment they are built. exitFromApp and the
 * exit-state check in onResume work together to close screens as they return to the foreground.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.impluslite.R;

import org.apache.commons.lang.StringUtils;

public abstract class IMplusActivity extends AppCompatActivity {
    /**
     * Shared by every subclass: it is true from any subclass's onResume until the next onPause.
     * Android pauses the old activity before resuming the new one, so switching between two such
     * screens leaves it true.
     */
    private static boolean isActive = false;

    /**
     * DEFAULT_DIALOG_ID and AUTH_FAIL_ERROR_DIALOG are matched in onCreateDialog here and in
     * IMplusListActivity.
     */
    public static final int DEFAULT_DIALOG_ID = 25;
    public static final int USER_INFO_DIALOG_ID = 28;
    public static final int AUTH_FAIL_ERROR_DIALOG = 101;
    /**
     * Threshold that the sent-message count must strictly exceed.
     */
    private static final int MESSAGE_COUNT = 10;

    /**
     * Login appended in parentheses to the auth-failure message; it is read when
     * createAuthFailDialog builds the dialog, so "bob" yields the message text followed by " ( bob
     * )".
     */
    public static String loginAuthFailed = "";

    /**
     * Opens ContactInfoActivity passing transport, id and login under the keys tr, id and login;
     * does nothing when either argument is null, and a failed start is only logged.
     */
    public static void showContactInfo(final Activity activity, final ContactListElement contact) {
        if (contact != null && activity != null) {
            Intent i = new Intent(activity, ContactInfoActivity.class);
            Bundle extras = new Bundle();
            extras.putChar("tr", contact.getTransport());
            extras.putString("id", contact.getID());
            extras.putString("login", contact.getLgn());
            i.putExtras(extras);
            try {
                activity.startActivity(i);
            } catch (Throwable th) {
                Logger.e("Error while try to show Contact Info", th);
            }
        }
    }

    /**
     * True only when the rate/like flag is not set and more than MESSAGE_COUNT messages were sent,
     * so 11 sent messages give true and 10 give false.
     */
    public static boolean checkOptionsForShowingRateAndLikeButtons() {
        return !IMplusApp.isNotForShowRateAndLike() && MessageManager.countSendedMessagesInDB() > MESSAGE_COUNT;
    }

    /**
     * A missing handler raises ActivityNotFoundException and shows the market-missing alert; any
     * other exception, including a null activity hitting the log line, is logged and swallowed, so
     * callers never see a failure.
     */
    public static void openURL(final String url, final Activity activity) {
        try {
            Logger.d("openURL() from activity "+activity.getClass().getSimpleName()+": " + url);
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            activity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Utils.showNeedMarketAlert(activity);
        } catch (Exception e) {
            Logger.e("Exception when openURL: " + url);
        }
    }

    /**
     * Goes through openURL, so a device with no store app gets the same alert.
     */
    public static void openMarketPageForApp(final Activity activity) {
        Logger.i("Rate of IM+, called from "+activity.getClass().getSimpleName());
        openURL("market://details?id=de.evrizo.implusfull", activity);
    }

    /**
     * Both answers set the auto-away status and exit the app; Yes first opens the system sync
     * settings so they are on screen as the exit runs.
     */
    public static Dialog createBackgroundDataConfirmDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(de.evrizo.R.string._exit_background_data_notification));
        builder.setPositiveButton(activity.getString(de.evrizo.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //start active Settings to manage background data
                Intent startSettings = new Intent(android.provider.Settings.ACTION_SYNC_SETTINGS);
                activity.startActivity(startSettings);
                UIUtils.safeDialogCancel(dialog);
                IMplusApp.setAutowayStatus();
                exitFromApp(activity);
            }
        });
        builder.setNegativeButton(activity.getString(de.evrizo.R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                UIUtils.safeDialogCancel(dialog);
                IMplusApp.setAutowayStatus();
                exitFromApp(activity);
            }
        });
        return builder.create();
    }

    /**
     * Settings variant that never exits the app: Yes opens sync settings, logging instead of
     * failing when nothing handles the intent, and both buttons then only close the dialog.
     */
    public static Dialog createBackgroundDataSettingsConfirmDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(de.evrizo.R.string.settings_background_data_notification));
        builder.setPositiveButton(activity.getString(de.evrizo.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //start active Settings to manage background data
                Intent startSettings = new Intent(android.provider.Settings.ACTION_SYNC_SETTINGS);
                try{
                    activity.startActivity(startSettings);
                }catch (Throwable t){
                    Logger.e("IMplusActivity->createBackgroundDataSettingsConfirmDialog->ACTION_SYNC_SETTINGS error");
                }
                UIUtils.safeDialogCancel(dialog);
            }
        });

        builder.setNegativeButton(activity.getString(de.evrizo.R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                UIUtils.safeDialogCancel(dialog);
            }
        });
        return builder.create();
    }

    /**
     * Sets result code 7 on the caller for whoever started it for a result, then starts the exit;
     * the resulting exit state is what makes onResume finish screens that come back.
     */
    public static void exitFromApp(final Activity activity) {
        activity.setResult(7);
        ExitApplicationProcessor.getInstance().exit("IMplusActivity->exitFromIMApplication");
    }

    /**
     * Opens the same store listing as openMarketPageForApp; only the log line differs.
     */
    public static void openMarketPageorPageForApp(final Activity activity) {
        Logger.i("Update of IM+, called from "+activity.getClass().getSimpleName());
        openURL("market://details?id=de.evrizo.implusfull", activity);
    }

    // request dialog with 3 buttons
    public static SafeDialog createLeaveConferenceDialog(final Activity activity,  final DialogContent dialogCnt) {
        // Inflated without a parent; its alerttext view and button1 to button3 are filled below.
        final LinearLayout layout = (LinearLayout) ThemeUtils.getInflater(activity).inflate(R.layout.ver4_dialog_with_3buttons_alert, null);

        String dialogMsg = activity.getString(de.evrizo.R.string.leave_conference_confirm);
        final SafeDialog dialog = new SafeDialog(activity, ThemeUtils.getDialogStyle(), dialogMsg);
        // Must run before the setContentView at the end, since Android accepts window features
        // only before content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView tv = (TextView) layout.findViewById(R.id.alerttext);
        tv.setText(dialogMsg);

        Button button1 = (Button) layout.findViewById(R.id.button1);
        button1.setText(activity.getString(de.evrizo.R.string.leave_it));
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.i("Leave conference");
                // Leaves the conference before closing the dialog and the chat view.
                dialogCnt.leaveConference();
                UIUtils.safeDialogCancel(dialog);
                // A standalone chat screen is simply finished; in MainActivity the chat is instead
                // closed by passing the dialog key to MainActivity and MessageManager and
                // refreshing the chats list.
                if (activity instanceof ChatFragmentActivity) {
                    activity.finish();
                } else if (activity instanceof MainActivity) {
                    // Shadows the activity parameter with the current MainActivity instance; when
                    // getInstance returns null, none of the close or refresh calls run.
                    MainActivity activity = MainActivity.getInstance();
                    if (activity != null) {
                        activity.onChatClosed(dialogCnt.getDialogKey());
                        MessageManager.getInstance().callDialogClosed(dialogCnt.getDialogKey());
                        ChatsFragment.refreshIfActive();
                    }
                }
            }
        });

        Button button2 = (Button) layout.findViewById(R.id.button2);
        button2.setText(activity.getString(de.evrizo.R.string.cancel));
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.i("Cancel leave");
                UIUtils.safeDialogCancel(dialog);
            }
        });

        Button button3 = (Button) layout.findViewById(R.id.button3);
        button3.setText(activity.getString(de.evrizo.R.string.dont_ask_again));
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.i("Don't ask again");
                // Clears the leaveconferencedialogshow setting, then leaves as button1 does; in
                // MainActivity, however, only the chats list is refreshed, without onChatClosed or
                // callDialogClosed.
                SettingsManager.setBooleanProperty("leaveconferencedialogshow", false);
                dialogCnt.leaveConference();
                UIUtils.safeDialogCancel(dialog);
                if (activity instanceof ChatFragmentActivity) {
                    activity.finish();
                } else if (activity instanceof MainActivity) {
                    ChatsFragment.refreshIfActive();
                }
            }
        });
        dialog.setContentView(layout);
        return dialog;
    }
    /**
     * Same layout and flow as createLeaveConferenceDialog, but button1 and button3 destroy the room.
     */
    public static SafeDialog createDestroyRoomDialog(final Activity activity,  final DialogContent dialogCnt) {
        final LinearLayout layout = (LinearLayout) ThemeUtils.getInflater(activity).inflate(R.layout.ver4_dialog_with_3buttons_alert, null);

        String dialogMsg = activity.getString(de.evrizo.R.string.destroy_room_confirm);
        final SafeDialog dialog = new SafeDialog(activity, ThemeUtils.getDialogStyle(), dialogMsg);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView tv = (TextView) layout.findViewById(R.id.alerttext);
        tv.setText(dialogMsg);

        Button button1 = (Button) layout.findViewById(R.id.button1);
        button1.setText(activity.getString(de.evrizo.R.string.destroy_it));
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.i("Destroy room");
                // Destroys the room through the dialog content before the dialog and chat are
                // closed.
                dialogCnt.destroyRoom();
                UIUtils.safeDialogCancel(dialog);
                if (activity instanceof ChatFragmentActivity) {
                    activity.finish();
                } else if (activity instanceof MainActivity) {
                    // Same shadowing and null guard as in the leave dialog.
                    MainActivity activity = MainActivity.getInstance();
                    if (activity != null) {
                        activity.onChatClosed(dialogCnt.getDialogKey());
                        MessageManager.getInstance().callDialogClosed(dialogCnt.getDialogKey());
                        ChatsFragment.refreshIfActive();
                    }
                }
            }
        });

        Button button2 = (Button) layout.findViewById(R.id.button2);
        button2.setText(activity.getString(de.evrizo.R.string.cancel));
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.i("Cancel leave");
                UIUtils.safeDialogCancel(dialog);
            }
        });

        Button button3 = (Button) layout.findViewById(R.id.button3);
        button3.setText(activity.getString(de.evrizo.R.string.dont_ask_again));
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.i("Don't ask again");
                // Writes the same leaveconferencedialogshow setting as the leave dialog's third
                // button.
                SettingsManager.setBooleanProperty("leaveconferencedialogshow", false);
                dialogCnt.destroyRoom();
                UIUtils.safeDialogCancel(dialog);
                if (activity instanceof ChatFragmentActivity) {
                    activity.finish();
                } else if (activity instanceof MainActivity) {
                    ChatsFragment.refreshIfActive();
                }
            }
        });
        dialog.setContentView(layout);
        return dialog;
    }

    /**
     * Copies SettingsManager.showDialogExtras when the dialog is built, so later changes to the
     * shared bundle do not alter what Edit account passes on. OK has no listener and only
     * dismisses. Edit account opens SkypeConfigurationActivity with the copied extras and clears
     * the matching error notification only when both accnametoconfigure and trtoconfigure are
     * non-empty.
     */
    public static Dialog createAuthFailDialog(Context context){
        final Bundle extras = new Bundle(SettingsManager.showDialogExtras);
        final String trToConfigureString = extras.getString("trtoconfigure");
        final Context ctx = context;

        return new AlertDialog.Builder(context)
                .setMessage(context.getString(de.evrizo.R.string.autorization_failed) + " ( " + loginAuthFailed + " )")
                .setPositiveButton(context.getString(de.evrizo.R.string.ok), null)
                .setNegativeButton(context.getString(de.evrizo.R.string.edit_account), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final Intent intentEditAccount = new Intent(ctx, SkypeConfigurationActivity.class);
                        intentEditAccount.putExtras(extras);
                        ctx.startActivity(intentEditAccount);
                        final String accountName = extras.getString("accnametoconfigure");
                        if (StringUtils.isNotEmpty(accountName) && StringUtils.isNotEmpty(trToConfigureString)) {
                            Informer.getInformer().cancelErrorNotif(4370, trToConfigureString, accountName);
                        }
                    }
                })
                .create();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("+ " + getClass().getSimpleName() + ".onCreate; hCode: " + hashCode());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked first: once an exit has started, the screen finishes and none of the
        // registration below runs. Otherwise the master-password screen is shown when needed, or
        // its timer is restarted.
        if (ExitApplicationProcessor.getInstance().isExitState()) {
            finish();
        } else {
            if (MasterPasswordActivity.isNeeded()) {
                MasterPasswordActivity.show(this);
            } else {
                MasterPasswordActivity.resetTimer();
            }
            Logger.d("+ " + getClass().getSimpleName() + ".onResume();");
            IMplusApp.setActiveActivity(this);
            isActive = true;
            MessageManager.checkBackgroundState();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Logger.d("+ " + getClass().getSimpleName() + ".onSaveInstanceState();");
        // Runs after super has saved state, dropping the default dialog from this activity through
        // UIUtils.
        UIUtils.removeDefaultDialog(this);
    }

    @Override
    protected void onPause() {
        Logger.d("+ " + getClass().getSimpleName() + ".onPause();");
        super.onPause();
        // Cleared after super.onPause, pairing with the set in onResume.
        isActive = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.d("+ " + getClass().getSimpleName() + ".onDestroy; hCode: " + hashCode());
        super.onDestroy();
        // Posted to IMplusApp.mHandler rather than called inline, so the background-state check
        // runs after this callback has returned, not during it.
        IMplusApp.mHandler.post(new Runnable() {
            @Override
            public void run() {
                MessageManager.checkBackgroundState();
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Logger.d("Show dialog " + id + " in " + this.getClass().getSimpleName());

        // Legacy managed-dialog ids: 25 returns the shared IMplusApp.dialog, 26 the app's progress
        // dialog, 13 the close-conference dialog (null when no DIALOG_ID is stored) and 101 the
        // auth-failure dialog. Any other id returns null.
        switch (id) {
            case DEFAULT_DIALOG_ID:
                return IMplusApp.dialog;
            case 26:
                return IMplusApp.getProgressDialog();
            case 13:
                return getCloseMSNDialog(this);
            case AUTH_FAIL_ERROR_DIALOG:
                return createAuthFailDialog(this);
        }
        return null;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Requests a 32-bit RGBA surface once the window is attached.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Reads the static flag, so the answer covers every subclass, not this instance alone.
     */
    public static boolean isActive() {
        return isActive;
    }

    /**
     * Without a DIALOG_ID in the shared extras it removes dialog 13 and returns null, which
     * onCreateDialog passes on. Every button ends with removeDialog(13), so the next
     * showDialog(13) builds a fresh dialog with the current key instead of reusing the cached one.
     */
    public static AlertDialog getCloseMSNDialog(final Activity activity) {

        final Bundle clDialogExtras = SettingsManager.showDialogExtras;
        if(clDialogExtras.getString("DIALOG_ID") == null){
            activity.removeDialog(13);
            return null;
        }
        // Looked up once when the alert is built; the buttons act on this object even if the
        // extras change afterwards.
        final DialogContent dialog = DialogManager.getDialogByKey(clDialogExtras.getString("DIALOG_ID"));

        AlertDialog.Builder adBuilder = new AlertDialog.Builder(activity).setMessage(de.evrizo.R.string.close_conference_confirm);
        AlertDialog ad = adBuilder.create();

        Button firstButton = new Button(activity);
        firstButton.setText(de.evrizo.R.string.yes);
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.leaveConference();
                MessageManager.getInstance().closeDialog(dialog);
                activity.removeDialog(13);
            }
        });

        Button secondButton = new Button(activity);
        secondButton.setText(de.evrizo.R.string.dont_show_again);
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Also clears closeconferencedialogshow before leaving and closing as the Yes
                // button does.
                SettingsManager.setBooleanProperty("closeconferencedialogshow", false);
                dialog.leaveConference();
                MessageManager.getInstance().closeDialog(dialog);
                activity.removeDialog(13);
            }
        });

        Button thirdButton = new Button(activity);
        thirdButton.setText(de.evrizo.R.string.cancel);
        thirdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.removeDialog(13);
            }
        });

        // Stacks the buttons vertically at full width in a gray container set as the alert's
        // custom view.
        LinearLayout llMain = new LinearLayout(activity);
        llMain.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llMain.addView(firstButton, lparams);
        llMain.addView(secondButton, lparams);
        llMain.addView(thirdButton, lparams);
        llMain.setGravity(Gravity.CENTER);
        llMain.setBackgroundColor(Color.GRAY);

        ad.setView(llMain);
        return ad;
    }


    public static SafeDialog createInformDialogForUser(final Activity activity, final int messageID, 
            final String firstName, final String secondName, final String invitedUserID) {

        // messageID is formatted with firstName and secondName as its two format arguments.
        final String msg = activity.getString(messageID, firstName, secondName);
        final SafeDialog dialog = new SafeDialog(activity, ThemeUtils.getDialogStyle(), msg);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // UIUtils builds the layout from the same ids and names and is handed the dialog itself.
        LinearLayout ll = UIUtils.getInformDialogForUserLayout(activity, messageID, firstName, secondName, invitedUserID, dialog);
        dialog.setContentView(ll);
        
        return dialog;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Passes every key code to Utils for its log-marker handling, tagged with the class name,
        // then always defers to the default handling, so this override never consumes a key
        // itself.
        Utils.processLogMarkerKeyPress(keyCode, "in IMplusActivity: "+this.getClass().getSimpleName());
        return super.onKeyDown(keyCode, event);
    }
}
