/*
 * Shows the stored chat templates in a list and lets the user insert one into the chat, add, edit
 * or delete one, or clear them all. On tablets `show` first saves the current chat's draft text
 * and then opens TemplatesFragment as a dialog; on phones it starts this activity, which hosts the
 * same fragment. Activity dialog ids 12 (edit) and 28 (clear all) are built by the fragment. The
 * edit dialog reads its title, initial text and add/edit mode from the shared static Bundle
 * SettingsManager.showDialogExtras, so that Bundle must be filled before showDialog(12) or
 * makeEditTemplateDialog runs. When the fragment stops, the picked template and the chat's dialog
 * key go back to MainActivity.
 */
package de.evrizo.im.newvisual;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TemplateManager;
import de.evrizo.impluslite.R;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * Activity showing pre-defined chat templates 
 */
public class TemplatesActivity extends BaseFragmentActivity {

	/**
	 * Hosted fragment that onCreateDialog and clickHandler delegate to; it stays null when
	 * onCreate finishes early for lack of extras.
	 */
	private TemplatesFragment fragment;
	
	/**
	 * DIALOG_ID is the key of the chat the templates are for; it reaches TemplatesFragment either
	 * directly (tablet) or through the intent extra read in onCreate (phone).
	 */
	public static void show(FragmentActivity activity, String DIALOG_ID) {
		if (IMplusApp.isTabletUI()) {
			if (MainActivity.getInstance() != null) {
				ChatFragment fragment = MainActivity.getInstance().getCurrentChatFragment();
				if (fragment != null) {
					DialogContent cont = fragment.getDialogContent();
					EditText box = fragment.getMessageBox();
					if (cont != null && box != null) {
						// Keeps the unsent text of the open chat under its dialog key, because the
						// templates dialog covers the chat and its message box may be refreshed
						// afterwards.
						fragment.getMessageBuffer().put(cont.getDialogKey(), box.getText().toString());
					}
				}
			}
			TemplatesFragment df = new TemplatesFragment(DIALOG_ID);
			df.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			df.show(activity.getSupportFragmentManager(), "templates_dialog");
		} else {
			Intent intent = new Intent(activity, TemplatesActivity.class);
			intent.putExtra("DIALOG_ID", DIALOG_ID);
			// The FLAG_ACTIVITY_NEW_TASK flag starts the activity in a new task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.ver4_templates_activity);
		
		Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
		
		// Without extras there is no dialog key to pass back in onStop, so the activity closes at
		// once.
		if (extras == null) {
			finish();
			return;
		}
		
		String dialogKey = extras.getString("DIALOG_ID");
		fragment = new TemplatesFragment(dialogKey);
		
		FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
		fragTransaction.replace(R.id.templatesListFragment, fragment);
		fragTransaction.commit();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Menu item ids 0 and 1 are the cases handled in onOptionsItemSelected.
		menu.add(0, 0, 0, de.evrizo.R.string.create_new_template).setIcon(R.drawable.new_template_btn);
		menu.add(0, 1, 0, de.evrizo.R.string.clear_all_templates).setIcon(R.drawable.clear_btn);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 0: // Create new template
				// A new Bundle replaces the shared extras; BOOLEAN_STRING false marks an add, so
				// the OK button of the edit dialog removes no old entry.
				SettingsManager.showDialogExtras = new Bundle();
				Bundle dialogExtras = SettingsManager.showDialogExtras;
				dialogExtras.putString("TITLE_STRING", getString(de.evrizo.R.string.new_template));
				dialogExtras.putString("EDIT_STRING", "");
				dialogExtras.putBoolean("BOOLEAN_STRING", false);
				
				// showDialog reuses a dialog already created for the same id, so both are removed
				// first to make onCreateDialog rebuild them from the current extras.
				removeDialog(12);
				removeDialog(28);
				// Showing a dialog on an activity that is finishing is skipped.
				if (!isFinishing()) {
					showDialog(12);
				}
				return true;
			case 1: // Delete all templates
				removeDialog(12);
				removeDialog(28);
				if (!isFinishing()) {
					showDialog(28);
				}
				return true;
		}
		return false;
	}

	/**
	 * Creates/show a dialog.
	 * 
	 * @param id		Id number of dialog to show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Logger.d("Show dialog " + id + " in " + this.getClass().getSimpleName());
		// Only ids 12 and 28 produce a dialog; any other id gets null.
		switch (id) {
			case 12: 
				return fragment.makeEditTemplateDialog();
			case 28: 
				return fragment.makeDeleteAllTemplatesDialog();
		}
		return null;
	}
	
	/**
	 * Click handler for views in the activity layout; only the own-template wrapper reacts, by
	 * opening the add dialog.
	 */
	public void clickHandler(View v) {
		if (v.getId() == R.id.templates_own_wrapper) {
			fragment.handleAddTemplate();
		}
	}
	
