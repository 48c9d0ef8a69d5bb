/*
 * Lets the user pick chats and export their history to external storage, either as a dialog
 * fragment on tablets or as a full-screen activity on phones. The fragment loads the chat list on
 * a background thread, fills a checkbox adapter, and restores checked rows from saved state keyed
 * by each chat's owner key. Exporting runs on another thread that exports the chats one after
 * another, posts progress to the main handler and then shows a summary alert. Counters and dialogs
 * are static, so they outlive fragment and activity recreation, and onPause, onResume and
 * showPendingAlertDialog hide and reshow the dialogs around those changes.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.newvisual.model.ExportContactHistoryAdapter;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.ThreadWithStatusCode;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.ConferenceStore;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.DialogStore;
import de.evrizo.im.util.managers.HistoryManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.impluslite.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ExportChatsHistoryActivity extends BaseFragmentActivity {
	/**
	 * Export tallies shared by the worker thread and the progress runnables it posts; they are
	 * reset at the start of every export run.
	 */
	private static int successfulExportCnt = 0;
	private static int failedExportCnt = 0;
	private static int skippedExportCnt = 0;

	/**
	 * Static so a running export keeps updating the same dialog reference after the fragment is
	 * recreated; the progress runnable may swap it for a new dialog owned by the current activity.
	 */
	private static SafeProgressDialog progressDialog;
	private static AlertDialog alertDialog;
	/**
	 * Text of the last alert, kept so showPendingAlertDialog can rebuild the alert for a different
	 * activity.
	 */
	private static String alertMessage;

	private ExportHistoryFragment fragment;

	// //////////////////////////////////////////////////////
	// //////////// Methods for this activity ////////////////
	// //////////////////////////////////////////////////////

	public static void show(FragmentActivity activity) {
		// On tablets the tag "export_history_fragment" is the same one detachFragment later looks
		// up to remove this dialog.
		if (IMplusApp.isTabletUI()) {
			ExportHistoryFragment fragment = new ExportHistoryFragment();
			fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			fragment.show(activity.getSupportFragmentManager(), "export_history_fragment");
		} else {
			Intent intent = new Intent(activity, ExportChatsHistoryActivity.class);
			activity.startActivity(intent);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);

		setContentView(R.layout.ver6_export_history_activity);
		// After recreation the fragment manager has already restored the fragment, so it is reused
		// rather than replaced with a second instance.
		if (savedInstanceState != null) {
			fragment = (ExportHistoryFragment) getSupportFragmentManager().findFragmentById(R.id.exportHistoryFragment);
			if (fragment != null) {
				return;
			}
		}
		fragment = new ExportHistoryFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.exportHistoryFragment, fragment);
		transaction.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.export_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		// Both menu items delegate to the fragment, which on phones is the one created or restored
		// in onCreate.
		switch (itemId) {
			case R.id.checkAll:
				fragment.checkAll(true);
				return true;
			case R.id.uncheckAll:
				fragment.checkAll(false);
				return true;
			default:
				return super.onOptionsItemSelected(menuItem);
		}
	}

	public static class ExportHistoryFragment extends BaseExportHistoryDialogFragment {
		private Bundle restoredState;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			View contentView = inflater.inflate(R.layout.ver6_export_history, container, false);
			return contentView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// On tablets the dialog is sized to 70% of the screen height, e.g. 1920 px gives 1344
			// px, using the static screen height when resources are unavailable.
			RelativeLayout relativeLayout = (RelativeLayout) BaseFragmentActivity.findViewById(this, R.id.exportHistoryLayout);
			if (IMplusApp.isTabletUI()) {
				if (getResources() != null) {
					relativeLayout.getLayoutParams().height =
						(int) (getResources().getDisplayMetrics().heightPixels * 0.7);
				} else {
					relativeLayout.getLayoutParams().height =
						(int) (IMplusApp.SCREEN_HEIGHT * 0.7);
				}
			}
			// Kept so restoreCheckedStates can apply the saved checks once the loader thread
			// builds the adapter, since the loop below only runs if an adapter already exists.
			restoredState = savedInstanceState;
			initControls();
			if (savedInstanceState != null && adapter != null) {
				int size = adapter.getCount();
				for (int i = 0; i < size; i++) {
					DialogContent dlg = adapter.getItem(i);
					if (dlg != null) {
						// Keys missing from the bundle read as false, so only chats saved as
						// checked become checked.
						boolean checked = savedInstanceState.getBoolean(dlg.getCleOwnerDialog());
						dlg.setChecked(checked);
					}
				}
			}
			showPendingAlertDialog();
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			// Only checked chats are written, each under its owner key; two chats with the same
			// key share one entry.
			if (adapter != null) {
				int size = adapter.getCount();
				for (int i = 0; i < size; i++) {
					DialogContent dlg = adapter.getItem(i);
					if (dlg != null && dlg.isChecked()) {
						outState.putBoolean(dlg.getCleOwnerDialog(), true);
					}
				}
			}
			super.onSaveInstanceState(outState);
		}

		@Override
		public void onPause() {
			super.onPause();
			// Dismisses without clearing the static references, so onResume can show the same
			// dialogs again.
			closeActiveAlertDialog(alertDialog);
			closeActiveAlertDialog(progressDialog);
		}

		@Override
		public void onResume() {
			super.onResume();
			showPendingAlertDialog();
		}

		private List<DialogContent> getVisibleDialogs() {
			List<DialogContent> dialogsList = new ArrayList<DialogContent>();
			List<Hashtable<String, String>> acctList =
				TransportSettings.getInstance().loadAllAcounts();
			// Every open dialog is closed first, and any thread it returns is joined, so the
			// stores below are read only after those threads finish.
			Collection<DialogContent> allDialogs = DialogManager.getDialogs().values();
			for (DialogContent dialog : allDialogs) {
				Thread th = dialog.onCloseDialog(true);
				if (th != null) {
					try {
						th.join();
					} catch (InterruptedException e) {
					}
				}
			}

			// Collects one-to-one dialogs and visible group chats for each account; contains uses
			// equality, so a chat reached through two accounts is listed once.
			for (Hashtable<String, String> account : acctList) {
				// The transport is the first character of the account's "tr" value, and it is
				// passed with the login to both stores.
				char transport = account.get("tr").charAt(0);
				String login = account.get("login");
				List dialog = DialogStore.getDialogs(login, transport);
				for (DialogContent dialogi : (List<DialogContent>) dialog) {
					if (dialogsList.contains(dialogi) == false) {
						dialogsList.add(dialogi);
					}
				}
				List conferences = ConferenceStore.getInstance().getVisibleGroupChatDialogs(transport, login);
				for (DialogContent dialogi : (List<DialogContent>) conferences) {
					if (dialogsList.contains(dialogi) == false) {
						dialogsList.add(dialogi);
					}
				}
			}
			return dialogsList;
		}

		private void initControls() {
			// This local progress dialog covers only list loading and is separate from the static
			// export progress dialog.
			final SafeProgressDialog progressDialog = new SafeProgressDialog(getActivity());
			progressDialog.setMessage(getString(de.evrizo.R.string.loading_dialogs_with_history));
			if (!getActivity().isFinishing()) {
				progressDialog.show();
			}
			Button exportButton = (Button) BaseFragmentActivity.findViewById(this, R.id.btnExport);
			final ListView dialogsWithContacts = (ListView) BaseFragmentActivity.findViewById(this, R.id.lstUsers);

			if (dialogsWithContacts != null) {
				// Loading runs off the main thread because getVisibleDialogs blocks while joining
				// dialog-close threads.
				Thread thread = new Thread("export-history-loader") {
					@Override
					public void run() {

						ArrayList<DialogContent> listOfUsers = (ArrayList<DialogContent>) getVisibleDialogs();
						// With nothing to export the screen closes itself instead of showing an
						// empty list.
						if (listOfUsers.size() == 0) {
							UIUtils.safeDialogDismiss(progressDialog);
							close();
							return;
						}

						Logger.d("ExportChatsHistoryActivity->initControls: Export History items: " + listOfUsers.size());

						final FragmentActivity activity = getActivity();
						if (activity != null) {
							adapter = new ExportContactHistoryAdapter(activity, listOfUsers);
							adapter.showCheckboxes(true);
							// Checks are restored on the adapter before it is attached, so the
							// list first appears with the saved selection.
							restoreCheckedStates();

							// Only the adapter assignment goes to the UI thread; the adapter
							// itself is built on this loader thread.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialogsWithContacts.setAdapter(adapter);
								}
							});
						}

						UIUtils.safeDialogDismiss(progressDialog);
					}
				};
				thread.start();
			}
			exportButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Clicks with nothing selected are ignored.
					if (selectedItems() > 0) {
						startExporting(getCheckedUsers());
					}
				}
			});
		}

		// /////////////////////////////////////////////////////
		// /////////// Methods for working with UI /////////////
		// /////////////////////////////////////////////////////

		private void startExporting(final List<DialogContent> dialogs) {
			// Without external storage the run stops before any progress dialog is made and only
			// the info alert or toast appears.
			if (Utils.externalStorageAvailable() == false) {
				showInfoAlert(IMplusApp.getInstance().getString(de.evrizo.R.string.sd_card_unmounted_or_usb_connected));
				return;
			}
			progressDialog = createProgressDialog();
			// A null result means no usable activity was found, so no export starts.
			if (progressDialog == null) {
				return;
			}

			if (!getActivity().isFinishing()) {
				progressDialog.show();
			}

			Thread th = new Thread(new Runnable() {

				@Override
				public void run() {
					int total = dialogs.size();
					Logger.d("Start export chats on SD card, chats count: " + total);
					successfulExportCnt = 0;
					failedExportCnt = 0;
					skippedExportCnt = 0;
					// The maximum is the number of selected chats, and progress grows by one for
					// each chat that ends as success, failure or skip.
					progressDialog.setMax(total);
					HistoryManager hManager = new HistoryManager();
					for (DialogContent dialog : dialogs) {
						ThreadWithStatusCode th = null;

						String cleOwnerDialog = dialog.getCleOwnerDialog();

						if (StringUtils.isEmpty(cleOwnerDialog)) {
							// Record with empty cleOwnerDialog cannot be exported
							Logger.d("Skipping export, because cleOwnerDialog in NULL for dialog: " + dialog);
							skippedExportCnt++;
							continue;
						}

						// Chats whose owner is no longer in the contact list get a temporary
						// element built from the id in the key, the chat's transport and its
						// login.
						ContactListElement clEl = IMplusApp.getContactList().getElement(cleOwnerDialog);
						if (clEl == null) {
							String id = ContactListElement.getIdFromContactKey(cleOwnerDialog);
							clEl = new ContactListElement(dialog.getTransport(), id, dialog.getLogin(), false);
						}
						try {
							// The export runs on its own thread, which is joined here so the chats
							// are processed strictly one after another.
							th = hManager.exportHistoryToSD(clEl, dialog, false);
							if (th != null) {
								th.join();
								int statusCode = th.getStatusCode();
								if (statusCode == 0) {
									successfulExportCnt++;
								} else {
									// Example: with 10 chats, 4 successes and 1 skip, a status of
									// 3 sets failures to 5 and skips the rest; earlier failures
									// are already inside that difference.
									if (statusCode == 3) {
										// remaining chats are counted as failed
										failedExportCnt = total - successfulExportCnt - skippedExportCnt;
										break;
									}
									failedExportCnt++;
								}
							} else {
								// A null export thread counts as skipped, not failed.
								skippedExportCnt++;
							}
						} catch (InterruptedException e) {
							Logger.d("Interrupted while joining to exportHistory thread, dlg: " + dialog, e);
							failedExportCnt++;
						}

						// Progress updates are posted to the main handler because dialogs must be
						// touched on the UI thread.
						IMplusApp.mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (progressDialog != null) {
									if (!progressDialog.isShowing() && !Utils.isApplicationInBackground()) {
										// After rotation the old dialog's owner differs from the
										// active activity, so a new one is made, keeps the old
										// maximum and takes its place in the static field.
										if (progressDialog.getOwnerActivity() != getActiveActivity()) {
											SafeProgressDialog fresh = createProgressDialog();
											if (fresh != null) {
												fresh.setMax(progressDialog.getMax());
												progressDialog = fresh;
											}
										}
										progressDialog.show();
									}
									progressDialog.setProgress(successfulExportCnt + failedExportCnt + skippedExportCnt);
								}
							}
						});
					}
					Logger.d("ExportChatsHistoryActivity, exporting chats completed. Successful export: "
								+ successfulExportCnt
								+ ". Failed export: " + failedExportCnt
								+ ". Skipped export: " + skippedExportCnt);
					String message;
					// The storage path and counts are reported only when at least one chat was
					// exported; otherwise a single failure message is used.
					if (successfulExportCnt > 0) {
						String lastSavedPath = hManager.getLastSavedPath();
						message = IMplusApp.getInstance().getString(de.evrizo.R.string.export_to_SD_stored, "\"" + lastSavedPath + "\"\n")
								+ (successfulExportCnt > 0 ? IMplusApp.getInstance().getString(de.evrizo.R.string.successful_export_chats, successfulExportCnt + "\n") : "")
								+ (failedExportCnt > 0 ? IMplusApp.getInstance().getString(de.evrizo.R.string.failed_export_chats, failedExportCnt + "\n") : "")
								+ (skippedExportCnt > 0 ? IMplusApp.getInstance().getString(de.evrizo.R.string.skipped_export_chats, skippedExportCnt + "\n") : "");

					} else {
						message = IMplusApp.getInstance().getString(de.evrizo.R.string.failed_export_all_chats);
					}
					// The field is read here rather than captured, so a replacement created by the
					// progress runnable is the one dismissed.
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					showInfoAlert(message);
				}
			}, "export_history_for_chats");
			th.start();
		}

		/**
		 * Non-cancelable so back cannot dismiss it while the worker thread is still running.
		 */
		private SafeProgressDialog createProgressDialog() {
			Activity activity = getActiveActivity();
			if (activity == null) {
				Logger.d("ExportChatsHistoryActivity->createProgressDialog: Error creating progress dialog. Activity is null.");
				return null;
			}
			SafeProgressDialog dlg = new SafeProgressDialog(activity);
			dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dlg.setMessage(activity.getString(de.evrizo.R.string.exporting_history_processing));
			dlg.setCancelable(false);
			// Owner is recorded so the progress runnable and showPendingAlertDialog can tell
			// whether the dialog belongs to the current activity.
			dlg.setOwnerActivity(activity);
			return dlg;
		}

		private void showInfoAlert(final String message) {
			// When no activity is usable the message falls back to a long toast on the application
			// context.
			if (getActiveActivity() != null) {
				showAlertDialog(getActiveActivity(), message);
			} else {
				IMplusApp.mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(IMplusApp.getInstance().getApplicationContext(), message, Toast.LENGTH_LONG);
						toast.show();
					}
				});
			}
		}

		private void showAlertDialog(final Activity activity, final String message) {
			// The message is stored before posting so a pending alert can be rebuilt even if this
			// post never shows it.
			alertMessage = message;
			IMplusApp.mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity).
							setMessage(message).
							setPositiveButton(activity.getString(de.evrizo.R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										closeActiveAlertDialog(alertDialog);
										alertDialog = null;
										close();
									}
								}).
							setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									// Back and Escape act like OK: they dismiss the alert, clear
									// the static reference and close the screen.
									if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK) {
										closeActiveAlertDialog(alertDialog);
										alertDialog = null;
										close();
										return true;
									}
									return false;
								}
							});
						if (!activity.isFinishing()) {
							// In the background the alert is only created, not shown, and onResume
							// later shows it through showPendingAlertDialog.
							if (!Utils.isApplicationInBackground()) {
								alertDialog = builder.show();
							} else {
								alertDialog = builder.create();
							}
							alertDialog.setOwnerActivity(activity);
						}
					} catch (Exception e) {
						Logger.e("ExportChatsHistoryActivity->showAlertDialog: Can't show dialog with message: " + message);
					}
				}
			});
		}

		private void restoreCheckedStates() {
			if (restoredState != null && adapter != null) {
				int size = adapter.getCount();
				for (int i = 0; i < size; i++) {
					DialogContent dlg = adapter.getItem(i);
					if (dlg != null) {
						dlg.setChecked(restoredState.getBoolean(dlg.getCleOwnerDialog()));
					}
				}
			}
		}

		/**
		 * Reuses the saved alert when it belongs to the current activity; otherwise it builds a
		 * new one with the stored message, because a dialog cannot move between activities.
		 */
		private void showPendingAlertDialog() {
			Activity activity = getActiveActivity();
			if (alertDialog != null && activity != null) {
				if (alertDialog.getOwnerActivity() == activity) {
					alertDialog.show();
				} else {
					alertDialog = null;
					showAlertDialog(activity, alertMessage);
				}
			}
		}

		private void closeActiveAlertDialog(AlertDialog dialog) {
			if (dialog != null && dialog.isShowing()) {
				UIUtils.safeDialogDismiss(dialog);
			}
		}

		/**
		 * Prefers the fragment's own activity and falls back to the app-wide active one, skipping
		 * any that is finishing, so worker threads can still reach a window after the fragment
		 * detaches.
		 */
		private Activity getActiveActivity() {
			if (getActivity() != null && !getActivity().isFinishing()) {
				return getActivity();
			} else if (IMplusApp.getActiveActivity() != null && !IMplusApp.getActiveActivity().isFinishing()) {
				return IMplusApp.getActiveActivity();
			}
			return null;
		}

		private void detachFragment(FragmentActivity activity) {
			BaseDialogFragment fragment = (BaseDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("export_history_fragment");
			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.detach(fragment);
			// Allowing state loss lets the detach happen even after the activity has saved its
			// state, e.g. when the alert is dismissed late.
			transaction.commitAllowingStateLoss();
		}

		/**
		 * Tablets detach the dialog fragment by its tag, while phones finish the hosting activity.
		 */
		private void close() {
			if (IMplusApp.isTabletUI()) {
				Activity activity = getActiveActivity();
				if (activity != null) {
					detachFragment((FragmentActivity) activity);
				}
			} else {
				Activity activity = getActiveActivity();
				if (activity != null) {
					activity.finish();
				}
			}
		}
	}
}
