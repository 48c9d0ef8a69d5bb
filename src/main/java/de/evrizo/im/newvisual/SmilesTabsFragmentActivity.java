/*
 * Hosts the smiley picker as tabs: smileys of one transport, all smileys, and rage faces when the
 * setting allows. On phones it runs as this activity, started for a result; on tablets
 * SmilesTabsDialog builds the same tabs inside a dialog. Both paths add tabs to a TabHost whose
 * tab contents are empty dummy views, while the real pages live in a ViewPager; a tab manager
 * adapter listens to both and keeps tab and page in step. TabManager creates fragments lazily from
 * a class and argument bundle through the fragment manager, whereas DialogTabManager receives
 * ready fragment instances and inflates their views itself.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.impluslite.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SmilesTabsFragmentActivity extends BaseFragmentActivity {

    /**
     * Tags for positions 0 to 2; these strings are what the selectedSmileTabTag and
     * currentSmileTabTag bundle values carry.
     */
    public static String TRANSPORT_SMILES_TAB_TAG = UIUtils.getFragmentTag(0);
    public static String ALL_SMILES_TAB_TAG = UIUtils.getFragmentTag(1);
    public static String RAGE_FACES_TAB_TAG = UIUtils.getFragmentTag(2);

    private TabHost mTabHost;
    private TabManager mTabsManager;
    private char trID;

    /**
     * Does nothing for a null activity or one that is not a FragmentActivity; on phones the
     * activity is started with request code 14, so the result set by SmilesFragment arrives under
     * that code.
     */
    public static void show(Activity activity, Bundle arguments) {
        if (activity == null || !(activity instanceof FragmentActivity)) {
            return;
        }

        if (IMplusApp.isTabletUI()) {
            SmilesTabsDialog smilesDialog = new SmilesTabsDialog(arguments, (FragmentActivity) activity);
            smilesDialog.show();
        } else {
            Intent intent = new Intent(activity.getApplicationContext(), SmilesTabsFragmentActivity.class);
            intent.putExtras(arguments);
            activity.startActivityForResult(intent, 14);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is set, so this has to precede
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ThemeUtils.onActivityCreateSetTheme(this);

        setContentView(R.layout.smiles_fragment_tabs_layout);
        mTabHost = findViewById(android.R.id.tabhost);
        // A TabHost found by id needs setup() before any tab can be added.
        mTabHost.setup();
        ViewPager mViewPager = findViewById(R.id.smilepager);
        mTabsManager = new TabManager(this, mTabHost, mViewPager);

        // Saved state first, then intent extras, then an empty bundle, so storedData is never null
        // after this block.
        Bundle storedData = savedInstanceState;
        if (storedData == null) {
            storedData = getIntent().getExtras();
            if (storedData == null) {
                storedData = new Bundle();
            }
        }

        // '?' is the transport key used when no "tr" value was passed in.
        trID = '?';
        if (storedData.containsKey("tr")) {
            trID = storedData.getChar("tr");
        }

        Bundle transportSmilesArgs = new Bundle();
        Bundle rageFacesArgs = new Bundle();
        Bundle allSmilesArgs = new Bundle();
        transportSmilesArgs.putChar("tr", trID);
        transportSmilesArgs.putString("selectedSmileTabTag", TRANSPORT_SMILES_TAB_TAG);
        // The all-smiles tab uses key '$' and carries the real transport as default, which lets
        // SmilesFragment.onItemClick swap a picked smiley for that transport's own one with the
        // same name.
        allSmilesArgs.putChar("tr", '$');
        allSmilesArgs.putChar("default_transport_for_smiles", trID);
        allSmilesArgs.putString("selectedSmileTabTag", ALL_SMILES_TAB_TAG);
        rageFacesArgs.putChar("tr", '#');

        if (SettingsManager.isRageFacesEnabled()) {
            rageFacesArgs.putString("selectedSmileTabTag", RAGE_FACES_TAB_TAG);
        }

        // Tabs are added in this order, so positions 0, 1 and 2 match the transport, all and rage
        // tags in both TabHost and ViewPager.
        addTab(TRANSPORT_SMILES_TAB_TAG, TransportManager.getTransportName(trID), transportSmilesArgs, SmilesFragment.class);
        addTab(ALL_SMILES_TAB_TAG, getResources().getString(de.evrizo.R.string.all_smiles), allSmilesArgs, SmilesFragment.class);
        if (SettingsManager.isRageFacesEnabled()) {
            addTab(RAGE_FACES_TAB_TAG, getResources().getString(de.evrizo.R.string.rage_faces), rageFacesArgs, RageFacesFragment.class);
        }

        // Only the first tab gets the 50 pixel minimum height.
        mTabHost.getTabWidget().getChildTabViewAt(0).setMinimumHeight(50);

        if (storedData != null) {
            // A missing or empty tag leaves the TabHost on the tab it selected when the first tab
            // was added.
            String curr_tag = storedData.getString("currentSmileTabTag");
            if (StringUtils.isNotEmpty(curr_tag)) {
                mTabHost.setCurrentTabByTag(curr_tag);
            }
        } else {
            mTabHost.setCurrentTabByTag(TRANSPORT_SMILES_TAB_TAG);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs after the window is attached, once the tab views exist and the display width can be
        // read.
        resizeTabs();
    }

    private void resizeTabs() {
        // Applies only on the platform levels selected by this check; each tab title is set to a
        // third of the display width, for example 240 pixels on a 720 pixel wide display, whatever
        // the tab count.
        if (!Utils.isGreaterHoneyComb() || Utils.isHoneyComb()) {
            if (mTabsManager != null && mTabHost != null) {
                int tabWidth = getWindowManager().getDefaultDisplay().getWidth() / 3;
                for (int i = 0; i < mTabsManager.getSize(); i++) {
                    View tab = mTabHost.getTabWidget().getChildTabViewAt(i);
                    if (tab != null) {
                        View indicator = tab.findViewById(android.R.id.title);
                        if (indicator instanceof TextView) {
                            TextView textVw = (TextView) indicator;
                            textVw.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                            textVw.setSingleLine(true);
                            indicator.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
                            indicator.getLayoutParams().width = tabWidth;
                            textVw.setTextColor(ThemeUtils.getHoneyCombTabTextColor());
                        }
                    }
                }
            }
        }
    }

    /**
     * Wraps the title in a tab view and hands the spec, page class and arguments to the manager,
     * which adds both the tab and the pager page.
     */
    private void addTab(String tabTag, String tabTitle, Bundle args, Class<?> page) {
        View indicator = createTabView(tabTitle);
        TabHost.TabSpec smilesTabSpec = mTabHost.newTabSpec(tabTag);
        smilesTabSpec.setIndicator(indicator);
        mTabsManager.addTab(smilesTabSpec, page, args);
    }

    private View createTabView(String tabTitle) {
        View iView = ThemeUtils.getInflater(this).inflate(R.layout.ver6_smile_tab_item, null);
        TextView tv = iView.findViewById(R.id.tab_title);
        tv.setText(tabTitle);
        return iView;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the current tag and transport lets onCreate restore the same transport and
        // selected tab after recreation.
        if (outState != null && mTabHost != null) {
            outState.putString("currentSmileTabTag", mTabHost.getCurrentTabTag());
            outState.putChar("tr", trID);
        }
    }


    /**
     * Unlike the activity, this path passes ready fragment instances, whose views come from a
     * direct onCreateView call, so their state is what the four-argument constructor set; the
     * all-smiles arguments carry no default transport here.
     */
    public static class SmilesTabsDialog extends SafeDialog {
        private TabHost mTabHost;
        private DialogTabManager mTabsManager;
        private char trID;
        private Bundle bundle;
        private Context context;

        public SmilesTabsDialog(Bundle pBundle, FragmentActivity pActivity) {
            super(pActivity, ThemeUtils.getDialogStyle(), "Smiles dialog");
            bundle = pBundle;
            context = pActivity;
            setContentView(ThemeUtils.getInflater(pActivity).inflate(R.layout.smiles_fragment_tabs_layout, null));
            mTabHost = findViewById(android.R.id.tabhost);
            mTabHost.setup();
            ViewPager mViewPager = findViewById(R.id.smilepager);
            mTabsManager = new DialogTabManager(mTabHost, mViewPager, pActivity);

            trID = '?';
            // bundle is read without a null check, so callers must pass a non-null bundle.
            if (bundle.containsKey("tr")) {
                trID = bundle.getChar("tr");
            }

            Bundle transportSmilesArgs = new Bundle();
            Bundle rageFacesArgs = new Bundle();
            Bundle allSmilesArgs = new Bundle();
            transportSmilesArgs.putChar("tr", trID);
            transportSmilesArgs.putString("selectedSmileTabTag", TRANSPORT_SMILES_TAB_TAG);
            allSmilesArgs.putChar("tr", '$');
            allSmilesArgs.putString("selectedSmileTabTag", ALL_SMILES_TAB_TAG);
            rageFacesArgs.putChar("tr", '#');

            if (SettingsManager.isRageFacesEnabled()) {
                rageFacesArgs.putString("selectedSmileTabTag", RAGE_FACES_TAB_TAG);
            }

            // The dialog itself is passed to each fragment so a picked item can cancel it.
            addTab(TRANSPORT_SMILES_TAB_TAG, TransportManager.getTransportName(trID), transportSmilesArgs,
                    new SmilesFragment(trID, TRANSPORT_SMILES_TAB_TAG, pActivity, this));
            addTab(ALL_SMILES_TAB_TAG, pActivity.getResources().getString(de.evrizo.R.string.all_smiles),
                    allSmilesArgs, new SmilesFragment('$', ALL_SMILES_TAB_TAG, pActivity, this));
            if (SettingsManager.isRageFacesEnabled()) {
                addTab(RAGE_FACES_TAB_TAG, pActivity.getResources().getString(de.evrizo.R.string.rage_faces),
                        rageFacesArgs, new RageFacesFragment('#', RAGE_FACES_TAB_TAG, this));
            }

            mTabHost.getTabWidget().getChildTabViewAt(0).setMinimumHeight(50);

            if (bundle != null) {
                String curr_tag = bundle.getString("currentSmileTabTag");
                if (StringUtils.isNotEmpty(curr_tag)) {
                    mTabHost.setCurrentTabByTag(curr_tag);
                }
            } else {
                mTabHost.setCurrentTabByTag(TRANSPORT_SMILES_TAB_TAG);
            }
        }

        private void addTab(String tabTag, String tabTitle, Bundle args, Fragment fragment) {
            View indicator = createTabView(tabTitle);
            TabHost.TabSpec smilesTabSpec = mTabHost.newTabSpec(tabTag);
            smilesTabSpec.setIndicator(indicator);
            mTabsManager.addTab(smilesTabSpec, args, fragment);
        }

        private View createTabView(String tabTitle) {
            View iView = ThemeUtils.getInflater(context).inflate(R.layout.ver6_smile_tab_item, null);
            TextView tv = iView.findViewById(R.id.tab_title);
            tv.setText(tabTitle);
            return iView;
        }
    }

    /**
     * Connects a ViewPager with its TabHost: each tab gets an empty dummy content view from DummyTabFactory,
     * and tab changes and page changes are kept in sync.
     */
    public static class TabManager extends FragmentPagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
        private final FragmentActivity mActivity;
        private final TabHost mTabHost;
        private final ViewPager mViewPager;
        /**
         * mTabs maps a tag to its page data, while mTagIndex keeps tags in add order and turns a
         * page position into a tag; because tabs and pages are appended together, a TabHost index
         * equals a pager position.
         */
        private final HashMap<String, TabInfo> mTabs = new HashMap<>();
        private final List<String> mTagIndex = new ArrayList<>();

        public TabManager(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
            super(activity.getSupportFragmentManager());
            mActivity = activity;
            mTabHost = tabHost;
            mViewPager = pager;
            // Registered as adapter and listener before any tab exists; each addTab then calls
            // notifyDataSetChanged so the pager sees the new count.
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
            mTabHost.setOnTabChangedListener(this);
        }

        public void addTab(TabHost.TabSpec tabSpec, Class<?> clazz, Bundle args) {
            // The TabHost needs content for each tab, but pages are shown by the ViewPager, so
            // each tab gets an empty placeholder.
            tabSpec.setContent(new DummyTabFactory(mActivity));
            TabInfo info = new TabInfo(clazz, args);
            String tag = tabSpec.getTag();
            mTabs.put(tag, info);
            mTabHost.addTab(tabSpec);
            mTagIndex.add(tag);
            notifyDataSetChanged();
        }

        @Override
        public void onTabChanged(String tag) {
            // Tab changes are ignored while the activity is finishing, so the pager is not moved
            // during teardown.
            if (mActivity == null || mActivity.isFinishing()) {
                return;
            }
            int position = mTabHost.getCurrentTab();
            mViewPager.setCurrentItem(position);
        }

        public int getSize() {
            return mTabs != null ? mTabs.size() : 0;
        }

        @Override
        public Fragment getItem(int position) {
            // Fragments are created on first request and cached in TabInfo; Fragment.instantiate
            // goes through the no-arg constructor and attaches args as arguments, which is where
            // SmilesFragment.onCreate reads the tab's key and tag.
            String tag = mTagIndex.get(position);
            TabInfo info = mTabs.get(tag);
            Fragment fragment = info.fragment;
            if (fragment != null) {
                return fragment;
            } else {
                fragment = Fragment.instantiate(mActivity, info.clazz.getName(), info.args);
                info.fragment = fragment;
                return fragment;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            TabWidget widget = mTabHost.getTabWidget();
            // Descendant focus is blocked while the tab is switched, so selecting the tab does not
            // pull focus into the tab widget; the previous setting is restored right after.
            int oldFocusability = widget.getDescendantFocusability();
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            mTabHost.setCurrentTab(position);
            widget.setDescendantFocusability(oldFocusability);
        }

        @Override
        public int getCount() {
            return getSize();
        }
    }

    /**
     * A plain PagerAdapter whose pages are the views of fragments it is given, with no fragment
     * manager involved; besides syncing tab and page, selecting a page records the chosen tab tag.
     */
    public static class DialogTabManager extends PagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
        private final Context mContext;
        private final TabHost mTabHost;
        private final ViewPager mViewPager;
        private final HashMap<String, TabInfo> mTabs = new HashMap<>();
        private final List<String> mTagIndex = new ArrayList<>();

        public DialogTabManager(TabHost tabHost, ViewPager pager, Context context) {
            mTabHost = tabHost;
            mViewPager = pager;
            mContext = context;

            mViewPager.setAdapter(this);
            // A limit of 2 keeps pages up to two positions from the current one created, which
            // covers all three tabs from any position.
            mViewPager.setOffscreenPageLimit(2);
            mViewPager.setOnPageChangeListener(this);
            mTabHost.setOnTabChangedListener(this);
        }

        public void addTab(TabHost.TabSpec tabSpec, Bundle args, Fragment fragment) {
            tabSpec.setContent(new DummyTabFactory(mContext));
            // No class is stored because the fragment instance is supplied and used as is.
            TabInfo info = new TabInfo(null, args);
            info.fragment = fragment;
            String tag = tabSpec.getTag();
            mTabs.put(tag, info);
            mTabHost.addTab(tabSpec);
            mTagIndex.add(tag);
            notifyDataSetChanged();
        }

        @Override
        public void onTabChanged(String tag) {
            int position = mTabHost.getCurrentTab();
            mViewPager.setCurrentItem(position);
        }

        public int getSize() {
            return mTabs != null ? mTabs.size() : 0;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            TabWidget widget = mTabHost.getTabWidget();
            int oldFocusability = widget.getDescendantFocusability();
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            mTabHost.setCurrentTab(position);
            widget.setDescendantFocusability(oldFocusability);

            // After syncing the tab, the page's selectedSmileTabTag is pushed to ChatFragment and
            // settings and the smile button image is refreshed; a tab without that key leaves them
            // unchanged.
            String tag = mTagIndex.get(position);
            TabInfo tagInfo = mTabs.get(tag);
            Bundle args = tagInfo.args;
            if (args.containsKey("selectedSmileTabTag")) {
                String selectedTag = args.getString("selectedSmileTabTag");
                ChatFragment.getInstance().setCurrentTabTag(selectedTag);
                SettingsManager.setSelectedSmileTabTag(selectedTag);
                ChatFragment.getInstance().updateSmileButtonImage();
            }
        }

        @Override
        public int getCount() {
            return getSize();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The page object is the view itself, as returned by instantiateItem.
            return (view.equals(o));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            String tag = mTagIndex.get(position);
            TabInfo info = mTabs.get(tag);
            Fragment fragment = info.fragment;
            // The fragment's onCreateView is called directly with a themed inflater and null
            // container and state, and the view is inserted at index 0 of the pager.
            View v = fragment.onCreateView(ThemeUtils.getInflater(mContext), null, null);
            container.addView(v, 0);
            return v;
        }

        /**
         * Empty, so page views are never removed from the container.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
        }
    }

    /**
     * Supplies the placeholder tab contents: a zero-size View, or null once the weakly held
     * context has been collected.
     */
    public static class DummyTabFactory implements TabHost.TabContentFactory {
        private final WeakReference<Context> mContext;

        public DummyTabFactory(Context context) {
            mContext = new WeakReference<>(context);
        }

        @Override
        public View createTabContent(String tag) {
            Context context = mContext.get();
            if (context != null) {
                View v = new View(context);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            } else {
                return null;
            }
        }
    }

    /**
     * Holds one tab's page data: clazz is used by TabManager to build the fragment, fragment is
     * either cached there or supplied by DialogTabManager, and args are read by
     * DialogTabManager.onPageSelected.
     */
    public static final class TabInfo {
        private Fragment fragment;
        private final Class<?> clazz;
        private final Bundle args;

        TabInfo(Class<?> clazz, Bundle args) {
            this.clazz = clazz;
            this.args = args;
        }
    }
}