	/**
	 * Determine layout view to be used according to compact mode settings
	 */
	private static int getViewForElement() {
		// Rows use the full layout when compact mode is disabled and the compact layout otherwise;
		// the constructor and getView both call this.
		if (SettingsManager.isCompactModeDisabled()) {
			return R.layout.ver4_template_item;
		} else {
			return R.layout.ver4_template_item_cm;
		}
	}

	/**
	 * Adapter used for the ListView of available templates
	 */
	static class TemplatesAdapter extends ArrayAdapter<String> {
		
		/**
		 * Created from the context that builds this adapter.
		 */
		private LayoutInflater inflater = null;
		
		/**
		 * The inflater comes from ThemeUtils so inflated rows follow the app theme.
		 */
		private TemplatesAdapter(Context context) {
			super(context, getViewForElement());
			
			if (inflater == null) {
				inflater = ThemeUtils.getInflater(context);
			}
		}
		
		/**
		 * Recycles convertView when the list passes one and only updates the title text with the
		 * template at this position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			String entry = getItem(position);
			
			if (convertView == null) {
				convertView = inflater.inflate(getViewForElement(), null);
			}
			
			TextView view = (TextView)convertView.findViewById(R.id.template_item_title);
			view.setText(entry);
			
			return convertView;
		}
	}
	
	/**
	 * The non-default constructor would normally trip the ValidFragment lint check. The dialog key
	 * is kept in a field rather than in fragment arguments.
	 */
	@SuppressLint("ValidFragment")
	public static class TemplatesFragment extends BaseDialogFragment implements
			AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

		/**
		 * Key of the chat the template is meant for, sent back in onStop.
		 */
		private String dialogKey = null;
		/**
		 * Text of the template the user picked plus a trailing space; stays null until an item is
		 * clicked.
		 */
		private String templateText = null;
		/**
		 * Created on the first list refresh and reused afterwards.
		 */
		private TemplatesAdapter tAdapter;
		/**
		 * The long-press menu dialog on tablets, held so closeDialog can cancel it from its
		 * buttons.
		 */
		private AlertDialog dialog;
		
		public TemplatesFragment() {}
		
		public TemplatesFragment(String dialogKey) {
			this.dialogKey = dialogKey;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The tablet layout carries the add and clear-all buttons wired in onActivityCreated.
			if (IMplusApp.isTabletUI()) {
				return inflater.inflate(R.layout.templates_fragment_tablet, container, false);
			} else {
				return inflater.inflate(R.layout.templates_fragment, container, false);
			}
		}
		
		/**
		 * Cancels this dialog if existing
		 */
		private void closeDialog() {
			// Cancels through UIUtils and drops the reference so a closed dialog is not cancelled
			// again.
			UIUtils.safeDialogCancel(dialog);
			dialog = null;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			// The buttons exist only in the tablet layout, and each is wired only if found.
			if (IMplusApp.isTabletUI()) {
				Button addTemplate = (Button) BaseFragmentActivity.findViewById(this, R.id.addTemplateButton);
				if (addTemplate != null)
				addTemplate.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						handleAddTemplate();
					}
				});
				
