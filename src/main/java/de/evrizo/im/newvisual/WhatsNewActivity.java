/*
 * Shows the what's-new screen for the version from SettingsManager: a title, a list of feature
 * lines built in code, a close button and a button that opens the changelog page. Each FeatureView
 * produces its own row view, and addNewFeatureToView appends the rows to the features container in
 * list order. onDestroy resets MainActivity's what's-new flag.
 */
package de.evrizo.im.newvisual;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.impluslite.R;

import java.util.ArrayList;

/**
 * The activity class allows to display what new features the new version of IMplus brought
 */
public class WhatsNewActivity extends IMplusActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.onActivityCreateSetTheme(this);

        setContentView(R.layout.ver4_whats_new_layout);
        TextView TitleTV = (TextView) findViewById(R.id.whats_new_title);
        // The version string fills the placeholder in the title resource.
        TitleTV.setText(getString(de.evrizo.R.string.whats_new_title, SettingsManager.getWhatsNewVersion()));
        LinearLayout featuresView = (LinearLayout) findViewById(R.id.whats_new_main_features);
        ArrayList<FeatureView> features = generateFeaturesViews();
        addNewFeatureToView(featuresView, features);
        findViewById(R.id.close_whats_new).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View arg0) {
                finish();
            }
        });
        findViewById(R.id.whats_new_more_apps_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View arg0) {
                openURL("http://www.vendor.example/android/changelog.php", WhatsNewActivity.this);
            }
        });
    }

    /**
     * The order here is the order the rows appear on screen; each entry holds only a string
     * resource id.
     */
    private ArrayList<FeatureView> generateFeaturesViews () {
        ArrayList<FeatureView> features = new ArrayList<>();
        features.add(new FeatureText(de.evrizo.R.string.whats_new_feature_telegram_and_other));
        features.add(new FeatureText(de.evrizo.R.string.whats_new_feature_adblock));
        features.add(new FeatureText(de.evrizo.R.string.whats_new_feature_custom_tabs));
        return features;
    }

    private void addNewFeatureToView (LinearLayout featuresView, ArrayList<FeatureView> features) {
        for (int i = 0; i < features.size(); ++i) {
            FeatureView feature = features.get(i);
            // getView builds new views on each call, so every row added is a fresh view with no
            // other parent.
            featuresView.addView(feature.getView());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resetting here rather than in the close handler also covers leaving by the back key.
        MainActivity.setWhatsNewShown(false);
    }

    /**
     * One row of the feature list; implementations create the row's view on demand.
     */
    public interface FeatureView
    {
        View getView ();
    }

    /**
     * An inner, non-static class because its views need WhatsNewActivity.this as their context.
     */
    public class FeatureText implements FeatureView
    {
        private int textid;

        public FeatureText(int id) {
            super();
            textid = id;
        }

        @Override
        public View getView () {
            LinearLayout holder = new LinearLayout(WhatsNewActivity.this);
            holder.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                             LinearLayout.LayoutParams.WRAP_CONTENT);
            // Bottom gap of 10 scaled by RESDENSITY; for example, RESDENSITY 2.0 gives 20 px and
            // 1.5 gives 15 px.
            params.bottomMargin = (int) (10 * IMplusApp.RESDENSITY);
            holder.setLayoutParams(params);
            TextView pointer = new TextView(WhatsNewActivity.this);
            // Each row is the theme's pointer glyph followed by the feature text, side by side.
            pointer.setText(ThemeUtils.getPointer());
            holder.addView(pointer);
            TextView text = new TextView(WhatsNewActivity.this);
            text.setText(textid);
            text.setTextColor(ThemeUtils.getWhatsNewTextColor());
            holder.addView(text);
            return holder;
        }
    }
}
