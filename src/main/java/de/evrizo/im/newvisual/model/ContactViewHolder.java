package de.evrizo.im.newvisual.model;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of a contact row in the search list, kept in the row's tag so a recycled row skips
 * findViewById.
 */
public class ContactViewHolder {
	public ImageView avatar;
	public ImageView trIcon;
	public TextView nickView;
	public TextView statusView;
}
