/*
 * Preference row that draws only its title and, when clicked, opens a screen chosen by its key.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.iap.IAPShopActivity;
import de.evrizo.inappbilling.items.ProductsCode;

public class CustomTextPreference extends Preference {

    public CustomTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public CustomTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CustomTextPreference(Context context) {
		super(context);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// Builds the row in code: a horizontal layout with fixed pixel padding holding one
		// left-aligned 20sp sans-serif title with weight 1.
		LinearLayout layout = new LinearLayout(getContext());
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		p.gravity=Gravity.LEFT;
		p.weight=1.0f;
		layout.setPadding(25, 20, 10, 20);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		
		TextView view = new TextView(getContext());
		view.setText(getTitle());
		
		view.setTextSize(20);
		view.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		view.setGravity(Gravity.LEFT);

		view.setLayoutParams(p);
		layout.addView(view);
		layout.setId(android.R.id.widget_frame);
		return layout;
	}
	@Override
	protected void onClick() {
		
		// Dispatches on the preference key. about opens AboutActivity over the active activity,
		// whatnew starts WhatsNewActivity, and noads opens the purchase screen for NOADS. Every
		// key then reaches the superclass click handling.
		String key = this.getKey();
		
		if (key.equals("about")){
			AboutActivity.show(IMplusApp.getActiveActivity());
		} else if (key.equals("whatnew")){
			Intent i = new Intent(getContext(), WhatsNewActivity.class);
			getContext().startActivity(i);
			
		} else if (key.equals("noads")){
            IAPShopActivity.showBuyItemScreen(IMplusApp.getActiveActivity(), ProductsCode.NOADS);
		}
		
		super.onClick();
	}
}