				Button clearAll = (Button) BaseFragmentActivity.findViewById(this, R.id.clearAllTemplates);
				if (clearAll != null)
				clearAll.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Clear all goes through the activity's dialog id 28, so any cached
						// dialogs are removed before it is shown.
						if (getActivity() != null) {
							getActivity().removeDialog(12);
							getActivity().removeDialog(28);
						}
						if (getActivity() != null && !getActivity().isFinishing()) {
							getActivity().showDialog(28);
						}
					}
				});
			}
			
			// Set up our ListView and the types of listeners to use with it
			ListView templateList = ((ListView)BaseFragmentActivity.findViewById(this, R.id.templatesList));
			templateList.setOnItemClickListener(this);
			// Phones get a context menu handled by onCreateContextMenu and onContextItemSelected;
			// tablets get the custom long-press dialog from onItemLongClick.
			if (!IMplusApp.isTabletUI()) {
				templateList.setOnCreateContextMenuListener(this);
				registerForContextMenu(templateList);
			} else {
				templateList.setOnItemLongClickListener(this);
			}
		}

		/**
		 * Reloads the templates on every resume so the list matches storage after returning from
		 * other screens.
		 */
		@Override
		public void onResume() {
			super.onResume();
			// Display our list of templates
			updateTemplateList();
		}

		/**
		 * Runs on every stop, whether or not a template was picked, and hands the result to the
		 * chat.
		 */
		@Override
		public void onStop() {
			Bundle extras = new Bundle();
			extras.putString("DIALOG_ID", dialogKey);
			if (StringUtils.isNotEmpty(templateText)) {
				extras.putString("TEMPLATE_TEXT", templateText);
			}
			if (MainActivity.getInstance() != null) {
				// On tablets with an open chat and a picked template, the text goes straight into
				// the send field. For example, picking "On my way" calls updateSendField("On my
				// way "). Otherwise MainActivity switches to the chat tab with the key and the
				// optional text.
				if (IMplusApp.isTabletUI() && MainActivity.getInstance().getCurrentChatFragment() != null && StringUtils.isNotEmpty(templateText)) {
					MainActivity.getInstance().getCurrentChatFragment().updateSendField(templateText);
				} else {
					MainActivity.getInstance().setTab("chat", extras);
				}
			}
			super.onStop();
		}
		
		/**
		 * Updates displayed templates with latest list of available items
		 */
		private void updateTemplateList() {
			// The adapter is built once, from the current activity, and then refilled.
			if (tAdapter == null) {
				tAdapter = new TemplatesAdapter(getActivity());
			}
			// Clearing first and then adding every stored template keeps the list identical to
			// what TemplateManager returns; the adapter is then set on the ListView again.
			tAdapter.clear();
			ArrayList<String> templates = TemplateManager.getTemplatesFromDB();
			int size = templates.size();
			for (int i = 0; i < size; i++) {
				tAdapter.add(templates.get(i));
			}
			
			ListView tempList = ((ListView)BaseFragmentActivity.findViewById(this,R.id.templatesList));
			tempList.setAdapter(tAdapter);
		}

		/**
		 * Prompts the user for adding a new template
		 */
		public void handleAddTemplate() {
			// Same extras as the options-menu add item: empty start text and add mode.
			SettingsManager.showDialogExtras = new Bundle();
			Bundle dialogExtras = SettingsManager.showDialogExtras;
			dialogExtras.putString("TITLE_STRING", getString(de.evrizo.R.string.new_template));
			dialogExtras.putString("EDIT_STRING", "");
			dialogExtras.putBoolean("BOOLEAN_STRING", false);

			if (getActivity() != null) {
				getActivity().removeDialog(12);
				getActivity().removeDialog(28);
			}
			if (getActivity() != null && !getActivity().isFinishing()) {
				getActivity().showDialog(12);
			}
		}
		
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// Item ids 2 (edit) and 1 (delete) are matched in onContextItemSelected.
			menu.add(Menu.NONE, 2, Menu.NONE, de.evrizo.R.string.edit);
			menu.add(Menu.NONE, 1, Menu.NONE, de.evrizo.R.string.delete);
		}

		/**
		 * Builds a small custom dialog with Edit and Delete buttons for the long-pressed position.
		 * The final position is captured by both listeners, and the dialog is kept in the field
		 * for closeDialog.
		 */
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			SafeAlertDialog.Builder contextMenu = new SafeAlertDialog.Builder(getActivity(), "EditTemplate");
			contextMenu.setOnCancelListener(this);
			LinearLayout dialog_layout = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ver5_context_menu_dialog, null);
	
			Button button1 = (Button) dialog_layout.findViewById(R.id.button1);
			button1.setText(de.evrizo.R.string.edit);
			button1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The menu dialog is closed before the edit dialog opens, so the two are not
					// shown together.
					closeDialog();
					edit(position);
				}
			});
	
			Button button2 = (Button) dialog_layout.findViewById(R.id.button2);
			button2.setText(de.evrizo.R.string.delete);
			button2.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					// The entry is removed from storage and the list first, then the menu dialog
					// is closed.
					delete(position);
					closeDialog();
				}
			});
			
			contextMenu.setView(dialog_layout);
			dialog = contextMenu.create();
			if (getActivity() != null && !getActivity().isFinishing()){
				dialog.show();
			}
			return true;
		}

		// Menu item selected
		public boolean onContextItemSelected(MenuItem item) {
			// Without adapter menu info the position is unknown, so the selection is not handled;
			// unknown item ids still report true.
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			if(menuInfo == null) return false;
			int checkedPosition = menuInfo.position;
			switch (item.getItemId()) {
			// Edit template
			case 2:
				edit(checkedPosition);
				return true;
			// Delete template
			case 1:
				delete(checkedPosition);
				return true;
			}
			return true;
		}

		/**
		 * Called on pressing a template. 
		 * Goes back to the chat window and inserts it into the text box there.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The trailing space lets the user keep typing after the inserted text. Dismissing the
			// dialog or finishing the activity leads to onStop, which delivers the text to the
			// chat, and the picked text is also stored again through TemplateManager.
			String text = tAdapter.getItem(position);
			templateText = text + " ";
			if (getShowsDialog()) {
				dismiss();
			} else {
				if (getActivity() != null) {
					getActivity().finish();
				}
			}
			TemplateManager.storeTemplate(text);
		}

		/**
		 * Prompt the user on editing the template at the specified position.
		 * @param position
		 *            the position in the list (of templates) to edit.
		 */
		private void edit(int position) {
			// Edit mode: the current text is preset, and BOOLEAN_STRING true makes the OK button
			// remove the old entry before storing the new one.
			SettingsManager.showDialogExtras = new Bundle();
			Bundle dialogExtras = SettingsManager.showDialogExtras;
			dialogExtras.putString("TITLE_STRING", getString(de.evrizo.R.string.edit_template));
			dialogExtras.putString("EDIT_STRING", tAdapter.getItem(position).toString());
			dialogExtras.putBoolean("BOOLEAN_STRING", true);

			if (getActivity() != null) {
				getActivity().removeDialog(12);
			}
			if (getActivity() != null && !getActivity().isFinishing()){
				// On tablets the dialog is built and shown from the fragment directly; on phones
				// it goes through the activity's showDialog(12).
				if (IMplusApp.isTabletUI()) {
					makeEditTemplateDialog().show();
				} else {
					getActivity().showDialog(12);
				}
			}
		}
		
		/**
		 * Deletes the template at the specified position.
		 * @param position
		 *            the position in the list to delete.
		 */
		private void delete(int position) {
			// Deletes by text, both in storage and in the adapter; ArrayAdapter.remove drops the
			// first equal entry.
			TemplateManager.removeTemplate(tAdapter.getItem(position).toString());
			tAdapter.remove(tAdapter.getItem(position).toString());
		}

		/**
		 * Create the dialog to enter/edit a template.
		 * @return the newly created dialog prompting for a template.
		 */
		public Dialog makeEditTemplateDialog() {
			// Requires SettingsManager.showDialogExtras to be set and filled by handleAddTemplate,
			// edit or the options menu beforehand.
			Bundle dialogExtras = SettingsManager.showDialogExtras;
			final String oldTemplate = dialogExtras.getString("EDIT_STRING");
			final boolean editTemplate = dialogExtras.getBoolean("BOOLEAN_STRING");
			final EditText newTemplate = new EditText(getActivity());
			String titleString = dialogExtras.getString("TITLE_STRING");

			newTemplate.setMaxLines(6);
			newTemplate.setMinLines(3);
			newTemplate.setText(oldTemplate);
			newTemplate.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

			AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
					.setTitle(titleString)
					.setView(newTemplate)
					.setPositiveButton(de.evrizo.R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Unchanged text does nothing. When editing "Hi" into "Hello", "Hi" is
							// removed, "Hello" is stored and the list reloads. In add mode the old
							// text is "", so an empty entry is never stored.
							if (!newTemplate.getText().toString().equals(oldTemplate)) {
								if (editTemplate) {
									TemplateManager.removeTemplate(oldTemplate);
								}
								TemplateManager.storeTemplate(newTemplate.getText().toString());
								updateTemplateList();
							}
						}
					})
					.setNegativeButton(de.evrizo.R.string.cancel, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							UIUtils.safeDialogCancel(dialog);
						}
					}).create();
			// Asks for the soft keyboard to be shown when the dialog opens, for typing in the text
			// field.
			alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			return alertDialog;
		}

		/**
		 * Create the dialog to delete all templates.
		 * @return the newly created dialog asking to confirm the deletion.
		 */
		public Dialog makeDeleteAllTemplatesDialog() {
			// Confirmation dialog: OK removes every template through TemplateManager and reloads
			// the now empty list; Cancel only cancels the dialog.
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(de.evrizo.R.string.clear_all_templates_confirm).setPositiveButton(de.evrizo.R.string.ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					TemplateManager.removeAllTemplates();
					updateTemplateList();
				}
			}).setNegativeButton(de.evrizo.R.string.cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					UIUtils.safeDialogCancel(dialog);
				}
			}).create();
			alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			return alertDialog;
		}
	}
}
