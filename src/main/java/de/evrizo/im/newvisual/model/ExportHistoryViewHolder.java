package de.evrizo.im.newvisual.model;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of a chat row in the export history list (ExportContactHistoryAdapter), kept in the
 * row's tag.
 */
public class ExportHistoryViewHolder {
	public ImageView avatar;
	public TextView name;
	public CheckBox checked;
}
