/*
 * Shows one purchasable product's icon, title, two text lines and a themed buy button. The product
 * comes either from a parcel in the arguments when the view is created, or from a host calling
 * displayItemDetails directly. The buy button hands the item to the billing processor, choosing
 * the subscription flow or the one-time product flow. It is hidden once the item is already
 * purchased.
 */
package de.evrizo.im.newvisual.iap;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.evrizo.BuildConfig;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.impluslite.R;
import de.evrizo.inappbilling.items.PurchaseItem;

public class IAPShopItemFragment extends Fragment {
	
	private ImageView mItemIcon;
	private Button mGetFreeButton, mBuyButton;
	private TextView mItemTitle;

	private TextView mItemText1, mItemText2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View ret = inflater.inflate(R.layout.ver6_iap_shop_item_layout, container, false);

        mItemIcon = (ImageView) ret.findViewById(R.id.iapicon);
        mItemTitle = (TextView) ret.findViewById(R.id.iaptitle);

        mItemText1 = (TextView) ret.findViewById(R.id.iap_item_text1);
        mItemText2 = (TextView) ret.findViewById(R.id.iap_item_text2);

        mBuyButton = (Button) ret.findViewById(R.id.iap_buy_item);
        mGetFreeButton = (Button) ret.findViewById(R.id.iap_get_free);

        // In the single-pane case the arguments are the launching intent's extras; without a
        // "product" entry the views keep their layout defaults until displayItemDetails is called.
        Bundle args = getArguments();
        if (args != null) {
            PurchaseItem prod = args.getParcelable("product");
            if (prod != null) {
                displayItemDetails(prod);
            }
        }

        return ret;
    }

    /**
     * Works only after onCreateView has run, since it writes to the view fields set there; calling
     * it again replaces the previous item's texts and click handler.
     */
    public void displayItemDetails(final PurchaseItem item) {
        mBuyButton.setVisibility(View.VISIBLE);
        mGetFreeButton.setVisibility(View.VISIBLE);

        mItemIcon.setImageResource(item.getImageResource(ThemeUtils.getTheme()));
        mItemTitle.setText(item.getTitleResource());

        mItemText1.setText(item.getTextResource1());
        mItemText2.setText(item.getTextResource2());

        mBuyButton.setBackgroundResource(item.getButtonResource(ThemeUtils.getTheme()));
        // set the buy button to start the purchase of the item
        mBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the billing flag is off, a click has no effect.
                if (BuildConfig.useBeep) {     // Beep specific action
                    if (item.isSubscription()) {
                        IMplusApp.getInstance()
                                .getBillingProcessor()
                                .onBuySubscriptionButtonClicked(
                                        IAPShopItemFragment.this.getActivity(),
                                        item);
                    } else {
                        IMplusApp.getInstance()
                                .getBillingProcessor()
                                .onBuyProductButtonClicked(
                                        IAPShopItemFragment.this.getActivity(),
                                        item);
                    }
                }
            }
        });

        // The free button ends up hidden in every case, overriding the visible state set at the
        // top; for a purchased item the buy button is hidden as well.
        mGetFreeButton.setVisibility(View.GONE);
        if (item.isPurchased()) {
            mBuyButton.setVisibility(View.GONE);
            mGetFreeButton.setVisibility(View.GONE);
        }

    }
	
}
