/*
 * A RelativeLayout holding a right icon, a left avatar image, a text view and a delete button. Its
 * setters forward text, drawables and a click listener to those children. getMaxWidth derives a
 * text width from the display width minus the right icon, the avatar size and a fixed margin.
 */
package de.evrizo.im.newvisual.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.evrizo.im.util.avatars.AvatarManager;

public class SimpleIconifiedTextView extends RelativeLayout {

	private ImageView rightIcon;
	private AvatarImageView leftIcon;
	private TextView textV;
    private Context context;
    ImageView delBut;

    public void setText(String text) {
        textV.setText(text);
    }

    public int getMaxWidth() {
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // For example, with a display width of 720, a right icon 40 wide and an AVATAR_W_H of 48,
        // the result is (720-40-48-50)*2 = 1164, twice the width left on one line.
        int maxWidth = window.getDefaultDisplay().getWidth() - rightIcon.getDrawable().getIntrinsicWidth();
        return (maxWidth-AvatarManager.AVATAR_W_H-50)*2;
    }

	public CharSequence getText() {
		return textV.getText();
	}

	public void setRightIcon(Drawable icon) {
		rightIcon.setImageDrawable(icon);
	}

	public void setLeftIcon(Drawable icon) {
		leftIcon.setImageDrawable(icon);
	}

    public void setDelButtonOnClickListener(View.OnClickListener listener) {
        // Does nothing when there is no delete button.
        if (delBut != null) {
            delBut.setOnClickListener(listener);
        }
    }

    protected SimpleIconifiedTextView() {
        // Passes a null Context to RelativeLayout.
        super(null);
    }

	public static class AvatarImageView extends ImageView {

		@Override
		public void setPadding(int left, int top, int right, int bottom) {
			// Ignores the requested padding and always applies 2 pixels on every side.
			super.setPadding(2, 2, 2, 2);
		}

		protected AvatarImageView() {
			super(null);
		}

	}

}
