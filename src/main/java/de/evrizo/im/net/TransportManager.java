package de.evrizo.im.net;
import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import de.evrizo.BuildConfig;
import de.evrizo.R;
import de.evrizo.common.GCMIntentService;
import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactList;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.DeviceContact;
import de.evrizo.im.model.Message;
import de.evrizo.im.model.OutputMessage;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.net.authhelpers.MSNAuthorizationHelper;
import de.evrizo.im.net.authhelpers.ProxySocketHelper;
import de.evrizo.im.net.authhelpers.YahooAuthorizationHelper;
import de.evrizo.im.newvisual.AccountsFragment;
import de.evrizo.im.newvisual.AuthRequestActivity;
import de.evrizo.im.newvisual.BeepConfActivity;
import de.evrizo.im.newvisual.BeepInfoActivity;
import de.evrizo.im.newvisual.ChatFragment;
import de.evrizo.im.newvisual.GateConnectErrorAlert;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.Preferences;
import de.evrizo.im.newvisual.VKCAPTCHAActivity;
import de.evrizo.im.newvisual.model.AuthRequest;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.newvisual.model.UserInfo;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.OreoPushUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarDownloader;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.avatars.AvatarPathHelper;
import de.evrizo.im.util.managers.ConferenceStore;
import de.evrizo.im.util.managers.ContactListStore;
import de.evrizo.im.util.managers.DeviceContactsManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MasterPasswordManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.OTRManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.im.visual.TabletMainActivity;
import de.evrizo.im.xmpp.XMPPRoom;
import de.evrizo.im.xmpp.XMPPRoomParser;
import de.evrizo.inappbilling.LicenseManager;
import de.evrizo.inappbilling.PurchaseStore;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Manages the configured accounts and sends the protocol commands for them to the server.
 * This class processes GateCommands, receives data from Accounts and from
 * Gate and manages it. It provides all data about transports and their
 * features used in whole session. This is "communication" point after the GateCommands
 * were processed
 * Network transport
 * Routes gate commands to the registered NetListeners and keeps per-account statuses and transport
 * descriptors, each keyed by account.
 */
public class TransportManager {

    /**
     * The typingNotif feature sets only WithStop or WithoutStop.
     */
    public static enum TransportTypingMode {
        None, WithStop, WithoutStop;
    }

    /**
     * processDlgSync holds this lock while it rewrites dialog ids.
     */
    public static final Object DIALOG_SYNC_OBJECT = new Object();

    private GateListener gateListener;

    private Map<Character, TransportTypingMode> trSupportTypingMode = new Hashtable<Character, TransportTypingMode>();

    //list of all listeners that will be notified about some events
    private Vector<NetListener> listeners = new Vector<NetListener>();

    /**
     * hashtable that contains all contacts info for all transports
     * id of contact -> users info
     * users info - main object that containts all data descriptor to display user and it's status
     * Shared by every instance and keyed by contact key; each info command replaces the entry for
     * that contact.
     */
    private static final Hashtable<String, UserInfo> usersInfo = new Hashtable<String, UserInfo>();

    /**
     * Static, so one queue is shared by every TransportManager instance. Queued commands are sent
     * only when sendDelayedTasks runs.
     */
    private static final Vector<String> delayedTasks = new Vector<String>();

    private final Hashtable<Character, String> availableTransportList = new Hashtable<Character, String>();

    /**
     * Keyed by getAccountKey. A missing entry reads as status 6 in getCurrentStatus.
     * Status byte per account, keyed by getAccountKey(tr, lgn); handleFailLogin writes 6 while a
     * login retry is pending.
     */
    // contains current statuses of transports, keyed by account key
    //hashtable with informations about connection status for all transports accounts. AccountKey -> status
    private final Hashtable<String, Byte> currentStatuses = new Hashtable<String, Byte>();

    private final Hashtable<String, TransportDescriptor> transports = new Hashtable<String, TransportDescriptor>();

    private Poster poster = null;

    /**
     * Refreshed by checkConnectivityStatus; connect and connect2Gate do nothing further while it
     * is false.
     */
    private boolean connectivityAvailable = false;

    private int networkType = -1;

    private boolean startedByPush;

    private ConnectivityReceiver connectivityReceiver = null;

    /**
     * Shared by every TransportManager instance and never trimmed here. It holds each auth request
     * already notified, keyed by AuthRequest.getKey(), so repeat requests are not shown twice. The
     * capacity of 5 is only the initial size, not a limit.
     */
    private static final Vector<AuthRequest> authRequests = new Vector<AuthRequest>(5);

    private boolean redirectedRequest = false;

    private boolean fbConnectAvailable = true;

    private boolean mBeepAccountExist;

    private boolean isSkypePurchased = false;

    private boolean isBeepPurchased = false;

    private byte currentGlobalStatus = 1;

    private String currentGlobalStatusPsm;

    //the timestamp for last connection to Gate.
    private long lastConnected2GateTimestamp = 0l;

    private int connectionLastChange = 0;

    private Hashtable<String, AlertDialog> gotoAlertDialogs = new Hashtable<String, AlertDialog>();

    private YahooAuthorizationHelper yahooAuthorizationHelper = new YahooAuthorizationHelper(this);

    private MSNAuthorizationHelper msnAuthorizationHelper = new MSNAuthorizationHelper(this);

    private ProxySocketHelper proxyServerConnection = new ProxySocketHelper(this);

    private final PreferencesListener prefListener = new PreferencesListener() {
        private String[] keys = new String[]{"compactmode",
                "blockmessages", "push_enabled",
                "push_timeout", "push_expiry",
                "push_other_locations",
                "push_autoreply", "push_autoreply_text", "push_autoaway",
                "push_autoaway_text"};

        @Override
        public void settingsChanged(String name) {
            if (ArrayUtils.contains(keys, name)) {
                if (hasConnectedOrInProgress()) {
                    enableAvatars(SettingsManager.isCompactModeDisabled());
                    sendModeOpts();
                }
            }
            if (name.equals("typingnotifs")) {
                sendTypingNotifRequest();
            }
            if (name.equals("push_enabled")) {
                activatePushForConnectedAccounts();
            }
        }
    };

    public TransportManager(boolean lightMode) {
        availableTransportList.put('B', "Beep");
        currentGlobalStatus = SettingsManager.getLastGlobalStatus((byte) 1);
        if (currentGlobalStatus == 6) {
            currentGlobalStatus = 1;
            currentGlobalStatusPsm = "On Android with IM+";
        } else
            currentGlobalStatusPsm = SettingsManager.getLastGlobalPsm(lightMode ? "On Android with IM+"
                    : "");
        Preferences.addPreferencesListener(prefListener);
        if (!lightMode) initTransportDescriptors();
        if (BuildConfig.useBeep) {
            checkBeepPurchased();
        }
    }

    public Vector<NetListener> getListeners() {
        return listeners;
    }

    public Vector<NetListener> getListenersCopy() {
        // to avoid possible ConcurrentModificationException in iterator
        // (in case if some listener removes itself from listeners on callback)
        Vector<NetListener> list = listeners;
        try {
            //noinspection unchecked
            list = (Vector<NetListener>) list.clone();
        } catch (Exception e) {
            Logger.w("Can't make clone of TM listeners, returning original list");
        }
        return list;
    }

    public boolean isAnyInPush() {
        Enumeration<TransportDescriptor> enumeration = transports.elements();

        while (enumeration.hasMoreElements()) {
            TransportDescriptor desc = enumeration.nextElement();
            if (desc == null || desc.getTrID() == 'B')
                continue;
            if (desc != null && !desc.isDisable() && desc.getIsInPush())
                return true;
        }
        return false;
    }

    public void startConnectivityReceiver() {
        if (ExitApplicationProcessor.getInstance().isExitState())
            return;

        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver(this);
            try {
                IMplusApp.getInstance().registerReceiver(connectivityReceiver,
                        new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            } catch (Throwable e1) {
                Logger.e("Can't register connectivityReceiver", e1);
            }
        }
        checkConnectivityStatus(true);
    }

    public void stopConnectivityReceiver() {
        if (connectivityReceiver == null || ExitApplicationProcessor.getInstance().isExitState())
            return;
        try {
            IMplusApp.getInstance().unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        } catch (IllegalArgumentException e) {
            Logger.d("receiver is not registered. Not error");
        }

    }

    private synchronized void checkConnectivityStatus(boolean fromInit) {
        if (connectivityReceiver == null) {
            startConnectivityReceiver();
        } else {
            Intent intent = new Intent();
            intent.putExtra("isInit", fromInit);
            connectivityReceiver.onReceive(IMplusApp.getInstance(), intent);
        }
    }

    public boolean isConnectivityAvailable() {
        return connectivityAvailable;
    }

