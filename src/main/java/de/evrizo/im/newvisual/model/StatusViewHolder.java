package de.evrizo.im.newvisual.model;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of a status row (StatusAdapter), kept in the row's tag.
 */
public class StatusViewHolder {
	public ImageView icon;
	public ImageView checkboxIcon;
	public TextView statusView;
}
