/*
 * Shows a grid of smiley images for one transport key and inserts the tapped smiley's text into
 * the chat message box. The fragment is set up either through the four-argument constructor (the
 * tablet dialog path) or through the no-arg constructor, in which case onCreate restores the key,
 * default key and tab tag from saved state or arguments. The adapter and onItemClick both index
 * the same smileys list, so a grid position maps directly onto that list. After a tap, a hosting
 * activity is finished with the tab tag as its result, and a hosting dialog is cancelled.
 */
package de.evrizo.im.newvisual;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.SmileyItem;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.newvisual.components.SafeFragment;
import de.evrizo.im.newvisual.model.SmileExtendedItem;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.SmileysManager;
import de.evrizo.impluslite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * When the framework recreates this fragment it uses the no-arg constructor, so nothing set by the
 * four-argument constructor survives; onCreate rebuilds key, adapter, list and tag from the bundle
 * instead, and mDialog stays null.
 */
@SuppressLint("ValidFragment")
public class SmilesFragment extends SafeFragment implements GestureDetector.OnGestureListener, View.OnTouchListener,
        AdapterView.OnItemClickListener {

    private char key;
    /**
     * Starts empty, so the adapter reports zero items until the constructor or onCreate replaces
     * it with the list for the key.
     */
    private List<SmileyItem> smileys = Collections.synchronizedList(new ArrayList<SmileyItem>());
    /**
     * Computed once, during construction, and used both as the grid column width and as the square
     * size of each image, so a later change to the smiles size setting needs a new fragment.
     */
    private int size = getSmilesWidth();
    private SmileyAdapter adapter;
    private String tag;
    /**
     * Read only by the '$' tab in onItemClick; the char value 0 means unset, which is why
     * onSaveInstanceState skips it.
     */
    private char defaultKey;
    private SafeDialog mDialog;

    private GestureDetector gestureDetector;

    public SmilesFragment(char theKey, String closeTag, Context context, SafeDialog pDialog) {
        super();
        key = theKey;
        smileys = SmileysManager.getSmileyItemsByTransport(theKey);
        tag = closeTag;
        adapter = new SmileyAdapter(key, context);
        mDialog = pDialog;
     }

    public SmilesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over arguments; onSaveInstanceState writes the same three keys, so
        // either bundle restores the same fields.
        Bundle storedData = savedInstanceState;
        if (storedData == null) {
            storedData = getArguments();
        }

        if (storedData != null) {
            if (storedData.containsKey("tr")) {
                key = storedData.getChar("tr");
                adapter = new SmileyAdapter(key, getActivity());
                smileys = SmileysManager.getSmileyItemsByTransport(key);
            }
            if (storedData.containsKey("default_transport_for_smiles")) {
                defaultKey = storedData.getChar("default_transport_for_smiles");
            }
            if (storedData.containsKey("selectedSmileTabTag")) {
                tag = storedData.getString("selectedSmileTabTag");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created only here, so touches arriving before this point fall through onTouch's null
        // check and return false.
        gestureDetector = new GestureDetector(SmilesFragment.this);

        View fragView = getView();
        if (fragView != null) {
            // Both the smileLayout child and the root view get the listener, so touches landing on
            // either reach the detector.
            View smilesView = fragView.findViewById(R.id.smileLayout);
            if (smilesView != null) {
                smilesView.setOnTouchListener(this);
            }
            fragView.setOnTouchListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        if (saveInstanceState != null) {
            saveInstanceState.putChar("tr", key);
            if (defaultKey != 0) {
                saveInstanceState.putChar("default_transport_for_smiles", defaultKey);
            }
            saveInstanceState.putString("selectedSmileTabTag", tag);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ver4_smiles_dialog, container, false);

        GridView grid = v.findViewById(R.id.smileGrid);
        grid.setColumnWidth(size);
        grid.setSelector(R.drawable.white_round_back);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);

        // Phones take the full screen height; tablets take 80% of the shorter side, for example a
        // 1280 by 800 screen gives 640 pixels for both the minimum and the fixed height.
        if (!IMplusApp.isTabletUI()) {
            v.setMinimumHeight(IMplusApp.SCREEN_HEIGHT);
        } else {
            int minHeight = (int) (Math.min(IMplusApp.SCREEN_HEIGHT, IMplusApp.SCREEN_WIDTH) * 0.8);
            v.setMinimumHeight(minHeight);
            v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, minHeight));
        }
        return v;
    }

    // returns current smiles width in pixels
    private int getSmilesWidth() {
        // For example, a smiles size of 32 at a density of 1.5 gives 48 pixels.
        return (int) (IMplusApp.getSmilesSize() * IMplusApp.RESDENSITY);
    }

    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // position comes from the grid, which is backed by the same smileys list through the
        // adapter, so it indexes that list directly.
        final SmileyItem item = smileys.get(position);

        Map<String, String> params = new HashMap<>();
        char trKey = key;
        SmileyItem smileItem = item;
        // in the "all smiles" tab, prefer the default transport's own smiley with the same name
        if (key == '$') {
            List<SmileyItem> smileItemsTransports = SmileysManager.getSmileyItemsByTransport(defaultKey);
            String smileysName = smileItem.getName();
            for (SmileyItem si : smileItemsTransports) {
                if (StringUtils.equals(si.getName(), smileysName)) {
                    smileItem = si;
                    trKey = defaultKey;
                    break;
                }
            }
        }
        params.put("smileKey", smileItem.getName());
        params.put("tr", String.valueOf(key));
        // Spaces on both sides keep the smiley apart from text already in the box.
        String smile = " " + SmileysManager.getString(trKey, smileItem) + " ";
        ChatFragment.getInstance().insertTextIntoMessageBox(smile);
        // Activity path: the result carries the tab tag, so the caller learns which tab the pick
        // came from.
        if (getActivity() != null && !getActivity().isFinishing()) {
            Intent i = new Intent();
            i.putExtra("selectedSmileTabTag", tag);
            getActivity().setResult(Activity.RESULT_OK, i);
            getActivity().finish();
        }
        // Dialog path: the dialog passed in by the constructor is cancelled; on the activity path
        // mDialog is null.
        if (mDialog != null) {
            UIUtils.safeDialogCancel(mDialog);
        }
    }

    /**
     * Every view it returns is built from the outer smileys list and size, so getCount, getItem
     * and getView all stay in step with onItemClick.
     */
    private class SmileyAdapter extends BaseAdapter {
        private char trID;

        private Context context;

        public SmileyAdapter(char trID, Context context) {
            this.trID = trID;
            this.context = context;
        }

        public View getView(int position, View arg1, ViewGroup arg2) {
            // A new ImageView is built for every call and the recycled view is ignored, so the
            // bitmap is loaded and scaled again each time a cell is shown.
            ImageView smiley = new ImageView(context);
            smiley.setImageBitmap(SmileysManager.loadAndScaleSmileyBitmapByResId(smileys.get(position).getResid()));
            smiley.setLayoutParams(new AbsListView.LayoutParams(size, size));
            smiley.setScaleType(ImageView.ScaleType.CENTER);
            // The tag pairs the adapter's transport key with the item, letting other code read
            // both from the view.
            smiley.setTag(new SmileExtendedItem(trID, smileys.get(position)));
            return smiley;
        }

        public final int getCount() {
            return smileys.size();
        }

        public final Object getItem(int position) {
            return smileys.get(position);
        }

        public final long getItemId(int position) {
            return position;
        }
    }

    /**
     * Any error from the detector is logged and swallowed, and false is returned so the event
     * still goes to the view's normal handling.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (gestureDetector != null && event != null) {
            try {
                return gestureDetector.onTouchEvent(event);
            } catch (Throwable ex) {
                Logger.w("SmilesFragment gestureDetector.onTouch() error, ignoring it: " + ex);
            }
        }

        return false;
    }

    /**
     * Every gesture callback below returns false or does nothing, so the detector never marks a
     * touch as consumed.
     */
    public boolean onDown(MotionEvent e) {
        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
}
