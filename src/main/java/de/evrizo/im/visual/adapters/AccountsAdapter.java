/*
 * Binds AccountRow items to list rows and keeps each row's views in a holder stored in the row's
 * tag. getView first finds or builds the holder. It then stops any animation left over from a
 * recycled row and returns early for a null item. Otherwise it draws either the add-account entry
 * or an account row. An account row's text colour and background follow its disabled flag and
 * state, and its icon rotates while connecting if the constructor flag allows it.
 */
package de.evrizo.im.visual.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.model.AccountRow;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.impluslite.R;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Rows of the accounts list: transport icon by state and the account name. A row with transport
 * '\0' is the "add new account" entry of the phone layout.
 */
public class AccountsAdapter extends ArrayAdapter<AccountRow> {

	private final LayoutInflater inflater;

	/**
	 * Rows of accounts that are connecting show a rotating icon instead of the transport icon.
	 */
	private final boolean showConnectingAnimation;

	public AccountsAdapter(Activity activity, List<AccountRow> rows, boolean showConnectingAnimation) {
		// The resource id 0 is never inflated, because getView is overridden and inflates its own
		// layout.
		super(activity, 0, rows);
		this.inflater = ThemeUtils.getInflater(activity);
		this.showConnectingAnimation = showConnectingAnimation;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AccountViewHolder holder;
		// A recycled view whose tag is not this holder is inflated anew rather than cast, so the
		// cast below cannot fail.
		if (convertView == null || !(convertView.getTag() instanceof AccountViewHolder)) {
			convertView = inflater.inflate(R.layout.device_account_list_item, parent, false);
			holder = new AccountViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.device_account_icon_item);
			holder.name = (TextView) convertView.findViewById(R.id.device_account_login_item);
			convertView.setTag(holder);
		} else {
			holder = (AccountViewHolder) convertView.getTag();
		}

		AccountRow row = getItem(position);
		// This runs before every bind, including the early returns, so a reused row that showed
		// the rotating icon stops spinning.
		holder.icon.clearAnimation();
		if (row == null) {
			return convertView;
		}

		if (row.getTr() == '\0') {
			holder.icon.setImageResource(android.R.drawable.ic_menu_add);
			holder.name.setText(de.evrizo.R.string.add_new_account_btn);
			holder.name.setTextColor(getContext().getResources().getColorStateList(ThemeUtils.getAccountListSelectorActive()));
			// The background is reset so that a recycled disabled row does not pass its background
			// on to this entry.
			convertView.setBackgroundResource(0);
			return convertView;
		}

		// The login follows the account name when they differ, e.g. "Work (alice@example.org)".
		String text = row.getText();
		// More cases: empty text with login "bob" gives "bob"; text "bob" with login "bob" gives
		// "bob"; text "Work" with an empty login gives "Work".
		if (StringUtils.isEmpty(text)) {
			text = row.getLogin();
		} else if (StringUtils.isNotEmpty(row.getLogin()) && !StringUtils.equals(text, row.getLogin())) {
			text = text + " (" + row.getLogin() + ")";
		}
		holder.name.setText(text);

		if (row.isDisable()) {
			holder.name.setTextColor(getContext().getResources().getColorStateList(ThemeUtils.getAccountListSelectorDisabled()));
			convertView.setBackgroundResource(ThemeUtils.getAccountDisabledBackground());
		} else {
			// Only state 1 gets the active selector; every other state, connecting included, gets
			// the unactive one.
			holder.name.setTextColor(getContext().getResources().getColorStateList(row.getState() == 1
					? ThemeUtils.getAccountListSelectorActive() : ThemeUtils.getAccountListSelectorUnactive()));
			convertView.setBackgroundResource(0);
		}

		// State 1 is connected, 0 disconnected; any other state is a connection in progress.
		if (showConnectingAnimation && !row.isDisable() && row.getState() != 0 && row.getState() != 1) {
			// The animation is loaded fresh on each bind, from the application context.
			Animation animation = AnimationUtils.loadAnimation(IMplusApp.getInstance().getApplicationContext(), R.anim.ver4_rotate_icon);
			holder.icon.setImageResource(R.drawable.connecting);
			holder.icon.startAnimation(animation);
		} else {
			holder.icon.setImageResource(row.getStatusIcon());
		}
		return convertView;
	}

	private static class AccountViewHolder {
		ImageView icon;
		TextView name;
	}
}
