/*
 * Binds each DialogContent item to a row with an avatar, the dialog topic and an optional
 * checkbox. Checkbox changes are written straight back into the item through setChecked, so the
 * selection lives in the item list rather than in the views. The showCheckboxes flag is read on
 * every getView call, so rows already on screen follow a toggle only after they are bound again.
 * Rows are reused through a view holder kept in the view tag, and avatars are only shown when
 * compact mode is off.
 */
package de.evrizo.im.newvisual.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.impluslite.R;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class ExportContactHistoryAdapter extends ArrayAdapter<DialogContent> {

	/**
	 * Comes from ThemeUtils for the context given to the constructor and is used to inflate every
	 * new row.
	 */
	private LayoutInflater inflater;
	/**
	 * Defaults to false, so no checkboxes are shown until showCheckboxes(true) is called.
	 */
	private boolean showCheckboxes;

	public ExportContactHistoryAdapter(Context context, ArrayList<DialogContent> items) {
		super(context, 0, items);

		inflater = ThemeUtils.getInflater(context);
	}

	public void showCheckboxes(boolean show){
		showCheckboxes = show;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final DialogContent dialog = getItem(position);

		ExportHistoryViewHolder holder;

		if(convertView == null){
			holder = new ExportHistoryViewHolder();
			// Inflating with a null parent means the XML root's layout params are not applied to
			// the row.
			convertView = inflater.inflate(R.layout.ver6_export_contact_history, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			// Avatar sizing or hiding is decided only when the row is inflated, so a recycled row
			// keeps the compact-mode choice it was created with.
			if (SettingsManager.isCompactModeDisabled()) {
				holder.avatar.getLayoutParams().width = AvatarManager.AVATAR_W_H;
				holder.avatar.getLayoutParams().height = AvatarManager.AVATAR_W_H;
			} else {
				holder.avatar.setVisibility(View.GONE);
			}
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.checked = (CheckBox) convertView.findViewById(androidx.appcompat.R.id.checked);
			// Checkbox visibility is set when the row is inflated and again on every bind, so a
			// recycled row follows the current showCheckboxes value.
			holder.checked.setVisibility(showCheckboxes ? View.VISIBLE : View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ExportHistoryViewHolder) convertView.getTag();
		}
		holder.checked.setVisibility(showCheckboxes ? View.VISIBLE : View.GONE);
		
		// A null item still returns a row with checkbox visibility set, but with no text, avatar
		// or listeners applied.
		if(dialog == null)
			return convertView;
		
		// Clears an image a recycled row may still show from another dialog, so a dialog without
		// an owner key shows no avatar.
		holder.avatar.setImageDrawable(null);
		String cleOwnerDialog = dialog.getCleOwnerDialog();
		// Conference dialogs need the owner contact to exist and use the overload that also takes
		// the dialog. One-to-one dialogs pass the lookup result even when it is null.
		if(StringUtils.isNotEmpty(cleOwnerDialog)){
			ContactListElement contact = IMplusApp.getContactList().getElement(cleOwnerDialog);
			if(dialog.isConference()){
				if (SettingsManager.isCompactModeDisabled() && contact != null) {
					AvatarManager.displayAvatarForContact(contact, holder.avatar, dialog, this);
				}
			} else {
				if (SettingsManager.isCompactModeDisabled()) {
					AvatarManager.displayAvatarForContact(contact, holder.avatar, this);
				}
			}
		}
		
		holder.name.setText(dialog.getTopic());
		
		// The box state is loaded from the item, and its click listener copies the box's new state
		// back into the same item.
		if(showCheckboxes){
			holder.checked.setChecked(dialog.isChecked());
			holder.checked.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (v == null){
						return;
					}

					CheckBox cb = (CheckBox) v;
					dialog.setChecked(cb.isChecked());
				}
			});
		}
		
		// A click anywhere on the row toggles the checkbox and stores the result. For example,
		// unchecked becomes setChecked(true), then dialog.setChecked(true), and this happens even
		// when the box is hidden.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == null){
					return;
				}

				CheckBox cb = (CheckBox) v.findViewById(androidx.appcompat.R.id.checked);
				cb.setChecked(!cb.isChecked());
				dialog.setChecked(cb.isChecked());
			}
		});
		
		// Returning true consumes the long press, so the context menu opens and no click follows.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				v.showContextMenu();
				return true;
			}
		});
		
		return convertView;
	}
}
