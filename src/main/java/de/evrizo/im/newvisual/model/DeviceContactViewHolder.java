package de.evrizo.im.newvisual.model;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of a device contact row (DeviceContactAdapter), kept in the row's tag.
 */
public class DeviceContactViewHolder {
	public ImageView avatar;
	public TextView name;
	public TextView data;
	public CheckBox checked;
}
