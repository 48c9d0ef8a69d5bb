package de.evrizo.im.newvisual;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import de.evrizo.impluslite.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;

import java.util.Vector;

public class StatusWidgetProvider extends AppWidgetProvider {

	private static int _unreadCount = -1;
	
	private RemoteViews views;

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		Logger.i("IM+ Widget, onReceive");
		
		if(IMplusApp.getActiveActivity() == null){
			IMplusApp.cancelTaskReconnect("StatusWidgetProvider->onReceive");
		}
		String string_intent = intent.getStringExtra("de.evrizo.im.is_change_status_intent");
		if (string_intent != null) {
			if(MasterPasswordActivity.isNeeded()){
				Toast msg = Toast.makeText(context, de.evrizo.R.string.status_widget_master_password_toast_message, Toast.LENGTH_SHORT);
				msg.show();
			} else {
				IMplusApp.blockAutostartOnForeground();
				Intent intentS = new Intent(context, StatusWidgetActivity.class);
				intentS.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intentS);
			}
		}
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Logger.i("IM+ Widget, onDelete");
	}
	
	@Override
	public void onDisabled(Context context) {
		Logger.i("IM+ Widget, onDisabled");
		SettingsManager.setWidgetIsEnabled(false);
	}
		
	@Override
	public void onEnabled(Context context) {
		Logger.i("IM+ Widget, onEnabled");
		SettingsManager.setWidgetIsEnabled(true);
	}
	
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, Bundle newOptions) {
		try{
			Logger.d("Widget Update bundles: " + newOptions);

			if (views == null) {
				views = new RemoteViews("de.evrizo.impluslite", R.layout.status_appwidget);
			}

			if (newOptions != null) {
				if (newOptions.getBoolean("isAppGoInPush")) {
					return;
				}

				TransportManager transport = IMplusApp.getTransport();
				if (transport == null) {
					setNotRunning(context);
					return;
				}

				Vector<TransportDescriptor> beepAccounts = transport.getDescriptorsForTransport('B');
				if ((!transport.isBeepAccountExist() || beepAccounts.get(0).getState() == 0) && (newOptions.getBoolean("isAppExit")
							|| newOptions.getBoolean("isPushSessionExpired"))) {
					setNotRunning(context);
					return;
				}

				if(newOptions.getBoolean("forceUpdateUnreadCount")){
					_unreadCount = -1;
				}
			}
			onUpdate(context, appWidgetManager, appWidgetIds);
		} catch(Exception e){
			Logger.e("Try to update StatusWidgetProvider");
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if(IMplusApp.getActiveActivity() == null){
			IMplusApp.cancelTaskReconnect("StatusWidgetProvider->onUpdate");
		}
		try{
			Vector<TransportDescriptor> connectedTransports = IMplusApp.getTransport().getConnectedAccounts(false);
			int connectedTransportSize = connectedTransports.size();
			
			final int len = appWidgetIds.length;
			if (views == null) {
				views = new RemoteViews("de.evrizo.impluslite", R.layout.status_appwidget);
			}
			for(int i = 0; i < len; i++){
	
				int currentAppWidgetId = appWidgetIds[i];
	
				Intent change_status_intent = new Intent(context, StatusWidgetProvider.class);
				change_status_intent.putExtra("de.evrizo.im.is_change_status_intent", "de.evrizo.im.is_change_status_intent");
	
				PendingIntent change_status_pending_intent = PendingIntent.getBroadcast(context, 0, change_status_intent, 0);
	
				//Icon intent
				final Intent main_intent = new Intent(Intent.ACTION_MAIN, null);
				main_intent.addCategory(Intent.CATEGORY_LAUNCHER);

				String pack = IMplusApp.getInstance().getPackageName();
				ComponentName comp = new ComponentName(pack, IMplusApp.getLaunchActivity().getName());
				main_intent.setComponent(comp);

				final PendingIntent main_pending_intent = PendingIntent.getActivity(context, Informer.generateRandomRequestCode(), main_intent, 0);

				//Unread intent
				Intent intentUnread = new Intent(Intent.ACTION_MAIN, null);
				intentUnread.addCategory(Intent.CATEGORY_LAUNCHER);
				intentUnread.putExtra("open_tab", "chat");
				if(IMplusApp.isTabletUI()){
					if(DialogManager.hasDialogWithUnreadMessages()){
						intentUnread.putExtra("DIALOG_ID", DialogManager.getLastDialogWithUnread());
					}
				}
				if(IMplusApp.getActiveActivity() == null){
					intentUnread.putExtra("pushIntent", "pushIntent");
				}
				intentUnread.setComponent(comp);
				PendingIntent unread_pending_intent = PendingIntent.getActivity(context, Informer.generateRandomRequestCode(), intentUnread, 0);

				views.setOnClickPendingIntent(R.id.unread, unread_pending_intent);
				views.setOnClickPendingIntent(R.id.statusandtransportlayout, change_status_pending_intent);
				views.setOnClickPendingIntent(R.id.appiconlayout, main_pending_intent);
				views.setViewVisibility(R.id.statusimage, View.VISIBLE);
				views.removeAllViews(R.id.transportlayout);
	
				if (connectedTransportSize > 0) {
					views.setViewVisibility(R.id.transportlayout, View.VISIBLE);
				} else {
					views.setViewVisibility(R.id.transportlayout, View.GONE);
				}	
				
				for (int k = 0; k < connectedTransportSize; k++) {
					TransportDescriptor td = connectedTransports.get(k);
					if (td == null) {
						continue;
					}
					
					if (k > 9) {
						RemoteViews currentTransport = new RemoteViews(context.getPackageName(), R.layout.ver4_transport_item_widget);
						currentTransport.setTextViewText(R.id.transporttext, "...");
						currentTransport.setViewVisibility(R.id.transporticon, View.GONE);
						views.addView(R.id.transportlayout, currentTransport);
						break;
					}
					
					final RemoteViews currentTransport = new RemoteViews(context.getPackageName(), R.layout.ver4_transport_item_widget);				
					currentTransport.setImageViewResource(R.id.transporticon, ResourceManager.getImageResIdByStatus(td.getTrID(), 1));
					if (connectedTransportSize <= 2) {
						currentTransport.setTextViewText(R.id.transporttext, td.getTransportDescriptorName());
					} else {
						currentTransport.setViewVisibility(R.id.transporttext, View.GONE);
					}
					views.addView(R.id.transportlayout, currentTransport);
				}
				
				String statusString;
				if(connectedTransportSize > 0){
					statusString = IMplusApp.getTransport().getStatusMessage();
				} else {
					statusString = IMplusApp.getInstance().getString(de.evrizo.R.string.st_offline);
				}
				views.setTextViewText(R.id.status, statusString);

				views.setImageViewResource(R.id.statusimage, connectedTransportSize > 0? ResourceManager.getContactStatusImage(IMplusApp.getTransport().getGlobalStatus()):ResourceManager.getContactStatusImage(6));

				if(statusString != null){
					Logger.d("Widget updated with status='" + statusString + "', connected accounts: " + connectedTransportSize);
				}
				
				if(_unreadCount == -1){
					_unreadCount = MessageManager.getUnreadMessagesCount();
				}
				if (_unreadCount > 0) {
					views.setTextViewText(R.id.unread, String.valueOf(_unreadCount));
					views.setViewVisibility(R.id.unread, View.VISIBLE);
				} else {
					views.setViewVisibility(R.id.unread, View.GONE);
				}
				
 				appWidgetManager.updateAppWidget(currentAppWidgetId, views);
 			}
		} catch(Exception e){
			Logger.e("StatusWidgetProvider.onUpdate() exception");
		}
	}
		
	private void setNotRunning(Context context) {
		Logger.d("Widget set status - is not running");
		try{
			views.setTextViewText(R.id.status, IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.im_is_not_running, IMplusApp.APP_NAME));
			views.removeAllViews(R.id.transportlayout);
			views.setViewVisibility(R.id.transportlayout, View.GONE);
			views.setViewVisibility(R.id.statusimage, View.INVISIBLE);
		
			Intent intent = new Intent(context, IMplusApp.getLaunchActivity());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pending_intent = PendingIntent.getActivity(context, 0, intent, 0);
			views.setOnClickPendingIntent(R.id.statusandtransportlayout, pending_intent);
		
			ComponentName cn_widget_provider = new ComponentName(context, StatusWidgetProvider.class);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			appWidgetManager.updateAppWidget(cn_widget_provider, views);
		} catch(Throwable ex){
			Logger.e("Try to catch error when set status : 'is not running'");
		}
	}
}
