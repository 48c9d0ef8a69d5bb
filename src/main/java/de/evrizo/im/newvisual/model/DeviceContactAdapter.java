/*
 * Binds a list of device contacts to selectable rows showing a name, an optional photo and one
 * detail line. The DeviceContactView mode chooses that line: phone, email or account name. Row
 * selection is stored on each DeviceContact through its tag as a Boolean, set by clicking either
 * the checkbox or the row. Row views are recycled through a holder kept in the view tag, and click
 * listeners are reattached on every bind so they refer to the current position.
 */
package de.evrizo.im.newvisual.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.DeviceContact;
import de.evrizo.im.model.DeviceContactView;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DeviceContactsManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.impluslite.R;

import java.util.ArrayList;

public class DeviceContactAdapter extends ArrayAdapter<DeviceContact> {

    /**
     * Account name that is replaced with the localized SIM card label when shown.
     */
    private static String SIM_CARD_ACCOUNT_NAME = "vnd.sec.contact.sim";

    private LayoutInflater inflater;
    private DeviceContactView subitemView;
    /**
     * Read when a row is first inflated and on every bind; a recycled row keeps the checkbox
     * visibility it got when it was inflated.
     */
    private boolean showCheckboxes;

    public DeviceContactAdapter(Context context, ArrayList<DeviceContact> contacts, DeviceContactView subitemView) {
        super(context, 0, contacts);
        this.inflater = ThemeUtils.getInflater(context);
        this.subitemView = subitemView;
    }

    public void showCheckboxes(boolean onOff) {
        this.showCheckboxes = onOff;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        DeviceContactViewHolder cache = null;
        // reuse the cached holder when a recycled view is passed in
        if (convertView == null) {
            cache = new DeviceContactViewHolder();
            convertView = inflater.inflate(R.layout.ver6_beep_invite_device_contact, null);

            cache.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            // In compact mode the avatar is hidden and no photo is loaded; otherwise the avatar is
            // sized to an AVATAR_W_H square.
            if (SettingsManager.isCompactModeDisabled()) {
                cache.avatar.getLayoutParams().width =  AvatarManager.AVATAR_W_H;
                cache.avatar.getLayoutParams().height = AvatarManager.AVATAR_W_H;
            } else {
                cache.avatar.setVisibility(View.GONE);
            }

            cache.name = (TextView) convertView.findViewById(R.id.name);
            cache.data=(TextView) convertView.findViewById(R.id.data);
            cache.checked = (CheckBox) convertView.findViewById(androidx.appcompat.R.id.checked);
            cache.checked.setVisibility(showCheckboxes ? View.VISIBLE : View.GONE);
            convertView.setTag(cache);
        } else {
            cache = (DeviceContactViewHolder) convertView.getTag();
        }
        if (SettingsManager.isCompactModeDisabled()) {
            // The photo is loaded on each bind; when none is found, the theme's default avatar is
            // decoded instead.
            final Bitmap bitmap = DeviceContactsManager.getInstance().loadContactPhoto(getItem(position).getId(), getItem(position).getName());
            cache.avatar.setImageBitmap(bitmap == null ? BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(), ThemeUtils.getDefaultAvatar()) : bitmap);
        }
        cache.name.setText(getItem(position).getName());

        switch (subitemView) {
        case PHONE:
            cache.data.setText(getItem(position).getPhoneNumber());
            break;
        case EMAIL:
            cache.data.setText(getItem(position).getEmail());
            break;
        case ACCOUNT_NAME:
            String accountName = getItem(position).getAccountName();
            if(accountName.equals(SIM_CARD_ACCOUNT_NAME)) {
                accountName = IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.beep_sim_card);
            }
            cache.data.setText(accountName);
            break;
        }

        if(showCheckboxes) {
            // Checked only when the tag is Boolean.TRUE; a null tag or FALSE shows unchecked.
            cache.checked.setChecked(getItem(position).getTag() == Boolean.TRUE);
            cache.checked.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null) return;
                    CheckBox checkBox = (CheckBox) v;
                    getItem(position).setTag(Boolean.valueOf(checkBox.isChecked()));
                }
            });
        }

        // The row click toggles the checkbox even when it is hidden, so the item tag still flips
        // between TRUE and FALSE.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) return;
                CheckBox checkBox = (CheckBox) v.findViewById(androidx.appcompat.R.id.checked);
                checkBox.setChecked(!checkBox.isChecked());
                getItem(position).setTag(Boolean.valueOf(checkBox.isChecked()));
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press after opening the context menu.
                v.showContextMenu();
                return true;
            }
        });

        return convertView;
    }
}
