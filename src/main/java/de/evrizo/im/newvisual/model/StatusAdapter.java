/*
 * Builds the list of statuses the user can pick and renders each row, highlighting the one that
 * matches the current global status. The constructor first caches globalStatusMessage through
 * updateStatus, then fillAdapterWithStatuses adds the built-in statuses followed by the stored
 * ones. That fill also publishes the start index and count of the built-ins into static
 * StatusManager fields and works out the away and offline row positions. getView compares each
 * row's code and label against the transport's global status and the cached message to decide the
 * highlight. A shortened list containing only online plus stored statuses is used when the Beep
 * account conditions hold.
 */
package de.evrizo.im.newvisual.model;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.StatusManager;
import de.evrizo.im.util.managers.StoredStatus;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class StatusAdapter extends BaseAdapter {

	/**
	 * Static, so it is created once from the application instance and shared by every adapter
	 * instance.
	 */
	private static LayoutInflater inflater;
	
	/**
	 * The text compared against row labels in getView, refreshed only by updateStatus from the
	 * constructor and clearAdapter.
	 */
	private String globalStatusMessage;

	private final ArrayList<StoredStatus> items = new ArrayList<StoredStatus>();

	// Positions of the built-in away and offline rows; -1 when the shortened list hides them.
	private int awayPosition = -1;
	private int offlinePosition = -1;

	public StatusAdapter() {
		if (inflater == null) {
			inflater = ThemeUtils.getInflater(IMplusApp.getInstance());
		}
		updateStatus();
		fillAdapterWithStatuses();
	}

	/**
	 * Traced for the full list with stored statuses "On Android with IM+" and one other. The six
	 * built-ins fill positions 0 to 5. The match is then inserted at 0, giving mainParam 1, and
	 * the other status is appended at 6. The results are startpos 1, count 6, away at 2 and
	 * offline at 6.
	 */
	private void fillAdapterWithStatuses() {
		ArrayList<StoredStatus> savedStatuses = StatusManager.getInstance().getStatusesFromDB();
		// clearAdapter also notifies and calls updateStatus again, so the constructor refreshes
		// the message twice.
		clearAdapter();
		// mainParam counts rows inserted above the built-ins, which makes it the index of the
		// online row. beepParam is the number of built-in rows, either 1 or 6.
		int mainParam = 0;
		int beepParam = 1;

		add(new StoredStatus((byte) 1, IMplusApp.getInstance().getString(R.string.st_online)));
		
		if(!isShowShortenedVersion()){
			add(new StoredStatus((byte) 2, IMplusApp.getInstance().getString(R.string.st_away)));
			add(new StoredStatus((byte) 3, IMplusApp.getInstance().getString(R.string.st_dnd)));
			add(new StoredStatus((byte) 7, IMplusApp.getInstance().getString(R.string.st_iamhere)));	
			add(new StoredStatus((byte) 5, IMplusApp.getInstance().getString(R.string.st_invisible)));
			add(new StoredStatus((byte) 6, IMplusApp.getInstance().getString(R.string.st_offline)));
			beepParam = 6;
		}

		for(StoredStatus status : savedStatuses){
			if(status == null)
				continue;
			// Inserting at 0 always succeeds here, because online was already added and the list
			// is not empty.
			if(StringUtils.equals(status.getText(), "On Android with IM+")){
				insert(0, status);
				mainParam++;
			} else {
				add(status);
			}
		}

		StatusManager.startposBuiltInStatusesParam = mainParam;
		StatusManager.countBuiltInStatusesParam = beepParam;
		// Offsets 1 and 5 follow the add order from online. In the shortened list both are -1, so
		// no position ever matches them.
		awayPosition = beepParam == 6 ? mainParam + 1 : -1;
		offlinePosition = beepParam == 6 ? mainParam + 5 : -1;

	}

	/**
	 * A null transport gives the full list. Otherwise the list is shortened only when a Beep
	 * account exists and is registered and either no account is enabled or none is connected or
	 * connecting.
	 */
	private boolean isShowShortenedVersion() {
		TransportManager transport = IMplusApp.getTransport();
		if(transport == null)
			return false;
		
		if(transport.isBeepAccountExist() && transport.isBeepAccountRegistered()){
				if((transport.isBeepAccountExist() && transport.isBeepAccountRegistered()) && ((transport.enabledAccounts(true) == 0) || (!transport.hasConnectedOrInProgress()))){
					return true;
			}
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// get returns null for out-of-range positions, and such a row is hidden further down.
		StoredStatus status = get(position);
		TransportManager transport = IMplusApp.getTransport();

		Vector<TransportDescriptor> connectedAccounts;
		// An empty connected list makes every check below that calls transport short-circuit, so a
		// null transport is never dereferenced.
		if(transport == null){
			Logger.e("NULL TransportManager at StatusAdapter");
			connectedAccounts = new Vector<TransportDescriptor>();
		} else {
			connectedAccounts = transport.getConnectedAccounts(true);
		}

		StatusViewHolder holder;

		if (convertView == null) {
			holder = new StatusViewHolder();
			convertView = inflater.inflate(de.evrizo.impluslite.R.layout.ver4_status_item, null);
			holder.icon = (ImageView)convertView.findViewById(androidx.core.R.id.icon);
			holder.checkboxIcon = (ImageView)convertView.findViewById(de.evrizo.impluslite.R.id.checkboxicon);
			holder.statusView = (TextView) convertView.findViewById(de.evrizo.impluslite.R.id.status_label);
			// The row height is set only when the row is inflated: 50 with compact mode off, 35
			// with it on.
			UIUtils.setViewHeight(holder.statusView, SettingsManager.isCompactModeDisabled() ? 50 : 35);
			convertView.setTag(holder);
		} else {
			holder = (StatusViewHolder) convertView.getTag();
			resetStatusViewAttr(holder);
		}		

		if (status != null) {
			convertView.setVisibility(View.VISIBLE);

			holder.icon.setImageDrawable(ResourceManager.getImageByGlobalStatus(items.get(position).getStatus()));

			String statusName = status.getText();
			byte statusValue = status.getStatus();

			holder.statusView.setText(statusName);

            // Every bind starts unselected, so a reused row never keeps a highlight from another
            // status.
            setSelected(false, convertView, holder);

            // The branches are tried in order and the first match wins. Global invisible (5)
            // highlights every row with code 5, and otherwise an empty message falls back to
            // matching by label.
            if(!connectedAccounts.isEmpty() && transport.getGlobalStatus() == 5){ //invisible status set for at least one connected account

				if(statusValue == 5) //in IM+ we have more then one status with value 5(invisible) and we have to highlight current one
					setSelected(true, convertView, holder);

			}

			else if(!connectedAccounts.isEmpty() && StringUtils.isEmpty(globalStatusMessage)){ //custome status
				String customeStatusText = "";
				
				byte gs = transport.getGlobalStatus();
				
				// For example, global status 2 gives the st_away label, so only rows with that
				// exact text are highlighted. Codes without a case leave an empty label that
				// matches no row.
				switch(gs){
				case 1:
					customeStatusText = getString(R.string.st_online);
					break;
				case 2:
					customeStatusText = getString(R.string.st_away);
					break;
				case 3:
					customeStatusText = getString(R.string.st_dnd);
					break;
				case 4:
					customeStatusText = getString(R.string.st_na);
					break;
				case 6:
					customeStatusText = getString(R.string.st_offline);
					break;
				}
				
				if(StringUtils.equals(statusName, customeStatusText))
					setSelected(true, convertView, holder);

			} else if (StringUtils.equals(statusName, globalStatusMessage)) //in IM+ we have more then one custome status with text = "on Android With IM+" 
			{
				// When the text matches, connected accounts select any row except the offline row.
				// Without connected accounts, only the offline row is selected.
				if (!connectedAccounts.isEmpty() && position != offlinePosition)
					setSelected(true, convertView, holder);
				if (connectedAccounts.isEmpty() && position == offlinePosition)
					setSelected(true, convertView, holder);

			} else if(!connectedAccounts.isEmpty() && position == awayPosition && StringUtils.equals(globalStatusMessage, SettingsManager.getPushAutoawayText())){ //set selected status Autoaway - but is can be removed in case we have bufferized messages. we have to highlight status "away"
		        // With connected accounts, the away row is highlighted when the message equals the
		        // push auto-away text.
		        setSelected(true, convertView, holder);
		    } else if (connectedAccounts.isEmpty() && position == offlinePosition){
                // With no connected account and no earlier match, the offline row is highlighted.
                setSelected(true, convertView, holder);
            }
		} else {
			convertView.setVisibility(View.GONE);
		}

		return convertView;
	}

    /**
     * Both branches set the background, typeface, color and checkbox, so the result never depends
     * on what a reused row showed before.
     */
    private void setSelected(boolean activeStatus, View convertView, StatusViewHolder holder){
        if (activeStatus) {
            convertView.setBackgroundResource(ThemeUtils.getStatusListSelector());
            holder.statusView.setTypeface(Typeface.DEFAULT_BOLD);
            holder.statusView.setTextColor(IMplusApp.getInstance().getResources().getColor(ThemeUtils.getActiveStatusColor()));
            holder.checkboxIcon.setImageResource(de.evrizo.impluslite.R.drawable.checkbox);
            holder.checkboxIcon.setVisibility(View.VISIBLE);
        } else {
            convertView.setBackgroundDrawable(null);
            holder.statusView.setTypeface(Typeface.DEFAULT);
            holder.statusView.setTextColor(IMplusApp.getInstance().getResources().getColor(ThemeUtils.getUnactiveStatusColor()));
            holder.checkboxIcon.setImageResource(de.evrizo.impluslite.R.drawable.checkbox_white);
            holder.checkboxIcon.setVisibility(View.INVISIBLE);
        }
    }
	
	/**
	 * Only the checkbox image is reset here; setSelected(false) restores the rest during the bind.
	 */
	private void resetStatusViewAttr(StatusViewHolder holder){
		holder.checkboxIcon.setImageResource(de.evrizo.impluslite.R.drawable.checkbox_white);
	}
	
	private static String getString(int id){
		return IMplusApp.getInstance().getResources().getString(id);
	}

	public void add(StoredStatus status) {
		items.add(status);
	}

	/**
	 * Positions outside 0 to size-1, including size itself, are logged and dropped, so insert
	 * cannot append.
	 */
	public void insert(int position, StoredStatus status) {
		if(position >= 0 && position < items.size() )
			items.add(position, status);
		else
			Logger.w("StatusAdapter.insert() called with position outsize array size: pos=" + position + "; size=" + items.size());
	}

	/**
	 * Out-of-range positions are ignored silently.
	 */
	public void remove(int position) {
		if(position >= 0 && position < items.size() )
			items.remove(position);
	}

	public StoredStatus get(int position) {
		if(position >= 0 && position < items.size() )
			return items.get(position);
		return null;
	}

	@Override
	public Object getItem(int position) {
		return get(position);
	}

	@Override
	public long getItemId(int position) {
		StoredStatus status = get(position);
		// Returns the stored status id, or -1 for an out-of-range position.
		return status != null ? status.getId() : -1;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Clears the rows, notifies the view and refreshes the cached message.
	 */
	public void clearAdapter() {
		items.clear();
		this.notifyDataSetChanged();
		updateStatus();
	}

	/**
	 * A null transport leaves the previous message in place. Code 7 uses the st_iamhere label.
	 * Without a main activity, or with connected accounts, the message comes from
	 * getGlobalStatusPsm(-1). Otherwise the st_offline label is used, which can then match the
	 * offline row's text.
	 */
	public void updateStatus(){
		TransportManager tManager = IMplusApp.getTransport();

		if(tManager == null)
			return;

		if(tManager.getGlobalStatus() == 7){
			globalStatusMessage = IMplusApp.getInstance().getString(R.string.st_iamhere);
		} else {
			if(MainActivity.getInstance() == null){
				globalStatusMessage = tManager.getGlobalStatusPsm(-1);
			} else{
				if(!tManager.getConnectedAccounts(true).isEmpty()){
					globalStatusMessage = tManager.getGlobalStatusPsm(-1);
				} else {
					globalStatusMessage =  getString(R.string.st_offline);
				}
			}
		}

	}

}
