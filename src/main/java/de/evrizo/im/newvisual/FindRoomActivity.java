/*
 * Lets the user pick a connected account whose transport supports XMPP conferences, enter a server
 * and room, and request a room discovery; the results fill a list that can be filtered by name.
 * The search runs in a dialog (id 0) while a progress dialog (id 1) is shown. Results arrive
 * through netListener, which is registered only between onResume and onPause, and are posted to
 * the app handler. mFullList keeps every room received, while roomAdapter shows the filtered
 * subset plus an optional trailing load-more row. Tapping a room joins it and closes the activity.
 * Tapping the load-more row asks for the next page, using the stored tr, login, host and room.
 */
package de.evrizo.im.newvisual;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.xmpp.XMPPRoom;
import de.evrizo.impluslite.R;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FindRoomActivity extends IMplusActivity implements AdapterView.OnItemClickListener {
	/**
	 * Static, so the scroll position outlives the activity instance: onPause stores it,
	 * mUpdateRoomListTask restores it, and any filter change resets it to the top.
	 */
	private static int listFirstVisiblePosition = 0;
	private static int listGetTop = 0;

	private XMPPRoomsBaseAdapter roomAdapter;
	private TransportSpinnerAdapater adapter;
	private SafeProgressDialog progressDialog;
	private Spinner transports;
	
	/**
	 * Parameters of the last search. netListener accepts results only for this tr and login, and
	 * the load-more request reuses all four.
	 */
	private char tr;
	private String login;
	private String host;
	private String room;
	
	private EditText hostName;
	private EditText roomName;
	private EditText filter_box;

	/**
	 * Spinner position last selected, read by getDropDownView to check the matching row.
	 */
	private int selectedPosition;

	private TextWatcher filterWatcher;

	private View emptyView;
	private View discoverButtonView;

	/**
	 * Unfiltered rooms received so far; replaced by an empty list in onResume when it is null or
	 * empty.
	 */
	private List<XMPPRoom> mFullList;
	/**
	 * Load-more marker row, appended last when a page holds 100 or more rooms and removed before
	 * the next page is appended.
	 */
	private XMPPRoom loadMoreRoom = new XMPPRoom();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.ver6_xmpp_discover_activity);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getString(de.evrizo.R.string.xmpp_find_title));
		setSupportActionBar(toolbar);
		
		// Filled once here, so only accounts that are connected and support XMPP conferences at
		// creation time are offered in the spinner.
		List<TransportDescriptor> descriptors = new LinkedList<TransportDescriptor>();
		
		Enumeration<TransportDescriptor> transportDescriptors = IMplusApp.getTransport().getDescriptors().elements();
		while(transportDescriptors.hasMoreElements()){
			TransportDescriptor descriptor = transportDescriptors.nextElement();
			if(descriptor.isConnected() && TransportDescriptor.isServiceSupportXMPPConference(descriptor.getTrID())){
				descriptors.add(descriptor);
			}
		}
		
        adapter = new TransportSpinnerAdapater(descriptors, this);
        roomAdapter = new XMPPRoomsBaseAdapter(this, new ArrayList<XMPPRoom>());
        
        emptyView = findViewById(R.id.empty_layout);
        discoverButtonView = findViewById(R.id.discover_rooms);
        // Reopens the search form (dialog 0) from the empty screen.
        discoverButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDialog(0);
			}
		});
        
        ListView listView = getListView();
        listView.setAdapter(roomAdapter);
        listView.setOnItemClickListener(this);
        // Each recycled row drops its drawing cache.
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View v) {
                if (v != null) {
                    v.destroyDrawingCache();
                }
            }
        });
        filter_box = (EditText)findViewById(R.id.room_filter);

        // Restores the search parameters so result matching and load-more keep working after
        // recreation; mFullList is not saved, so the list starts empty again.
        if (savedInstanceState != null) {
            tr = savedInstanceState.getChar("transport");
            login = savedInstanceState.getString("login");
            host = savedInstanceState.getString("host");
            room = savedInstanceState.getString("room");
        }
	}
	
    @Override
    protected void onSaveInstanceState(Bundle stateBundle) {
        // Keys must match the ones read back in onCreate.
        stateBundle.putChar("transport", tr);
        stateBundle.putString("login", login);
        stateBundle.putString("host", host);
        stateBundle.putString("room", room);
        super.onSaveInstanceState(stateBundle);
    }

	@Override
	protected void onResume() {
		super.onResume();
		IMplusApp.getTransport().addNetListener(netListener);
		
		// The watcher is kept in a field so onPause can remove this same instance, since a new one
		// is added on every resume.
		filter_box.addTextChangedListener(filterWatcher = new TextWatcher() {
		
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Debounces typing: each edit cancels the pending refresh and schedules a new one
				// 1000 ms later, so typing "abc" quickly gives one refresh 1 s after the last key.
				listFirstVisiblePosition = 0;
				listGetTop = 0;
				IMplusApp.mHandler.removeCallbacks(mUpdateRoomListTask);
	            IMplusApp.mHandler.postDelayed(mUpdateRoomListTask, 1000);	
			}
		});
		
		filter_box.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ctrlShiftPressed = false;
                // On the tablet UI, Enter with Shift or Ctrl is not a submit; false lets the key
                // pass on.
                if (IMplusApp.isTabletUI()) {
                    if (event.isShiftPressed() || safeCheckIsCtrlPressedAPI11(event)) {
                        ctrlShiftPressed = true;
                    }
                }

                // Plain Enter refreshes at once, replacing any delayed refresh still pending, and
                // consumes the key.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) && !ctrlShiftPressed) {
                    listFirstVisiblePosition = 0;
    				listGetTop = 0;
    				IMplusApp.mHandler.removeCallbacks(mUpdateRoomListTask);
                    IMplusApp.mHandler.post(mUpdateRoomListTask);
    				
                    return true;
                }

                return false;
            }

            @TargetApi(11)
            private boolean safeCheckIsCtrlPressedAPI11(KeyEvent event) {
                boolean ctrlPressed = false;
                try {
                    ctrlPressed = event.isCtrlPressed();
                } catch (Exception e) {
                }
                return ctrlPressed;
            }
        });
		
		// With results already held, the list is re-filtered and the empty view is hidden.
		// Otherwise the list is started empty, and the search form opens when the adapter has no
		// rows.
		if(mFullList !=null && mFullList.size()>0){
			emptyView.setVisibility(View.GONE);
			discoverButtonView.setVisibility(View.GONE);
			IMplusApp.mHandler.post(mUpdateRoomListTask);
		}else{
			mFullList = new ArrayList<XMPPRoom>();
			actualizeLayersVisibility(true);
			if(roomAdapter.isEmpty()){
				showDialog(0);	
			}
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		IMplusApp.getTransport().removeNetListener(netListener);
		filter_box.removeTextChangedListener(filterWatcher);
		ListView listView = getListView();
		if(listView!=null){
			// Stores the first visible index and the pixel offset of the top child, so the restore
			// lands on the same spot.
			listFirstVisiblePosition = listView.getFirstVisiblePosition();
			listGetTop = listView.getChildCount() > 0 ? listView.getChildAt(0).getTop() : 0;
		}else{
			listFirstVisiblePosition = 0;
			listGetTop = 0;
		}		
	}
	
	private ListView getListView(){
		return (ListView)findViewById(R.id.list_view);
	}
	
	/**
	 * Requires dialog 0 to exist, because it sets hostName, roomName and transports. The call
	 * reads the form, stores the parameters and requests rooms from offset 0. When no descriptor
	 * matches, for example when nothing is selected (tr '?', login null), the progress dialog is
	 * dropped and nothing is sent.
	 */
	public void findRoom(){
		showDialog(1);
		tr = getSelectedTransportID();
		login = getSelectedAccount();
		host = hostName.getText().toString();
		room = roomName.getText().toString();
		TransportDescriptor descriptor = IMplusApp.getTransport().getDescriptor(tr, login);
		if (descriptor == null) {
			UIUtils.safeDialogDismiss(progressDialog);
			try{
				removeDialog(1);
			}catch(Throwable t){}
			return;
		}
		IMplusApp.getTransport().discoverXMPPConferenceRooms(descriptor.getTrID(), descriptor.getLogin(), host, room, 0);
	}

	/**
	 * Returns '?' when the spinner has no selection.
	 */
	private char getSelectedTransportID(){
		Object item = transports.getSelectedItem();
		if (item != null) {
			return ((TransportDescriptor) item).getTrID();
		} else {
			return '?';
		}
	}
	
	private String getSelectedAccount(){
		Object item = transports.getSelectedItem();
		if (item != null) {
			return ((TransportDescriptor) item).getLogin();
		} else {
			return null;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 0 is the search form and dialog 1 the progress spinner. The form's view fields
		// are assigned only here, when dialog 0 is built.
		switch (id) {
			case 0:{
				final Dialog dialog = new SafeDialog(this,ThemeUtils.getDialogStyle(), "XMPP conference search");
				LayoutInflater inflater = ThemeUtils.getInflater(this);
		    	ScrollView layout = (ScrollView) inflater.inflate(R.layout.ver6_xmpp_discover_dialog, null);
		    	dialog.setContentView(layout);
		    	hostName = (EditText)dialog.findViewById(R.id.xmpp_server);
		    	roomName = (EditText)dialog.findViewById(R.id.xmpp_room);
		    	transports = (Spinner)dialog.findViewById(R.id.transports);
				transports.setAdapter(adapter);
				// Preselects the first eligible account.
				transports.setSelection(0);
				transports.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> spinner, View selectedView, int position, long itemId) {
						selectedPosition = position;
						// The room note is shown only while a transport with ID 'J' is selected.
						if(getSelectedTransportID()=='J'){
							dialog.findViewById(R.id.xmpp_room_note).setVisibility(View.VISIBLE);
						}else{
							dialog.findViewById(R.id.xmpp_room_note).setVisibility(View.GONE);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> spinner) {
						
					}
				});

				dialog.findViewById(R.id.search_xmpp_room_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// findRoom runs before the dismiss so it can still read the form fields.
						findRoom();
						UIUtils.safeDialogDismiss(dialog);
					}
				});
				return dialog;
			}
			case 1:{
				// removeDialog(1) is called after each search ends, so every showDialog(1) builds
				// and shows a fresh progress dialog.
				progressDialog = new SafeProgressDialog(this);
		    	progressDialog.setMessage(getString(de.evrizo.R.string.xmpp_search_room));
		    	progressDialog.setIndeterminate(true);
		        progressDialog.setCancelable(true);
		        progressDialog.show();
		        return progressDialog;
			}
		}
		return super.onCreateDialog(id);
	}

	private NetListener netListener = new NetListener() {
		@Override
		public void roomListReceived(final char transport, final String nickname, final List<XMPPRoom> rooms) {
			// Results for any other account or transport are ignored. The list work is posted to
			// IMplusApp.mHandler.
			if(StringUtils.equals(login, nickname) && tr == transport){
				IMplusApp.mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The marker is removed first so the new page follows the existing rooms
						// and the marker appears at most once, at the end.
						mFullList.remove(loadMoreRoom);
						roomAdapter.remove(loadMoreRoom);
						for(int i=0;i<rooms.size();i++){
							roomAdapter.add(rooms.get(i));
							mFullList.add(rooms.get(i));
						}
						// A page of 100 or more rooms gets the marker, added to the adapter only
						// and never to mFullList. For example, a first page of 100 rooms shows 101
						// rows, and tapping the last row requests offset 100.
						if(rooms.size()>=100){
							roomAdapter.add(loadMoreRoom);
						}
						roomAdapter.notifyDataSetChanged();
						// true: an empty result shows the discover button instead of the search
						// box.
						actualizeLayersVisibility(true);
						UIUtils.safeDialogCancel(progressDialog);
						UIUtils.safeDialogDismiss(progressDialog);
						try{
							removeDialog(1);
						}catch(Throwable t){}
					}
				});
			}
		}
	};
	
	private Runnable mUpdateRoomListTask = new Runnable() {
		@Override
		public void run() {
			// Case-insensitive substring match on the room name; an empty filter keeps every room.
			String filter = filter_box.getText().toString();
			
			roomAdapter.clear();
			if(mFullList!=null){
				for(int i=0;i<mFullList.size();i++){
					XMPPRoom room = mFullList.get(i);
					if(room.getName().toLowerCase().contains(filter.toLowerCase())){
						roomAdapter.add(room);
					}
				}
				// The marker is shown only when no filter is set and at least 100 rooms are held,
				// so typing any filter text hides the load-more row.
				if(mFullList.size()>=100 && StringUtils.isEmpty(filter)){
					roomAdapter.add(loadMoreRoom);
				}
			}
			roomAdapter.notifyDataSetChanged();
			// false keeps the search box visible when the filter matches nothing, so the user can
			// change it.
			actualizeLayersVisibility(false);
			
			try {
				// Restores the scroll position saved in onPause, or the top after a filter change;
				// failures are only logged.
				getListView().setSelectionFromTop(listFirstVisiblePosition, listGetTop);
			} catch (Exception ex) {
				Logger.e("ContactsListContactListFragment->initListView->setSelectionFromTop", ex);
			}
		}
	};

	/**
	 * An inner class, so getDropDownView can read the activity's selectedPosition. Every call
	 * inflates a new row and ignores convertView.
	 */
	public class TransportSpinnerAdapater extends BaseAdapter implements SpinnerAdapter{
		private final List<TransportDescriptor> content;
		private final Activity activity;

		public TransportSpinnerAdapater(List<TransportDescriptor> content, Activity activity) {
			this.content = content;
			this.activity = activity;
		}
		
		@Override
		public int getCount() {
	        return content.size();
	    }
	 
	    @Override
	    public TransportDescriptor getItem(int position) {
	        return content.get(position);
	    }
	 
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View row;
	 
	        LayoutInflater inflater = activity.getLayoutInflater();
	        row = inflater.inflate(R.layout.ver4_spinner_item_witn_icon, null);
	 
	        TextView label = (TextView) row.findViewById(R.id.spinnerEntryItemText);
	        ImageView icon = (ImageView) row.findViewById(R.id.spinnerEntryItemIcon);
	 
	        // A position out of range leaves the row's label and icon unset.
	        if (position >= 0 && position < content.size()) {
		        TransportDescriptor descriptor = content.get(position);
		        label.setText(descriptor.getTransportDescriptorName());
	        	icon.setImageResource(ResourceManager.getTransportIconByStatus(descriptor.getTrID(), 1));
	        }
	 
	        return row;
	    }
	 
	    @Override
	    public View getDropDownView(int position, View convertView, ViewGroup parent) {
	        View row;
	 
	        LayoutInflater inflater = activity.getLayoutInflater();
	        row = inflater.inflate(R.layout.ver4_spinner_dropdown_item_witn_icon, null);
	 
	        CheckedTextView label = (CheckedTextView) row.findViewById(R.id.spinnerEntryItemText);
	        if(position == selectedPosition)label.setChecked(true);
	        ImageView icon = (ImageView) row.findViewById(R.id.spinnerEntryItemIcon);
	 
	        if (position >= 0 && position < content.size()) {
		        TransportDescriptor descriptor = content.get(position);
		        label.setText(descriptor.getTransportDescriptorName());
	        	icon.setImageResource(ResourceManager.getTransportIconByStatus(descriptor.getTrID(), 1));
	        }
	 
	        return row;
	    }
	}

    /**
     * Resource id 0 is passed because getView inflates its own layouts.
     */
    static class XMPPRoomsBaseAdapter extends ArrayAdapter<XMPPRoom> {

    	private LayoutInflater inflater;

        public XMPPRoomsBaseAdapter(Context context, ArrayList<XMPPRoom> rooms) {
            super(context, 0, rooms);
            this.inflater = ThemeUtils.getInflater(context);
        }
        
        /**
         * Fills a list item view with the room at the given position; an item without
         * transport is shown as the "find more rooms" entry.
         */
        @Override
        public View getView(int position, View contactItem, ViewGroup parent) {
            XMPPRoom item = getItem(position);
            
            if(item.getTransport()==0){
            	return inflater.inflate(R.layout.ver6_find_more_rooms, null);
            }
            
            // A recycled view is reused only if it carries a ChatsViewHolder tag. The find-more
            // row has no tag, so it is never rebound as a room.
            if (contactItem == null || contactItem.getTag() == null) {
                contactItem = inflateNewChatsItemView();
                ChatsViewHolder holder = new ChatsViewHolder();

                holder.avatar = (ImageView) contactItem.findViewById(R.id.chats_item_avatar);
                holder.avatar.getLayoutParams().width = AvatarManager.AVATAR_W_H;
                holder.avatar.getLayoutParams().height = AvatarManager.AVATAR_W_H;

                holder.status = (ImageView) contactItem.findViewById(R.id.chats_item_status);
                holder.nick = (TextView) contactItem.findViewById(R.id.chats_item_nick);
                holder.unreadMsgCounter = (TextView) contactItem.findViewById(R.id.chats_item_unread_count);
                holder.unreadMsg = (TextView) contactItem.findViewById(R.id.chats_item_unread_msg);
                holder.tr_icon = (ImageView) contactItem.findViewById(R.id.chats_item_tr_icon);
                holder.chat_pointer = (ImageView) contactItem.findViewById(R.id.chats_open_chat_pointer);
                contactItem.setTag(holder);
            }

            // get item's views
            ChatsViewHolder holder = (ChatsViewHolder) contactItem.getTag();

            AvatarManager.displayAvatarForRoom(holder.avatar, item);
            
            holder.nick.setText(item.getName());
            
            // Status, unread views and background are reset on every bind, because recycled rows
            // share this holder.
            holder.status.setVisibility(View.GONE);
            holder.tr_icon.setImageResource(ResourceManager.getTransportIconByStatus(item.getTransport(), 1));
            holder.unreadMsg.setVisibility(View.GONE);
            holder.status.setVisibility(View.GONE);
            holder.unreadMsgCounter.setVisibility(View.GONE);

            if (IMplusApp.isTabletUI()) {
                holder.chat_pointer.setVisibility(View.GONE);
            }

            contactItem.setBackgroundResource(R.color.transparent);
            
            return contactItem;
        }
        
        /**
         * Creates a new list item view. The layout depends on the tablet UI and
         * compact mode settings.
         * 
         * @return new instance of a list item view
         */
        private View inflateNewChatsItemView() {
            View inflatedView;
            if (IMplusApp.isTabletUI()) {
                inflatedView = inflater.inflate(R.layout.ver5_chats_item, null);
            } else {
                if (SettingsManager.isCompactModeDisabled()) {
                    inflatedView = inflater.inflate(R.layout.ver4_chats_item, null);
                } else {
                    inflatedView = inflater.inflate(R.layout.ver4_chats_item_na, null);
                }
            }
            inflatedView.setDrawingCacheEnabled(false);
            return inflatedView;
        }
        
    }
    
   /**
    * Caches the row's child views so rebinding a recycled row skips the findViewById lookups.
    */
   private static class ChatsViewHolder {
        ImageView avatar;
        ImageView status;
        TextView nick;
        TextView unreadMsgCounter;
        TextView unreadMsg;
        ImageView tr_icon;
        ImageView chat_pointer;
    }

   @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	// A room row joins the room on the account that matches the room's transport and login,
    	// then closes. A row with transport 0 shows progress and asks for the next page, from
    	// offset mFullList.size(); with 100 rooms held, that is 100.
    	XMPPRoom item = ((XMPPRoomsBaseAdapter)parent.getAdapter()).getItem(position);
    	if(item.getTransport()!=0){
    		TransportDescriptor server = IMplusApp.getTransport().getDescriptor(item.getTransport(), item.getLogin());
    		IMplusApp.getTransport().joinXMPPConferenceRoom(server.getTrID(), server.getLogin(), server.getTransportDescriptorName(), item.getID(), "", 0L);
    		finish();
    	}else{
    		showDialog(1);
    		TransportDescriptor descriptor = IMplusApp.getTransport().getDescriptor(tr, login);
    		IMplusApp.getTransport().discoverXMPPConferenceRooms(descriptor.getTrID(), descriptor.getLogin(), host, room, mFullList.size());
    	}
    }
    
    /**
     * When the adapter is empty, the empty view is shown and the rooms layout hidden. changeLayout
     * true swaps the search layout for the discover button, while false leaves the search layout
     * visible. When rows exist, the rooms and search layouts show and the empty view and button
     * are hidden.
     */
    public void actualizeLayersVisibility(boolean changeLayout){
    	if(roomAdapter.isEmpty()){
			emptyView.setVisibility(View.VISIBLE);
			
			findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
			if(changeLayout){
				discoverButtonView.setVisibility(View.VISIBLE);
				findViewById(R.id.search_layout).setVisibility(View.GONE);
			}
			findViewById(R.id.rooms_layout).setVisibility(View.GONE);
		}else{
			emptyView.setVisibility(View.GONE);
			discoverButtonView.setVisibility(View.GONE);
			findViewById(R.id.rooms_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
		}
    }
}
