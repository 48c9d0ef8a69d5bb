package de.evrizo.im.net;
import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.authhelpers.MSNAuthorizationHelper;
import de.evrizo.im.net.authhelpers.YahooAuthorizationHelper;
import de.evrizo.im.newvisual.model.UserInfo;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MasterPasswordManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import org.apache.commons.lang.StringUtils;

public class TransportManager {

    /**
     * hashtable that contains all contacts info for all transports
     * id of contact -> users info
     * users info - main object that containts all data descriptor to display user and it's status
     */
    private final static Hashtable<String, UserInfo> usersInfo = new Hashtable<String, UserInfo>();

    private Vector<NetListener> listeners = new Vector<NetListener>();
    /**
     * Keyed by getAccountKey. A missing entry reads as status 6 in getCurrentStatus.
     */
    private final Hashtable<String, Byte> currentStatuses = new Hashtable<String, Byte>();
    private final Hashtable<String, TransportDescriptor> transports = new Hashtable<String, TransportDescriptor>();

    private Poster poster = null;

    /**
     * Refreshed by checkConnectivityStatus; connect and connect2Gate do nothing further while it
     * is false.
     */
    private boolean connectivityAvailable = false;
    
    private YahooAuthorizationHelper yahooAuthorizationHelper;
    private MSNAuthorizationHelper msnAuthorizationHelper;

    {
    	yahooAuthorizationHelper = new YahooAuthorizationHelper(this);
    	msnAuthorizationHelper = new MSNAuthorizationHelper(this);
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
}
