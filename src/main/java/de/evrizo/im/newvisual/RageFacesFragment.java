/*
 * Shows the rage-face smileys of one transport key in a grid. Tapping an item inserts its text,
 * with a space on each side, into the chat message box through ChatFragment. It then finishes the
 * host activity with the selected tab tag as its result, and cancels the owning dialog if there is
 * one. The transport key and tab tag survive recreation through the saved-state bundle or the
 * fragment arguments under "tr" and "selectedSmileTabTag", but the dialog reference does not.
 * Touches go to a GestureDetector, and all of its callbacks decline the events.
 */
package de.evrizo.im.newvisual;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.SmileyItem;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.newvisual.components.SafeFragment;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.SmileysManager;
import de.evrizo.impluslite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class RageFacesFragment
	extends SafeFragment
	implements GestureDetector.OnGestureListener, View.OnTouchListener, AdapterView.OnItemClickListener {
	
	/**
	 * The column width is 120 scaled by the screen density, computed once when the class loads.
	 */
	private static final int WIDTH = (int)(120 * IMplusApp.RESDENSITY);
	
	private char key;
	private String tag;
	/**
	 * This starts as an empty list and is replaced by SmileysManager's list whenever a transport
	 * key is known.
	 */
	private List<SmileyItem> smileys = Collections.synchronizedList(new ArrayList<SmileyItem>());
	private RageFaceAdapter adapter;
	
	/**
	 * check this var before dismiss the dialog in onItemClick
	 */
	private SafeDialog mDialog;
	private GestureDetector gestureDetector;

	/**
	 * When this no-argument constructor is used, key and tag come only from the bundle in
	 * onCreate, and adapter stays null unless "tr" is present.
	 */
	public RageFacesFragment() {
		super();
	}
	
	/**
	 * The dialog is held only by this instance; a fragment rebuilt through the no-argument
	 * constructor has a null mDialog.
	 */
	public RageFacesFragment(char key, String tag, SafeDialog dialog) {
		this.key = key;
		this.smileys = SmileysManager.getSmileyItemsByTransport(key);
		this.tag = tag;
		this.adapter = new RageFaceAdapter();
		this.mDialog = dialog;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        // Saved state takes priority, and the arguments are used only when there is none, as on
        // first creation.
        if (savedInstanceState == null) {
        	savedInstanceState = getArguments();
        }
        
        if (savedInstanceState != null) {
        	if (savedInstanceState.containsKey("tr")) {
        		key = savedInstanceState.getChar("tr");
                // The adapter reads the outer smileys field on every call, so it sees the list
                // assigned on the next line.
                adapter = new RageFaceAdapter();
                smileys = SmileysManager.getSmileyItemsByTransport(key);
        	}
            if (savedInstanceState.containsKey("selectedSmileTabTag")) {
            	tag = savedInstanceState.getString("selectedSmileTabTag");
            }
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// The same listener goes on both the smiley layout and the root view, so touches on either
    	// reach the detector.
    	gestureDetector = new GestureDetector(this);
    	View rageFaceView = getView();
    	if (rageFaceView != null) {
    		View layout = rageFaceView.findViewById(R.id.smileLayout);
        	if (layout != null) {
        		layout.setOnTouchListener(this);
        	}
    		rageFaceView.setOnTouchListener(this);
    	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	if (outState != null) {
	        outState.putChar("tr", key);
	        outState.putString("selectedSmileTabTag", tag);
    	}
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rageFacesView = inflater.inflate(R.layout.ver6_rage_faces_layout, container, false);
		
		// Five dip of spacing is used both between columns and between rows.
		int hPadding = Utils.getValueInDIP(5);
    	int vPadding = Utils.getValueInDIP(5);
    	
    	// smileGrid
		GridView smileGrid = (GridView) rageFacesView.findViewById(R.id.smileGrid);
		smileGrid.setColumnWidth(WIDTH);
		smileGrid.setHorizontalSpacing(hPadding);
		smileGrid.setVerticalSpacing(vPadding);
		smileGrid.setAdapter(adapter);
		smileGrid.setOnItemClickListener(this);
		
		// On a phone the minimum height is the full screen height. On a tablet it is 80% of the
		// shorter side, e.g. on 1280x800 min(1280, 800) * 0.80 = 640.
		if (!IMplusApp.isTabletUI()){
			rageFacesView.setMinimumHeight(IMplusApp.SCREEN_HEIGHT);
		} else {
			//occupy 80% of screen for tablet UI
			int dialogHeight = (int) (Math.min(IMplusApp.SCREEN_HEIGHT, IMplusApp.SCREEN_WIDTH) * 0.80);
			rageFacesView.setMinimumHeight(dialogHeight);
			rageFacesView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dialogHeight));
		}
		
		return rageFacesView;
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The position indexes the same list the adapter displays, so it matches the tapped cell.
		SmileyItem smileyItem = smileys.get(position);
		Map<String, Object> eventData = new HashMap<String, Object>();
		eventData.put("rageName", smileyItem.getName());
		eventData.put("rageValue", smileyItem.getValue());
		
		// The text for the smiley comes from SmileysManager for this transport key, with a space
		// added on each side.
		String rageData = " " + SmileysManager.getString(key, smileyItem) + " ";
		ChatFragment chatFragment = ChatFragment.getInstance();
		chatFragment.insertTextIntoMessageBox(rageData);
		
		// Finishing the activity and cancelling the dialog are separate checks, so both run when
		// both an activity and a dialog are present.
		if (getActivity() != null && !getActivity().isFinishing()) {
			Intent intent = new Intent();
			intent.putExtra("selectedSmileTabTag", tag);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}
		
		if (mDialog != null) {
			UIUtils.safeDialogCancel(mDialog);
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// errors thrown by the gesture detector are logged and ignored
		if (gestureDetector != null && event != null) {
			try {
				// The detector's result is passed back. Since every gesture callback here returns
				// false, the events are normally not consumed.
				return gestureDetector.onTouchEvent(event);
			} catch (Throwable th) {
				Logger.w("RageFacesFragment gestureDetector.onTouch() error, ignoring it: " + th);
				return false;
			}
		}
		return false;
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}
	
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
	
	private class RageFaceAdapter extends BaseAdapter {

		@Override
		public final int getCount() {
			return smileys.size();
		}

		@Override
		public final Object getItem(int position) {
			return smileys.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled views carry their holder in the tag, so inflating and findViewById happen only
		 * for new cells; the bitmap is loaded again on every call.
		 */
		@Override
		public View getView(int position, View smileItemView, ViewGroup parent) {
			RageFaceViewHolder holder;
			if (smileItemView != null && smileItemView.getTag() != null) {
				holder = (RageFaceViewHolder) smileItemView.getTag();
			} else {
				smileItemView = ThemeUtils.getInflater(IMplusApp.getInstance()).inflate(R.layout.ver6_rage_face_grid_item, null);

				holder = new RageFaceViewHolder();
				holder.imageView = (ImageView) smileItemView.findViewById(R.id.item_icon);
				holder.textView = (TextView) smileItemView.findViewById(R.id.item_text);
				smileItemView.setTag(holder);
			}
			
			SmileyItem smileItem = smileys.get(position);
			Bitmap smileyBitmap = SmileysManager.loadAndScaleSmileyBitmapByResId(smileItem.getResid());
			holder.imageView.setImageBitmap(smileyBitmap);
			holder.textView.setText(smileItem.getName());
			
			return smileItemView;
		}
	}
	
	private static class RageFaceViewHolder {
		ImageView imageView;
		TextView textView;
	}
}
