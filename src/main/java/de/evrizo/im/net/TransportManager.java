package de.evrizo.im.net;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;

import de.evrizo.BuildConfig;
import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactList;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.net.authhelpers.MSNAuthorizationHelper;
import de.evrizo.im.net.authhelpers.ProxySocketHelper;
import de.evrizo.im.net.authhelpers.YahooAuthorizationHelper;
import de.evrizo.im.newvisual.Preferences;
import de.evrizo.im.newvisual.model.AuthRequest;
import de.evrizo.im.newvisual.model.UserInfo;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.utils.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class TransportManager {

    public static enum TransportTypingMode {
        None, WithStop, WithoutStop;
    }

    public static final Object DIALOG_SYNC_OBJECT = new Object();

    private GateListener gateListener;

    private Map<Character, TransportTypingMode> trSupportTypingMode = new Hashtable<Character, TransportTypingMode>();

    private Vector<NetListener> listeners = new Vector<NetListener>();

    private static final Hashtable<String, UserInfo> usersInfo = new Hashtable<String, UserInfo>();

    private static final Vector<String> delayedTasks = new Vector<String>();

    private final Hashtable<Character, String> availableTransportList = new Hashtable<Character, String>();

    private final Hashtable<String, Byte> currentStatuses = new Hashtable<String, Byte>();

    private final Hashtable<String, TransportDescriptor> transports = new Hashtable<String, TransportDescriptor>();

    private Poster poster = null;

    private boolean connectivityAvailable = false;

    private int networkType = -1;

    private boolean startedByPush;

    private ConnectivityReceiver connectivityReceiver = null;

    private static final Vector<AuthRequest> authRequests = new Vector<AuthRequest>(5);

    private boolean redirectedRequest = false;

    private boolean fbConnectAvailable = true;

    private boolean mBeepAccountExist;

    private boolean isSkypePurchased = false;

    private boolean isBeepPurchased = false;

    private byte currentGlobalStatus = 1;

    private String currentGlobalStatusPsm;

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
                        byte[] toCode = msnAuthorizationData.response;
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
}