    public synchronized void setConnectivityStatus(boolean status, boolean fromInit, int newNetworkType) {
        Logger.d("Set connectivity status to " + status);
        int oldNetworkType = this.networkType;
        boolean wasConnectivityAvailable = this.connectivityAvailable;
        this.connectivityAvailable = status;
        this.networkType = newNetworkType;
        if (wasConnectivityAvailable != connectivityAvailable) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.elementAt(i).connectivityStateChange(connectivityAvailable);
            }
        }

        if (!connectivityAvailable && wasConnectivityAvailable) {
            stopTransport(false);
            Enumeration<TransportDescriptor> enumeration = transports.elements();
            while (enumeration.hasMoreElements()) {
                TransportDescriptor desc = enumeration.nextElement();
                if (desc == null)
                    continue;
                if (desc.getState() == 1)
                    setTransportDescriptorState(desc, (byte) 2);
                if (desc.getState() != 0)
                    desc.setLastDisconnectTime(System.currentTimeMillis());
            }
            currentStatuses.clear();
        } else if (!wasConnectivityAvailable && connectivityAvailable) {
            if (!fromInit && !startedByPush) {
                ContactList.changeReceivedFirstEnd();
                Logger.d("Found network, start connection startedByPush=" + startedByPush);
                startAutoConnect();
            } else
                Logger.d("Not started connection startedByPush=" + startedByPush);
        } else if (wasConnectivityAvailable && connectivityAvailable) {
            if (oldNetworkType != networkType) {
                if (!fromInit && !startedByPush) {
                    ContactList.changeReceivedFirstEnd();
                    Logger.d("Network type changed, start connection startedByPush=" + startedByPush);
                    startAutoConnect();
                } else
                    Logger.d("Not started connection after network type change, startedByPush=" + startedByPush);
            }
        }
    }

    private void enableAvatars(boolean isEnable) {
        Enumeration<TransportDescriptor> enumeration = transports.elements();
        if (enumeration == null) {
            return;
        }
        while (enumeration.hasMoreElements()) {
            TransportDescriptor descriptor = enumeration.nextElement();
            if (descriptor == null)
                continue;
            if (descriptor.getState() == 1) {
                sendSafeRequest("AvatarOpt enable(" + isEnable + ')');
                Logger.d("TransportManager.enableAvatars() params: " + isEnable);
                return;
            }
        }
    }

    private void updateConnection() {
        if (poster != null) {
            poster.abort();
            poster = null;
        }
        gateListener = new GateListener();
        poster = new Poster(gateListener);
        poster.posterStart();
    }

    public void addNetListener(NetListener listener) {
        if (!listeners.contains(listener) && listener != null)
            listeners.addElement(listener);
    }

    public void removeNetListener(NetListener listener) {
        listeners.removeElement(listener);
    }

    public static String getTransportName(char trId) {
        int res = getDisplayableTransportNameRes(trId);
        return res != -1
                ? IMplusApp.getInstance().getResources().getString(res) : String.valueOf('?');
    }

    public static Vector<AuthRequest> getAuthRequests() {
        return authRequests;
    }

    public static UserInfo getUserInfo(char trId, String id, String lgn, Boolean needForceUpdate) {
        String key = ContactListElement.getCLEKey(trId, id, lgn);
        if (needForceUpdate || !usersInfo.containsKey(key)) {
            IMplusApp.getTransport().sendSafeRequest(
                    "UserInfo action(get) tr(" + trId + ") id("
                            + ProtocolCommand.escape(id) + ") lgn("
                            + ProtocolCommand.escape(lgn) + ")");
        } else {
            return usersInfo.get(key);
        }
        return null;
    }

    public static char getTransportIDByData(String trs) {
        if (trs == null)
            return '?';
        else if (trs.equals("icq"))
            return 'I';
        else if (trs.equals("aim"))
            return 'A';
        else if (trs.equals("yahoo"))
            return 'Y';
        else if (trs.equals("gtalk"))
            return 'G';
        else if (trs.equals("jabber"))
            return 'J';
        else if (trs.equals("msn"))
            return 'M';
        else if (trs.equals("skype"))
            return 'K';
        else if (trs.equals("beep"))
            return 'B';
        else
            return '?';
    }

    public boolean isTransportAvailable(char trId) {
        return availableTransportList.get(trId) != null;
    }

    public void sendRegisterRequest() {
        String key = SettingsManager.getLicence();
        Logger.i("Register Request. Licence present: " + StringUtils.isNotEmpty(key));
        if ("lite".equals("market")) {
            key = "";
        }
        Locale locale = Locale.getDefault();
        StringBuilder reg_req_sb = new StringBuilder(200);
        reg_req_sb.append("AskGateOpt lckey(").append(ProtocolCommand.escape(key)).append(") ").
                append(Branch.getName()).append("imei(")
                .append(ProtocolCommand.escape(IMplusApp.device_imei)).append(") ").append("ver(").append("1.1").append(") ").append("clrs(")
                .append("256000").append(") ").append("conf(").append(ProtocolCommand.escape(Utils.buildDeviceStr())).append(") ");

        String profile = "phone";
        if (IMplusApp.isGoogleTV) {
            profile = "googleTV";
        } else if (IMplusApp.isTabletUI()) {
            profile = "tablet";
        }

        reg_req_sb.append("prf(").append(profile).append(") ");

        reg_req_sb.append("enc(").append("-").append(") ");

        reg_req_sb.append("plt(").append("ANDROID").append(") ");

        reg_req_sb.append("pltime(").append("152").append(") ");

        reg_req_sb.append("rdr(").append(redirectedRequest).append(") ");

        reg_req_sb.append("loc(").append(locale.toString()).append(")");

        sendSafeRequest(reg_req_sb.toString());
    }

    public void sendTyping(char tr, String lgn, String id, String dialogId, boolean stop) {
        TransportTypingMode typingMode = getTrTypingSupport(tr);
        if (typingMode == TransportTypingMode.None)
            return;
        if (stop && typingMode == TransportTypingMode.WithoutStop)
            return;

        StringBuilder typing_sb = new StringBuilder();
        typing_sb.append("Typing ");
        typing_sb.append("tr(").append(tr).append(") ");
        typing_sb.append("lgn(").append(ProtocolCommand.escape(lgn)).append(") ");
        typing_sb.append("id(").append(ProtocolCommand.escape(id)).append(") ");
        if (dialogId != null)
            typing_sb.append("dlgid(").append(ProtocolCommand.escape(dialogId)).append(") ");
        if (stop) {
            typing_sb.append(" stop(true)");
        }
        sendSafeRequest(typing_sb.toString());
    }

    public void sendUpdateRegisterRequest() {
        String key = SettingsManager.getLicence();
        Logger.i("Update Register Request. Licence present: " + StringUtils.isNotEmpty(key));
        String imei = IMplusApp.device_imei;
        sendSafeRequest("UpdRg ver(1.6) " + "lckey("
                + ProtocolCommand.escape(key) + ") " + "inst("
                + SettingsManager.getInstID() + ") imei("
                + ProtocolCommand.escape(imei) + ") " + Branch.getName() + " rdr(" + redirectedRequest + ")");
    }

    public String getLoginRequest(char trId, String lgn, byte orgStatus, String psm, YahooAuthorizationHelper.YahooAuthorizationData yahooAuthorizationData, MSNAuthorizationHelper.MSNAuthorizationData msnAuthorizationData) {
        TransportDescriptor trDescr = getDescriptor(trId, lgn);
        if (trDescr == null || poster == null || !poster.isSessionEstablished())
            return null;
        String sid = poster.getSessionID();
        if (StringUtils.isEmpty(sid))
            return null;
        String pwd = null;

        pwd = trDescr.getString("password");
        try {
            pwd = ProtocolCommand.stringToHex(ProtocolCommand.xor(pwd, sid));
        } catch (IllegalArgumentException e) {
            Logger.w("IllegalArgumentException while encrypting password, probably SID is empty, trDesc: "
                    + trDescr);
            return null;
        }

        String encoding = trDescr.getString("encoding");
        boolean ssl = trDescr.getBool("ssl");
        String host = trDescr.getString("host");
        String port = trDescr.getString("port");
        String resource = trDescr.getString("resource");
        String priority = trDescr.getString("priority");
        boolean isJAPServerForYahoo = trDescr.getBool("japserveryahoo");
        boolean isFriendsEarlierMessages = trDescr.getBool("earliermessages");
        String loginPsm = psm == null ? "On Android with IM+" : psm;
        if (orgStatus == 5)
            loginPsm = SettingsManager.getLastGlobalPsm("On Android with IM+");
        StringBuilder sb = new StringBuilder(200);
        sb.append("Login tr(").append(trId).append(')');
        if (StringUtils.isNotEmpty(encoding))
            sb.append(" enc(").append(encoding).append(')');
        sb.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')');
        sb.append(" pwd(").append(pwd).append(")");
        if (trDescr.getTrID() != 'B') {
            if (orgStatus != -1)
                sb.append(" st(").append(
                        ContactListElement.getProtocolStatus(orgStatus)).append(")");
            if (StringUtils.isNotEmpty(loginPsm))
                sb.append(" psm(").append(ProtocolCommand.escape(loginPsm)).append(")");
        }
        if (ssl)
            sb.append(" ssl(").append(ssl).append(")");
        if (StringUtils.isNotEmpty(host))
            sb.append(" hst(").append(ProtocolCommand.escape(host)).append(")");
        if (StringUtils.isNotEmpty(port))
            sb.append(" prt(").append(ProtocolCommand.escape(port)).append(")");
        if (trId == 'J') {
            if (StringUtils.isNotEmpty(priority))
                sb.append(" jprior(").append(ProtocolCommand.escape(priority)).append(")");
        }
        String cle_hash = SettingsManager.getCleHash(getAccountKey(trId, lgn));
        int cleDBCount = cleDBCount(trId, lgn);
        Logger.d("cle_hash: " + cle_hash + ", cleDBCount: " + cleDBCount);
        if (!StringUtils.isEmpty(cle_hash) && cleDBCount > 0)
            sb.append(" clehash(").append(cle_hash).append(')');

        if (trId == 'J') {
            if (resource != null && resource.length() > 0)
                sb.append(" extOpts(resource=").append(ProtocolCommand.escape(Utils.urlEncoding(resource))).append(")");
        } else if (trId == 'G') {
            try {
                String accessToken = SettingsManager.getAccesToken("gtalk_accestoken", lgn);
                String refreshToken = SettingsManager.getRefreshToken("gtalk_refreshtoken", lgn);
                if (StringUtils.isEmpty(accessToken) || StringUtils.isEmpty(refreshToken)) {
                    Logger.d("Login to Gtalk with empty token");
                    setTransportDescriptorState(getDescriptor(trId, lgn), (byte) 0);
                    return "";
                } else {
                    if (StringUtils.isNotEmpty(resource) && StringUtils.isNotEmpty(accessToken) && StringUtils.isNotEmpty(refreshToken)) {
                        sb.append(" extOpts(");
                        sb.append("resource=").append(ProtocolCommand.escape(Utils.urlEncoding(resource)));
                        sb.append("&accessToken=").append(accessToken);
                        sb.append("&refreshToken=").append(refreshToken);
                        sb.append(")");
                    } else if (StringUtils.isNotEmpty(resource)) {
                        sb.append(" extOpts(resource=").append(ProtocolCommand.escape(Utils.urlEncoding(resource))).append(")");
                    } else if (StringUtils.isNotEmpty(accessToken) && StringUtils.isNotEmpty(refreshToken)) {
                        sb.append(" extOpts(");
                        sb.append("accessToken=").append(accessToken);
                        sb.append("&refreshToken=").append(refreshToken);
                        sb.append(")");
                    }
                }
            } catch (Exception ex) {
                Logger.d("Google connect Exception", ex.getMessage());
            }
        } else if (trId == 'Y') {
            if (yahooAuthorizationData != null || isJAPServerForYahoo) {
                sb.append(" extOpts(");
                if (isJAPServerForYahoo) {
                    sb.append("useJapanServer=").append(isJAPServerForYahoo);
                } else if (yahooAuthorizationData != null) {
                    sb.append("crumb=").append(Utils.urlEncoding(yahooAuthorizationData.crub));
                    sb.append("&Y=").append(Utils.urlEncoding(yahooAuthorizationData.Y));
                    sb.append("&T=").append(Utils.urlEncoding(yahooAuthorizationData.T));
                    sb.append("&B=").append(Utils.urlEncoding(yahooAuthorizationData.B));
                }
                sb.append(")");
            }
        } else if (trId == 'K') {
            String accessToken = SettingsManager.getAccesToken("skype_accestoken", lgn);
            String refreshToken = SettingsManager.getRefreshToken("skype_refreshtoken", lgn);
            int historyMaxPeriod = isFriendsEarlierMessages ? 2419200 : 3600;
            if (StringUtils.isEmpty(accessToken) || StringUtils.isEmpty(refreshToken)) {
                sb.append(" extOpts(historyMaxPeriod=").append(historyMaxPeriod).append(")");
            } else {
                Logger.d("Login to Skype with WLM");
                sb.append(" extOpts(").append("accessToken=").append(accessToken).append("&refreshToken=")
                        .append(refreshToken).append("&proxy=true" + "&historyMaxPeriod=")
                        .append(historyMaxPeriod).append(")");
            }
        } else if (trId != 'B') {
            if (trId == '8') {
                String key = trDescr.getMambaLastMsgId();
                if (key != null && !key.equals(""))
                    sb.append(" extOpts(key=").append(key).append(")");
            } else if (trId == 'A') {
                boolean recieveSystemMessages = trDescr.getBool("recieveaolsystemmsg");
                sb.append(" extOpts(showSystemMsg=").append(String.valueOf(recieveSystemMessages)).append(")");
            } else if (trId == 'M') {
                if (msnAuthorizationData != null) {
                    try {
                        String toCode = msnAuthorizationData.response;
                        byte[] after = Compressor.compressGZIP(toCode);
                        sb.append(" extOpts(");
                        sb.append("token=").append(Utils.urlEncoding(Base64.encodeToString(after, 2)));
                        sb.append(")");
                    } catch (Exception e) {
                        Logger.i("msn token compression error", e);
                    }
                }
            }
        }
        return sb.toString();
    }

    // =================================================================
    // ============= Public Connect/Disconnect methods =================
    // =================================================================
    /**
     * Launches thread that connect to all accounts.
     */
    public void connectAll() {
        Thread t = new Thread("connect-all") {

            public void run() {
                // Holds the same monitor as startAutoConnect and the delayed stop in
                // disconnectAll, so these passes never interleave with each other.
                synchronized (IMplusApp.getTransport()) {
                    Logger.d("Connect to all transports");
                    for (Enumeration en = transports.elements(); en.hasMoreElements();) {
                        TransportDescriptor descriptor = (TransportDescriptor) en.nextElement();
                        // 'B' is never started here; startAutoConnect handles it by its beep
                        // state.
                        if (descriptor != null && !isWebTransport(descriptor.getTrID()) && !descriptor.isConnectedORInProgress() && !descriptor.isDisable()
                                && descriptor.getTrID() != 'B' ) {
                            connect(descriptor.getTrID(), descriptor.getLogin(), "connect-to-all");
                        }
                    }
                }
            }
        };
        t.start();
    }

    public void startConnecting(final char trID, final String login) {
        connectSingleTransport(trID, login, 0);
    }

    /**
     * @param trID
     * @param login
     * @param delay
     */
    private void startConnecting(final char trID, final String login, int delay) {
        connectSingleTransport(trID, login, delay);
    }

    /**
     * The delay is in milliseconds; zero or negative connects at once. An interrupted sleep is
     * logged and connect still runs.
     */
    private void connectSingleTransport(final char trID, final String login, final int delay) {

        Thread t = new Thread("connect-one-tr") {

            public void run() {
                if (delay > 0) {
                    Logger.d("Start sleep for the single Account connect tr: " + trID + ", lgn: " + login + ", delay: "
                            + delay + " ms");
                    try {
                        Thread.sleep(delay);
                    } catch (Throwable t) {
                        Logger.w("Error while sleep connect-one-tr thread");
                    }
                }
                Logger.d("Start connect single Account tr: " + trID + ", lgn: " + login + ", delay: " + delay + " ms");
                connect(trID, login, "connect-one-tr");
            };
        };
        t.start();
    }

    /**
     * Every connect path runs under this manager's monitor, and the order of checks matters:
     * account exists, contact list loaded, account shown, flags reset, connectivity, token checks,
     * gate session, state guard, then login. Each early return leaves the descriptor in the state
     * set just before it.
     */
    private synchronized void connect(final char trID, final String login, String source) {
        Logger.d("Call connect for tr: " + trID + ", lgn: " + login + ", source: " + source);
        if (getConnectionLastChange() == 0) {
            setConnectionLastChange(1);
        }
        if (!hasAccount(trID, login)) {
            Logger.e("not found configured account for t:" + trID + " lgn:" + login);
            return;
        }

        //check contact list is loaded from DB
        if (!loadContactListElementsFromDB(trID, login)) {
            Logger.w("Strange situation! contact list is not loaded from DB ");
            // The stored hash is cleared both when the DB load fails and when the loaded list is
            // empty.
            SettingsManager.setCleHash(getAccountKey(trID, login), "");
        } else if (IMplusApp.getContactList().size() == 0) {
            Logger.w("Empty contact list. Next connect ask server to send CL");
            SettingsManager.setCleHash(getAccountKey(trID, login), "");
        }

        IMplusApp.getContactList().setVisible(trID, login, true, false, false, false);

        TransportDescriptor descriptor = getDescriptor(trID, login);
        if (descriptor == null) {
            return;
        }
        descriptor.setEndStatusReceived(false);
        descriptor.setRosterReceived(false);

        checkConnectivityStatus(false); // we want to do actual check to be sure
        if (!this.connectivityAvailable) {
            for (int n = 0; n < listeners.size(); n++) {
                listeners.elementAt(n).connectivityStateChange(false);
            }
            // With no connectivity the descriptor is still put in state 2, and listeners are told
            // connectivity is false. No gate session is started.
            setTransportDescriptorState(descriptor, (byte) 2);
            return;
        }

        // check if we have session for fb accounts
        if (trID == 'F' && StringUtils.isEmpty(SettingsManager.getSessionTokenId(login))) {
            Logger.w("Connecting to FB account with no session key.");
            final String fbConnectErrorMessage = getFbConnectErrorMessage(trID, login);
            setTransportDescriptorState(descriptor, (byte) 0);
            IMplusApp.getContactList().setVisible(trID, login, false, true, false, true);
            for (int n = 0; n < listeners.size(); n++) {
                listeners.elementAt(n).connectionFailed(trID, login, fbConnectErrorMessage, false, 0, null);
            }
            return;
        }

        // Check if we have tokens for google accounts
        if (trID == 'G' && StringUtils.isEmpty(SettingsManager.getAccesToken("gtalk_accestoken", login))) {
            Logger.w("Connecting to Google account with no token");
            setTransportDescriptorState(descriptor, (byte) 0);
            IMplusApp.getContactList().setVisible(trID, login, false, true, false, true);
            for (int n = 0; n < listeners.size(); n++) {
                listeners.elementAt(n).connectionFailed(trID, login, "", false, 19, null);
            }
            return;
        }
        
        // check if we have tokens for skype accounts
        if (trID == 'K' && StringUtils.isNotEmpty(SettingsManager.getAccesToken("skype_accestoken", login))) {
            Logger.d("Connecting to Skype account with token -> need send feature option");
            this.sendFeatureForSkypeOauth(true, trID, login);
        }

        // The gate session is started lazily on the first connect. connect2Gate may still leave
        // poster null when there is no connectivity or the app is exiting.
        if (poster == null) {
            connect2Gate();
        }
        // A descriptor already in state 2 is left alone, so a second connect for the same account
        // sends nothing. The state is set to 2 further down, only after every early-return path
        // has been passed.
        if (descriptor.getState() == 2) {
            Logger.w("Trying to connect transport that is in CONNECTING state already, ignoring");
            return;
        }
        // 'B' is exempt here and may be connected again while already connected or in progress.
        if (descriptor.isConnectedORInProgress() && descriptor.getTrID() != 'B') {
            return;
        }
        Logger.d("startConnecting to:" + trID + "; lgn: " + login);

        // The state is set to 2 before any login is sent, so any connect call that overlaps this
        // one stops at the state-2 check above.
        setTransportDescriptorState(descriptor, (byte) 2);
        if (poster != null && poster.isSessionEstablished()) {
        	// MSN accounts, and Yahoo accounts without japserveryahoo, log in through their helper
        	// with the stored password instead of the gate login request.
        	if (trID == 'M') {
            	String password = descriptor.getString("password");
            	msnAuthorizationHelper.login(login, password);
            	return;
        	} else if (trID == 'Y' && !descriptor.getBool("japserveryahoo")) { // and currentTR is yahoo and does not use japserver
        		String password = descriptor.getString("password");
        		yahooAuthorizationHelper.login(login, password);
        		return;
    		}

        	// sends login request
            Logger.d("send request to login : " + trID + "; lgn: " + login);
            sendSafeRequest(getLoginRequest(trID, login, getGlobalStatus(), getGlobalStatusPsm(-1),
            		null, null));
        } else {
            Logger.d("Session is not established");
            Logger.d("Failed request to login : " + trID + "; lgn: " + login);
        }

    }

    /**
     * Launches thread that connect to all previously connected accounts.
     */
	public void startAutoConnect() {
		startAutoConnect(false);
	}

    /**
     * Launches thread that connect to all previously connected accounts.
     * 
     * @param connectOnStartUp If true and no account is in push, accounts with autoconnect enabled are connected
     */
    public void startAutoConnect(final boolean connectOnStartUp) {

        Thread t = new Thread("aConnect") {

            public void run() {
                // With a master password in use but not yet entered, this thread blocks on the
                // latch until it is set. It then copies each account's password into its
                // descriptor. Any exception is logged and auto connect continues.
                if (SettingsManager.getBooleanProperty("use_master_password", false) && !MasterPasswordManager.getInstance().isMasterPasswordSet()) {
                    try {
                        MasterPasswordManager.getInstance().getCountDownLatch().await();
                        for (Hashtable<String, String> account : TransportSettings.getInstance().loadAllAcounts()) {
                            String password = account.get("password");
                            if (password != null) {
                                TransportDescriptor td = transports.get(getAccountKey(account.get("tr").charAt(0), account.get("login")));
                                td.getParams().put("password", password);
                            }
                        }
                    } catch (Exception e) {
						Logger.e("Error updating passwords on autoconnect", e);
                    }
                }

                synchronized (IMplusApp.getTransport()) {
                    if (!transports.isEmpty()) {
                        Enumeration en = transports.elements();
                        // Computed once before the loop. It decides whether startup autoconnect is
                        // allowed for every descriptor.
                        final boolean anyInPush = isAnyInPush();
                        Logger.i("Start Auto Connect for " + transports.size() + " accounts, any in Push: " + anyInPush + ", connect on startup: " + connectOnStartUp);
                        while (en.hasMoreElements()) {
                            TransportDescriptor descriptor = (TransportDescriptor) en.nextElement();
                            if (descriptor == null) {
                                Logger.i("Descriptor is null - skip");
                                continue;
                            }
                            Logger.i("Starting auto connect for " + descriptor.getLogin());
                            // 'B' skips the disabled and auth checks and connects only when its
                            // beep state is 9.
                            if (descriptor.getTrID() == 'B') {
                                if (descriptor.getBeepState() == 9) {
                                    connect(descriptor.getTrID(), descriptor.getLogin(), "beep");
                                }
                                continue;
                            }
                            if (descriptor.isDisable()) {
                                Logger.i("Descriptor is disabled - skip");
                                continue;
                            }
                            // An account whose auth was received is skipped, unless it was in
                            // push.
                            if (descriptor.isAuthWasReceived() && !descriptor.getIsInPush()) {
                                Logger.i("Descriptor auth was received - skip");
                                continue;
                            }
                            // Branch order is the priority: in progress, then in push, then
                            // startup autoconnect (only when no account is in push), then restore.
                            if (descriptor.isInProgress()) {
                                Logger.i("Descriptor is in progress");
                                connect(descriptor.getTrID(), descriptor.getLogin(), "is-in-progress");
                            } else if (descriptor.getIsInPush()) {
                                // descriptor was in push when we quit, need to start connection
                                Logger.i("Descriptor is in push");
                                // State, conference flag and listeners are updated before connect,
                                // so the UI shows connecting first.
                                descriptor.setState((byte) 2);
                                descriptor.setNeedJoinToConference(false);
                                fireTransportStateChangedEvent(descriptor);
                                connect(descriptor.getTrID(), descriptor.getLogin(), "in-push");

                            } else if (!anyInPush && connectOnStartUp && descriptor.getBool("autoconn")) {
                                // autoconnect enabled
                                Logger.i("Descriptor need auto connect");
                                connect(descriptor.getTrID(), descriptor.getLogin(), "autoconnect");
                            } else if (descriptor.doRestoreConnection()) {
                                // gate was connected, reconnect requiered
                                Logger.i("Descriptor need restore connect");
                                connect(descriptor.getTrID(), descriptor.getLogin(), "restore");
                            } else {
                                Logger.i("Descriptor state undetermined");
                            }
                        }
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Starts gate session if connectivity is available and the app is not exiting
     */
    private void connect2Gate() {
        if (!this.connectivityAvailable) {
            Logger.d("Connectivity not available, don't execute connect2Gate");
            return;
        }
        if (ExitApplicationProcessor.getInstance().isExitState()) {
            Logger.d("App is about to exit, don't execute connect2Gate");
            return;
        }
        updateConnection();
        startGateSession();
    }

    /**
     * disable transport
     */
    public void disable(char tc, String login) {
        // Only the stored account status changes to 5; a connected account is not disconnected
        // here.
        Logger.d("disable tr: " + tc + " lgn: " + login);
        TransportDescriptor descriptor = getDescriptor(tc, login);
        if (descriptor != null) {
            descriptor.setAccountStatus((byte) 5);
        }
    }

    /**
     * enable transport
     */
    public void enable(char tc, String login) {
        // Only the stored account status changes to 4; no connect is started here.
        Logger.d("enable tr: " + tc + " lgn: " + login);
        TransportDescriptor descriptor = getDescriptor(tc, login);
        if (descriptor != null) {
            descriptor.setAccountStatus((byte) 4);
        }
    }

	private void clearUserInfo(char tc, String login) {

		Enumeration<String> en = usersInfo.keys();

		// TODO its quite heavy operation,
		// perhaps need to create hashtable for every transport to make it faster
		final String trIDvalue = "tr=" + tc + ";";
		final String loginValue = "p=" + login;
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			// A key is removed when it contains both fragments. For tc 'M' and login "bob", keys
			// containing "tr=M;" and "p=bob" go. Removing during the walk is allowed because
			// Hashtable key enumerations are not fail-fast.
			if (StringUtils.contains(key, trIDvalue) && StringUtils.contains(key, loginValue)) {
				usersInfo.remove(key);
			}
		}
	}

    /**
     * takes new Values:
     * sends message to protocol that request to disconnect from service
     *
     * @param tc    Returns value of trID of current transport
     * @param login Returns the login
     */
    public void disconnect(char tc, String login) {
        disconnect(tc, login, true);
    }

    /**
     * @param tc                 Returns value of trID of current transport
     * @param login              Returns the login
     * @param fromHistoryOrAlert If true, sends change status command with offline status
     */
    public void disconnect(char tc, String login, boolean fromHistoryOrAlert) {
        Logger.d("disconnect tr: " + tc + " lgn: " + login);
        disconnectAccount(tc, login, fromHistoryOrAlert);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.elementAt(i).transportDisconnected(tc, login);
        }
        // If all connected accounts where disconnected, do disconnectAll()
        if (!hasConnectedOrInProgress()) {
            disconnectAll(false);
        } else {
            // With other accounts still active, only this account's dialogs (unread kept) and
            // contacts are hidden, and only when the contact list has entries.
            if (IMplusApp.getContactList().size() > 0) {// When disconnecting only one account,
                // remove only its dialogs except unread ones
                DialogManager.removeDialogExceptUnread(tc, login);
                IMplusApp.getContactList().setVisible(tc, login, false, false, false, true);
            }
        }
    }

	/**
	 * @param tc                 Returns value of trID of current transport
	 * @param login              Returns the login
	 * @param fromHistoryOrAlert If true, sends change status command with offline status
	 */
	public void disconnectAccount(char tc, String login, boolean fromHistoryOrAlert) {
		// Status 6 is stored even when no descriptor exists. The other steps run only for an
		// account that is not in state 0.
		currentStatuses.put(getAccountKey(tc, login), (byte) 6);
		TransportDescriptor descriptor = getDescriptor(tc, login);
		if (descriptor != null && descriptor.getState() != 0) {
			//cleanup current contact list
			clearUserInfo(tc, login);
			//send new data to poster
			setTransportDescriptorState(descriptor, (byte) 0);
			// Only this flag sends the offline ChS; otherwise the gate is not told.
			if (fromHistoryOrAlert) {
				sendChangeStatusCommand(tc, login, (byte) 6, null);
			}
			descriptor.storeIsInPush(false, null, true);
		}
	}

	private void sendChangeStatusCommand(char trId, String login, byte globalStatus, String statusPsm) {
		// For tc 'M' with a login and psm "hi" this builds "ChS tr(M) lgn(<escaped login>)
		// st(<protocol status>) psm(hi)". lgn is left out for an empty login, st for 'B', and psm
		// for null; an empty psm still gives "psm()".
		StringBuilder sbRequest = new StringBuilder(100);
		sbRequest.append("ChS tr(").append(trId).append(")");
		if (StringUtils.isNotEmpty(login)) {
			sbRequest.append(" lgn(").append(ProtocolCommand.escape(login)).append(")");
		}
		if (trId != 'B') {
			sbRequest.append(" st(").append(ContactListElement.getProtocolStatus(globalStatus)).append(")");
		}
		if (statusPsm != null) {
			sbRequest.append(" psm(").append(ProtocolCommand.escape(statusPsm)).append(")");
		}
		sendSafeRequest(sbRequest.toString());
	}

	/**
     * disconnect all services, all services should be set to offline
     */
    public void disconnectAllFromUI() {
        disconnectAll(false, false, true);
    }

    /**
     * disconnect all services, all services should be set to offline
     *
     * @param forReconnect If true, connected transports are only set to connecting state,
     *                      so that the connect part can start the same active transports again 
     */
    public void disconnectAll(boolean forReconnect) {
        disconnectAll(forReconnect, false, false);
    }

    /**
     * disconnect all services, all services should be set to offline
     *
     * @param forReconnect          If true, connected transports are only set to connecting state,
     *                               so that the connect part can start the same active transports again
     * @param isDisconnetedFromGate If true, no change status command is sent
     * @param isDisconnectFromUI    If true, we call storeIsInPush for already disconnected transports
     */
    public void disconnectAll(boolean forReconnect, boolean isDisconnetedFromGate, boolean isDisconnectFromUI) {
        Logger.d("disconnectAll; reconnect: " + forReconnect + ", isDisconnetedFromGate: " + isDisconnetedFromGate + ", isDisconnectFromUI: " + isDisconnectFromUI);

        try {
            Enumeration<TransportDescriptor> en = transports.elements();
            // For a full disconnect, each active non-'B' account gets an offline status (unless
            // the gate is gone), loses its users info, goes to state 0 and is dropped from push.
            // Listeners hear about each one.
            if (!forReconnect) {// Disconnect from all transports
                while (en.hasMoreElements()) {
                    TransportDescriptor descriptor = en.nextElement();
                    if (descriptor == null || descriptor.isDisable() || isWebTransport(descriptor.getTrID())) {// Don't call it for disabled transports and Web transports
                        continue;
                    }
                    String login = descriptor.getLogin();
                    char trID = descriptor.getTrID();
                    if (!(descriptor.getState() == 0) && !(trID == 'B')) {
                        if (!isDisconnetedFromGate) {	
                        	sendChangeStatusCommand(trID, login, (byte) 6, null);
                        }
                        clearUserInfo(trID, login);
                        setTransportDescriptorState(descriptor, (byte) 0);
                        descriptor.storeIsInPush(false, null, false);
                        for (int n = 0; n < listeners.size(); n++) {
                            listeners.elementAt(n).transportDisconnected(trID, login);
                        }
                    } else if (isDisconnectFromUI) {
                        descriptor.storeIsInPush(false, null, true);
                    }
                }
            } else {// Otherwise it's for reconnect, so set connected transports to connecting state
                // For reconnect, only connected non-'B' accounts move to state 2. Nothing is sent
                // and users info is kept.
                while (en.hasMoreElements()) {
                    TransportDescriptor descriptor = en.nextElement();
                    if (isWebTransport(descriptor.getTrID())) {
                        continue;
                    }
                    if (descriptor != null && descriptor.getState() == 1
                            && descriptor.getTrID() != 'B') {
                        setTransportDescriptorState(descriptor, (byte) 2);
                    }
                }
            }
            // Runs in both modes. Every status is forgotten, so getCurrentStatus returns 6 until
            // set again.
            currentStatuses.clear();
            if (IMplusApp.getContactList().size() > 0) {
                IMplusApp.getContactList().setAllVisible(false);
                DialogManager.removeAllDialogsExceptUnreadByDisconnectAll();
            }

            // A connected 'B' keeps the gate running, so the method returns without stopping the
            // transport. The scan is skipped when the gate is already gone.
            Boolean stopTransport = true;
            if (!isDisconnetedFromGate) {
                en = transports.elements();
                while (en.hasMoreElements()) {
                    TransportDescriptor descriptor = en.nextElement();
                    if (descriptor != null && descriptor.getState() == 1 && descriptor.getTrID() == 'B') {
                        stopTransport = false;
                        break;
                    }
                }
            }

            if (!stopTransport) {
                return;
            }
            if (isDisconnetedFromGate) {
                stopTransport(false);
            } else if (stopTransport) {
                // The stop runs on its own thread after 50 ms, under the shared transport monitor,
                // so the caller does not wait for it. An interrupt only shortens the sleep.
                class DisconnectAll extends Thread {
                    DisconnectAll(String name) {
                        super(name);
                    }

                    public void run() {
                        try {
                            sleep(50);
                        } catch (InterruptedException ex) {
                        }
                        synchronized (IMplusApp.getTransport()) {
                            stopTransport(true);
                        }
                    }
                }
                (new DisconnectAll("disconnect-all")).start();
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, and every later step of this method is
            // skipped.
            Logger.w("disconnectAll Err-41. ", e);
        }
    }

    /**
     * @param trID character that points to specific transport
     * @param lgn    login of current service
     * @return true if transport is still in list and its state is connected
     */
    public boolean isConnected(char trID, String lgn) {
        TransportDescriptor descriptor = getDescriptor(trID, lgn);
        return (descriptor != null && descriptor.getState() == 1);
    }

    /**
     * @param trID character that points to specific transport
     * @param lgn    login of current service
     * @return true is transport still in list and disabled filed is true
     */
    public boolean isDisabled(char trID, String lgn) {
        TransportDescriptor descriptor = getDescriptor(trID, lgn);
        return (descriptor != null && descriptor.isDisable());
    }

    /**
     * @param trID character that point to this specific protocol
     * @return true or false if current transport connected
     */
    public boolean isConnected(char trID) {
        // Walks the descriptors returned by IMplusApp.getTransport() and uses isConnected() rather
        // than state 1.
        for (final Enumeration e = (IMplusApp.getTransport().getDescriptors()).elements(); e.hasMoreElements();) {
            final TransportDescriptor descriptor = (TransportDescriptor) e.nextElement();
            if (descriptor != null && descriptor.getTrID() == trID && descriptor.isConnected()) {
                return true;
            }
        }
        return false;
    }

    // ==================================================================
    // ===================== Different methods ==========================
    // ==================================================================
    public void requestAvatar(char trID, final String id, String lgn) {
        // id and lgn are escaped; trID is inserted as is.
        sendSafeRequest("AvatarReq tr(" + trID + ") id(" + ProtocolCommand.escape(id) + ") lgn(" + ProtocolCommand.escape(lgn) + ")");
    }

    public boolean isConnecting(char trID, String lgn) {
        TransportDescriptor descriptor = getDescriptor(trID, lgn);
        return (descriptor != null && descriptor.getState() == 2);
    }

    public boolean hasConnectedTransports() {
        Enumeration<TransportDescriptor> en = transports.elements();
        // Without an established gate session this is false even if a descriptor is in state 1.
        boolean result = (poster != null && poster.isSessionEstablished());
        if (!result) {
            return false;
        }
        while (en.hasMoreElements()) {
            TransportDescriptor descriptor = en.nextElement();
            if (descriptor == null) {
                continue;
            }
            if (descriptor.getState() == 1) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAnyTransportsWithAutoconnect() {
        Enumeration<TransportDescriptor> en = transports.elements();
        while (en.hasMoreElements()) {
            TransportDescriptor descriptor = en.nextElement();
            if (descriptor == null) {
                continue;
            }
            if (descriptor.getBool("autoconn") && !descriptor.isDisable()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasDisconnectedTransports() {
        Enumeration<TransportDescriptor> en = transports.elements();
        while (en.hasMoreElements()) {
            TransportDescriptor descriptor = en.nextElement();
            if (descriptor == null) {
                continue;
            }
            // Counts enabled accounts in state 2 as disconnected too, since only state 1 is
            // excluded.
            if (!descriptor.isDisable() && descriptor.getState() != 1) { // should reconnect
                return true;
            }
        }
        return false;
    }

    public boolean hasConnectedOrInProgress() {
        Enumeration<TransportDescriptor> en = transports.elements();
        while (en.hasMoreElements()) {
            TransportDescriptor descriptor = en.nextElement();
            if (descriptor == null) {
                continue;
            }
            if (descriptor.getState() == 1 || descriptor.getState() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return false if at least one transport is not in disconnected state
     */
    public boolean alltransportsDisconnected() {
        // An empty table gives true.
        Enumeration<TransportDescriptor> en = transports.elements();
        while (en.hasMoreElements()) {
            TransportDescriptor descriptor = en.nextElement();
            if (descriptor == null) {
                continue;
            }
            if (descriptor.getState() != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if only beep transport in connected or connecting state
     */
    public boolean isOnlyBeepConnected() {
        Enumeration<TransportDescriptor> en = transports.elements();
        boolean beepConnected = false;
        int connectedCount = 0;
        while (en.hasMoreElements()) {
            TransportDescriptor descriptor = en.nextElement();
            if (descriptor == null) {
                continue;
            }
            // Counts accounts in state 1 or 2 and stops at the first active non-'B'. Only 'B'
            // active gives true. 'B' plus 'M', or two 'B' accounts, gives false.
            if (descriptor.getState() == 1 || descriptor.getState() == 2) {
                connectedCount++;
                if (descriptor.getTrID() == 'B') {
                    beepConnected = true;
                    continue;
                }
                beepConnected = false;
                break;
            }
        }
        return (connectedCount == 1 && beepConnected);
    }

    public byte getCurrentStatus(char trID, String lgn) {
        // 'B' always reports 1. An account with no stored status reports 6, the value a disconnect
        // stores.
        if (trID == 'B') {
            return 1;
        }
        Byte currentStatus = currentStatuses.get(getAccountKey(trID, lgn));
        return currentStatus == null ? (byte) 6 : currentStatus.byteValue();
    }

    public void setCurrentStatus(char trID, String lgn, byte status, String psm) {
        // Status 5 always replaces the given psm with the last global psm, or the default text
        // when none is stored.
        if (status == 5) {
            psm = SettingsManager.getLastGlobalPsm("On Android with IM+");
        }
        sendChangeStatusCommand(trID, lgn, status, psm);
    }

    public void setCurrentTopicForSkype(char trID, String lgn, String dialogID, String statusPsm) {
        // Only 'K' sends anything; other transports are ignored. A null or empty psm sends an
        // empty "topic()".
        if (trID == 'K') {
            StringBuilder sbRequest = new StringBuilder(100);
            sbRequest.append("Chat tr(").append(trID).append(")");
            sbRequest.append(" lgn(").append(ProtocolCommand.escape(lgn)).append(")");
            sbRequest.append(" dlgid(").append(ProtocolCommand.escape(dialogID)).append(")");
            sbRequest.append(" action(setTopic)");
            sbRequest.append(" topic(");
            if (StringUtils.isNotEmpty(statusPsm)) {
                sbRequest.append(ProtocolCommand.escape(statusPsm));
            }
            sbRequest.append(")");
            sendSafeRequest(sbRequest.toString());
        }
    }

	private int cleDBCount(char trID, String lgn) {
		return ContactListStore.getInstance().cleDBCount(trID, lgn);
    }

    /**
     * Returns false when the account has no descriptor or the DB returns null. Avatar paths and
     * blocked flags are filled in before import, so the contact list receives complete elements.
     */
    private boolean loadContactListElementsFromDB(char trID, String lgn) {
        TransportDescriptor userDescriptor = getDescriptor(trID, lgn);
        if (userDescriptor == null) {
            return false;
        }

        ArrayList<ContactListElement> matrixContacts = ContactListStore.getInstance().getContactListElementsFromDB(trID, lgn);
        if (matrixContacts == null) {
            return false;
        }

        final String transportName = getTransportName(trID);

        long startTime = System.currentTimeMillis();
        Logger.i("Loaded CLE list from DB; transport = " + transportName + "; login = " + lgn +
                       "; contactCount = " + matrixContacts.size() + "; time = " +
                       (System.currentTimeMillis() - startTime) + " ms");

        AvatarManager.getInstance().fillAvatarPaths(matrixContacts, trID);
        userDescriptor.setAvatarPathAndCacheAvatar(AvatarPathHelper.getAvatarPath(userDescriptor.getLogin(),
                                                                                           userDescriptor.getTrID()).first);
        MessageManager.getInstance().fillIsBlocked(matrixContacts);
        IMplusApp.getContactList().importContacts(trID, lgn, matrixContacts);
        Logger.i("All Contacts imported to contact list; transport = " + transportName + "; login = " + lgn +
                       "; time = " + (System.currentTimeMillis() - startTime) + " ms");
        return true;
    }

    /**
     * Saves the previous status and psm before overwriting them. Listeners are told even when
     * isDoDispatch is false; only per-transport dispatch depends on it.
     */
    public void setGlobalStatus(byte newStatus, String psm, boolean isDoDispatch) {
		// the global status is never set to disconnected
		if (newStatus == 6)
				return;
		SettingsManager.setPrevGlobalPsm(currentGlobalStatusPsm);
		SettingsManager.setPrevGlobalStatus(currentGlobalStatus);
		currentGlobalStatus = newStatus;
		currentGlobalStatusPsm = psm;
		SettingsManager.setLastGlobalStatus(currentGlobalStatus);
		// A psm set together with status 5 is never saved as the last psm.
		if(currentGlobalStatus != 5)
			SettingsManager.setLastGlobalPsm(currentGlobalStatusPsm);
		if (isDoDispatch) {
			Enumeration<TransportDescriptor> enumTransp = transports.elements();
			while (enumTransp.hasMoreElements()) {
				TransportDescriptor trDescr = enumTransp.nextElement();
				// Only descriptors in state 1 are updated here; others pick up the global status
				// when they log in.
				if(trDescr != null && trDescr.getState() == 1) {
					// Transports that cannot show status 5 or 3 get status 1 with the same psm, so
					// they never receive a status they do not support.
					if ((newStatus == 5 && !trDescr.isSupportInvisibleStatus())
					 || (newStatus == 3 && !trDescr.isSupportDNDStatus())) {
						setCurrentStatus(trDescr.getTrID(), trDescr.getLogin(), (byte) 1, psm);
					} else {
						setCurrentStatus(trDescr.getTrID(), trDescr.getLogin(), newStatus, psm);
					}
				}
			}
		}
		// Listeners are iterated on a copy, so a listener may register or unregister during its
		// callback without breaking the loop.
		Vector<NetListener> listenersClone = (Vector<NetListener>) listeners.clone();
		for (NetListener listener : listenersClone)
			listener.globalStatusChanged(newStatus, psm);
		Logger.i("Set global status: " + ContactListElement.status2str(currentGlobalStatus)
				+ "(" + ContactListElement.getProtocolStatus(currentGlobalStatus) + ") psm: "
				+ (currentGlobalStatus != 7 ? currentGlobalStatusPsm :
				IMplusApp.getInstance().getString(R.string.st_iamhere)) + " doDispatch : " + isDoDispatch);
	}

	public byte getGlobalStatus() {
		return currentGlobalStatus;
	}

	public String getGlobalStatusPsm() {
		return currentGlobalStatusPsm;
	}

	
	/**
	 * Values of 1 or less return the psm unchanged. With 10 and a 15-character psm the result is
	 * 10 characters plus "...", 13 in all.
	 */
	public String getGlobalStatusPsm(int maxStatusPsmLengthToShow) {
		String sttPsm = getGlobalStatusPsm();
		if (maxStatusPsmLengthToShow > 1) {
			if(sttPsm.length() > maxStatusPsmLengthToShow)
				sttPsm = sttPsm.substring(0, maxStatusPsmLengthToShow) + "...";
		}
		return sttPsm;		
	}

	public void sendMsgAck(char trID, String lgn, String msgid) {
		sendSafeRequest("MsgAck tr(" + trID + ") lgn(" + ProtocolCommand.escape(lgn) + ") msgId(" + msgid + ")");
	}

	public void sendMessage(ContactListElement cle, String msg, String dialogKey, String msgId) {
		if (cle == null) {
			return;
		}
		char trId = cle.getTransport();
		StringBuilder cmd = new StringBuilder();
		cmd.append("Msg").
			append(" tr(").append(trId).append(")").
			append(" id(").append(ProtocolCommand.escape(cle.getID())).append(")").
			append(" text(").append(ProtocolCommand.escape(msg)).append(")").
			append(" lgn(").append(ProtocolCommand.escape(cle.getLgn())).append(")").
			append(" msgId(").append(msgId).append(")");

		// Buffered before sending, so the message is kept for sendBuffer even if the request is
		// dropped for lack of a poster.
		OutputMessagesBuffer.addMessageToBuffer(cle, msg, dialogKey, msgId);
		String dlID = DialogContent.generateDialogKey(trId,cle.getLgn(),dialogKey);

		// For transports other than 'A' and 'I' the dialog id is always sent when the service
		// supports conferences. For those two it is sent only if the known dialog is a conference.
		boolean isDetection = true;
		if (dlID != null && !dlID.equals("") && (trId == 'A' || trId == 'I')) {
			  DialogContent dc = DialogManager.getDialogByKey(dlID);
			  isDetection = dc != null && dc.isConference();
		  }
		
		if (TransportDescriptor.isServiceSupportConference(trId) && isDetection && StringUtils.isNotEmpty(dialogKey)){
			cmd.append(" dlgid(").append(ProtocolCommand.escape(dialogKey)).append(")");
		}
		sendSafeRequest(cmd.toString());
	}

	/**
	 * Yields between messages so a long buffer does not monopolise the thread.
	 */
	public void sendBuffer(char trId, String lgn) {
		List<OutputMessage> messages = OutputMessagesBuffer.getMessageForSend(trId, lgn);
		for (OutputMessage m : messages) {
			ContactListElement cle = m.getUser();
			sendMessage(cle, m.getMessage(), m.getDialogID(), m.getMsgID());
			Thread.yield();
		}
	}

	/**
	 * Sends a request to the gate through the poster.
	 * Logs an error if there is no poster.
	 * @param cmdStr command to gate request string
	 */
	public final void sendSafeRequest(String cmdStr) {
		try {
			if (poster != null) {
				poster.sendRequest(cmdStr);
			}
			else {
				Logger.e("poster is null or not in session state! Probably we are not connected to gate, can't send cmd: "
					+ cmdStr);
			}
		}
		catch (Exception e) {
			Logger.d("error in sendSafeRequest()", e);
		}
	}

	/**
	 * Sends a compressed request to the gate through the poster.
	 * Logs an error if there is no poster.
	 * @param cmdStr command to gate request string
	 */
	public final void sendSafeCompressedRequest(String cmdStr) {
		try {
			if (poster != null) {
				poster.sendCompressedRequest(cmdStr);
			}
			else {
				Logger.e("poster is null or not in session state! Probably we are not connected to gate, can't send cmd: "
					+ cmdStr);
			}
		}
		catch (Exception e) {
			Logger.d("error in sendSafeCompressedRequest()", e);
		}
	}

	/**
	 * Order matters: every account is disconnected before auto-connect starts again.
	 */
	public void relogon(){
		Logger.d("relogon()");
		disconnectAll(true);
		startAutoConnect(false);
	}

	public void startGateSession() {
		if (this.poster == null) {
			updateConnection();
		}

		Logger.d("Start Gate Session");
		String instID = SettingsManager.getInstID();
		String licence = SettingsManager.getLicence();
		// redirectedRequest must be set before the Id command is built, since generateIDGateCmd
		// reads it. It is never reset to false here.
		boolean gateCheck = SettingsManager.getIntProperty("CONNECT_VIA", 0) != 0;
		if (gateCheck) {
			this.redirectedRequest = true;
		}
		// An empty install id means registration; a stored licence on an unlicensed install sends
		// the update-register request instead of logging on.
		if (instID == null || instID.equals("")) { //first time
			sendRegisterRequest();
		} else {
			if (SettingsManager.isLicenced() || licence == null || licence.equals("")) {
				logonToServer();
				LicenseManager.checkLicenseIfNeeded();
			} else {
				sendUpdateRegisterRequest();
			}
		}
		IMplusApp.getConnectionToGateManager().startConnectionToGateProgress();
	}

	public void logonToServer() {
		sendSafeRequest(generateIDGateCmd().getText());
	}

	/**
	 * Optional parts (country, cleHashMap) are appended only when non-empty. The country is
	 * URL-encoded and the process id goes into extOpts as pInfo.
	 */
	public Request generateIDGateCmd() {
		String inst = SettingsManager.getInstID();
		String imei = IMplusApp.device_imei;

		StringBuilder cmd = new StringBuilder();
		cmd.append("Id").
				append(" inst(").append(inst).append(")").
				append(" imei(").append(ProtocolCommand.escape(imei)).append(") ").
				append(Branch.getName()).
				append(" rdr(").append(redirectedRequest).append(")").
				append(" cversion(").append(ProtocolCommand.escape(Utils.getApplicationVersion())).append(")").
				append(" prtcl(").append("447").append(")");

		String curCountry = IMplusApp.getTelephonyManagerAssistant().getDeviceNetworkCountryIso();

		if (StringUtils.isNotEmpty(curCountry)) {
			cmd.append(" country(").append(Utils.urlEncoding(curCountry)).append(")");
		}
		String clHashMap = createCLHashMap();

		if (StringUtils.isNotEmpty(clHashMap)) {
			cmd.append(" cleHashMap(").append(clHashMap).append(")");
		}

		cmd.append(" extOpts(pInfo=").
				append(android.os.Process.myPid()).
				append(")");

		Request requestIdGateCmd = new Request(RequestType.STANDARD, cmd.toString());

		return requestIdGateCmd;
	}

	
	/**
	 * Logs in only accounts in state 2 that are not disabled. With isDoStatusCheck, transports
	 * reported unavailable are skipped.
	 */
	private void loginToTransports(boolean isDoStatusCheck) {
		Enumeration<TransportDescriptor> enumTransp = transports.elements();
		while (enumTransp.hasMoreElements()) {
			TransportDescriptor trDescr = enumTransp.nextElement();
			if (trDescr == null) {
				continue;
			}
			if (trDescr.getState() == 2 && !trDescr.isDisable()
					&& (!isDoStatusCheck || isTransportAvailable(trDescr.getTrID()))) {
				char trId = trDescr.getTrID();
				String lgn = trDescr.getLogin();
				// 'M' accounts, and 'Y' accounts without japserveryahoo, log in through their auth
				// helpers with the stored password hash instead of a direct gate request.
				if (trId == 'M') {
					String paswordHash = trDescr.getString("password");
					msnAuthorizationHelper.login(lgn, paswordHash);
				} else if (trId == 'Y' && !trDescr.getBool("japserveryahoo")) {
					String paswordHash = trDescr.getString("password");
					yahooAuthorizationHelper.login(lgn, paswordHash);
				} else {
					Logger.d("send request to login : " + trId +
							"; lgn: " + lgn);
					// -1 disables psm truncation, so the full psm is sent.
					sendSafeRequest(getLoginRequest(trId, lgn, getGlobalStatus(), getGlobalStatusPsm(-1), null, null));
				}
			}
		}
	}

	
	
	
	
	public void processUpdateAvailable(final ProtocolCommand cmd, final boolean fromPush) {
		// All three params are required, so the "unknown" version fallback is never reached from
		// this path.
		if (cmd.hasParam("ulevel") && cmd.hasParam("uversion") && cmd.hasParam("uurl"))
			processUpdateCmd(cmd, fromPush);
	}

	
	/**
	 * This never updates lastUpdShowTime. With no stored time the default 0 makes the difference
	 * huge, so the first command of a known level always shows.
	 */
	private void processUpdateCmd(ProtocolCommand cmd, boolean fromPush) {
		Logger.d("processUpdateCmd: " + cmd+", isFromPush: " + fromPush);
		long lastUpdateShowTime = SettingsManager.getLongProperty("lastUpdShowTime",0L);
		long tpDiff =  System.currentTimeMillis() - lastUpdateShowTime;
		
		int updateLevel = cmd.getIntParam("ulevel");
		Logger.d("NOW() - lastUpdateShowTime = " + tpDiff);
		boolean useUpdate;
		// Minimum gap since the last shown notice: level 0 is 5 days (432000000 ms), level 1 is 2
		// days, level 2 is 1 day. Unknown levels never show.
		switch (updateLevel) {
		case 0:
			useUpdate = tpDiff > 432000000L;
			break;
		case 1:
			useUpdate = tpDiff > 172800000L;
			break;
		case 2:
			useUpdate = tpDiff > 86400000L;
			break;
		default:
			useUpdate = false;
			Logger.w("Warning: unknow ulevel in UpdateAvail cmd: " + updateLevel);
		}

		String version = cmd.hasParam("uversion") ? cmd.getStringParam("uversion") : "unknown";

		// nothing is shown or stored for a version the user chose to ignore
		if (!version.equals(SettingsManager.getStringProperty("ignoreupdatetoversion", ""))) {
			// needUpdate and the stored updateversion happen even when the time gap suppresses the
			// notification.
			if (useUpdate) {
				Logger.d("Scheduling IM+ update notification for version " + version);
				Informer.displayUpdateNotification(updateLevel,
						cmd.hasParam("unote") ? cmd.getStringParam("unote") : null,
						cmd.getStringParam("uurl"), version, fromPush);
			}

			IMplusApp.getInstance().needUpdate();
			SettingsManager.setStringProperty("updateversion", version);
		}
	}

	public void sendEmailNotificationFeature(TransportDescriptor trDesc, boolean isNotify) {
		if (trDesc != null) {
			StringBuilder cmd = new StringBuilder();
			cmd.append("Feature").
					append(" name(").append("pushMail").append(")").
					append(" on(").append(isNotify ? "true" : "false").append(")").
					append(" tr(").append(trDesc.getTrID()).append(")").
					append(" lgn(").append(ProtocolCommand.escape(trDesc.getLogin())).append(")");
			sendSafeRequest(cmd.toString());
		}
	}

	/**
	 * Stored on the account row keyed by transport '8' and this login.
	 */
	public void updateMambaLastMsgId(String lastMsgId, String lgn) {
		ContentValues cv = new ContentValues();
		cv.put("tr", String.valueOf('8'));
		cv.put("login", lgn);
		cv.put("mambalastmsgid", lastMsgId);
		TransportSettings.getInstance().addOrUpdateAccount(cv, null);
	}

	private void displayGotoNotification(char trID, String lgn, String gotoURL) {
		if (StringUtils.isNotEmpty(gotoURL)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if(gotoURL.startsWith("https://") || gotoURL.startsWith("http://")) {
				intent.setData(Uri.parse(gotoURL));
			} else {
				intent.setData(Uri.parse("http://"+gotoURL));
			}			
			intent.putExtra("trtoconfigure", String.valueOf(trID));
			intent.putExtra("login", lgn);
			Informer.displayConnErrorNotification(IMplusApp.getInstance().getString(R.string.goto_request_info, lgn, getTransportName(trID)), 
					intent, Intent.FLAG_ACTIVITY_NEW_TASK, 0, 4370);
		}
	}

	

	/**
	 * The account is marked disconnected (6) and its dialogs and contacts hidden before listeners
	 * run, so they see the final state.
	 */
	public void onConnectionFailed(char trID, String lgn, TransportDescriptor descr, byte errCode, String errStr, String gotoURL) {
		IMplusApp.getConnectionToGateManager().stopConnectionToGateProgress();

		currentStatuses.put(getAccountKey(trID, lgn), (byte) 6); //disconnected
		setDisconnectedAndExitFromPush(this,descr);
		DialogManager.removeDialogExceptUnread(trID, lgn);
		IMplusApp.getContactList().setVisible(trID, lgn, false, true, false, true);
		for (int i = 0; i < listeners.size(); i++) {
			// Only error codes 4, 9 and 10 ask listeners to send stats.
			boolean needSendStats = errCode == 4 
					|| errCode == 9
					|| errCode == 10; 
			listeners.elementAt(i).connectionFailed(trID, lgn, errStr, needSendStats, errCode, gotoURL);
		}
	}

	
	/**
	 * The hidden flag is stored off the calling thread. Only conferences persist it to
	 * ConferenceStore.
	 */
	public static void updateDialogView(final DialogContent dialog) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				if (dialog != null) {
					dialog.setHidden(false);
					if (dialog.isConference()) {
						ConferenceStore.getInstance().updateHiddenField(dialog.getDialogID(), dialog.getTransport(), dialog.getLogin(), dialog.isHidden());
					}
				}
			}
		}, "unhide-group-chat-on-msg");
		t.start();
	}

	
	public static DialogContent findAndUpdateDialogProperties(ContactListElement contact,String dialog) {
		return findAndUpdateDialogProperties(contact, dialog,null);
	}

	
	/**
	 * The dialog from findDialog is used without a null check. When the contact is not yet in it
	 * and the service supports conferences, a dialog that already has users becomes a conference.
	 * Returns null only for a message from one's own login into an empty non-XMPP dialog, so
	 * callers must handle null.
	 */
	public static DialogContent findAndUpdateDialogProperties(ContactListElement contact,String dialog,Boolean cont) {
		DialogContent d = null;
		d = DialogManager.findDialog(contact, dialog,cont);
		d.setHidden(false);
		String did=d.getDialogID();
		if (!d.hasUser(contact) && TransportDescriptor.isServiceSupportConference(contact.getTransport())) {
			  if(d.getUsers().size()>0)
					d.setConference(true);
				  if (!contact.getLgn().toLowerCase().equals(contact.getID().toLowerCase())) {
				  	d.addUser(contact.getKey());				
					contact.addDialogToList(did, d);
					if(!TransportDescriptor.isServiceSupportContinousConference(contact.getTransport())){
						d.setContinuable(false);
					}	
				  } else {
					  	if (TransportDescriptor.isServiceSupportXMPPConference(contact.getTransport())) {
					  		Logger.w("Received message in XMPP room");
					  	} else {
					  		if (StringUtils.equals(contact.getLgn().toLowerCase(), contact.getID().toLowerCase()) && 
					  			d.getUsers().isEmpty()) {
							  Logger.w("Skip message, because we get message from myself and participants" +
							  		" in conference 0");
							  return null;
						  }
					  	}
				  }				 
		}	
			// Any dialog that is a conference at this point always leaves continuable, whatever
			// was set above.
			if(d.isConference() && !d.isContinueable()){
				d.setContinuable(true);
			}			
			return d;
	}
	
	
	public Poster getPoster() {
		return this.poster;
	}

	
	/**
	 * Stops the poster, if there is one, and drops it.
	 */
	public void stopTransport(boolean forced) {
		Logger.d("Stop transport(waitForQueue=" + forced + ");");
		// Stopping and dropping the poster happen together under the instance lock. Afterwards
		// sendSafeRequest only logs and drops commands.
		synchronized (this) {
			if (poster != null) {
				poster.stopPoster(forced);
				poster = null;
			}
		}
	}

	
	public void sendAddContact(char trID, String lgn, String id, String nick, String groupId) {
		try {
			StringBuilder sup = new StringBuilder();
			sup.append("Add").
			append(" tr(").append(trID).append(")").
			append(" id(").append(ProtocolCommand.escape(id)).append(")").
			append(" lgn(").append(ProtocolCommand.escape(lgn)).append(")").
			append(" nick(").append(ProtocolCommand.escape(nick)).append(")");
			// The group is omitted when groupId is null or empty.
			if (groupId != null && !groupId.equals("")) {
				sup.append(" grpid(").append(ProtocolCommand.escape(groupId)).append(")");
			}
			sendSafeRequest(sup.toString());
		
		} catch (Exception e) {
			Logger.e("Error sendAddContact()", e);
		}
	}

	
	public void inviteUserToConference(char trID, String lgn, String id, String dlgId) {
		StringBuilder cmd = new StringBuilder();
		cmd.append("Invite").
				append(" tr(").append(trID).append(")").
				append(" lgn(").append(ProtocolCommand.escape(lgn)).append(")").
				append(" id(").append(ProtocolCommand.escape(id)).append(")").
				append(" dlgid(").append(ProtocolCommand.escape(dlgId)).append(")");
		sendSafeRequest(cmd.toString());
	}

	
	public void createXMPPConferenceRoom(char transportId, String lgn,
										 String nick, String roomName, boolean persistentVal, boolean isPublic) {
		StringBuilder createChatCmd = new StringBuilder(200);
		createChatCmd.append("Chat").
			append(" action(create)").
			append(" tr(").append(transportId).append(")").
			append(" lgn(").append(ProtocolCommand.escape(lgn)).append(")").
			append(" nick(").append(ProtocolCommand.escape(nick)).append(")").
			append(" dlgid()").
			append(" extOpts(").append("persistent").append("=").append(persistentVal);

		createChatCmd.append("&" + "public" +
				"=" + isPublic);

		if (StringUtils.isNotEmpty(roomName)) {
			// the room name is URL-encoded, since options are separated by '&'
			createChatCmd.append("&" + "name" +
					"=" + URLEncoder.encode(roomName));
		}
		createChatCmd.append(")");

		sendSafeRequest(createChatCmd.toString());
	}

	
	public void destroyXMPPConferenceRoom(char transportId, String lgn, String roomID) {
		StringBuilder destroyChatCmd = new StringBuilder(200);
		destroyChatCmd.append("Chat").
			append(" action(destroy)").
			append(" tr(").append(transportId).append(")").
			append(" lgn(").append(ProtocolCommand.escape(lgn)).append(")").
			append(" dlgid(").append(ProtocolCommand.escape(roomID)).append(")");
		sendSafeRequest(destroyChatCmd.toString());
	}

	
	public void joinXMPPConferenceRoom(char transportId, String lgn, String nick,
										String roomID, String password, long lastMessageTimestamp) {
		StringBuilder joinChatCmd = new StringBuilder(200);

		joinChatCmd.append("Chat").
			append(" action(join)").
			append(" tr(").append(transportId).append(")").
			append(" lgn(").append(ProtocolCommand.escape(lgn)).append(")").
			append(" nick(").append(ProtocolCommand.escape(nick)).append(")").
			append(" dlgid(").append(ProtocolCommand.escape(roomID)).append(")");
		// extOpts is omitted when there is neither a password nor a timestamp; a timestamp of 0
		// means none.
		if (StringUtils.isNotEmpty(password) || lastMessageTimestamp != 0) {
			joinChatCmd.append(" extOpts(");
			if (StringUtils.isNotEmpty(password)) {
				joinChatCmd.append("password").append("=").append(ProtocolCommand.escape(password)).append("&");
			}
			if (lastMessageTimestamp != 0) {
				joinChatCmd.append("lastMessageTimestamp").append("=").append(lastMessageTimestamp);
			}
			joinChatCmd.append(")");
		}
		sendSafeRequest(joinChatCmd.toString());
	}

    private synchronized void addToDelayedTasks(String command) {
        delayedTasks.add(command);
    }

    /**
     * Sends in the order the commands were queued, then empties the queue. The clear comes after
     * the loop so no entry is dropped mid-iteration. Holding the same lock as addToDelayedTasks
     * keeps new entries from slipping in between the loop and the clear.
     */
    private synchronized void sendDelayedTasks() {
        for (int i = 0; i < delayedTasks.size(); i++) {
            sendSafeRequest(delayedTasks.get(i));
        }
        delayedTasks.clear();
    }

    public void kickXMPPConferenceRoom(char tr, String lgn, String id, String dlgid) {
        final StringBuilder buff = new StringBuilder(200).append("Chat")
                .append(" action(").append("kick").append(')')
                .append(" tr(").append(tr).append(')')
                .append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')')
                .append(" id(").append(ProtocolCommand.escape(id)).append(')')
                .append(" dlgid(").append(ProtocolCommand.escape(dlgid)).append(')');
        sendSafeRequest(buff.toString());
    }

    public void discoverXMPPConferenceRooms(char tr, String lgn, String hostname, String filter, int offset) {
        final StringBuilder buff = new StringBuilder(200).append("Chat")
                .append(" action(").append("discover").append(')')
                .append(" tr(").append(tr).append(')')
                .append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')');
        if (StringUtils.isNotEmpty(hostname)) {
            buff.append(" host(").append(ProtocolCommand.escape(hostname)).append(')');
        }
        // extOpts carries &-joined key=value pairs. Each optional pair ends with '&' so limit
        // always closes the list. For example, filter "chat" with offset 100 gives
        // extOpts(nameFilter=chat&offset=100&limit=200).
        buff.append(" extOpts(");
        // The filter is URL-encoded rather than protocol-escaped because it sits inside the
        // query-style extOpts value.
        if (StringUtils.isNotEmpty(filter)) {
            buff.append("nameFilter").append("=").append(URLEncoder.encode(filter)).append("&");
        }
        if (offset != 0) {
            buff.append("offset=").append(offset).append("&");
        }
        // limit is offset plus 100, an end position rather than a page size: offset 0 gives
        // limit=100, offset 300 gives limit=400. A zero offset is left out of the command
        // altogether.
        buff.append("limit=").append(offset + 100).append(")");
        sendSafeRequest(buff.toString());
    }

    public void sendDelContact(ContactListElement cle, boolean deleteFromCL) {
        try {
            // The userOnline feature is switched off before the contact is removed, and only for
            // contacts that have it on.
            if (cle != null && cle.hasOnlineNotification()) {
                sendFeaturesForContact(false, cle.getTransport(), cle.getLgn(), cle.getID());
            }
            String command = "Rem" + " tr(" + cle.getTransport() + ")"
                    + " lgn(" + ProtocolCommand.escape(cle.getLgn()) + ")"
                    + " id(" + ProtocolCommand.escape(cle.getID()) + ")" + " ";
            // remFromAddrBook is added only for transport 'Y' and only when deleteFromCL is set,
            // so the value sent there is always true.
            if (cle.getTransport() == 'Y' && deleteFromCL) {
                command += "remFromAddrBook" + "(" + deleteFromCL + ")";
            }
            sendSafeRequest(command);
        } catch (Exception e) {
            Logger.e("Error sendDelContact()", e);
        }
    }

    public void sendRenameContact(ContactListElement cle, String name) {
        if (cle != null) {

            String command = "Ren" + " tr(" + cle.getTransport() + ")" + " id(" + ProtocolCommand.escape(cle.getID()) + ")" +
                    " lgn(" + ProtocolCommand.escape(cle.getLgn()) + ")" + " nick(" + ProtocolCommand.escape(name) + ")";

            sendSafeRequest(command);
        }
    }

    /**
     * Answers an authorization request of a contact.
     *
     * @param lgn the contact who asked for authorization
     * @param id login of the own account (your ICQ number or mail, for example)
     * @param tr transport id
     * @param auth whether the authorization is granted
     */
    public void sendAuthResponse(String lgn, String id, char tr, boolean auth) {
        // Field names are crossed against the parameter names: the contact given as lgn goes out
        // in id(...), and the own login given as id goes out in lgn(...).
        String command = "ARes"
                + " tr"
                + "(" + tr + ")"
                + " id"
                + "(" + ProtocolCommand.escape(lgn) + ")"
                + " lgn"
                + "(" + ProtocolCommand.escape(id) + ")"
                + " auth"
                + "(" + auth + ")";
        sendSafeRequest(command);
    }

    public void sendFeaturesForContact(boolean on, char tr, String lgn, String id) {
        String command = "Feature"
                + " name"
                + "(" + "userOnline" + ")"
                + " on"
                + "(" + (on ? "true" : "false") + ")"
                + " tr"
                + "(" + tr + ")"
                + " lgn"
                + "(" + ProtocolCommand.escape(lgn) + ")"
                + " id"
                + "(" + ProtocolCommand.escape(id) + ")"
                + (on ? " extOpts(mode=always)" : "");
        sendSafeRequest(command);
    }

    public void sendFeaturesForHistory(boolean on, char tr, String lgn) {
        String command = "Feature"
                + " name"
                + "(" + "history" + ")"
                + " on"
                + "(" + (on ? "true" : "false") + ")"
                + " tr"
                + "(" + tr + ")"
                + " lgn"
                + "(" + ProtocolCommand.escape(lgn) + ")"
                + " ";
        sendSafeRequest(command);
    }

    public void sendFeatureForSkypeOauth(boolean on, char tr, String lgn) {
        String command = "Feature"
                + " name"
                + "(" + "oauth" + ")"
                + " on"
                + "(" + (on ? "true" : "false") + ")"
                + " tr"
                + "(" + tr + ")"
                + " lgn"
                + "(" + ProtocolCommand.escape(lgn) + ")"
                + " ";
        sendSafeRequest(command);
    }

    private void sendFeatureOpts() {
        // Feature options are sent in this order: SimpleAlert, typing notifications, gtalkOAuth
        // (for transport 'G' only), then otr.
        sendSafeRequest("Feature" + " name"
                + "(" + "SimpleAlert" + ")" + " on" + "(true)");
        sendTypingNotifRequest();
        sendSafeRequest("Feature" +
                " tr" + "(" + 'G' + ")" +
                " name" + "(" + "gtalkOAuth" + ")" +
                " on" + "(true)" +
                " extOpts" + "(client=true)");
        sendSafeRequest("Feature" + " name"
                + "(" + "otr" + ")" + " on" + "(true)");
    }

    private void sendTypingNotifRequest() {
        // Sends the current setting in both directions, so calling it again after the setting
        // changes also turns typing notifications off.
        sendSafeRequest("Feature" + " name" + "("
                + "typingNotif" + ")" + " on" + "("
                + SettingsManager.isTypingNotificationsEnabled() + ")");

    }

    private void sendAvatarOpts() {
        sendSafeRequest("AvatarOpt" + " " +
                "width" + "(" + AvatarManager.AVATAR_W_H_BIG
                + ") " + "height" + "(" + AvatarManager.AVATAR_W_H_BIG
                + ") " + "format" + "(" + "png"
                + ") " + "enable" + "(" + "true"
                + ")" + " " + "useBigAvatar" + "(true)");
    }

    /**
     * Send MODE command to server
     */
    public void sendModeOpts() {
        sendModeOpts(false);
    }

    public void sendModeOpts(boolean resume) {
        StringBuilder buff = new StringBuilder();
        buff.append("Mode")
                .append(" ").append("msgAck")
                .append("(").append("true")
                .append(")").append(" ").append("pltime")
                .append("(");
        buff.append(152).append(")");

        buff.append(" ").append("ignoreNonCLMsg").append("(")
                .append(SettingsManager.isBlockOutsideCLMessagesEnabled()).append(")");

        final String base64DevToken = Base64.encodeToString(SettingsManager.getDevicePushToken().getBytes(), 2);
        // A resumed session, push being disabled, or an empty encoded token all fall back to
        // onDisconnect(close) with an empty devToken. Only otherwise are the alwaysOn push options
        // sent.
        if (resume || !SettingsManager.isPushEnabled() || StringUtils.isEmpty(base64DevToken)) {
            buff.append(" ").append("onDisconnect").append("(").append("close")
                    .append(") ").append("devToken").append("()");

        } else {
            buff.append(" ").append("onDisconnect").append("(").append("alwaysOn")
                    .append(")").append(" ").append("devToken").append("(").append(base64DevToken).append(")")
                    .append(" ").append("alwaysOnTTL").append("(").append(SettingsManager.getPushTimeout()).append(")")
                    .append(" ").append("pushEndNotif").append("(").append(SettingsManager.isPushExpiryEnabled()).append(")")
                    .append(" ").append("pushIfManyLocations").append("(").append(SettingsManager.isPushOtherLocationsEnabled()).append(")");
            // autoReply is always sent in push mode. Empty parentheses are sent when the
            // auto-reply is disabled.
            String autoreplyText = "";
            if (SettingsManager.isPushAutoreplyEnabled()) {
                autoreplyText = ProtocolCommand.escape(SettingsManager.getPushAutoreplyText());
            }
            buff.append(" ").append("autoReply").append("(").append(autoreplyText).append(")");

            // Disabled auto-away sends -1 with an empty message; enabled sends 0 with the escaped
            // push auto-away text.
            String autoAwayTimeStr = "-1";
            String autoawayTextStr = "";
            if (SettingsManager.isAutoAwayEnabled()) {
                autoAwayTimeStr = "0";
                autoawayTextStr = ProtocolCommand.escape(SettingsManager.getPushAutoawayText());
            }
            buff.append(" ").append("autoAway").append("(").append(autoAwayTimeStr).append(")");
            buff.append(" ").append("autoAwayMsg").append("(").append(autoawayTextStr).append(")");
        }
        // Set locale up to server.
        Locale loc = Locale.getDefault();
        // Locale.toString gives the language and country joined by '_', for example "en_US". It
        // can be just "en" when no country is set.
        String lang = loc.toString();
        buff.append(" ").append("loc").append("(").append(lang).append(")");

        sendSafeRequest(buff.toString());
    }

    /**
     * Toggle on/off save-to-history for all accounts at once
     *
     * @param active whether history should be saved
     */
    public void enableHistoryForAllAccounts(boolean active) {
        // Enable for all accounts
        Enumeration<TransportDescriptor> enm = transports.elements();
        while (enm.hasMoreElements()) {
            TransportDescriptor desc = enm.nextElement();
            if (desc != null) {
                desc.setSaveHistory(active);
                // Only accounts in state 1 get the command. Others just keep the new flag on their
                // descriptor. The value sent is the one read back from the descriptor after
                // setSaveHistory.
                if (desc.getState() == 1) {
                    sendFeaturesForHistory(desc.getBool("savehistory"), desc.getTrID(), desc.getLogin());
                }
            }
        }
    }

    private void activatePushForConnectedAccounts() {
        Enumeration<TransportDescriptor> e = transports.elements();
        while (e.hasMoreElements()) {
            TransportDescriptor accountDescriptor = e.nextElement();
            if (accountDescriptor != null && accountDescriptor.getState() == 1) {
                // Re-applying state 1 sends the account through setTransportDescriptorState again.
                // When push is active this stores the in-push flag, and either way listeners are
                // notified.
                setTransportDescriptorState(accountDescriptor, (byte) 1);
            }
        }
    }

    public void leaveConference(char tr, String id, String confId) {

        try {
            StringBuilder buff = new StringBuilder();
            buff.append("Leave")
                    .append(" ")
                    .append("tr").append("(").append(tr).append(")")
                    .append(" ")
                    .append("dlgid").append("(").append(ProtocolCommand.escape(confId)).append(")")
                    .append(" ")
                    .append("lgn").append("(").append(ProtocolCommand.escape(id)).append(")");
            // The Leave command goes out before any local cleanup, so a failure in the cleanup
            // below never holds it back.
            sendSafeRequest(buff.toString());


            if (TransportDescriptor.isServiceSupportConference(tr)) {
                final DialogContent conferenceDialog = DialogManager.getDialogByKey(DialogContent.generateDialogKey(tr, id, confId));
                // The dialog is marked non-continuable right away, on the calling thread, before
                // its messages are cleared.
                conferenceDialog.setContinuable(false);
                final ContactListElement cle = new ContactListElement(tr, id, id, false);
                // Clearing messages and dropping the dialog run on a separate thread. Exceptions
                // thrown there are not caught by the surrounding catch.
                new Thread("leave-conference") {
                    @Override
                    public void run() {
                        MessageManager.getInstance().clearMessagesSync(cle, conferenceDialog);
                        ConferenceStore.getInstance().dropDialog(conferenceDialog);
                    }
                }.start();
            }
        } catch (Exception e) {
            Logger.e("Process Bye error: ", e);
        }
    }

    /**
     * Builds "tr;lgn=hash" pairs joined by '&', with the login part URL-encoded and the hash
     * appended as is. Accounts with no stored hash are skipped, and with none at all the result is
     * an empty string.
     */
    private String createCLHashMap() {
        StringBuilder hashMap = new StringBuilder();
        boolean firstPair = true;

        Enumeration<TransportDescriptor> transportDescriptors = transports.elements();
        while (transportDescriptors.hasMoreElements()) {
            TransportDescriptor desc = transportDescriptors.nextElement();

            if (desc != null) {
                char tr = desc.getTrID();
                String lgn = desc.getLogin();
                String hash = SettingsManager.getCleHash(getAccountKey(tr, lgn));
                if (hash != null && !hash.equals("")) {
                    String login = tr + ";" + lgn;
                    if (!firstPair) {
                        hashMap.append('&');
                    } else {
                        firstPair = false;
                    }

                    hashMap.append(Utils.urlEncoding(login));
                    hashMap.append('=');
                    hashMap.append(hash);
                }
            }
        }

        return hashMap.toString();
    }

    public boolean isConnectingConnectedServices() {
        Enumeration<TransportDescriptor> transportDescriptors = transports.elements();
        while (transportDescriptors.hasMoreElements()) {
            TransportDescriptor desc = transportDescriptors.nextElement();
            if (desc != null && desc.isConnectedORInProgress()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The key is "tr;lgn", or just the transport char when the login is null or empty. For
     * example, ('J', "bob") gives "J;bob" and ('J', null) gives "J". Accounts of one transport
     * without a login therefore share one key.
     */
    public static String getAccountKey(char tr, String lgn) {
        if (StringUtils.isNotEmpty(lgn)) {
            return tr + ";" + lgn;
        }
        return String.valueOf(tr);
    }

    public TransportDescriptor getDescriptor(char tr, String lgn) {
        return transports.get(getAccountKey(tr, lgn));
    }

    /**
     * Fill the transports table with the saved account profiles
     */
    private void initTransportDescriptors() {
        for (Hashtable<String, String> params : TransportSettings.getInstance().loadAllAcounts()) {
            TransportDescriptor accountDescriptor = new TransportDescriptor(params);
            transports.put(getAccountKey(accountDescriptor.getTrID(), accountDescriptor.getLogin()), accountDescriptor);
            if (accountDescriptor.getTrID() == 'B') {
                mBeepAccountExist = true;
            }
        }
    }

    public void addNewTransport(Hashtable<String, String> account) {
        // The "tr" entry must be present and non-empty; only its first character is used.
        char tr = account.get("tr").charAt(0);
        String login = account.get("login");
        String key = getAccountKey(tr, login);

        // An existing entry is updated in place rather than replaced, so descriptor references
        // held elsewhere keep seeing the new settings.
        if (transports.containsKey(key)) {
            TransportDescriptor oldAd = transports.get(key);
            if (oldAd != null) {
                oldAd.setParams(account);
            }
        } else {
            TransportDescriptor newAd = new TransportDescriptor(account);
            transports.put(key, newAd);
        }
        if (tr == 'B') {
            mBeepAccountExist = true;
        }
    }

    //Hashkey is {tr} or combination {tr,lgn}

    public void removeTransport(char tr, String lgn) {
        transports.remove(getAccountKey(tr, lgn));
        // The 'B' flag is cleared whenever any 'B' account is removed, whether or not another 'B'
        // account remains.
        if (tr == 'B') {
            mBeepAccountExist = false;
        }
    }

    public Hashtable<String, TransportDescriptor> getDescriptors() {
        // Returns the live table, so changes made by callers change this manager's accounts.
        return transports;
    }

    public Vector<TransportDescriptor> getConnectedAccounts(boolean withStarup) {
        Vector<TransportDescriptor> accounts = new Vector<>();
        Enumeration<TransportDescriptor> transportDescriptors = transports.elements();
        while (transportDescriptors.hasMoreElements()) {
            TransportDescriptor desc = transportDescriptors.nextElement();
            if (desc != null && !desc.isDisable()) {
                // 'B' accounts count only in beep state 9. Other accounts count when in push, on a
                // web transport, in state 1, or in state 2 when withStarup is set.
                if (desc.getTrID() == 'B') {
                    if (desc.getBeepState() == 9) {
                        accounts.addElement(desc);
                    }
                } else {
                    if (desc.getIsInPush()) {
                        accounts.addElement(desc);
                    } else {
                        if (isWebTransport(desc.getTrID()) ||
                                desc.getState() == 1 ||
                                withStarup && desc.getState() == 2) {
                            accounts.addElement(desc);
                        }
                    }
                }
            }
        }
        return accounts;
    }

    public Vector<String> getConnectedDescriptors() {
        Vector<String> names = new Vector<>();
        Enumeration<TransportDescriptor> transportDescriptors = transports.elements();
        while (transportDescriptors.hasMoreElements()) {
            TransportDescriptor desc = transportDescriptors.nextElement();
            if (desc != null && desc.getState() == 1) {
                names.addElement(desc.getTransportDescriptorName());
            }
        }
        return names;
    }

    public Vector<TransportDescriptor> getDescriptorsForTransport(char tr) {
        Vector<TransportDescriptor> desc = new Vector<>();
        Enumeration<TransportDescriptor> transportDescriptors = transports.elements();
        while (transportDescriptors.hasMoreElements()) {
            TransportDescriptor accountDesc = transportDescriptors.nextElement();
            if (accountDesc != null && accountDesc.getTrID() == tr) {
                desc.add(accountDesc);
            }
        }
        return desc;
    }

    public int getCountDescriptorsForTransport(char tr) {
        int count = 0;
        Enumeration<TransportDescriptor> transportDescriptors = transports.elements();
        while (transportDescriptors.hasMoreElements()) {
            TransportDescriptor accountDesc = transportDescriptors.nextElement();
            if (accountDesc != null) {
                if (accountDesc.getTrID() == tr) {
                    count++;
                }
            }
        }
        return count;
    }

    public boolean hasConfiguredAccounts() {
        // Counts every entry, including disabled and 'B' accounts.
        return transports.size() > 0;
    }

    public ArrayList<Account> getConfiguredAccounts() {
        ArrayList<Account> accounts = new ArrayList<>();
        Enumeration<TransportDescriptor> transportDescriptors = transports.elements();
        while (transportDescriptors.hasMoreElements()) {
            TransportDescriptor desc = transportDescriptors.nextElement();
            if (desc != null && desc.getTrID() != 'B') {
                // 'B' accounts are left out. An empty login is listed under the name "Account",
                // and the transport char becomes the account type.
                accounts.add(new Account(StringUtils.isNotEmpty(desc.getLogin()) ? desc.getLogin() : "Account", String.valueOf(desc.getTrID())));
            }
        }
        return accounts;
    }

    public boolean hasAccount(char tr, String login) {
        // An empty login always gives false, even when a bare-transport key exists.
        return StringUtils.isNotEmpty(login) && transports.containsKey(getAccountKey(tr, login));
    }

    private String getFbConnectErrorMessage(char tr, String lgn) {
        Resources r = IMplusApp.getInstance().getResources();
        TransportDescriptor desc = getDescriptor(tr, lgn);
        return r.getString(R.string.fb_conn_failed, desc.getTransportDescriptorName());
    }

    public int getConnectionLastChange() {
        return connectionLastChange;
    }

    public synchronized void setConnectionLastChange(int connectionLastChange) {
        this.connectionLastChange = connectionLastChange;
    }

    private void setTransportDescriptorState(TransportDescriptor accountDescriptor, byte state) {
        setTransportDescriptorState(accountDescriptor, state, null);
    }

    private void setTransportDescriptorState(final TransportDescriptor accountDescriptor, byte state, Bundle args) {
        if (accountDescriptor != null) {
            accountDescriptor.setState(state);
            // Every state change is both applied and stored. State 0 also records the disconnect
            // time and resets the roster, end-status and conference-join flags for the next
            // connection.
            accountDescriptor.storeState(state);
            if (state == 0) {
                accountDescriptor.setLastDisconnectTime(System.currentTimeMillis());
                accountDescriptor.setRosterReceived(false);
                accountDescriptor.setEndStatusReceived(false);
                accountDescriptor.setNeedJoinToConference(true);
            }

            // Entering state 1 while push is active marks the account as in push; every other
            // change only updates the account.
            if (state == 1 && SettingsManager.isPushActive()) {
                accountDescriptor.storeIsInPush(true, args, true);
            } else {
                accountDescriptor.updateAccount(args, false);
            }
            fireTransportStateChangedEvent(accountDescriptor);
        }
    }

    private void fireTransportStateChangedEvent(TransportDescriptor accountDescriptor) {
        // Iterates over a copy so listeners may add or remove listeners during the callback. The
        // contains check skips any listener removed by an earlier callback.
        Vector<NetListener> listenersCopy = (Vector<NetListener>) listeners.clone();
        for (NetListener listener : listenersCopy) {
            if (listeners.contains(listener)) {
                listener.transportStateChanged(accountDescriptor);
            }
        }
    }

    /**
     * Sets the given account offline, connecting to the gate first if needed
     */

    public void setTransportToOffline(char type, String lgn) {
        // With no poster, a gate connection is opened first so the status command has something to
        // go out on. Status 6 is the offline status used here.
        if (poster == null) {
            connect2Gate();
        }
        sendChangeStatusCommand(type, lgn, (byte) 6, null);
    }

    public boolean isStartedByPush() {
        return startedByPush;
    }

    public void setStartedByPush(boolean startedByPush) {
        Logger.d("Set started by push to " + startedByPush);
        this.startedByPush = startedByPush;
    }

    /**
     * Check for active account we have that do not support chosen status
     *
     * @param status - status to be set (2 away, 3 do not disturb, 5 invisible are checked)
     * @return - true if at least one of the active accounts don't support chosen status
     */
    public boolean hasAccountWithUnsupportedStatus(byte status) {
        Enumeration<TransportDescriptor> e = getDescriptors().elements();
        while (e.hasMoreElements()) {
            TransportDescriptor accDesc = e.nextElement();
            if (accDesc != null && accDesc.isConnectedORInProgress()) {
                // Only statuses 2, 3 and 5 are checked; any other status never reports an
                // unsupported account.
                switch (status) {
                    case 2:
                        if (!accDesc.isSupportAwayStatus()) {
                            return true;
                        }
                        break;
                    case 3:
                        if (!accDesc.isSupportDNDStatus()) {
                            return true;
                        }
                        break;
                    case 5:
                        if (!accDesc.isSupportInvisibleStatus()) {
                            return true;
                        }
                        break;
                }
            }
        }
        return false;
    }

    /**
     * @return true if we have at least one connected account that supports XMPP conferences.
     */
    public boolean hasAccountsWithSupportXMPPconference() {
        if (transports.isEmpty()) return false;
        Enumeration<TransportDescriptor> e = transports.elements();
        while (e.hasMoreElements()) {
            TransportDescriptor accountDescriptor = e.nextElement();
            if (accountDescriptor != null && TransportDescriptor.isServiceSupportXMPPConference(accountDescriptor.getTrID())) {
                // Only fully connected accounts count here, unlike the connected-or-in-progress
                // check used elsewhere.
                if (accountDescriptor.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }

    public int enabledAccounts(boolean withShry) {
        int total = 0;

        Enumeration<TransportDescriptor> e = transports.elements();
        while (e.hasMoreElements()) {
            TransportDescriptor desc = e.nextElement();
            if (desc != null) {
                // With withShry false, 'B' accounts are skipped before the disabled check.
                if (!withShry && desc.getTrID() == 'B') {
                    continue;
                }
                if (!desc.isDisable()) {
                    total++;
                }
            }
        }

        return total;
    }

    public int disconnectedEnabledAccounts() {
        int total = 0;

        Enumeration<TransportDescriptor> e = transports.elements();
        while (e.hasMoreElements()) {
            TransportDescriptor desc = e.nextElement();
            if (desc != null && !desc.isDisable() && desc.getState() == 0) {
                total++;
            }
        }
        return total;
    }

    public TransportTypingMode getTrTypingSupport(char transport) {
        // Transports never registered report None.
        if (!trSupportTypingMode.containsKey(transport)) {
            return TransportTypingMode.None;
        }
        return trSupportTypingMode.get(transport);
    }

    private void setTransportTypingSupport(char trType, TransportTypingMode mode) {
        trSupportTypingMode.put(trType, mode);
    }

    public void goToPushAndDisconnect() {
        stopTransport(true);
    }

    public static void setAccountsDisconnetedOnPushExpired() {
        TransportManager transport = IMplusApp.getTransport();
        if (transport == null) {
            return;
        }
        // Accounts are marked disconnected only when there is no poster or its session is not
        // established; a live session keeps their states.
        if (transport.poster == null || !transport.poster.isSessionEstablished()) {

            setAllConnectedAccountsDisconnected();
        }
    }

    private static void setAllConnectedAccountsDisconnected() {
        TransportManager transport = IMplusApp.getTransport();
        if (transport == null) {
            return;
        }
        Enumeration<TransportDescriptor> e = transport.transports.elements();
        while (e.hasMoreElements()) {
            TransportDescriptor tr_desc = e.nextElement();
            if (tr_desc == null) {
                Logger.e("setAllConnectedAccountsDisconnected tr_desc is null");
                continue;
            }
            // Only enabled, non-'B' accounts in state 1 are changed. Their current status is
            // recorded as 6 under the account key.
            if (!tr_desc.isDisable() && tr_desc.getTrID() != 'B' && tr_desc.getState() == 1) {
                setDisconnectedAndExitFromPush(transport, tr_desc);
                transport.currentStatuses.put(getAccountKey(tr_desc.getTrID(), tr_desc.getLogin()), (byte) 6);
            }
        }
    }

	public static void setAllAccountsDisconnected() {
		TransportManager tr_manager = IMplusApp.getTransport();
		if (tr_manager == null) {
			return;
		}
		Enumeration<TransportDescriptor> trDescriptors = tr_manager.transports
				.elements();
		while (trDescriptors.hasMoreElements()) {
			TransportDescriptor tr_desc = trDescriptors.nextElement();
			if (tr_desc == null) {
				Logger.e("setAllAccountsDisconnected tr_desc is null");
				continue;
			}
			// Disabled accounts and the Beep ('B') account keep their current state.
			if (tr_desc.isDisable() || tr_desc.getTrID() == 'B') {
				continue;
			}

			setDisconnectedAndExitFromPush(tr_manager, tr_desc);
			// Status 6 is the code that getStatusMessage maps to "offline".
			tr_manager.currentStatuses.put(
					getAccountKey(tr_desc.getTrID(), tr_desc.getLogin()),
					(byte) 6);

		}
	}

	/**
	 * Push state is cleared into a fresh bundle, and that bundle is passed with state 0.
	 */
	private static void setDisconnectedAndExitFromPush(
			TransportManager tr_manager, TransportDescriptor tr_desc) {

		Bundle bundleWithFeatures = new Bundle();
		if (tr_desc != null) {
			tr_desc.storeIsInPush(false, bundleWithFeatures, false);
			tr_manager.setTransportDescriptorState(tr_desc, (byte) 0, bundleWithFeatures);
		}
	}

	public String getStatusMessage() {
		byte principalStatus = getGlobalStatus();
		String status;
		Resources resources = IMplusApp.getInstance().getResources();
		if (principalStatus == 5) {
			status = resources.getString(R.string.st_invisible);
		} else if (principalStatus == 7){
			status = resources.getString(R.string.st_iamhere);
		} else{
			status = getGlobalStatusPsm();
		}
		if(StringUtils.isEmpty(status)){
			switch (principalStatus) {
			case 1:
				status = resources.getString(R.string.st_online);
				break;
			case 4:
				status = resources.getString(R.string.st_na);
				break;
			case 2:
				status = resources.getString(R.string.st_away);
				break;
			case 3:
				status = resources.getString(R.string.st_dnd);
				break;
			case 8:
				status = resources.getString(R.string.st_onmobile);
				break;
			case 6:
				status = resources.getString(R.string.st_offline);
				break;
			}
		}
		return status;
	}

	public void sendBeepRegisterRequest(char transportId, String loginName, String countryCode, boolean tryRegisterForOneModeAttempt) {
		checkConnectionAvailability();
		// connect2Gate may still leave no established session, so the request below is queued
		// until the session is up.
		if (poster == null) {
			connect2Gate();
		}
		StringBuilder builder = new StringBuilder(100);
		builder.append("Reg").append(" tr(")
				.append(transportId)
				.append(")").append(" lgn(").append(ProtocolCommand.escape(loginName)).append(")")
				.append(" extOpts(supportRereg=true&country=").append(countryCode);
		// reassign=true is added only for a one-mode registration attempt.
		if (tryRegisterForOneModeAttempt) {
			builder.append("&reassign=true");
		}
		builder.append(")");

		if (poster != null && poster.isSessionEstablished()) {
			sendSafeRequest(builder.toString());
		} else {
			addToDelayedTasks(builder.toString());
		}
	}

	public void confirmBeepRegistration(String loginName, String confirmationCode) {
		checkConnectionAvailability();
		if (poster == null) {
			connect2Gate();
		}
		StringBuilder builder = new StringBuilder(100);
		builder.append("Login").append(" tr(").append('B').append(")")
				.append(" lgn(")
				.append(ProtocolCommand.escape(loginName)).append(")")
				.append(" pwd()")
				.append(" extOpts(secretCode=").append(confirmationCode).append(")");
		sendSafeRequest(builder.toString());
	}

	/**
	 * Refreshes connectivity and notifies listeners only when the network is unavailable.
	 */
	private void checkConnectionAvailability() {
		checkConnectivityStatus(true);
		if (!connectivityAvailable) {
			for (int i = 0; i < listeners.size(); i++) {
				listeners.elementAt(i).connectivityStateChange(false);
			}
		}
	}

	public void sendBeepContactList(String beepLogin, boolean incrementalUpdate, String hashFullSyncValue){
		int currentContactCountInDb = DeviceContactsManager.getInstance().getPhoneContactsCount();
		int lastSyncedCount = SettingsManager.getBeepLastSyncContactsCount();
		// An incremental sync is skipped when the address-book count matches the last synced
		// count; -1 means no sync has been recorded yet, so the first sync always goes through.
		if ((lastSyncedCount != -1) && (currentContactCountInDb == lastSyncedCount) && incrementalUpdate) {
			Logger.d("Count of contacts from DB same as before and update is incremental, so ignoring this CL sync");
			return;
		}
		ArrayList<DeviceContact> deviceContacts = DeviceContactsManager.getInstance().getAllContacts();
		Logger.d("Loaded contacts from address book, count: " + deviceContacts.size());
		String deviceContactsString = formatDeviceContacts(deviceContacts);
		String hash = SettingsManager.getBeepLastSyncHash();

		// Only incremental syncs are deduplicated by hash; a full sync is always sent even when
		// the contact string is unchanged.
		if (incrementalUpdate && StringUtils.equals(hash, Utils.getMD5(deviceContactsString))) {
			Logger.i("Hash of CL sync request is exactly the same as sent before, ignore");
			return;
		}

		// The initial capacity assumes about 40 characters per contact.
		StringBuilder cl = new StringBuilder(deviceContacts.size() * 40);
		cl.append("SyncCL");
		if (incrementalUpdate) {
			cl.append(" incremental(true)");
		}
		cl.append(" tr(B)").append(" lgn(").append(ProtocolCommand.escape(beepLogin)).append(")")
				.append(deviceContactsString);
		sendSafeCompressedRequest(cl.toString());

		// Hash and count are stored only after the request has been handed to
		// sendSafeCompressedRequest, so the next incremental call compares against what was
		// actually sent.
		SettingsManager.setBeepLastSyncHash(Utils.getMD5(deviceContactsString));
		SettingsManager.setBeepLastSyncContactsCount(currentContactCountInDb);
		Date current = new Date();
		SettingsManager.setLastBeepSyncCL(current);
		if (!incrementalUpdate) {
			SettingsManager.setLastBeepFullRefreshCLDate(current);
		}
		// After a full sync the local Beep contacts are hidden and all cached Beep data is
		// cleared.
		if (!incrementalUpdate) {
			IMplusApp.getContactList().setVisible('B', beepLogin, false, false, true, false);
			ContactListStore.getInstance().clearBeepTable();
			DeviceContactsManager.getInstance().clearAllBeepData();
		}
	}

	private String formatDeviceContacts(List<DeviceContact> deviceContacts) {
		StringBuilder cl = new StringBuilder(deviceContacts.size() * 40);
		cl.append(" cl(id|nick=");
		for (DeviceContact deviceContact : deviceContacts) {
			String phoneNumber = deviceContact.getPhoneNumber();
			String name = deviceContact.getName();
			// Contacts without a phone number are left out; a missing name falls back to the phone
			// number.
			if (StringUtils.isEmpty(phoneNumber)) {
				continue;
			}
			if (StringUtils.isEmpty(name)) {
				name = phoneNumber;
			}
			// Both fields are URL-encoded so that '|' and '&' inside a number or name do not break
			// the id|nick&id|nick layout.
			cl.append(URLEncoder.encode(phoneNumber)).append("|").append(URLEncoder.encode(name)).append("&");
		}
		// Drops the '&' written after the last entry before the list is closed with ')'.
		if (cl.charAt(cl.length() - 1) == '&') {
			cl.deleteCharAt(cl.length() - 1);
		}
		cl.append(")");
		return cl.toString();
	}

	public boolean isBeepAccountExist() {
		return mBeepAccountExist;
	}

	/**
	 * Only the first 'B' descriptor is checked; beep state 9 counts as registered.
	 */
	public boolean isBeepAccountRegistered() {
		Vector<TransportDescriptor> trDescList = IMplusApp.getTransport().getDescriptorsForTransport('B');
		if (trDescList.size() < 1) {
			return false;
		}
		TransportDescriptor desc = trDescList.firstElement();
		return desc.getBeepState() == 9;
	}

	public void unregBeepAccount(char truId, String loginName) {
		Logger.d("Unregister beep lgn: " + loginName);
		checkConnectionAvailability();
		if (poster == null) {
			connect2Gate();
		}
		// The account is disconnected and listeners are told before the Unreg request is sent or
		// queued.
		disconnectAccount(truId, loginName, true);
		for (int i = 0; i < listeners.size(); i++){
			listeners.elementAt(i).transportDisconnected(truId, loginName);
		}
		StringBuilder builder = new StringBuilder(100);
		builder.append("Unreg");
		builder.append(" tr(").append('B').append(")");
		builder.append(" lgn(").append(ProtocolCommand.escape(loginName)).append(")");

		if (poster != null && poster.isSessionEstablished()) {
			sendSafeRequest(builder.toString());
		} else {
			addToDelayedTasks(builder.toString());
		}
	}

	/**
	 * Handles the server's unregister acknowledgement by removing Beep data, dialogs except unread
	 * ones, the contact list entries and the stored account. If no other account is connected or
	 * connecting, everything is disconnected.
	 */
	private void unregackBeepAccount(char truId, String loginName) {
		DeviceContactsManager.getInstance().unregister();
		DeviceContactsManager.getInstance().clearAllBeepData();
		if (IMplusApp.getContactList().size() > 0) {
			DialogManager.removeDialogExceptUnread(truId, loginName);
			IMplusApp.getContactList().clear(truId, loginName);
		}
		if (TransportSettings.deleteAccount(truId, loginName)) {
			IMplusApp.getTransport().removeTransport(truId, loginName);
		}
		ContactListStore.getInstance().dropBeepTable();
		if (!hasConnectedOrInProgress()) {
			disconnectAll(false);
		}
	}

	public boolean hasTransportsBesidesBeep() {
		Enumeration<TransportDescriptor> trDescriptors = transports.elements();
		while (trDescriptors.hasMoreElements()) {
			TransportDescriptor tr_desc = trDescriptors.nextElement();
			if (tr_desc == null) {
				continue;
			}
			if (tr_desc.getTrID() != 'B') {
				return true;
			}
		}
		return false;
	}

	/**
	 * Any failure is logged and leaves the previous purchase flag unchanged.
	 */
	public void checkSkypePurchasedForLite() {
		try {
			isSkypePurchased = PurchaseStore.checkSkypePurchasedForLite();
		} catch (Throwable e){
			Logger.e("Check Product Skype failed", e);
		}
	}

	public void checkBeepPurchased() {
		try {
			isBeepPurchased = PurchaseStore.checkBeepPurchased();
		} catch (Throwable e){
			Logger.e("Check Product Beep failed", e);
		}
	}

	public boolean isSkypePurchased() {
		return isSkypePurchased;
	}

	public boolean isBeepPurchased(){ return isBeepPurchased; }

	public void updateSkypePurchasedForLite(){
		AccountsFragment.reInvalide = true;
		checkSkypePurchasedForLite();
	}

	/**
	 * The Beep purchase is re-checked only in builds with useBeep; reInvalide is set in either
	 * case.
	 */
	public void updateBeepPurchased(){
		AccountsFragment.reInvalide = true;
		if(BuildConfig.useBeep){
			checkBeepPurchased();
		}
	}

	/**
	 * Returns a comma-separated list of transport names that cannot show the requested status (5
	 * invisible, 3 DND, 2 away). Each name appears once. For example "X, Y, " becomes "X, Y". A
	 * status outside these three gives "".
	 */
	public String getTransportsWithoutStatusSupport(byte status){
		StringBuilder builder = new StringBuilder();
		Enumeration<TransportDescriptor> trDescriptors = transports.elements();
		while (trDescriptors.hasMoreElements()) {
			TransportDescriptor tr_desc = trDescriptors.nextElement();
			if ((status == 5 && !tr_desc.isSupportInvisibleStatus())
					|| (status == 3 && !tr_desc
					.isSupportDNDStatus())
					|| (status == 2 && !tr_desc
					.isSupportAwayStatus())) {
				String trName = getTransportName(tr_desc.getTrID());
				if (builder.indexOf(trName) == -1) {
					builder.append(trName).append(", ");
				}
			}
		}
		if (builder.length() > 2) {
			int lastComa = builder.lastIndexOf(", ");
			if (lastComa >= 0) {
				builder = builder.delete(lastComa, builder.length());
			}
		}
		return builder.toString();
	}

	public String getPositionOnMap() {
		String iAmHerePrefix = IMplusApp.getInstance().getString(R.string.st_iamhere) + " ";
		String psm = getGlobalStatusPsm();
		try {
			int startPosition = iAmHerePrefix.length();
			if (psm.length() > startPosition) {
				return psm.substring(startPosition);
			} else {
				return "";
			}
		} catch (Exception e) {
			return "";
		}
	}

	public void sendProxy(char truId, String loginName, String host, String port, String isProxy, String idDialog) {
			StringBuilder builder = new StringBuilder(100);
			builder.append("Proxy");
			builder.append(" tr(").append(truId).append(")");
			builder.append(" lgn(").append(ProtocolCommand.escape(loginName)).append(")");
			builder.append(" ip(").append(host).append(")");
			builder.append(" port(").append(port).append(")");
			builder.append(" id(").append(idDialog).append(")");
			builder.append("  data(").append(isProxy).append(")");
			sendSafeRequest(builder.toString());
		}

	public boolean hasAccountsWithDisabledHistory() {
		Enumeration<TransportDescriptor> accountsDescriptors = transports.elements();
		while (accountsDescriptors.hasMoreElements()) {
			TransportDescriptor descriptor = accountsDescriptors.nextElement();
			if (descriptor != null && !descriptor.getBool("savehistory")) {
				return true;
			}
		}
		return false;
	}

	public void enableHistoryForAccount(char trId, String login) {
		TransportDescriptor trInstance = getDescriptor(trId, login);
		if (trInstance != null) {
			trInstance.setSaveHistory(true);
			sendFeaturesForHistory(trInstance.getBool("savehistory"),
					trInstance.getTrID(), trInstance.getLogin());
		}
	}

	/**
	 * Returns -1 for an unknown transport id; '4' and 'V' share one name.
	 */
	public static int getDisplayableTransportNameRes(char trId) {
		return trId == 'M' ? R.string.service_detailed_name_msn :
				trId == 'I' ? R.string.service_detailed_name_icq :
				trId == 'A' ? R.string.service_detailed_name_aol :
				trId == 'Y' ? R.string.service_detailed_name_yahoo :
				trId == 'G' ? R.string.service_detailed_name_hangouts :
				trId == 'J' ? R.string.service_detailed_name_jabber :
				trId == 'P' ? R.string.service_detailed_name_myspace :
				trId == 'K' ? R.string.service_detailed_name_skype :
				trId == 'F' ? R.string.service_detailed_name_facebook :
				(trId == '4' || trId == 'V') ? R.string.service_detailed_name_vkontakte :
				trId == 'X' ? R.string.service_detailed_name_yandex :
				trId == 'R' ? R.string.service_detailed_name_mailru :
				trId == 'B' ? R.string.service_detailed_name_beep :
				trId == 'O' ? R.string.service_detailed_name_odnoklasniki :
				trId == 'D' ? R.string.service_detailed_name_renren :
				trId == '3' ? R.string.service_detailed_name_mig33 :
				trId == '8' ? R.string.service_detailed_name_mamba :
				trId == 'U' ? R.string.service_detailed_name_weibo :
				trId == 'H' ? R.string.service_detailed_name_fetion :
				trId == '9' ? R.string.service_detailed_name_meinvz :
				trId == '1' ? R.string.service_detailed_name_gadugadu :
				trId == 't' ? R.string.service_detailed_name_telegram :
				trId == 'i' ? R.string.service_detailed_name_instagram :
				trId == 'l' ? R.string.service_detailed_name_linkedin :
				trId == 'z' ? R.string.service_detailed_name_gmail :
				trId == 'w' ? R.string.service_detailed_name_twitter :
				trId == 'n' ? R.string.service_detailed_name_tinder :
				trId == 'm' ? R.string.service_detailed_name_snapmap :
				trId == 'h' ? R.string.service_detailed_name_chatwork :
				trId == 's' ? R.string.service_detailed_name_slack :
				trId == 'r' ? R.string.service_detailed_name_reddit :
				trId == 'p' ? R.string.service_detailed_name_pinterest :
				trId == 'a' ? R.string.service_detailed_name_whatsapp :
				-1;
	}

	/**
	 * Per-transport message length limit; any transport not listed allows 60000 characters.
	 */
	public static int getMaximumLengthForMessage(char trID){
		switch (trID){
			case 'K':
				return 29999;
			case 'I':
				return 7000;
			case 'F':
				return 10000;
			case 'A':
				return 7000;
			default:
				return 60000;
		}
	}

	public static boolean isWebTransport(char trID) {
		return  trID == 'u' ||
				trID == 'F' ||
				trID == 't' ||
				trID == 'i' ||
				trID == 'K' ||
				trID == 'l' ||
				trID == 'z' ||
				trID == 'r' ||
				trID == 'p' ||
				trID == 's' ||
				trID == 'n' ||
				trID == 'h' ||
				trID == 'm' ||
				trID == 'e' ||
				trID == '4' ||
				trID == 'w' ||
				trID == 'a';
	}

	/**
	 * Receives raw Gate responses and dispatches each line by command name.
	 * Turns incoming ProtocolCommands into model updates and NetListener callbacks.
	 * Implementation of PosterListener. Listens data received from Gate
	 * Dispatches gate commands and works directly on the outer manager's listeners and poster.
	 * Receives the events of the current Poster; a redirect replaces both.
	 */
	private class GateListener implements PosterListener {

		private static final String REASON = "rsn";

		@Override
		public void receiveResponse(String response) {

			int newLineIndex = 0;

			// Splits the response on '\n' and runs one command per line. A last line without a
			// trailing newline is still processed. newLineIndex is moved past the '\n' so the next
			// pass starts on the following line.
			for (int i = 0; i < response.length(); i = newLineIndex){
				newLineIndex = response.indexOf('\n', i);
				String nextLine;
				if (newLineIndex < 0) {
					nextLine = response.substring(i);
					newLineIndex = response.length();
				} else {
					nextLine = response.substring(i, newLineIndex);
					newLineIndex++;
				}
				if (nextLine != null) {
					processNextCommand(nextLine.trim());
				}
				// Yields between commands so that a long batch does not hold the thread.
				Thread.yield();
			}

		}

		private void processNextCommand(String nextLine) {
			try {
				ProtocolCommand cmd = new ProtocolCommand(nextLine);
				String command = cmd.getName();

				Logger.d("*cmd: " + cmd);

				// Builds below the minimal Beep version drop every command addressed to transport
				// 'B'.
				if (IMplusApp.isBelowMinimalBeepVersion() && cmd.hasParam("tr") && (cmd.getTr() == 'B')) {
					Logger.w("Get command from Gate with Beep transport for the version < 590");
					return;
				}

				if ("Id".equals(command)) {
					processId(cmd);
				} else if ("Transp".equals(command)) {
					processTransp(cmd);
				} else if ("Auth".equals(command)) {
					processAuth(cmd);
				} else if ("Cle".equals(command)) {
					processCle(cmd);
				} else if ("St".equals(command)) {
					processSt(cmd);
				} else if ("Msg".equals(command)) {
					processMsg(cmd);
				} else if ("Rem".equals(command)) {
					processRem(cmd);
				} else if ("Err".equals(command)) {
					processErr(cmd);
				} else if ("Fail".equals(command)) {
					processFail(cmd);
				} else if ("AReq".equals(command)) {
					processAuthRequest(cmd);
				} else if ("Rdr".equals(command)) {
					processRdr(cmd);
				} else if ("UpdAvail".equals(command)) {
					processUpdateAvailable(cmd, false);
				} else if ("AvatarHash".equals(command)) {
					processAvatarHash(cmd);
				} else if ("AvatarReady".equals(command)) {
					processAvatarReady(cmd);
				} else if ("GoTo".equals(command)) {
					processGoTo(cmd);
				} else if ("Params".equals(command)) {
					processParamsCommand(cmd);
				} else if ("Feature".equals(command)) {
					processFeatureCommand(cmd);
				} else if ("SrvInfo".equals(command)) {
					processSrvInfo(cmd);
				} else if ("DlgSync".equals(command)) {
					processDlgSync(cmd);
				} else if ("Nop".equals(command)) {
					// keep-alive, nothing to do
				} else if ("Chat".equals(command)) {
					processChat(cmd);
				} else if ("Invite".equals(command)) {
					processInvite(cmd);
				} else if ("Join".equals(command)) {
					processJoin(cmd);
				} else if ("Bye".equals(command)) {
					processBye(cmd);
				} else if ("Typing".equals(command)) {
					processTyping(cmd);
				} else if ("CleHash".equals(command)) {
					processCleHash(cmd);
				} else if ("UserInfo".equals(command)) {
					processUserInfo(cmd);
				} else if ("RegAck".equals(command)) {
					processBeepReg(cmd);
				} else if ("MsgStatus".equals(command)) {
					processMsgStatus(cmd);
				} else if ("MsgAck".equals(command)) {
					processMsgAck(cmd);
				} else if ("UnregAck".equals(command)) {
					processBeepUnreg(cmd);
				} else if ("Alert".equals(command)) {
					processAlert(cmd);
				} else if ("ReqSyncCL".equals(command)) {
					processReqSyncCL(cmd);
				} else if ("Proxy".equals(command)) {
					processProxy(cmd);
				} else {
					Logger.e(" Unknown Command: " + nextLine);
				}
			} catch (Exception e) {
				Logger.e("Error parsing command: " + nextLine, e);
			}
		}

		private void processProxy(ProtocolCommand cmd) {
			if (cmd.hasParam("lgn") && cmd.hasParam("tr")) {
				final String login = cmd.getLgn();
				final char transportTrue = cmd.getTr();
				final String idProxy = cmd.getStringParam("id");
				// A command carrying "end" closes the proxy connection with that id. Any other
				// command opens a request to the given ip and port.
				boolean isEnd = cmd.hasParam("end") && cmd.getEnd();
				if (isEnd) {
					proxyServerConnection.disconnect(idProxy);
				} else {
					final String host = cmd.getStringParam("ip");
					final String port = cmd.getStringParam("port");
					final String data = cmd.getStringParam("data");
					proxyServerConnection.makeRequest(transportTrue, login, host, port, idProxy, data);
				}
			}
		}

        private void processAlert(ProtocolCommand command) {
            String event = command.getStringParam("event");
            final String lgn = command.getLgn();
            final char tr = command.getTr();

            if (event != null && event.equals("userOnline")) {
                final String id = command.getId();
                final String eventLogin = lgn;
                // The lookup and the notification work are posted to the main handler; a contact
                // missing by then produces nothing.
                IMplusApp.mHandler.post(new Runnable() {
                    public void run() {
                        final ContactListElement cle = IMplusApp.getContactList().getElement(ContactListElement.getCLEKey(tr, id, eventLogin));
                        if (cle != null) {
                            String notifyText = IMplusApp.getInstance().getResources().getString(R.string.contact_is_online, cle.getName());
                            BitmapDrawable avatarForContact = AvatarManager.getAvatarForContact(cle);
                            final Notification notification;
                            if (SettingsManager.isOnlineNotificationsStatusBarEnabled()) {
                                Intent notificationIntent = new Intent(IMplusApp.getInstance(), IMplusApp.isTabletUI() ? TabletMainActivity.class : PhoneMainActivity.class);
                                if (!IMplusApp.isTabletUI()) {
                                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                } else {
                                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                }

                                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                // A random request code keeps each PendingIntent distinct, so
                                // Android does not match it to, and reuse, an earlier one with an
                                // equal intent.
                                PendingIntent intent = PendingIntent.getActivity(IMplusApp.getInstance(), Informer.generateRandomRequestCode(),
                                        notificationIntent, 0);
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(IMplusApp.getInstance().getApplicationContext(),
                                        OreoPushUtils.getActiveNotificationChannel(IMplusApp.getInstance()))
                                        .setSmallIcon(de.evrizo.impluslite.R.drawable.status_bar_new_msg)
                                        .setTicker(notifyText)
                                        .setWhen(System.currentTimeMillis())
                                        .setContentIntent(intent)
                                        .setContentTitle(getDescriptor(tr, eventLogin).getTransportDescriptorName())
                                        .setContentText(notifyText);
                                notification = builder.build();
                            } else {
                                // With status-bar alerts off, a bare Notification still goes
                                // through setOnlineNotificationProperties and notify.
                                notification = new Notification();
                            }
                            Informer.setOnlineNotificationProperties(notification);
                            // Every online alert uses the same id 4384, while mail uses 4388, so
                            // the two kinds are posted under separate ids.
                            Informer.notify(4384, notification);
                            //Show toast notification if it enabled
                            if (SettingsManager.getBooleanProperty("onlinenotificationstoast")) {
                                Informer.buildIMPLUSToastNotif(cle.getName(), IMplusApp.getInstance().getResources().getString(R.string.st_online), avatarForContact).show();
                            }
                        }
                    }
                });
            } else if (event != null && event.equals("pushMail")) {
                String from = null;
                String fromName = null;
                final String text;

                Intent in = new Intent(Intent.ACTION_MAIN, null);
                in.addCategory(Intent.CATEGORY_LAUNCHER);

                String receiver;

                in.setComponent(new ComponentName(IMplusApp.getInstance().getPackageName(),
                        (IMplusApp.isTabletUI() ? TabletMainActivity.class : PhoneMainActivity.class).getName()));

                // from is decoded with Utils.decode, fromName with URLDecoder. Empty values become
                // null.
                if (command.getExtOpts() != null) {
                    Hashtable<String, String> table = parseExtOpts(command.getExtOpts());
                    from = StringUtils.isNotEmpty(table.get("from"))
                            ? Utils.decode(table.get("from")) : null;
                    fromName = StringUtils.isNotEmpty(table.get("fromName"))
                            ? URLDecoder.decode(table.get("fromName")) : null;
                }
                // The receiver shown is the account's screen name when one is set, otherwise the
                // login.
                if (hasAccount(tr, lgn)) {
                    TransportDescriptor td = getDescriptor(tr, lgn);
                    if (td != null && StringUtils.isNotEmpty(td.getScreen())) {
                        receiver = td.getScreen();
                    } else {
                        receiver = lgn;
                    }
                } else {
                    receiver = lgn;
                }

                PendingIntent intent = PendingIntent.getActivity(IMplusApp.getInstance(),
                        Informer.generateRandomRequestCode(), in, 0);

// email notification
                String title = IMplusApp.getInstance().getResources().getString(R.string.email_notifications_new_email, receiver != null ? receiver : "");
                if (command.hasParam("msg")) {
                    text = command.getStringParam("msg");
                } else {
                    text = "";
                }
                // Without a sender only the message text is shown. With one, fromName is preferred
                // over the raw address.
                String description = from != null ? IMplusApp.getInstance().getResources().getString(R.string.email_notifications_from_and_topic, fromName != null ? fromName : from, text) : text;

                final Notification notification;
                NotificationCompat.Builder builder = new NotificationCompat.Builder(IMplusApp.getInstance().getApplicationContext(),
                        OreoPushUtils.getActiveNotificationChannel(IMplusApp.getInstance().getApplicationContext()))
                        .setSmallIcon(de.evrizo.impluslite.R.drawable.status_bar_new_msg)
                        .setTicker(title)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(intent)
                        .setContentTitle(title)
                        .setContentText(description);
                notification = builder.build();

                Informer.setSystemNotificationProperties(notification);
                Informer.notify(4388, notification);
            }
        }

        private void processReqSyncCL(ProtocolCommand command) {
            Logger.d("ReqSyncCL->" + command.toString());
            String login = command.getLgn();
            sendBeepContactList(login, false, "processReqSyncCL");
        }

        private void processMsgAck(ProtocolCommand command) {
            Logger.d("MsgAck->" + command.toString());

            String msgID = command.getMsgId();

            if (command.hasParam("lgn") && command.hasParam("tr")) {
                String msgLGN = command.getLgn();
                char msgTR = command.getTr();
                String dialogId = OutputMessagesBuffer.getDialogId(msgID);
                int status;

                if (command.hasParam("st")) {
                    String msgState = command.getMsgSt();
                    status = Message.messageStatusFromString(msgState);

                    // Whatever state st carries, the buffered copy is always marked with 3; the
                    // parsed status only goes to the listeners.
                    if (StringUtils.isNotEmpty(dialogId)) {
                        // message is held in the buffer
                        OutputMessagesBuffer.processMessageState(msgID, 3);
                    } else {
                        // not in the buffer: look in the dialogs
                        dialogId = DialogManager.getDialogId(msgTR, msgLGN, msgID);
                        if (StringUtils.isEmpty(dialogId)) {
                            // not in a dialog: look in the stored messages
                            dialogId = MessageManager.getDialogId(msgTR, msgLGN, msgID);
                            if (StringUtils.isEmpty(dialogId)) {
                                Logger.d("MsgAck - message with id " + msgID + " not found");
                                return;
                            }
                        }
                    }
                } else {
                    // no status given: the message is taken as sent
                    status = 3;
                    OutputMessagesBuffer.processMessageState(msgID, 3);
                }

                // This branch runs only when no st param came and the buffer knows no dialog for
                // the id. With st present, an empty dialogId has already returned above.
                if (StringUtils.isEmpty(dialogId)) {
                    Logger.d("Can't find dialogID for msgAck, so will direct update msg in DB, msgID: " + msgID + ", msgStatus: " + status);
                    MessageManager.getInstance().setMessageStatus(msgTR, msgLGN, status, msgID);
                } else {
                    String dialogKey = DialogContent.generateDialogKey(msgTR, msgLGN, dialogId);

                    for (int i = 0; i < listeners.size(); i++) {
                        // Notify about message status update
                        NetListener listener = listeners.elementAt(i);
                        listener.messageStatusReceived(msgID, dialogKey, status);
                    }
                }

            } else {
                // no login or transport given: the message is taken as sent
                OutputMessagesBuffer.processMessageState(msgID, 3);
            }
        }

        private void processMsgStatus(ProtocolCommand command){
            Logger.d(command.toString());
        }

        private void processBeepUnreg(ProtocolCommand command) {
            char tr = command.getTr();
            String lgn = command.getLgn();
            unregackBeepAccount(tr, lgn);
            // The Beep configuration screen takes precedence; only one showing screen is told
            // about the unregister.
            if (BeepConfActivity.isDisplayed()) {
                BeepConfActivity.getLastVisualInstance().unregisterBeepAccount();
            } else if (BeepInfoActivity.isDisplayed()) {
                BeepInfoActivity.getLastVisualInstance().unregisterBeepAccount();
            }
            AccountsFragment fr = AccountsFragment.getInstance();
            if (fr != null) {
                fr.invalidateBeepAccountInfo();
            }
            mBeepAccountExist = false;
        }

        private void processBeepReg(ProtocolCommand command) {
            // The whole option string goes through Utils.decode before splitting, and realLogin
            // goes through it once more on its own.
            String extOpts = Utils.decode(command.getExtOpts());
            Hashtable<String, String> extOptsTable = parseExtOpts(extOpts);
            String realLogin = extOptsTable.get("realLogin");
            if(null != BeepConfActivity.getLastVisualInstance()) {
                BeepConfActivity.getLastVisualInstance().setRealLogin(Utils.decode(realLogin), extOptsTable.containsKey("activated"));
            }
            DeviceContactsManager.getInstance().register();
        }

        private void processCleHash(final ProtocolCommand command) {
            String newCleHash = command.getStringParam("clehash");

            char tr = command.getTr();
            String login = command.getLgn();
            TransportDescriptor oldTd = getDescriptor(tr, login);
            String oldClehash = oldTd != null ? oldTd.getCleHash() : null;
            // Only a non-empty hash that differs from the stored one counts. Listeners are told
            // even when no descriptor exists, and then receive null.
            if (newCleHash != null && !newCleHash.equals(oldClehash) && StringUtils.isNotEmpty(newCleHash)) {
                if (oldTd != null) {
                    oldTd.setCleHash(newCleHash);
                }
                for (int i = 0; i < listeners.size(); i++) {
                    NetListener ln = listeners.elementAt(i);
                    ln.cleHashReceived(oldTd);
                }
            }
        }

        private void processTyping(ProtocolCommand command) {
            char tr = command.getTr();
            String contactID = command.getId();
            String myLgn = command.getLgn();
            String gateDialogId = null;
            // dlgid and stop are optional. Their getters throw IllegalArgumentException when the
            // param is absent, which is read here as no dialog and as typing started.
            try {
                gateDialogId = command.getDlgID();
            } catch (IllegalArgumentException e) {
                gateDialogId = null;
            }
            boolean dialogEnd = false;
            try {
                dialogEnd = command.getStop();
            } catch (IllegalArgumentException e) {
                dialogEnd = false;
            }

            String elementKey = ContactListElement.getCLEKey(tr, contactID, myLgn);
            // Without a gate dialog id the dialog is looked up by the contact key alone.
            String dialogKey = gateDialogId != null ? DialogContent.generateDialogKey(tr, myLgn, gateDialogId) : null;
            DialogContent dialog = DialogManager.getDialog(elementKey, dialogKey);
            if (dialog != null) {
                if (dialogEnd) {
                    dialog.userStopTyping(elementKey);
                } else {
                    dialog.userStartTyping(elementKey);
                }
            }

            // Listeners are notified even when no dialog was found.
            if (dialogEnd) {
                for (int i = 0; i < listeners.size(); i++) {
                    NetListener ln = listeners.elementAt(i);
                    ln.typingFinished(tr, myLgn, contactID, gateDialogId);
                }
            } else {
                for (int i = 0; i < listeners.size(); i++) {
                    NetListener ln = listeners.elementAt(i);
                    ln.typingStarted(tr, myLgn, contactID, gateDialogId);
                }
            }
        }

        private void processJoin(ProtocolCommand command) {
            try {
                char tr = command.getTr();
                if (command.hasParam("dlgid")) {
                    if (TransportDescriptor.isServiceSupportConference(tr)) {
                        String id = command.getId();
                        String myLgn = command.getLgn();
                        String nick = command.getNick();
                        // Our own join is ignored, compared without case. processBye, by contrast,
                        // compares with equals.
                        if (StringUtils.equalsIgnoreCase(id, myLgn)) {
                            return;
                        }
                        String elementKey = ContactListElement.getCLEKey(tr, id, myLgn);
                        ContactListElement cle = IMplusApp.getContactList().getElement(elementKey);
                        boolean userPresent = true;
                        // A contact unknown to the list is still added, with status 6, its nick as
                        // name and marked as not from the contact list, so the dialog has an
                        // element to point to.
                        if (cle == null) {
                            cle = new ContactListElement(tr, id, myLgn, true);
                            cle.setStatus((byte) 6, true);
                            cle.setName(nick);
                            cle.setFromCL(false);
                            IMplusApp.getContactList().addElement(cle, true);
                        }
                        String conferenceDialogId = command.getDlgID();
                        String dialogKey = DialogContent.generateDialogKey(command.getTr(), command.getLgn(), command.getDlgID());
                        DialogContent dc = DialogManager.getDialogByKey(dialogKey);
                        if (dc != null) {
                            // Read before addUser, so it tells listeners whether the contact was
                            // already in the conference.
                            userPresent = dc.hasUser(cle);
                            dc.addUser(cle.getKey());
                            dc.setConference(true);
                            cle.addDialogToList(dc.getDialogID(), dc);
                        } else {
                            DialogManager.createDialog(cle, conferenceDialogId, true);
                        }

                        long joinTime = command.getTime();
                        // A time of 0 means the gate sent none, so local now is used. Otherwise
                        // the gate's clock offset is taken off; for example, gate time 1000500
                        // with a diff of 500 gives 1000000.
                        joinTime = (joinTime == 0L) ? System.currentTimeMillis() : joinTime - Utils.getGateDiff();
                        for (int i = 0; i < listeners.size(); i++) {
                            NetListener ln = listeners.elementAt(i);
                            ln.elementJoined(cle, dialogKey, userPresent, joinTime);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e("TransportManager Process Join error: ", e);
            }
        }

        private void processBye(ProtocolCommand command) throws Exception {
            try {
                char tr = command.getTr();
                String id = command.getId();
                if (command.hasParam("dlgid")) {
                    if (TransportDescriptor.isServiceSupportConference(tr)) {
                        String myLgn = command.getLgn();
                        // Leaving uses a case-sensitive compare of our login with the id.
                        boolean thisAccount = myLgn.equals(id);
                        String elementKey = ContactListElement.getCLEKey(tr, id, myLgn);
                        final ContactListElement cle = IMplusApp.getContactList().getElement(elementKey);
                        String dialogKey = DialogContent.generateDialogKey(command.getTr(), command.getLgn(), command.getDlgID());
                        DialogContent dc = DialogManager.getDialogByKey(dialogKey);
                        // Another user leaving removes them from the dialog. Our own leave keeps
                        // the dialog but makes it not continuable. Listeners are told in both
                        // cases, and cle may be null.
                        if (cle != null && !thisAccount && dc != null) {
                            dc.userLeftConversation(cle);
                        } else if (thisAccount && dc != null) {
                            dc.setContinuable(false);
                        }

                        long leaveTime = command.getTime();
                        // Same conversion as for joins: 0 becomes local now, and any other value
                        // is corrected by the gate offset.
                        leaveTime = (leaveTime == 0L) ? System.currentTimeMillis() : leaveTime - Utils.getGateDiff();
                        for (int i = 0; i < listeners.size(); i++) {
                            NetListener ln = listeners.elementAt(i);
                            ln.elementLeft(cle, dialogKey, thisAccount, leaveTime);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e("Process Bye error: ", e);
            }
        }

        private void processSrvInfo(ProtocolCommand command) {
            // Join and leave times are corrected by Utils.getGateDiff; here the gate's UTC time is
            // handed to Utils.
            long timeUTC = Long.parseLong(command.getTimeUTC());
            Utils.setGateTime(timeUTC);
        }

        private void processDlgSync(ProtocolCommand command) {
            // Holding this lock, the global table and every participant's own table are remapped
            // from the client dialog id to the gate one. Other code that takes the same lock never
            // sees the two half-updated.
            synchronized (DIALOG_SYNC_OBJECT) {
                String extOpts = command.getExtOpts();
                extOpts = Utils.decode(extOpts);
                Hashtable<String, String> table = parseExtOpts(extOpts);
                String clientDlgId = table.get("clientDlgId");
                String gateDlgId = table.get("gateDlgId");

                Hashtable<String, DialogContent> dialogs = DialogManager.getDialogs();
                char tr = command.getTr();
                String lgn = command.getLgn();
                String oldKey = DialogContent.generateDialogKey(tr, lgn, clientDlgId);
                // The global table is remapped first, then each dialog's users are walked. Users
                // missing from the contact list are skipped.
                mapDlgIdsByOldKey(dialogs, oldKey, clientDlgId, gateDlgId);
                for (Enumeration<DialogContent> e = dialogs.elements(); e.hasMoreElements(); ) {
                    DialogContent dialog = e.nextElement();
                    Vector users = dialog.getUsers();
                    int size = users.size();
                    for (int i = 0; i < size; i++) {
                        Object userKey = users.get(i);
                        if (IMplusApp.getContactList().containsKey(userKey)) {
                            ContactListElement user = IMplusApp.getContactList().get(userKey);
                            Hashtable<String, DialogContent> userDialogs = user.getDialogs();
                            mapDlgIds(userDialogs, clientDlgId, gateDlgId);
                        }
                    }
                }
            }
        }

        private void processUserInfo(ProtocolCommand command) {
            try {
                final String infoMap = command.getInfoMap();
                if (infoMap != null) {
                    final char tr = command.getTr();
                    final String id = command.getId();
                    final String lgn = command.getLgn();
                    final String key = ContactListElement.getCLEKey(tr, id, lgn);
                    if (StringUtils.isNotEmpty(infoMap)) {
                        final UserInfo user = new UserInfo(key);
                        final String[] params = infoMap.split("&");
                        // Parameters are walked from last to first. For example
                        // "nick=Bo%20B&age=&x" stores nick "Bo B", age "" and x "". A piece
                        // starting with '=' is stored whole, as its raw text, with an empty value.
                        for (int i = params.length - 1; i >= 0; i--) {
                            final String param = params[i];
                            final int startValue = param.indexOf("=");
                            if (startValue > 0) {
                                final String paramName = param.substring(0, startValue);
                                String paramValue;
                                if (startValue + 1 < param.length()) {
                                    final String strValue = param.substring(startValue + 1, param.length());
                                    try {
                                        // A value that fails to decode is stored as empty instead
                                        // of dropping the whole map.
                                        paramValue = URLDecoder.decode(strValue);
                                    } catch (Exception e) {
                                        Logger.w("Exception while decode str: " + strValue);
                                        paramValue = "";
                                    }
                                } else {
                                    Logger.w("Value of the parameter: " + paramName + " is empty");
                                    paramValue = "";
                                }
                                user.putData(paramName, paramValue);
                            } else {
                                Logger.w("Invalid parameter of the infoMap: " + param);
                                user.putData(param, "");
                            }
                        }
                        usersInfo.put(user.getKey(), user);
                        dispatchUserInfoReceived(user);
                    } else {
                        // An empty map still records an empty entry for the contact, but listeners
                        // receive null instead of it.
                        usersInfo.put(key, new UserInfo(key));
                        dispatchUserInfoReceived(null);
                    }
                } else {
                    Logger.w("InfoMap is NULL");
                }
            } catch (Throwable e) {
                Logger.e("Error while processing infoMap", e);
            }
        }

        private void dispatchUserInfoReceived(UserInfo user) {
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    NetListener ln = listeners.elementAt(i);
                    ln.userInfoReceived(user);
                }
            }
        }

        /**
         * The per-contact tables are keyed by the bare dialog id, not the full dialog key. If
         * clientId is absent, nothing changes.
         */
        private void mapDlgIds(Hashtable<String, DialogContent> dialogs, String clientId, String gateId) {
            DialogContent dialogContent = dialogs.get(clientId);
            if (dialogContent != null) {
                dialogContent.setDialogID(gateId);

                // Holding the table's monitor makes the remove and put one step for other code
                // that locks the same table, so it never finds the dialog under neither id.
                synchronized (dialogs) {
                    dialogs.remove(clientId);
                    dialogs.put(gateId, dialogContent);
                }
            }
        }

        /**
         * Rekeys a dialog in the global table, whose keys are built from transport, login and
         * dialog id. The dialog is re-put under the key it reports after setDialogID, and the
         * pager gets the same old and new pair, so both stay in step.
         */
        private void mapDlgIdsByOldKey(Hashtable<String, DialogContent> dialogs, String oldKey, String clientId, String gateId) {
            DialogContent dialogContent = dialogs.get(oldKey);
            if (dialogContent != null) {
                dialogContent.setDialogID(gateId);

                synchronized (dialogs) {
                    dialogs.remove(oldKey);
                    dialogs.put(dialogContent.getDialogKey(), dialogContent);
                    DialogManager.replaceDialogKeysInPager(oldKey, dialogContent.getDialogKey());
                }
            }
        }

        /**
         * Splits "k1=v1&k2=v2" at each '&' and each piece at its first '='; for example
         * "from=a%40b&x=1=2" gives from -> "a%40b" and x -> "1=2". Values stay encoded, so callers
         * decode them, and a later duplicate key overwrites an earlier one. Null or empty input
         * gives an empty table.
         */
        private Hashtable<String, String> parseExtOpts(String extOpts) {
            Hashtable<String, String> table = new Hashtable<String, String>();

            // Returning early keeps the loop below from reading a token out of an empty string.
            if (extOpts == null || "".equals(extOpts)) {
                return table;
            }

            int index = -1;
            int prevIndex = 0;
            index = extOpts.indexOf('&', prevIndex);
            while (true) {
                String token = extOpts.substring(prevIndex, index == -1 ? extOpts.length() : index);
                final int equalsIdx = token.indexOf('=');
                String key = token.substring(0, equalsIdx);
                String val = token.substring(equalsIdx + 1);
                table.put(key, val);
                // When index is -1 the last token has just been stored, so the reset of prevIndex
                // here is never used before the break.
                prevIndex = index + 1;
                if (index == -1) {
                    break;
                }
                index = extOpts.indexOf('&', prevIndex);
            }

            return table;
        }

        private void processInvite(ProtocolCommand command) {
            char tr = command.getTr();
            // Invites count only with a dialog id and on services that support conferences. Our
            // own id is ignored, compared without case.
            if (command.hasParam("dlgid")) {
                if (TransportDescriptor.isServiceSupportConference(tr)) {
                    String contactId = command.getId();
                    String myLgnID = command.getLgn();
                    String dialogID = command.getDlgID();
                    if (StringUtils.equalsIgnoreCase(contactId, myLgnID)) {
                        return;
                    }
                    String key = ContactListElement.getCLEKey(tr, contactId, myLgnID);
                    ContactListElement cle = IMplusApp.getContactList().getElement(key);
                    // An unknown inviter is added with status 6 and not from the contact list,
                    // like in processJoin but without a nick.
                    if (cle == null) {
                        cle = new ContactListElement(tr, contactId, myLgnID, true);
                        cle.setStatus((byte) 6, true);
                        cle.setFromCL(false);
                        IMplusApp.getContactList().addElement(cle, true);
                    }
                    Logger.i("processInvite dialogID = " + dialogID + " cle = " + cle.getID());
                    for (int i = 0; i < listeners.size(); i++) {
                        NetListener ln = listeners.elementAt(i);
                        ln.invitationtToXMPPConferenceReceived(cle, dialogID);
                    }
                }
            }
        }

		private void processChat(ProtocolCommand command) {
			String action = (String)(command.hasParam("action") ? command.getParam("action") : null);
			if (StringUtils.isEmpty(action))
				return;

			if ("join".equals(action)) {
				 try {
					 char tr = command.getTr();
					 // Commands without a dlgid, or for transports without conference support, are
					 // dropped without notifying listeners.
					 if (!command.hasParam("dlgid") || !TransportDescriptor.isServiceSupportConference(tr)) {
						return;
					 }
					 String id = command.getId();
					 String lgn = command.getLgn();
					 String actorNick = command.getActorNick();
					 // If the joining id equals the account login (ignoring case), the account
					 // itself joined, so listeners get roomCreated instead of elementJoined.
					 if(StringUtils.equalsIgnoreCase(id, lgn)) {
					 	ContactListElement ce = new ContactListElement(tr, id, lgn, false);
					 	DialogContent dialog = findAndUpdateDialogProperties(ce, command.getDlgID(), Boolean.valueOf(true));
						//Should use updatable timestamp
					 	long timestamp = command.getTime();
					 	// A zero time means the gate sent none, so the local clock is used;
					 	// otherwise the offset from Utils.getGateDiff() is subtracted. For
					 	// example, a gate time of 10000 with a diff of 2000 becomes 8000.
					 	if (timestamp == 0) {
					 		timestamp = System.currentTimeMillis();	
					 	} else {
					 		timestamp = timestamp - Utils.getGateDiff();	
					 	}
						 for (int i = 0; i < listeners.size(); i++) {
							 listeners.elementAt(i).roomCreated(dialog.getDialogKey(), timestamp);
						 }
					 }
					 else {
						 String clel = ContactListElement.getCLEKey(tr, id, lgn);
						 ContactListElement ce = IMplusApp.getContactList().getElement(clel);
						 // An unknown participant gets a temporary element that is named after the
						 // actor nick and marked as not from the contact list.
						 if (ce == null) {
							 ce = new ContactListElement(tr, id, lgn, true);
							 ce.setStatus((byte) 6, true);
							 ce.setName(actorNick);
							 ce.setFromCL(false);
							 IMplusApp.getContactList().addElement(ce, true);
						 }
						 String dialogKey = DialogContent.generateDialogKey(command.getTr(), command.getLgn(), command.getDlgID());
						 DialogContent dialog = DialogManager.findDialog(ce, command.getDlgID(), Boolean.valueOf(true));
						 // This has to run before addUser so that listeners learn whether the user
						 // was already in the dialog before this join.
						 boolean isChatJoined = dialog.hasUser(ce);
						 dialog.addUser(ce.getKey());
						 ce.addDialogToList(dialog.getDialogID(), dialog);
						 
						 //Should use updatable timestamp
						 long timestamp = command.getTime();
						 if (timestamp == 0) {
							 timestamp = System.currentTimeMillis();	
						 } else {
							 timestamp = timestamp - Utils.getGateDiff();	
						 }
						 for (int i = 0; i < listeners.size(); i++) {
							 listeners.elementAt(i).elementJoined(ce, dialogKey, isChatJoined, timestamp);
						 }
					 }
				 } catch (Exception e) {
					 Logger.e("TransportManager Process Join error: ", e);
				 }
				
			} else if ("kick".equals(action) || "leave".equals(action)) {
				 try {
					 char tr = command.getTr();
					 if (!command.hasParam("dlgid") || !TransportDescriptor.isServiceSupportConference(tr)) {
						return;
					 }
					 String id = command.getId();
					 String lgn = command.getLgn();
					 // A kick or leave of the account itself is not reported here.
					 if(!StringUtils.equalsIgnoreCase(id, lgn)) {
						 String clel = ContactListElement.getCLEKey(tr, id, lgn);
						 ContactListElement ce = IMplusApp.getContactList().getElement(clel);
						 String dialogKey = DialogContent.generateDialogKey(command.getTr(), command.getLgn(), command.getDlgID());
						 DialogContent dialog = DialogManager.getDialogByKey(dialogKey);
						 boolean iskicked = "kick".equals(action);
						 // The element or dialog may be missing; listeners are still told of the
						 // leave, possibly with a null element.
						 if (ce!=null && dialog!=null) {
							dialog.userLeftConversation(ce);
						 }
						 //Should use updatable timestamp
						 long timestamp = command.getTime();
						 if (timestamp == 0) {
						 	timestamp = System.currentTimeMillis();	
						 } else {
						 	timestamp = timestamp - Utils.getGateDiff();	
						 }
						 for (int i = 0; i < listeners.size(); i++) {
							 listeners.elementAt(i).elementLeft(ce, dialogKey, iskicked, timestamp);
						 }
					}

				} catch (Exception e) {
					Logger.e("TransportManager Process Join error: ", e);	
				}	

			} else if ("roster".equals(action)) {

			} else if ("setTopic".equals(action)) {
				String dialogKey = DialogContent.generateDialogKey(command.getTr(),command.getLgn(), command.getDlgID());
				DialogContent dialog = DialogManager.getDialogByKey(dialogKey);
				if (dialog == null){
					return;
				}
				String newTopic = command.hasParam("topic") ? (String) command.getParam("topic") : "";
				// A blank topic, or one equal to the current topic, changes nothing and notifies
				// no one.
				if (!StringUtils.isNotBlank(newTopic) || StringUtils.equals(newTopic, dialog.getTopic())){
					return;
				}
				dialog.setTopic(newTopic);
				for (int i = 0; i < listeners.size(); i++) {				
					NetListener netListener = listeners.elementAt(i);
					if (netListener != null){
						netListener.chatTopicChanged(newTopic, dialogKey);
					}
				}
								
			} else if ("dlgSync".equals(action) ||
					   "rosterChanged".equals(action))
			{
				
			}
			else if ("create".equals(action)) {
				String dialogID = command.getDlgID();
				String dialogKey = DialogContent.generateDialogKey(command.getTr(), command.getLgn(), command.getDlgID());
				String dialogDisplayName = null;
				boolean isPersistentRoom = false;
				// Without extOpts the room is created with a null display name and as not
				// persistent.
				if (command.hasParam("extOpts")) {
					Hashtable<String,String> extendedParams = parseExtOpts(command.getExtOpts());
					isPersistentRoom = StringUtils.equals(extendedParams.get("persistent"), "true");
					dialogDisplayName = extendedParams.containsKey("name") ? URLDecoder.decode(extendedParams.get("name")) : null;
				}
				DialogManager.createXMPPRoom(command.getTr(), command.getLgn(), dialogID, dialogDisplayName, true, isPersistentRoom);
				
				//Should use updatable timestamp
				long timestamp = command.getTime();
				if (timestamp == 0) {
					timestamp = System.currentTimeMillis();	
				} else {
					timestamp = timestamp - Utils.getGateDiff();	
				}
				for (int i = 0; i < listeners.size(); i++) {					
					listeners.elementAt(i).roomCreated(dialogKey, timestamp);
				}
			} else if ("discover".equals(action)) {
				char tr = command.getTr();
				String lgn = command.getLgn();
				String host = command.hasParam("host") ? (String)command.getParam("host") : "";
				String roomsList = command.hasParam("ids") ? (String)command.getParam("ids") : "";
				List<XMPPRoom> rooms = null;
				XMPPRoomParser roomParser = new XMPPRoomParser(tr, lgn, host);
				// Only the text after the first '=' is parsed. If ids is non-empty but has no '='
				// or fails to parse, listeners receive null. An empty ids value gives them an
				// empty list.
				if (StringUtils.isNotEmpty(roomsList)) {
					try {
						if (roomsList.indexOf('=') != -1) {
							rooms = roomParser.parse(roomsList.substring(roomsList.indexOf('=')+1));
						}
					} catch (Exception e) {
						Logger.e("Exception while parsing rooms list from GATE");
					}
				}
				else { //an empty ids list means that the list of public rooms is empty
					rooms = new ArrayList<XMPPRoom>();
				}
				
				for (int i = 0; i < listeners.size(); i++) {					
					listeners.elementAt(i).roomListReceived(tr, lgn, rooms);
				}	
			} else if ("destroy".equals(action)) {
				try {
					Logger.i("Destroyed room with dialogID = " + command.getParam("dlgid"));
				} catch (Exception e) {
					Logger.e("Exception while parsing destroy room from GATE"); 
				}
			}
		}

		private void processId(ProtocolCommand command) {
			// An "inst" command completes registration; a "sid" command starts a session. The
			// licensed flag is set from whether a licence is already stored.
			if (command.hasParam("inst")) {
				String instID = null;
				if (command.hasParam("inst")) {
					instID = command.getInstId();
				}
				String temp = SettingsManager.getLicence();
				if (instID != null && !instID.equals("")) {
					SettingsManager.setLicenced(!temp.equals(""));
					SettingsManager.setInstID(instID);
					//Remember the branch of the app
					SettingsManager.setStringProperty("APP_BRNCH", Branch.getName());
					for (int i = 0; i < listeners.size(); i++) {
						listeners.elementAt(i).registrationSuccesful();
					}
				}
				if (temp.equals("")) {
					Logger.d("->>> REGISTRATION IS OK ");
				} else {
					Logger.d("->>> REGISTRATION IS OK ");
					Logger.d("->>> LICENSE: " + SettingsManager.getLicence());
				}
				//connect to server if registration was required
				if (poster != null && (!poster.isSessionEstablished())) {
					logonToServer();
                    LicenseManager.checkLicenseIfNeeded();
				}
			} else if (command.hasParam("sid")) {
				IMplusApp.getConnectionToGateManager().stopConnectionToGateProgress();
				// The connect time and session id are recorded before feature options are sent, so
				// those options go out under the new session.
				lastConnected2GateTimestamp = System.currentTimeMillis();
				poster.setSessionID(command.getStringParam("sid"));
				sendFeatureOpts();
			}
		}

		private void processTransp(ProtocolCommand command) {
			availableTransportList.put(command.getTr(), command.getDesc());
			// Each command adds one transport. Options, delayed tasks and transport logins run
			// only once, on the command flagged as end.
			if (command.hasParam("end") && command.getEnd()) {
				//called at the end of the transport list
				sendModeOpts();
				sendAvatarOpts();
				sendDelayedTasks();
				loginToTransports(true);
			}
		}

		private void processAuth(ProtocolCommand command) {
			//end of auth info
			if (command.hasParam("end") && command.getEnd()) {
				// The push-offline flag is consumed here, at the end of auth, and disconnects
				// everything instead of logging in.
				if (IMplusApp.isSetOfflineFromPush) {
					IMplusApp.isSetOfflineFromPush = false;
					disconnectAll(false);
					return;
				}
				if (IMplusApp.isKeepSelectedStatus) {
					IMplusApp.isKeepSelectedStatus = false;
				}
				sendModeOpts();
				sendAvatarOpts();
				loginToTransports(false);				
				checkAndChangeConnectionStatus();
				return;
			}
			
			//if by any reason we came to going offline by Auth, we won't process more auths
			if (IMplusApp.isSetOfflineFromPush) {
				return;
			}
			char tr = command.getTr();
			final String lgn = command.getLgn();
			String trAccID = getAccountKey(tr, lgn);
			final TransportDescriptor tr_desc = getDescriptor(tr, lgn);
			if (tr_desc == null) {
				Logger.w("Transport Descriptor in NULL: " + command);
				setTransportToOffline(tr, lgn);
				return;
			}
			// History features and the reconnect reset run before the state check, so they also
			// apply to a repeated auth.
			sendFeaturesForHistory(tr_desc.getBool("savehistory"), tr, lgn);
			tr_desc.resetReconnectCount();
			tr_desc.connectionRestored();
			tr_desc.setAuthWasReceived();
			// A descriptor already set to state 1 below has processed an auth before, so a
			// repeated auth stops here.
			if (tr_desc.getState() == 1) {
				return;
			}
			//Current account is disabled, but we have auth from Gate for him. Sending disconnect command...
			if (tr_desc.isDisable()) {
				Logger.w("Auth for disabled account received. Send disconnect");
				disconnectAccount(tr, lgn, true);
				return;
			}
			// This is captured before the state changes to 1 because it decides later whether
			// stored contacts are loaded from the database.
			boolean isCLENotLoaded = tr_desc.getState() == 0;
			setTransportDescriptorState(tr_desc, (byte) 1);
			//send pending "emailnotification" FEATURES commands if needed
			if (TransportDescriptor.isSupportEmailNotifications(tr))
			{
				sendEmailNotificationFeature(tr_desc, tr_desc.getBool("emailnotifications"));
			}				
			String clehash = command.getStringParam("clehash");
			String storedCleHash = SettingsManager.getCleHash(trAccID);				
			Logger.d("Process Auth, lgn: " + lgn + ", tr: " + tr + ", cleHash: " + clehash + ", storedCleHash: " + storedCleHash);
			// A missing or changed hash discards cached contacts, except for transport 'B'. Tables
			// are created only when the gate sent a hash.
			if (clehash == null || storedCleHash == null || !storedCleHash.equals(clehash)) { //hash change, new groups must be loaded
				Logger.i("Contact List should be received from server");
				if(tr != 'B') {
					ContactListStore.getInstance().clear(tr, lgn);
					IMplusApp.getContactList().setVisible(tr, lgn, false, false, true, true);
				}
				if (StringUtils.isNotEmpty(clehash)) {
					tr_desc.setCleHash(clehash);
					ContactListStore.getInstance().createCLTable(tr, lgn);
					MessageManager.createMsgTable(tr, lgn);
				} else {
					//VERY bad idea to use this table without actual hash
					Logger.w("Gate didn't sent clehash!");
				}
			} else {
				if (isCLENotLoaded) {
					loadContactListElementsFromDB(tr_desc.getTrID(), tr_desc.getLogin());
				}
				if (StringUtils.isNotEmpty(clehash)) {
					ContactListStore.getInstance().createCLTableIfNotExists(tr, lgn);
					MessageManager.createMsgTable(tr, lgn);
				}
			}						
			byte internalStatus = ContactListElement.getInternalStatus(command.getStStr(), command.hasParam("psm") ? command.getPsm() : null);
			String statusPsm;
			// This flag is cleared at the end of auth, so it overrides the gate status only for
			// auths that arrive before the end marker.
			if (IMplusApp.isKeepSelectedStatus) {
				internalStatus = getGlobalStatus();
				statusPsm = getGlobalStatusPsm();
			}
			else {
				statusPsm = command.hasParam("psm") ? command.getPsm() : "";
			}
			currentStatuses.put(trAccID, internalStatus);
			final byte newStatus = internalStatus;
			final String newPsm = statusPsm;
			// Runs later on the handler, so the connection is checked again at that time. The
			// global status follows this account only if the descriptor supports both DND and
			// invisible, or the global status is neither 3 nor 5. For 'B' it follows only while
			// the global status is 1.
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					if (tr_desc.isConnected()) {
						setCurrentStatus(tr, lgn, newStatus, newPsm);
						//if account does not support DND status and has current status DND
						boolean isGlobalStatusAllowed = (tr_desc.isSupportDNDStatus() && tr_desc.isSupportInvisibleStatus())
														|| (currentGlobalStatus != 3 && currentGlobalStatus != 5);
						if (tr_desc.getTrID() == 'B' && currentGlobalStatus != 1) {
							isGlobalStatusAllowed = false;
						}
						if (isGlobalStatusAllowed) {
							setGlobalStatus(newStatus, newPsm, false);
						}
					}
				}
			});
			//set connection Status - disconnected -> connected and set status from Gate
			for (int i = 0; i < listeners.size(); i++) {
				// Listeners are told synchronously, before the posted status update has run.
				listeners.elementAt(i).connectionSuccessful(tr, lgn, internalStatus);
			}
		}

		private void checkAndChangeConnectionStatus() {
			int connectionStatusLastChange = getConnectionLastChange();
			// A last change of 0 or 1 becomes 2, a last change of 3 becomes 4, and any other value
			// stays as it is.
			if (connectionStatusLastChange != 0 && connectionStatusLastChange != 1) {
				if (connectionStatusLastChange == 3) {
					setConnectionLastChange(4);
				}
			} else {
				setConnectionLastChange(2);
			}
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					if (MainActivity.getInstance() != null) {
						MainActivity.getInstance().updateConnectingMessage();
					}
				}
			});
			
		}

		private void processCle(ProtocolCommand command) {
			char tr = command.getTr();
			String lgn = command.getLgn();
			TransportDescriptor transportDescriptor = getDescriptor(tr, lgn);
			if (transportDescriptor == null) {
				Logger.w("Transport Descriptor in NULL: " + command);
				setTransportToOffline(tr, lgn);
				return;
			}
			// Contact entries that arrive while the account is neither connected nor connecting
			// are dropped, but an end marker is still processed.
			if (!transportDescriptor.isConnectedORInProgress()) {
				return;
			}
			if (command.hasParam("id")) {
				ContactListElement element = new ContactListElement(tr, command.getId(), lgn, true);
				if (command.hasParam("id2")) {
					element.setID2(command.getId2());
				}
				String nick = null;
				if (command.hasParam("displayName")) {
					nick = command.getDisplayName();
					element.setDisplayName(nick);					
				} else if (command.hasParam("nick")) {
					nick = command.getNick();
				}
				element.setName(nick);
				
				//by default the undefined group name will be used
				String groupName = IMplusApp.getInstance().getResources().getString(R.string.undefined_gr_l); 
				// update CL group name for CL element
				ContactListElement oldContactListElement = IMplusApp.getContactList().getElement(element.getKey());
				// The in-memory element takes precedence and the old database copy is the
				// fallback, so local flags such as favorite, notification and OTR survive a
				// reload.
				ContactListElement oldContactListElement2Offline = ContactListStore.getInstance().getContactListElementFromOldDB(transportDescriptor.getTrID(), transportDescriptor.getLogin(), element.getID());
				if (oldContactListElement != null) {
					groupName = setOldClePropertiesToNewCleFromGate(command, element, groupName, oldContactListElement);
				} else if (oldContactListElement2Offline != null) {
					groupName = setOldClePropertiesToNewCleFromGate(command, element, groupName, oldContactListElement2Offline);
				}
				
				if (element.getTransport() == 'B')
				{
					element.setStatus((byte) 1, true);
				}
				// Group ids from the gate override both the default group and the group kept from
				// an old element.
				groupName = command.hasParam("grpids") ? URLDecoder.decode(command.getStringParam("grpids")) : groupName;
				element.setGroupID(groupName);
				if (element.hasMultigroup()) {
					for (String group : element.getGroupIDs()) {
						transportDescriptor.addGroup(group);	
					}
				} else {
					transportDescriptor.addGroup(element.getGroupID());
				}
				for (int i = 0; i < listeners.size(); i++) {
					listeners.elementAt(i).contactListElementReceived(element);
				}
			}	

			// Once the list is complete, online-notification features are sent again for every
			// element that has them enabled.
			if (command.hasParam("end") && command.getEnd()) {
				ArrayList<ContactListElement> cleList = IMplusApp.getContactList().getContactLists(tr, lgn);
				int length = cleList.size();
				Logger.i("contact list received: " + tr + "/" + lgn + ", size: " + length);
				for (int i = 0; i < length; i++) {
					ContactListElement cle = cleList.get(i);
					if (cle.hasOnlineNotification()) {
						sendFeaturesForContact(true, cle.getTransport(), cle.getLgn(), cle.getID());
					}
				}
				for (int i = 0; i < listeners.size(); i++) {
					listeners.elementAt(i).contactListElementEndReceived(transportDescriptor);
				}
			}
		}

		/** Sets properties of old ContactList (with local informations) to new CL element from Gate
		*/
		private String setOldClePropertiesToNewCleFromGate(ProtocolCommand command, ContactListElement newCleElement, String groupName, ContactListElement oldCle) {
			newCleElement.setHasOnlineNotification(oldCle.hasOnlineNotification());
			newCleElement.setIsFavorite(oldCle.getIsFavorite());
			newCleElement.setAutoOTREnable(oldCle.isAutoOTREnable());
			// The old element's group replaces the default group name passed in.
			if (!oldCle.getGroupID().equals(groupName)) {
				groupName = oldCle.getGroupID();
			}
			// Status and psm are copied from the old element only when the gate command does not
			// carry them.
			if (!command.hasParam("st")) {
				newCleElement.setStatus(oldCle.getStatus(), true);	
			}
			if (!command.hasParam("psm")) {
				newCleElement.setPsm(oldCle.getPsm());
			}
			return groupName;
		}

		private void processSt(ProtocolCommand command) {
			char tr = command.getTr();
			String lgn = command.getLgn();
			TransportDescriptor transportDescriptor = getDescriptor(tr, lgn);
			if (transportDescriptor == null) {
				Logger.w("Transport Descriptor in NULL: " + command);
				setTransportToOffline(tr, lgn);
				return;
			}
			// The end marker is recorded even if the account is not connected; single statuses in
			// that case are dropped below.
			if (command.hasParam("end") && command.getEnd()) {
				transportDescriptor.setEndStatusReceived(true);
				for (int i = 0; i < listeners.size(); i++) {
					listeners.elementAt(i).endStatusListReceived(tr, lgn);
				}
				return;
			}
			if (!transportDescriptor.isConnectedORInProgress()) {
				return;
			}
			// A missing st is treated as "UNKNOWN"; conn counts only when it is exactly "true".
			String stStr = command.hasParam("st") ? command.getStStr() : "UNKNOWN";
			boolean conn = command.hasParam("conn") && command.getConnStr().equals("true");
			String psm = command.hasParam("psm") ? command.getStringParam("psm") : null;
			byte status = ContactListElement.getInternalStatus(stStr, psm);
			// When showmobileasoffline is set, status 8 is reported as 6.
			if (status == 8) {
				boolean isShowMobileStatus = transportDescriptor.getBool("showmobileasoffline");
				if (isShowMobileStatus) {
					status = 6; 
				}
			}
			for (int i = 0; i < listeners.size(); i++) {
				listeners.elementAt(i).statusChanged(transportDescriptor, ContactListElement.getCLEKey(tr, command.getId(), lgn),
					status, psm, command.hasParam("displayName") ?
						command.getStringParam("displayName") : "", conn);
			}
		}

		/**
		 * After the message is handled, widgets are refreshed with forceUpdateUnreadCount so their
		 * unread counter includes it.
		 */
		private void processMsg(ProtocolCommand command) {
			processMsgCommand(command);
			Bundle info = new Bundle();
			info.putBoolean("forceUpdateUnreadCount", true);
			IMplusApp.getInstance().updateAllWidgets(info);
		}

		private void processRem(ProtocolCommand command) {
			for (int i = 0; i < listeners.size(); i++)
				listeners.elementAt(i).contactDeleted(command.getTr(), command.getId(),	command.getLgn());
		}

		/**
		 * Any exception raised while handling an error is logged here and not rethrown, so the
		 * caller never receives it.
		 */
		private void processErr(ProtocolCommand command) throws Exception {
            try {
                byte errCode = command.getCode();

                Logger.e(">>> Gate ERROR received. Code " + errCode + " Description: " + command.getDesc());

                // Runs before the switch so the connect progress ends for every code, including
                // the ignored 34 and unknown codes.
                IMplusApp.getConnectionToGateManager().stopConnectionToGateProgress();

                // Codes are bytes, so every case value must lie in -128..127; 102 and 115 fit.
                switch(errCode) {
                    case 1:
                        handleErrSidLost();
                        break;
                    case 4:
                    case 23:
                    case 25:
                        handleErrUnknownCommand(command);
                        break;
                    case 10:
                        handleErrLoginUnregistered(command);
                        break;
                    case 20:
                    case 21:
                    case 22:
                    case 24:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 37:
                        handleErrRegistration(command);
                        break;
                    case 30:
                        handleErrLoginForbidden();
                        break;
                    case 31:
                    case 33:
                        handleErrLicense(command);
                        break;
                    case 32:
                        handleErrTrialExpired();
                        break;
                    case 34:
                        // ignored
                        break;
                    case 41:
                        TransportManager.this.disconnectAll(false, true, false);
                        showGateConnErrorNotification((byte) 4, IMplusApp.getInstance().getResources().getString(R.string.system_overload));
                        break;
                    case 43:
                        handleErrInvalidInstId();
                        break;
                    case 48:
                        handleErrAnotherSessionDetected(command);
                        break;
                    case 102:
                        handleErrConnectionDenied();
                        break;
                    case 115:
                        TransportManager.this.disconnectAll(false,true,false);
                        break;
                    default:
                        Logger.e("Unprocessed error!");
                        showGateConnErrorNotification((byte) 4, command.getDesc());
                }
            } catch (Exception e) {
                Logger.e("Process Err command: ", e);
            }
		}

        /**
         * The stored installation id is cleared between disconnecting and reconnecting, so
         * connect2Gate runs without the rejected id.
         */
        private void handleErrInvalidInstId() {
            disconnectAll(true, true, false);
            SettingsManager.setInstID(null);
            connect2Gate();
        }

        private void handleErrConnectionDenied() {
            Logger.e("Connection denied (Not allowed IP)");
            TransportManager.this.disconnectAll(false, true,false);
            showGateConnErrorNotification((byte) 4, IMplusApp.getInstance().getResources().getString(R.string.not_allowed_ip));
        }

        private void handleErrAnotherSessionDetected(ProtocolCommand command) {
            Logger.w("Another session detected");
            TransportManager.this.disconnectAll(false,true,false);
            Informer.displayConnErrorNotification(command.getDesc());
        }

        private void handleErrTrialExpired() {
            Logger.e("TRIAL EXPIRED ERROR");
            SettingsManager.setBooleanProperty("TRIAL_EXPIRED", true);
            TransportManager.this.disconnectAll(false,true,false);
            for (int i = 0; i < TransportManager.this.listeners.size(); i++)
                TransportManager.this.listeners.elementAt(i).registrationErrorOccured(IMplusApp.getInstance().getString(R.string.trial_expired_msg));
        }

        /**
         * Both the installation id and the licensed flag are reset. A new registration is sent
         * only while a poster exists without an established session; otherwise nothing is sent.
         */
        private void handleErrLoginForbidden() {
            Logger.e("TO SUPPORT : RECEIVE LOGIN NOT ALLOWED FOR USER, reset instID" +
                    (SettingsManager.isLicenced()?" , reset licenced installation":" , reset TRIAL installation"));
            SettingsManager.setInstID(null);
            SettingsManager.setLicenced(false);
            //try to register again
            if (TransportManager.this.poster!=null && !TransportManager.this.poster.isSessionEstablished())
                TransportManager.this.sendRegisterRequest();
        }

        /**
         * Codes 22, 28, 29 and 37 get a local message in place of the gate's description. Any
         * other code passes getDesc() to listeners unchanged.
         */
        private void handleErrRegistration(ProtocolCommand command) {
            Logger.e("!!GATE REGISTRATION ERROR");
            int resId = -1;
            switch (command.getCode()) {
                case 22:
                    resId = R.string.wrong_lic_entered_msg;
                    break;
                case 28:
                    resId = R.string.unknown_reg_err_msg;
                    break;
                case 29:
                    resId = R.string.lic_is_used_msg;
                    break;
                case 31:
                    resId = R.string.lic_canceled_msg;
                    break;
                case 33:
                    resId = R.string.lic_exp_msg;
                    break;
                case 37:
                    resId = R.string.another_ver_lic_msg;
                    break;
                default:
                    // no local message, the gate's description is shown
                    break;
            }
            // Disconnects only before a session is established; an error during a live session
            // leaves accounts connected.
            if (TransportManager.this.poster!=null && !TransportManager.this.poster.isSessionEstablished())
                TransportManager.this.disconnectAll(false,true,false);
            String errmsg = command.getDesc();
            if (resId!=-1) {
                errmsg = IMplusApp.getInstance().getResources().getString(resId);
            }
            for (int i = 0; i < TransportManager.this.listeners.size(); i++)
                TransportManager.this.listeners.elementAt(i).registrationErrorOccured(errmsg);
        }

        /**
         * The licensed flag is cleared even when a session is live; listeners always get the
         * gate's own description.
         */
        private void handleErrLicense(ProtocolCommand command) {
            Logger.e("TO SUPPORT: !!! Receive license exp error and reset licenced flag");
            Logger.e("USED LICENSE: " + SettingsManager.getLicence());
            SettingsManager.setLicenced(false);
            if (TransportManager.this.poster!=null && !TransportManager.this.poster.isSessionEstablished())
                TransportManager.this.disconnectAll(false,true,false);
            String errmsg = command.getDesc();
            for (int i = 0; i < TransportManager.this.listeners.size(); i++)
                TransportManager.this.listeners.elementAt(i).registrationErrorOccured(errmsg);
        }

        private void handleErrLoginUnregistered(ProtocolCommand command) {
            TransportManager.this.disconnectAll(false, true,false);
            // Type 3 marks an unregistered login. When the command has no "desc", an empty message
            // is passed.
            showGateConnErrorNotification((byte) 3, command.hasParam("desc")?command.getDesc():"");
        }

        private void handleErrUnknownCommand(ProtocolCommand command) {
            showGateConnErrorNotification((byte) 4, command.hasParam("desc")?command.getDesc():"");
        }

        /**
         * Unlike the other error handlers, this one passes true as the first argument to
         * disconnectAll before reconnecting.
         */
        private void handleErrSidLost() {
            //try to restore our session and connect to gate again
            TransportManager.this.disconnectAll(true, true,false);
            connect2Gate();
        }

        /**
         * Each case either returns early, which skips both onConnectionFailed and the final
         * disconnect check, or breaks to that shared tail.
         */
        private void processFail(ProtocolCommand command) {
			// whether onConnectionFailed is called
			boolean trErr = true;
			// whether everything is disconnected when nothing else is connected
			boolean disconnect = true;
			char tr = command.getTr();
			String rsn = command.hasParam(REASON) ? command.getStringParam(REASON) : "";
			// A Fail without "code" gets 0 and falls to default: logged, not reported as a
			// connection failure.
			byte code = command.hasParam("code") ? command.getCode() : 0;
			String lgn = command.hasParam("lgn") ? command.getLgn() : null;
			String url = command.hasParam("url") ? command.getStringParam("url") : null;

            TransportDescriptor transportDescriptor = TransportManager.this.getDescriptor(tr, lgn);

            // For tr 'B' a missing descriptor is tolerated without forcing the account offline.
            if (transportDescriptor == null && tr != 'B') {
                Logger.w("Transport Descriptor in NULL: " + command);
                setTransportToOffline(tr, lgn);
            }

			Logger.w(">>> Connection failed: " + rsn + ". tr: " + tr + ", code: " + code + ", lgn: " + lgn
                    + ", SID: " + (TransportManager.this.poster!=null?poster.getSessionID():"posterNULL"));

			switch(code) {
                case 2:
                    rsn = IMplusApp.getInstance().getResources()
                            .getString(R.string.another_device_signedin, TransportManager.getTransportName(command.getTr()));
                    break;
                case 3: {
                    // Depends on the gate's exact English reason text. If that text changes, the
                    // Facebook tokens are no longer cleared.
                    if (tr == 'F' && StringUtils.indexOf(rsn, "Authorization failed, please check your login/password") != -1) {
                        SettingsManager.setSessionTokenId(lgn, "");
                        SettingsManager.setFBLongLiveToken(lgn, "");
                        rsn = IMplusApp.getInstance().getResources().getString(R.string.autorization_failed);
                    }
                    break;
                }
                case 4:
                    // True means a retry was scheduled, so the failure is neither reported nor
                    // allowed to disconnect everything.
                    if (handleFailLogin(tr, lgn, transportDescriptor)) {
                        return;
                    }
                    break;
                case 5:
                case 6:
                case 7:
                    TransportManager.this.disconnectAll(false,true,false);
                    showGateConnErrorNotification((byte) 2, rsn);
                    return;
                case 8:
                case 43:
                case 44:
                    if (tr == 'B' && BeepConfActivity.getLastVisualInstance()!=null)
                        BeepConfActivity.getLastVisualInstance().registrationFailed(tr, lgn, rsn, code);
                    // These codes never trigger the disconnect-all at the end, even when no other
                    // account is connected.
                    disconnect = false;
                    break;
                case 9:
                case 10:
                case 17:
                case 18:
                case 41:
                case 42:
                    break;
                case 11:
                case 15:
                case 20:
                    IMplusApp.getInstance().displayInfoAlert(rsn, null);
                    // continue as connection failed only while the beep conf activity is shown
                    if (tr != 'B' || !BeepConfActivity.isDisplayed())
                        return;
                    break;
                case 12:
                    // Code 12 counts as a connection failure only for 'F'; for other transports it
                    // just reaches the disconnect check.
                    if (tr != 'F')
                        trErr = false;
                    break;
                case 14:
                    if (tr != 'B') {
                        IMplusApp.getInstance().displayInfoAlert(rsn, null);
                        return;
                    }
                    break;
                case 16:
                    handleFailCantInviteToConf(command);
                    return;
                case 19:
                case 21: {
                    if (tr == 'F') {
                        SettingsManager.setSessionTokenId(lgn, "");
                        SettingsManager.setFBLongLiveToken(lgn, "");
                        rsn = getFbConnectErrorMessage(tr, lgn);
                    }
                    if (tr == 'K') {
                        rsn = IMplusApp.getInstance().getResources().getString(R.string.skype_account_token_invalid);
                        SettingsManager.setAccesToken("skype_accestoken", lgn, "");
                        SettingsManager.setRefreshToken("skype_refreshtoken", lgn, "");
                    }
                    if(tr == 'G'){
                        SettingsManager.setAccesToken("gtalk_accestoken", lgn, "");
                        SettingsManager.setRefreshToken("gtalk_refreshtoken", lgn, "");
                    }
                    break;
                }
                case 22:
                case 23:
                case 24:
                    IMplusApp.getInstance().displayInfoAlert(rsn, null);
                    return;
                case 48:
                    // Code 48 resets the descriptor state to 0 without reporting a failure.
                    setTransportDescriptorState(transportDescriptor, (byte) 0);
                    trErr = false;
                    break;
                case 57: {
                    if (tr == 'K' && StringUtils.isEmpty(rsn)) {
                        rsn = IMplusApp.getInstance().getResources().getString(R.string.skype_account_not_linked);
                    }
                    break;
                }
                case 120:
                    // Code 120 replaces the push token; it is not reported as a transport failure.
                    GCMIntentService.dropInvalidTokenAndRegisterNew();
                    trErr = false;
                    break;
                default:
                    Logger.w(">>> Unknown Fail command! tr: " + tr + ", lgn: " + lgn + ", code: " + code
                            + ", reason: " + rsn);
                    trErr = false;
                    break;
            }
            if (trErr) {
                TransportManager.this.onConnectionFailed(tr, lgn, transportDescriptor, code, rsn, url);
            }
			// Everything is disconnected only once no account is connected or still connecting.
			if (disconnect && !TransportManager.this.hasConnectedOrInProgress())
                TransportManager.this.disconnectAll(false, true, false);
		}

        private void handleFailCantInviteToConf(ProtocolCommand command) {
            // When "id" is missing, concatenation puts the text "null" into the message.
            String failedLogin = (command.hasParam("id")) ? command.getId() : null;
            String rsn = IMplusApp.getInstance().getResources().getString(R.string.INVITE_FAILED_1) + failedLogin +
                    IMplusApp.getInstance().getResources().getString(R.string.INVITE_FAILED_2);
            IMplusApp.getInstance().displayInfoAlert(rsn, null);
        }

        /**
         * Returns true when a retry was scheduled, while getReconnectCount() is below 3. The
         * caller then returns at once.
         */
        private boolean handleFailLogin(char tr, String lgn, TransportDescriptor transportDescriptor) {
            if (transportDescriptor.getReconnectCount() < 3) {
                // retry a few more times before giving up
                transportDescriptor.countReconnectDelay();
                // Status 6 and state 0 are set before reconnecting. The account's contact list is
                // cleared so the new login rebuilds it from scratch.
                currentStatuses.put(TransportManager.getAccountKey(tr, lgn), (byte) 6);
                setTransportDescriptorState(transportDescriptor, (byte) 0);
                int timeDelay = transportDescriptor.getReconnectDelay();
                IMplusApp.getContactList().clear(tr, lgn); //clean previous structure
                TransportManager.this.startConnecting(tr, lgn, timeDelay);
                return true;
            }
            return false;
        }

        private void processAuthRequest(ProtocolCommand command) {
            String id = command.getId(); //id who send auth request to me
            char tr = command.getTr();
            String lgn = command.getLgn(); //login which make a such request
            // For ICQ, when ICQBLOCKAUTHMESSAGE is on (the default), requests from contacts
            // missing from the list, or present but not from the list, are dropped.
            if (tr == 'I') {
                ContactListElement cle = IMplusApp.getContactList().getElement(ContactListElement.getCLEKey(tr, id, lgn));
                if (SettingsManager.getBooleanProperty("ICQBLOCKAUTHMESSAGE", true) &&
                        (cle == null || !cle.isFromCL())) {
                    Logger.i("Ignoring auth requst not from CL for ICQ: " + lgn + ", id: " + id);
                    return;
                }
            }
            showAuthRequestNotification(id, lgn, tr);
        }

        private void processRdr(ProtocolCommand command) {
			// The stored last gate is reset to ("", 0) before the client follows the redirect to
			// the given ip and port.
			SettingsManager.setLastGateConnected("", 0);
            redirect(command.getStringParam("ip"),
                    command.getStringParam("port"), true);
        }

        private void processAvatarHash(ProtocolCommand command) {
            String hash = command.getStringParam("hash");
            char tr = command.getTr();
            String id = command.getId();
            String lgn = command.getLgn();

            // An empty hash means the contact has no avatar, so the local copy is removed.
            // Otherwise one is requested only if it is not cached and compact mode is off.
            if (StringUtils.isNotEmpty(hash)) {
                if (!AvatarManager.hasAvatar(id, tr, hash) && SettingsManager.isCompactModeDisabled()) {
                    TransportManager.this.sendSafeRequest("AvatarReq tr(" + tr + ") id(" + ProtocolCommand.escape(id)
                            + ") lgn(" + ProtocolCommand.escape(lgn) + ")");
                }
            } else {
                AvatarManager.removeAvatar(lgn, id, tr);
            }
        }

        private void processAvatarReady(ProtocolCommand command) {
            String ip = poster.getBaseUrl();
            // Keeps the host part of the base url, e.g. "gate:8080" becomes "gate".
            if (ip.indexOf(':') >= 0) {
                ip = ip.substring(0, ip.indexOf(':'));
            }
            AvatarDownloader.loadAvatar(ip, poster.getSessionID(), command, listeners);
        }

		/**
         * Shows the gate connection error notification that opens {@link GateConnectErrorAlert}.
         * @param errorType error type passed as the <b>"errtype"</b> extra
         * @param param error message
         */
        private void showGateConnErrorNotification(byte errorType, String param) {
            // Callers pass errtype 2, 3 or 4; every such notification uses id 4373.
            final Intent i = new Intent(IMplusApp.getInstance(), GateConnectErrorAlert.class);
            i.putExtra("errmsg", param);
            i.putExtra("errtype", errorType);
            Informer.displayConnErrorNotification(param, i,
                    Intent.FLAG_ACTIVITY_NEW_TASK, Notification.FLAG_AUTO_CANCEL, 4373);
        }

        /**
         * Shows notification on newly received {@link AuthRequest}
         * @param contact - String which will be displayed in notification as sender of authorization request
         * @param login - user's login
         * @param tr - transport character
         */
        private void showAuthRequestNotification(String contact, String login, char tr) {
            AuthRequest authRequest = new AuthRequest(contact, login, tr);

            // isNew becomes true when a request with the same key is already stored; only then is
            // the notification skipped.
            Boolean isNew = false;
            String req = authRequest.getKey();

            // Walks from the newest entry and skips null slots.
            for (int i = authRequests.size()-1; i >= 0; i--) {
                if (authRequests.get(i) == null) {
                    continue;
                }
                if (StringUtils.equals(authRequests.get(i).getKey(), req)) {
                    isNew = true;
                    break;
                }
            }

            if (!isNew) {
                //add new auth request
                authRequests.add(authRequest);

                String textToAdd = IMplusApp.getInstance().getResources().getString(R.string.ver6_authorization_request_text, String.valueOf(contact), String.valueOf(login));

                final Intent i = new Intent(IMplusApp.getInstance(), AuthRequestActivity.class);
                // A random request code keeps this PendingIntent from matching an existing one
                // with an equal intent.
                final PendingIntent contentIntent = PendingIntent.getActivity(IMplusApp.getInstance(), Informer.generateRandomRequestCode(), i, 0);

                final NotificationCompat.Builder builder = new NotificationCompat.Builder(IMplusApp.getInstance().getApplicationContext(), OreoPushUtils.getActiveNotificationChannel(IMplusApp.getInstance().getApplicationContext()));
                builder.setSmallIcon(de.evrizo.impluslite.R.drawable.status_bar_auth_request);
                builder.setTicker(textToAdd);
                builder.setWhen(System.currentTimeMillis());
                builder.setContentTitle(IMplusApp.APP_NAME);
                builder.setContentText(textToAdd);
                builder.setContentIntent(contentIntent);
                final Notification notif = builder.build();
                Informer.setSystemNotificationProperties(notif);

                // Posted through the app handler. All auth request notifications share id 4374.
                IMplusApp.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Informer.notify(4374, notif);
                    }
                });

                Informer.setIconInStatusBar();
            }

        }

        private void processMsgCommand(ProtocolCommand cmd) {
            char tr = cmd.getTr();
            String id = cmd.getId();
            String lgn = cmd.getLgn();
            String dlgID = null;
            if (cmd.hasParam("dlgid")) {
                dlgID = cmd.getDlgID();
            }

            String cleKey = ContactListElement.getCLEKey(tr, id, lgn);
            // ignore messages for accounts that are offline
            if (getCurrentStatus(tr, lgn) == (byte) 6) {
                Logger.i("Ignoring msg because account is offline, from cle: " + cleKey);
                return;
            }

            // Transport 'B' is exempt. An unknown sender passes only when the command carries a
            // dlgid, and a known element that is not from the contact list is always skipped.
            if (SettingsManager.isBlockOutsideCLMessagesEnabled() && tr != 'B') {
                ContactListElement c = IMplusApp.getContactList().getElement(cleKey);
                if (c == null && !cmd.hasParam("dlgid")) {
                    Logger.i("Skip message from outside CL lgn: " + lgn);
                    return;
                } else if (c != null && !c.isFromCL()) {
                    Logger.i("Skip message from outside CL lgn: " + lgn);
                    return;
                }
            }

            //send acknowledgment to GATE (if we can do it via msgId)
            if (cmd.hasParam("msgId")) {
                // The ack goes out before the blocked-contact, missing-dialog and OTR checks, so
                // the gate is acknowledged even for messages that are then dropped; messages
                // skipped by the offline or outside-contact-list checks above are never
                // acknowledged.
                sendMsgAck(tr, lgn, cmd.getStringParam("msgId"));
                //save msgId for Mamba transport
                if (tr == '8') {
                    updateMambaLastMsgId(cmd.getStringParam("msgId"), lgn);
                }
            }
            ContactListElement cle = null;
            boolean direction = cmd.getDirection();

            // A true direction means a message from the contact (type byte 0). Otherwise it is our
            // own outgoing message (type byte 1), which gets a temporary element that is not added
            // to the contact list.
            if (direction) { // msg from some cle

                if (!IMplusApp.getContactList().containsKey(cleKey)) {

                    // An unknown sender gets a new element marked as not from the contact list,
                    // announced to listeners before the message.
                    cle = new ContactListElement(tr, id, lgn, false);
                    if (TransportDescriptor.isServiceSupportXMPPConference(tr)) {
                        try {
                            // A conference id of the form "room/nick" yields the name "nick"; with
                            // no slash, indexOf gives -1 and the whole id is kept. The catch falls
                            // back to the raw id.
                            cle.setName(id.substring(id.indexOf("/") + 1));
                        } catch (Exception exc) {
                            cle.setName(id);
                        }
                    } else {
                        cle.setName(id);
                    }
                    String undefinedGr = IMplusApp.getInstance().getResources().getString(R.string.undefined_gr_l);
                    cle.setGroupID(cmd.hasParam("grpid") ? cmd.getStringParam("grpid") : undefinedGr);
                    cle.setFromCL(false);
                    //send request to GATE to include added contact into BEEP contact list
                    if (tr == 'B' && DeviceContactsManager.isContactExist(id)) {
                        sendBeepContactList(lgn, false, "message-from-unknowncontact");
                    }

                    // notify listeners about the new contact list element
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.elementAt(i).contactListElementReceived(cle);
                    }
                } else {
                    cle = IMplusApp.getContactList().get(cleKey);
                }
            } else { // msg to some cle => need temporary cle to store in msg
                cle = new ContactListElement(tr, id, lgn, false);
            }
            // update the contact's nickname and display name from the message
            if (cle != null) {
                // The nick and display name from the command override the stored names, also for
                // existing contacts.
                if (cmd.hasParam("nick")) {
                    cle.setName(cmd.getStringParam("nick"));
                }
                if (cmd.hasParam("displayName")) {
                    cle.setDisplayName(cmd.getStringParam("displayName"));
                }
            }

            if (cle != null && !cle.isBlocked()) {
                DialogContent dialog = findAndUpdateDialogProperties(cle, dlgID);
                // Without a dialog the message is dropped.
                if (dialog == null) {
                    return;
                }
                String dialogID = dialog.getDialogID();
                long tm = cmd.getTime();
                Message msg = null;
                if (direction) {
                    // A gate time of 0 means the gate sent no time, so the local clock is used;
                    // otherwise gate time is shifted by the gate difference, e.g. tm 1000 with a
                    // difference of 200 gives 800.
                    msg = new Message(cmd.getMsgId(), (byte) 0, cle.getKey(), cle.getLgn(), cle.getTransport(), cle.getName(),
                            cmd.getText(), (tm == 0 ? System.currentTimeMillis() : tm - Utils.getGateDiff()), false, true);
                } else {
                    msg = new Message(cmd.getMsgId(), (byte) 1, cle.getKey(), cle.getLgn(), cle.getTransport(), cle.getName(),
                            cmd.getText(), (tm == 0 ? System.currentTimeMillis() : tm - Utils.getGateDiff()), false, true);
                }

                String otrMessage = null;
                // OTR messages are marked saved and encrypted before decryption; without a
                // purchase otrMessage stays null, so every OTR message is dropped below.
                if (OTRManager.getInstance().isOTRMessage(dialog, msg.getText())) {
                    msg.setSaved(true);
                    msg.setEncrypted(true);
                    if (OTRManager.getInstance().isOTRPurchased()) {
                        otrMessage = OTRManager.getInstance().receiveMessage(dialog, msg);
                        if (otrMessage != null) {
                            msg.setText(otrMessage);
                        }
                    }
                    // Do not display OTR query messages
                    if (OTRManager.getInstance().isOTRQuery(msg.getText())) {
                        return;
                    }
                    // Do not display messages that could not be decrypted
                    if (otrMessage == null) {
                        return;
                    }
                } else if (dialog.isOTREnabled()) {
                    msg.setSaved(true);
                    msg.setText(IMplusApp.getInstance().getString(R.string.otr_unencrypted_message) + ": " + msg.getText());
                }

                // Any failure here is swallowed so the message is still delivered as a normal
                // message. A dialog id equal to the sender id marks a message from the conference
                // itself.
                try {
                    //Detect conference system message
                    if (StringUtils.equals(cmd.getDlgID(), id)
                            && TransportDescriptor.isServiceSupportXMPPConference(tr)) {
                        msg.changeTypeToSystem();
                    }
                } catch (Throwable t) {
                }

                for (int i = 0; i < listeners.size(); i++) {
                    // Listener slots are null-checked here because delivery must not stop at an
                    // empty slot.
                    if (listeners.elementAt(i) != null) {
                        listeners.elementAt(i).messageReceived(msg, tr, lgn, dialogID, false);
                    }
                }
                updateDialogView(dialog);
            } else {
                Logger.d("Message from blocked (or unknown) contact ignored, cle: " + cle);
            }
        }

        private void processGoTo(ProtocolCommand cmd) throws Exception {
            char transport = cmd.getTr();
            String lgn = cmd.getLgn();

            // For transport 'F' the stored session and long-lived tokens are cleared first, so the
            // next login has to authenticate again.
            if (transport == 'F') {
                SettingsManager.setSessionTokenId(lgn, "");
                SettingsManager.setFBLongLiveToken(lgn, "");
                TransportDescriptor desc = getDescriptor(transport, lgn);
                if (desc == null) {
                    Logger.w("Transport Descriptor in NULL: " + cmd);
                    setTransportToOffline(transport, lgn);
                    return;
                }
                String errorMsg = getFbConnectErrorMessage(transport, lgn);
                // The account is marked with status 6, which the message handler treats as
                // offline, before its contact list is cleared and listeners get the failure with
                // code 4.
                currentStatuses.put(getAccountKey(transport, lgn), Byte.valueOf((byte) 6));
                setTransportDescriptorState(desc, (byte) 0);
                IMplusApp.getContactList().clear(transport, lgn);

                for (int i = 0; i < listeners.size(); i++) {
                    NetListener nl = listeners.elementAt(i);
                    nl.connectionFailed(transport, lgn, errorMsg, false, 4, null);
                }
                // The whole gate session is dropped only when no other account is connected or
                // connecting.
                if (!hasConnectedOrInProgress()) {
                    disconnectAll(false);
                }
            } else {
                // Other transports only get a notification pointing at the given auth host.
                String authHost = cmd.getStringParam("url");
                displayGotoNotification(transport, lgn, authHost);
            }
        }

        private void processParamsCommand(ProtocolCommand cmd) throws Exception {
            // Only the first matching parameter group is handled; a command carrying several
            // groups stores just the first.
            if (cmd.hasParam("sessionKey")) {
                String sessionToken = (String) cmd.getParam("sessionKey");
                String lgn = cmd.getLgn();
                if (sessionToken != null) {
                    // The session key is stored per login under a key built from the login.
                    String key = "FB_APPLICATION_KEY:" + lgn + ":com.facebook.TokenCachingStrategy.Token";
                    SettingsManager.setStringProperty(key, sessionToken);
                }
                Logger.d("processParamsCommand SessionKey stored for " + lgn);
            } else if (cmd.hasParam("accessToken") || cmd.hasParam("refreshToken")) {
                String accessToken = (String) cmd.getParam("accessToken");
                String refreshToken = (String) cmd.getParam("refreshToken");
                Logger.d("processParamsCommand accessToken: " + accessToken + ", refreshToken: " + refreshToken);
                String lgn = cmd.getLgn();
                if (StringUtils.isNotEmpty(accessToken)) {
                    SettingsManager.setAccesToken("gtalk_accestoken", lgn, accessToken);
                }
                if (StringUtils.isNotEmpty(refreshToken)) {
                    SettingsManager.setRefreshToken("gtalk_refreshtoken", lgn, refreshToken);
                }
            } else if (cmd.hasParam("imphToken")) {
                String historyToken = (String) cmd.getParam("imphToken");
                Logger.d("processParamsCommand historyToken: " + historyToken);
                getDescriptor(cmd.getTr(), cmd.getLgn()).setHistoryToken(historyToken);
            }
        }

        private void processFeatureCommand(ProtocolCommand cmd) throws Exception {

            // Empty defaults keep the name comparisons below null-free when a parameter is
            // missing.
            String name = "";
            String on = "";

            if (cmd.hasParam("name")) {
                name = (String) cmd.getParam("name");
            }
            if (cmd.hasParam("on")) {
                on = (String) cmd.getParam("on");
            }

            if ("fbConnect".equalsIgnoreCase(name)) {
                // Only the literal "false" disables it; nothing in this method enables it again.
                if (on != null && on.equals("false")) {
                    fbConnectAvailable = false;
                }

                String extOpts = cmd.getExtOpts();
                extOpts = Utils.decode(extOpts);

                String key;
                String secret;

                Hashtable<String, String> prop = parseExtOpts(extOpts);

                key = prop.get("apikey");
                secret = prop.get("secret");

                SettingsManager.setStringProperty("FB_APPLICATION_KEY", key);
                SettingsManager.setStringProperty("FB_SECRET_KEY", secret);
                if (prop.containsKey("fbAppId")) {
                    SettingsManager.setStringProperty("FB_APP_ID", prop.get("fbAppId"));
                }
            }

            if ("writeReview".equalsIgnoreCase(name) && on != null) {
                // The rate dialog flag is the inverse of "on".
                SettingsManager.setBooleanProperty("ratedialog", !"true".equalsIgnoreCase(on));
            }
            if ("clientStat".equalsIgnoreCase(name)) {
                // Any value other than "true", including a missing one, disables client stats.
                SettingsManager.setBooleanProperty("clientStatsEnabled", "true".equalsIgnoreCase(on));
            }
            if ("typingNotif".equalsIgnoreCase(name)) {

                ArrayList<Character> list = cmd.getTrs();
                String extOpts = cmd.getExtOpts();
                extOpts = Utils.decode(extOpts);
                Hashtable<String, String> prop = parseExtOpts(extOpts);
                String typingMode = prop.get("typeNotif");
                // Applies to every transport listed in the command; an unrecognised mode leaves
                // the current typing settings unchanged.
                if ("withStop".equalsIgnoreCase(typingMode)) {
                    for (Character trChar : list.toArray(new Character[list.size()])) {
                        setTransportTypingSupport(trChar.charValue(), TransportTypingMode.WithStop);
                    }
                } else if ("withoutStop".equalsIgnoreCase(typingMode)) {
                    for (Character trChar : list.toArray(new Character[list.size()])) {
                        setTransportTypingSupport(trChar.charValue(), TransportTypingMode.WithoutStop);
                    }
                }
            }

            if ("fetionAddBuddyUrl".equalsIgnoreCase(name)) {
                String extOpts = cmd.getExtOpts();
                extOpts = Utils.decode(extOpts);
                Hashtable<String, String> prop = parseExtOpts(extOpts);
                String fetionAddBuddyUrl = prop.get("url");
                SettingsManager.setFetionAddBuddyUrl(fetionAddBuddyUrl);
            }

            if ("gtalkOAuth".equalsIgnoreCase(name)) {
                if (cmd.hasParam("extOpts")) {
                    String extOpts = cmd.getExtOpts();
                    extOpts = Utils.decode(extOpts);
                    Hashtable<String, String> prop = parseExtOpts(extOpts);
                    String gtalkOAuth2Scope = prop.get("scope");
                    String gtalkOAuth2ClientId = prop.get("clientId");
                    String gtalkOAuth2ClientSecret = prop.get("clientSecret");
                    SettingsManager.setStringProperty("oauth2_scope", gtalkOAuth2Scope);
                    SettingsManager.setStringProperty("oauth2_clientId", gtalkOAuth2ClientId);
                    SettingsManager.setStringProperty("oauth2_clientSecret", gtalkOAuth2ClientSecret);
                }
            }

            if ("oauth".equalsIgnoreCase(name)) {
                if (on != null && cmd.getTr() == 'K') {
                    boolean isSkypeOAuth = "true".equalsIgnoreCase(on);
                    SettingsManager.setBooleanProperty("skype_oauth2", isSkypeOAuth);
                    // With OAuth off or no extOpts, the stored Skype OAuth values are reset to
                    // empty strings.
                    if (cmd.hasParam("extOpts") && isSkypeOAuth) {
                        String extOpts = cmd.getExtOpts();
                        extOpts = Utils.decode(extOpts);
                        Hashtable<String, String> prop = parseExtOpts(extOpts);
                        String skypeOAuth2Scope = prop.get("scopes");
                        String skypeOAuth2ClientId = prop.get("clientId");
                        String skypeOAuth2RedirectUrl = prop.get("clientSecret");
                        SettingsManager.setStringProperty("skype_oauth2_scope", skypeOAuth2Scope);
                        SettingsManager.setStringProperty("skype_oauth2_clientId", skypeOAuth2ClientId);
                        SettingsManager.setStringProperty("skype_oauth2_redirect_url", skypeOAuth2RedirectUrl);
                    } else {
                        SettingsManager.setStringProperty("skype_oauth2_scope", "");
                        SettingsManager.setStringProperty("skype_oauth2_clientId", "");
                        SettingsManager.setStringProperty("skype_oauth2_redirect_url", "");
                    }
                }

                if (on != null && cmd.getTr() == '4') {
                    // VK values are stored only when extOpts is present; otherwise the previous
                    // values stay.
                    if (cmd.hasParam("extOpts")) {
                        String extOpts = cmd.getExtOpts();
                        extOpts = Utils.decode(extOpts);
                        Hashtable<String, String> prop = parseExtOpts(extOpts);
                        String vkScopes = prop.get("scopes");
                        String vkOAuthClientId = prop.get("clientId");
                        String vkOAuthClientSecret = prop.get("clientSecret");
                        SettingsManager.setStringProperty("vk_scopes", vkScopes);
                        SettingsManager.setStringProperty("vk_oauth2_clientId", vkOAuthClientId);
                    }
                }
            }

            if ("captchaUrl".equalsIgnoreCase(name)) {
                Intent showWebView = new Intent(IMplusApp.getInstance(), VKCAPTCHAActivity.class);
                // The URL is assumed to already have a query string, since "&flow=client" is
                // appended.
                showWebView.setData(Uri.parse(cmd.getStringParam("url") + "&flow=client"));
                // Needed because the activity is started from the application context, not from an
                // activity.
                showWebView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                IMplusApp.getInstance().startActivity(showWebView);
            }

        }

        /**
         * Stop transport and start it again with select server
         *
         * @param server
         * @param port
         * @param wasRedirect true if redirect sent from server
         */
        private void redirect(String server, String port, boolean wasRedirect) {
            // Joins host and port as "host:port", e.g. "h" and "80" give "h:80".
            redirect(server + ":" + port, wasRedirect);
        }

        /* Stop transport and start it again with select server */
        private void redirect(String gateHost, boolean wasRedirect) {
            // The flag records whether this restart was asked for by the server.
            redirectedRequest = wasRedirect;
            //stop any remaining transport
            stopTransport(false);
            // Each Poster gets its own GateListener. The old transport is stopped first so only
            // the new pair reports events.
            gateListener = new GateListener();
            poster = new Poster(gateListener, gateHost);
            poster.posterStart();
            startGateSession();
        }

        @Override
        public void gateConnected() {
            Logger.d("Connected to GATE");
            checkAndChangeConnectionStatus();
        }

        @Override
        public void sidReceived() {
            Logger.i("SID received callback, SID: " + poster.getSessionID());
        }

        @Override
        public void gateConnectionFailed(byte reason) {
            Logger.d("Gate Connection Failed: " + reason);
            boolean connectedOrInProgress = hasConnectedOrInProgress();

            switch (reason) {
                case 21:
                    Logger.e("Gate connection canceled");
                    disconnectAll(false);
                    break;

                case 22:
                    Logger.e("Gate connection failed");
                    // Reason 22 first saves the open chat's message so a pending draft survives
                    // the disconnect.
                    if (lastConnected2GateTimestamp > 0) {
                        long now = System.currentTimeMillis();
                        long connectionTime = now - lastConnected2GateTimestamp;
                    }
                    //saving messages
                    ChatFragment cf = ChatFragment.getInstance();
                    if (cf != null) {
                        cf.saveMessage();
                    }
                    //do not disconnect if at least one transport is connected or connecting
                    if (!connectedOrInProgress) {
                        disconnectAll(false);
                        Informer.displayConnErrorNotification(IMplusApp.getInstance().getResources().getString(R.string.conn_err_msg));
                    } else {
                        // With other transports still connected or connecting, only the gate
                        // transport is restarted. Connected descriptors (state 1) move to
                        // reconnecting (2) with the disconnect time recorded.
                        stopTransport(false);
                        Enumeration<TransportDescriptor> iter = transports.elements();
                        while (iter.hasMoreElements()) {
                            TransportDescriptor desc = iter.nextElement();
                            //switch connected transports to the reconnecting state
                            if (desc != null) {
                                if (desc.getState() == 1) {
                                    setTransportDescriptorState(desc, (byte) 2);
                                    desc.setLastDisconnectTime(System.currentTimeMillis());
                                }
                            }
                        }

                        connect2Gate();
                    }

                    break;

                case 23:
                    Logger.e("Gate connection attempts limit");
                    disconnectAll(false);
                    Informer.displayConnErrorNotification(IMplusApp.getInstance().
                            getResources().getString(R.string.conn_err_msg));
                    break;

            }
            // Runs for every reason, including unhandled ones, which get only this common tail.
            lastConnected2GateTimestamp = 0;
            Informer.setIconInStatusBar();
            if (BeepConfActivity.isDisplayed() && BeepConfActivity.getLastVisualInstance() != null) {
                BeepConfActivity.getLastVisualInstance().setError(IMplusApp.getInstance().
                        getResources().getString(R.string.conn_err_msg));
            }
        }
	}
}
