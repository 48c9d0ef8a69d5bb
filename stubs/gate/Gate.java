/*
 * Holds a messaging gate's whole state in memory and answers its line protocol: handle parses each
 * received line with Wire, and dispatch lets only AskGateOpt, UpdRg and Id through before Id has
 * given the session a sid, replying Err code 1 to anything else. Accounts are keyed by transport
 * char plus lower-cased login and carry the contact list, the signed-in sessions, offline messages
 * and pending authorization requests; attach, detach and changeStatus update presence and announce
 * tells each watcher that holds a GRANTED contact entry. Rooms, conferences made by Invite,
 * avatars and Beep numbers, whose activation codes are printed to the console, live in maps shared
 * by all sessions. Every entry point is synchronized on the Gate, so handlers run one at a time
 * and only queue lines on sessions. Any licence key in AskGateOpt or UpdRg is refused with Err 22,
 * so only trial installs get an id.
 */
package gate;

import static gate.Wire.line;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The gate's in-memory state and its command handlers. Every handler runs under this object's lock
 * and answers from the state it finds; sessions only queue the lines it produces.
 */
final class Gate {

    static final int NONE = 0, ASKED = 1, GRANTED = 2, DENIED = 3;

    static final String AUTH_FAILED = "Authorization failed, please check your login/password.";
    static final String CONF_HOST = "conference.gate.local";

    /** Transport chars with the names announced in Transp, in order. */
    static final String[][] TRANSPORTS = {
            {"I", "ICQ"}, {"J", "Jabber"}, {"R", "Mail.Ru Agent"}, {"O", "Odnoklassniki"}, {"D", "RenRen"},
            {"1", "Gadu-Gadu"}, {"G", "Google Talk"}, {"A", "AIM"}, {"M", "MSN"}, {"Y", "Yahoo"},
            {"X", "Yandex"}, {"P", "MySpace"}, {"3", "mig33"}, {"8", "Mamba"}, {"U", "Weibo"},
            {"H", "Fetion"}, {"9", "meinVZ"}, {"B", "Beep"}};

    /** One account of one network, created by its first Login (its first password is kept). */
    static final class Account {
        final char tr;
        final String lgn;
        String pwd;
        String nick;
        String st = "OFL";
        String psm = "";
        final Map<String, Contact> cl = new LinkedHashMap<String, Contact>();
        final List<Session> sessions = new ArrayList<Session>();
        final List<String> offline = new ArrayList<String>();
        final Set<String> pendingAReq = new LinkedHashSet<String>();
        final Set<String> onlineAlerts = new HashSet<String>();
        boolean history;
        byte[] avatar;
        String avatarHash = "";
        /** Beep only: the uploaded address book, number as the phone has it -> name. */
        Map<String, String> book;

        Account(char tr, String lgn, String pwd) {
            this.tr = tr;
            this.lgn = lgn;
            this.pwd = pwd;
            this.nick = lgn;
        }

        String trs() {
            return String.valueOf(tr);
        }
    }

    static final class Contact {
        final String id;
        String id2;
        String nick;
        String group;
        int auth;

        Contact(String id, String nick) {
            this.id = id;
            this.nick = nick;
        }
    }

    /** An XMPP-style room (G/J/X) or a gate conference (the other networks, made by Invite). */
    static final class Room {
        final String id;
        final char tr;
        final boolean conference;
        String name;
        boolean persistent;
        boolean pub;
        String password = "";
        String topic = "";
        Account owner;
        final Map<Account, String> members = new LinkedHashMap<Account, String>();
        final List<String[]> log = new ArrayList<String[]>();

        Room(String id, char tr, boolean conference) {
            this.id = id;
            this.tr = tr;
            this.conference = conference;
        }

        String trs() {
            return String.valueOf(tr);
        }
    }

    /** A Beep number: the install it is activated on, and a pending activation code. */
    static final class Beep {
        final String login;
        String inst;
        String code;
        String codeInst;

        Beep(String login) {
            this.login = login;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Set<String> installs = new HashSet<String>();
    private final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    private final Map<String, Room> confByClientId = new HashMap<String, Room>();
    private final Map<String, Object[]> pendingAcks = new HashMap<String, Object[]>();
    private final Map<String, Beep> beeps = new LinkedHashMap<String, Beep>();
    private int msgSeq;
    private int roomSeq;

    final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
    volatile boolean verbose;
    /** The sign-in stand-in, whose access tokens Google logins carry (HttpFront sets it). */
    SignIn signIn;
    final PrintStream console;

    Gate(PrintStream console) {
        this.console = console;
    }

    // ------------------------------------------------------------------ logging

    void log(String s) {
        if (verbose) console.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + s);
    }

    void logSent(Session s, String line) {
        sent.add(line);
        log(">> [" + s.label() + "] " + line);
    }

    // ------------------------------------------------------------------ helpers

    static String key(char tr, String lgn) {
        return tr + ";" + lgn.toLowerCase(Locale.ROOT);
    }

    static String low(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    Account acct(char tr, String lgn) {
        return lgn == null ? null : accounts.get(key(tr, lgn));
    }

    /** The account (tr, lgn) if it is signed in on this session, else null. */
    private static Account own(Session s, char tr, String lgn) {
        if (lgn == null) return null;
        for (Account a : s.accounts) if (a.tr == tr && a.lgn.equalsIgnoreCase(lgn)) return a;
        return null;
    }

    private String token(int n) {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder b = new StringBuilder(n);
        for (int i = 0; i < n; i++) b.append(abc.charAt(random.nextInt(abc.length())));
        return b.toString();
    }

    private static void toAcct(Account a, String line) {
        for (Session s : a.sessions) s.send(line);
    }

    /** Signed in with a status others may see. */
    private static boolean visible(Account a) {
        return !a.sessions.isEmpty() && !"OFL".equals(a.st) && !"INV".equals(a.st);
    }

    private static String shownSt(Account a) {
        return visible(a) ? a.st : "OFL";
    }

    private static boolean sees(Account w, Account o) {
        Contact c = w.cl.get(low(o.lgn));
        return c != null && c.auth == GRANTED;
    }

    /** The id under which w knows o: its contact entry's id, else o's login. */
    private static String idFor(Account w, Account o) {
        Contact c = w.cl.get(low(o.lgn));
        return c != null ? c.id : o.lgn;
    }

    /** The CL hash: MD5 of the sorted id|nick|group|id2 lines, never empty. */
    static String clHash(Account a) {
        TreeSet<String> lines = new TreeSet<String>();
        for (Contact c : a.cl.values()) {
            lines.add(c.id + "|" + c.nick + "|" + (c.group == null ? "" : c.group) + "|" + (c.id2 == null ? "" : c.id2));
        }
        return Wire.md5(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    private static String cleLine(Account a, Contact c) {
        return line("Cle", "tr", a.trs(), "lgn", a.lgn, "id", c.id, "id2", c.id2, "nick", c.nick,
                "grpids", c.group == null || c.group.length() == 0 ? null : Wire.enc(c.group));
    }

    private static void sendClHash(Account a) {
        toAcct(a, line("CleHash", "tr", a.trs(), "lgn", a.lgn, "clehash", clHash(a)));
    }

    /** Tells every signed-in watcher of o its shown status; alerts those who asked for it. */
    private void announce(Account o, boolean wasVisible) {
        for (Account w : accounts.values()) {
            if (w == o || w.tr != o.tr || w.sessions.isEmpty() || !sees(w, o)) continue;
            String id = idFor(w, o);
            toAcct(w, line("St", "tr", o.trs(), "lgn", w.lgn, "id", id, "st", shownSt(o), "psm", visible(o) ? o.psm : ""));
            if (!wasVisible && visible(o) && w.onlineAlerts.contains(low(id))) {
                toAcct(w, line("Alert", "event", "userOnline", "tr", o.trs(), "lgn", w.lgn, "id", id));
            }
        }
    }

    private String nextMsgId() {
        return "G" + (++msgSeq) + "-" + token(4);
    }

    // ------------------------------------------------------------------ dispatch

    synchronized void handle(Session s, String text) {
        received.add(text);
        log("<< [" + s.label() + "] " + text);
        Wire.Cmd c;
        try {
            c = Wire.parse(text);
        } catch (IllegalArgumentException e) {
            log("   unparsable line ignored: " + e.getMessage());
            return;
        }
        try {
            dispatch(s, c);
        } catch (RuntimeException e) {
            log("   error handling " + c.name + ": " + e);
        }
    }

    private void dispatch(Session s, Wire.Cmd c) {
        switch (c.name) {
            case "AskGateOpt":
            case "UpdRg":
                register(s, c);
                return;
            case "Id":
                logon(s, c);
                return;
            default:
                break;
        }
        if (s.sid == null) {
            s.send(line("Err", "code", "1", "desc", "no session"));
            return;
        }
        switch (c.name) {
            case "Login": login(s, c); break;
            case "ChS": changeStatus(s, c); break;
            case "Msg": message(s, c); break;
            case "MsgAck": msgAck(c.get("msgId")); break;
            case "Typing": typing(s, c); break;
            case "Add": addContact(s, c); break;
            case "ARes": authResponse(s, c); break;
            case "Rem": removeContact(s, c); break;
            case "Ren": renameContact(s, c); break;
            case "UserInfo": userInfo(s, c); break;
            case "AvatarReq": avatarReq(s, c); break;
            case "Feature": feature(s, c); break;
            case "Mode": mode(s, c); break;
            case "AvatarOpt":
                if (c.has("enable")) s.avatars = c.flag("enable");
                break;
            case "Chat": chat(s, c); break;
            case "Invite": invite(s, c); break;
            case "Leave": leave(s, c); break;
            case "Reg": beepReg(s, c); break;
            case "SyncCL": beepSync(s, c); break;
            case "Unreg": beepUnreg(s, c); break;
            case "Proxy": proxyData(s, c); break;
            default:
                log("   (no handler: " + c.name + ")");
        }
    }

    // ------------------------------------------------------------------ session

    /** AskGateOpt / UpdRg: a trial install gets an id; any licence key is refused. */
    private void register(Session s, Wire.Cmd c) {
        String key = c.get("lckey", "");
        if (key.length() > 0) {
            log("   licence key refused (this stand-in serves trial installs only)");
            s.send(line("Err", "code", "22", "desc", "The licence key is not valid."));
            return;
        }
        String inst = c.get("inst");
        if (inst == null || !installs.contains(inst)) {
            inst = "T" + token(11);
            installs.add(inst);
        }
        s.send(line("Id", "inst", inst));
    }

    /** Id inst(x): opens a session for a known install. */
    private void logon(Session s, Wire.Cmd c) {
        String inst = c.get("inst", "");
        if (!installs.contains(inst)) {
            s.send(line("Err", "code", "43", "desc", "Unknown installation id"));
            return;
        }
        if (s.sid != null) sessions.remove(s.sid);
        s.inst = inst;
        s.sid = token(16);
        sessions.put(s.sid, s);
        s.send(line("Id", "sid", s.sid));
        s.send(line("SrvInfo", "timeUTC", System.currentTimeMillis()));
        for (int i = 0; i < TRANSPORTS.length; i++) {
            s.send(line("Transp", "tr", TRANSPORTS[i][0], "desc", TRANSPORTS[i][1],
                    "end", i == TRANSPORTS.length - 1 ? "true" : null));
        }
    }

    private static String typingTransports() {
        StringBuilder b = new StringBuilder();
        for (String[] t : TRANSPORTS) b.append(b.length() > 0 ? "|" : "").append(t[0]);
        return b.toString();
    }

    private void feature(Session s, Wire.Cmd c) {
        String name = c.get("name", "");
        boolean on = c.flag("on");
        if ("typingNotif".equals(name)) {
            s.typingNotif = on;
            if (on) {
                s.send(line("Feature", "name", "typingNotif", "tr", typingTransports(), "extOpts", "typeNotif=withStop"));
            }
            return;
        }
        Account a = own(s, c.tr(), c.get("lgn"));
        if (a == null) return;
        if ("history".equals(name)) {
            a.history = on;
        } else if ("userOnline".equals(name) && c.has("id")) {
            if (on) {
                a.onlineAlerts.add(low(c.get("id")));
            } else {
                a.onlineAlerts.remove(low(c.get("id")));
            }
        }
    }

    private void mode(Session s, Wire.Cmd c) {
        if (c.has("msgAck")) s.msgAck = c.flag("msgAck");
        if (c.has("ignoreNonCLMsg")) s.ignoreNonCL = c.flag("ignoreNonCLMsg");
        if (c.has("onDisconnect")) s.onDisconnect = c.get("onDisconnect");
    }

    synchronized void sessionClosed(Session s) {
        if (s.sid != null) sessions.remove(s.sid);
        for (Account a : new ArrayList<Account>(s.accounts)) detach(s, a);
        log("session " + s.label() + " closed");
    }

    // ------------------------------------------------------------------ accounts and presence

    private void login(Session s, Wire.Cmd c) {
        char tr = c.tr();
        String lgn = c.get("lgn");
        if (tr == 0 || lgn == null || lgn.length() == 0) return;
        if (tr == 'B') {
            beepLogin(s, c);
            return;
        }
        if (tr == 'G' && !lgn.equalsIgnoreCase(String.valueOf(signIn.emailOf(Wire.ext(c.get("extOpts"), false).get("accessToken"))))) {
            // no token the sign-in stand-in issued for this address: the client asks for a new sign-in
            s.send(line("Fail", "tr", "G", "lgn", lgn, "code", "19", "rsn", AUTH_FAILED));
            return;
        }
        String pwd = Wire.unxor(c.get("pwd", ""), s.sid);
        Account a = acct(tr, lgn);
        if (a == null) {
            a = new Account(tr, lgn, pwd);
            accounts.put(key(tr, lgn), a);
            log("   new account " + key(tr, lgn));
        } else if (a.pwd == null) {
            a.pwd = pwd;
        } else if (!a.pwd.equals(pwd)) {
            s.send(line("Fail", "tr", String.valueOf(tr), "lgn", lgn, "code", "3", "rsn", AUTH_FAILED));
            return;
        }
        String st = c.get("st", "ONL");
        attach(s, a, "OFL".equals(st) ? "ONL" : st, c.get("psm"), c.get("clehash"));
    }

    /** Signs a in on s and sends Auth, the CL, presence, avatars, pending requests and messages. */
    private void attach(Session s, Account a, String st, String psm, String clehash) {
        boolean was = visible(a);
        String before = a.st + "|" + a.psm;
        if (!a.sessions.contains(s)) a.sessions.add(s);
        s.accounts.add(a);
        a.st = st;
        if (psm != null) a.psm = psm;
        String hash = clHash(a);
        s.send(line("Auth", "tr", a.trs(), "lgn", a.lgn, "st", a.st, "psm", a.psm, "clehash", hash));
        if (!hash.equals(clehash)) {
            for (Contact ct : a.cl.values()) s.send(cleLine(a, ct));
            s.send(line("Cle", "tr", a.trs(), "lgn", a.lgn, "end", "true"));
        }
        for (Contact ct : a.cl.values()) {
            Account o = acct(a.tr, ct.id);
            if (ct.auth == GRANTED && o != null && visible(o)) {
                s.send(line("St", "tr", a.trs(), "lgn", a.lgn, "id", ct.id, "st", o.st, "psm", o.psm));
            }
        }
        s.send(line("St", "tr", a.trs(), "lgn", a.lgn, "end", "true"));
        if (s.avatars) {
            for (Contact ct : a.cl.values()) {
                Account o = acct(a.tr, ct.id);
                if (o != null && o.avatar != null) {
                    s.send(line("AvatarHash", "tr", a.trs(), "lgn", a.lgn, "id", ct.id, "hash", o.avatarHash));
                }
            }
            if (a.avatar != null) {
                s.send(line("AvatarHash", "tr", a.trs(), "lgn", a.lgn, "id", a.lgn, "hash", a.avatarHash));
            }
        }
        for (String requester : a.pendingAReq) s.send(line("AReq", "tr", a.trs(), "lgn", a.lgn, "id", requester));
        for (String m : a.offline) s.send(m);
        a.offline.clear();
        if (a.tr == 'B' && a.book == null) s.send(line("ReqSyncCL", "tr", "B", "lgn", a.lgn));
        if ((was || visible(a)) && !before.equals(a.st + "|" + a.psm)) announce(a, was);
    }

    /** Signs a out of s; with no session left it leaves its rooms and watchers see it offline. */
    private void detach(Session s, Account a) {
        boolean was = visible(a);
        a.sessions.remove(s);
        s.accounts.remove(a);
        if (a.sessions.isEmpty()) {
            for (Room r : new ArrayList<Room>(rooms.values())) if (r.members.containsKey(a)) leaveRoom(r, a);
            a.st = "OFL";
        }
        if (was && !visible(a)) announce(a, true);
    }

    private void changeStatus(Session s, Wire.Cmd c) {
        String lgn = c.get("lgn");
        for (Account a : new ArrayList<Account>(s.accounts)) {
            if (a.tr != c.tr() || (lgn != null && !a.lgn.equalsIgnoreCase(lgn))) continue;
            String st = c.get("st");
            if ("OFL".equals(st)) {
                detach(s, a);
                continue;
            }
            boolean was = visible(a);
            if (st != null) a.st = st;
            if (c.has("psm")) a.psm = c.get("psm");
            if (was || visible(a)) announce(a, was);
        }
    }

    // ------------------------------------------------------------------ messages

    private void message(Session s, Wire.Cmd c) {
        char tr = c.tr();
        String lgn = c.get("lgn");
        Account a = own(s, tr, lgn);
        if (a == null) {
            s.send(line("Fail", "tr", String.valueOf(tr), "lgn", lgn, "code", "9", "rsn", "not logged in"));
            return;
        }
        String id = c.get("id", "");
        String text = c.get("text", "");
        String clientId = c.get("msgId", "");
        long now = System.currentTimeMillis();
        Room r = roomOf(a, c.get("dlgid"));
        if (r != null && r.members.containsKey(a)) {
            String srvId = nextMsgId();
            String nick = r.members.get(a);
            r.log.add(new String[] {String.valueOf(now), a.lgn, nick, text, srvId});
            for (Account m : r.members.keySet()) {
                if (m != a) {
                    toAcct(m, line("Msg", "tr", a.trs(), "lgn", m.lgn, "id", a.lgn, "nick", nick, "dlgid", r.id,
                            "text", text, "msgId", srvId, "time", now));
                }
            }
            ack(s, a, clientId, "ack");
            return;
        }
        Account to = acct(tr, id);
        if (to == null) {
            ack(s, a, clientId, "failed");
            return;
        }
        String srvId = nextMsgId();
        pendingAcks.put(srvId, new Object[] {a, clientId});
        Contact known = to.cl.get(low(a.lgn));
        String msg = line("Msg", "tr", a.trs(), "lgn", to.lgn, "id", idFor(to, a), "nick", known != null ? known.nick : a.nick,
                "text", text, "msgId", srvId, "time", now);
        if (to.sessions.isEmpty()) {
            to.offline.add(msg);
            log("   " + key(tr, to.lgn) + " is offline; message kept");
        } else {
            for (Session rs : to.sessions) if (!rs.ignoreNonCL || known != null) rs.send(msg);
        }
        for (Session other : a.sessions) {
            if (other != s) {
                other.send(line("Msg", "tr", a.trs(), "lgn", a.lgn, "id", id, "text", text, "msgId", srvId + "-c",
                        "time", now, "direction", "false"));
            }
        }
        ack(s, a, clientId, "ack");
    }

    private static void ack(Session s, Account a, String clientId, String st) {
        if (s.msgAck) s.send(line("MsgAck", "tr", a.trs(), "lgn", a.lgn, "msgId", clientId, "st", st));
    }

    /** The recipient acknowledged a message the gate delivered: its sender learns "delivered". */
    synchronized boolean msgAck(String srvId) {
        Object[] p = srvId == null ? null : pendingAcks.remove(srvId);
        if (p == null) return false;
        Account sender = (Account) p[0];
        for (Session ss : sender.sessions) {
            if (ss.msgAck) ss.send(line("MsgAck", "tr", sender.trs(), "lgn", sender.lgn, "msgId", p[1], "st", "delivered"));
        }
        return true;
    }

    private void typing(Session s, Wire.Cmd c) {
        Account a = own(s, c.tr(), c.get("lgn"));
        if (a == null) return;
        String stop = c.flag("stop") ? "true" : null;
        Room r = roomOf(a, c.get("dlgid"));
        if (r != null && r.members.containsKey(a)) {
            for (Account m : r.members.keySet()) {
                if (m != a) {
                    for (Session ms : m.sessions) {
                        if (ms.typingNotif) {
                            ms.send(line("Typing", "tr", a.trs(), "lgn", m.lgn, "id", a.lgn, "dlgid", r.id, "stop", stop));
                        }
                    }
                }
            }
            return;
        }
        Account to = acct(a.tr, c.get("id"));
        if (to != null) {
            for (Session ts : to.sessions) {
                if (ts.typingNotif) ts.send(line("Typing", "tr", a.trs(), "lgn", to.lgn, "id", idFor(to, a), "stop", stop));
            }
        }
    }

    // ------------------------------------------------------------------ contact list

    private void addContact(Session s, Wire.Cmd c) {
        Account a = own(s, c.tr(), c.get("lgn"));
        String id = c.get("id");
        if (a == null || id == null || id.length() == 0) return;
        Contact ct = a.cl.get(low(id));
        if (ct == null) {
            ct = new Contact(id, id);
            a.cl.put(low(id), ct);
        }
        String nick = c.get("nick", "");
        if (nick.length() > 0) ct.nick = nick;
        if (c.has("grpid")) ct.group = c.get("grpid");
        Account o = acct(a.tr, id);
        if (ct.auth != GRANTED) {
            Contact back = o == null ? null : o.cl.get(low(a.lgn));
            ct.auth = back != null && back.auth == GRANTED ? GRANTED : ASKED;
        }
        toAcct(a, cleLine(a, ct));
        sendClHash(a);
        if (o == null) return;
        if (ct.auth == ASKED) {
            o.pendingAReq.add(a.lgn);
            toAcct(o, line("AReq", "tr", a.trs(), "lgn", o.lgn, "id", a.lgn));
        } else if (visible(o)) {
            toAcct(a, line("St", "tr", a.trs(), "lgn", a.lgn, "id", ct.id, "st", o.st, "psm", o.psm));
        }
    }

    /** ARes id(requester) lgn(self) auth(b). */
    private void authResponse(Session s, Wire.Cmd c) {
        Account self = own(s, c.tr(), c.get("lgn"));
        String rid = c.get("id");
        if (self == null || rid == null) return;
        for (Iterator<String> it = self.pendingAReq.iterator(); it.hasNext(); ) {
            if (it.next().equalsIgnoreCase(rid)) it.remove();
        }
        Account req = acct(self.tr, rid);
        if (req == null) return;
        Contact rc = req.cl.get(low(self.lgn));
        if (!c.flag("auth")) {
            if (rc != null) rc.auth = DENIED;
            return;
        }
        // Allowing does not put the requester into self's list ("allow and add" sends an Add for that).
        if (rc != null) rc.auth = GRANTED;
        if (rc != null && visible(self)) {
            toAcct(req, line("St", "tr", self.trs(), "lgn", req.lgn, "id", rc.id, "st", self.st, "psm", self.psm));
        }
    }

    private void removeContact(Session s, Wire.Cmd c) {
        Account a = own(s, c.tr(), c.get("lgn"));
        String id = c.get("id");
        if (a == null || id == null) return;
        Contact ct = a.cl.remove(low(id));
        toAcct(a, line("Rem", "tr", a.trs(), "lgn", a.lgn, "id", ct != null ? ct.id : id));
        sendClHash(a);
        Account o = acct(a.tr, id);
        Contact back = o == null ? null : o.cl.get(low(a.lgn));
        if (back != null && back.auth == GRANTED) {
            boolean shown = visible(a);
            back.auth = NONE;
            if (shown) toAcct(o, line("St", "tr", a.trs(), "lgn", o.lgn, "id", back.id, "st", "OFL"));
        }
    }

    private void renameContact(Session s, Wire.Cmd c) {
        Account a = own(s, c.tr(), c.get("lgn"));
        Contact ct = a == null || c.get("id") == null ? null : a.cl.get(low(c.get("id")));
        if (ct == null) return;
        ct.nick = c.get("nick", ct.nick);
        toAcct(a, cleLine(a, ct));
        sendClHash(a);
    }

    private void userInfo(Session s, Wire.Cmd c) {
        Account a = own(s, c.tr(), c.get("lgn"));
        String id = c.get("id");
        if (a == null || id == null) return;
        Account o = acct(a.tr, id);
        String map = "";
        if (o != null) {
            boolean shown = sees(a, o);
            map = "nick=" + Wire.enc(o.nick) + "&login=" + Wire.enc(o.lgn) + "&status=" + (shown ? shownSt(o) : "UNKNOWN")
                    + (shown && o.psm.length() > 0 ? "&psm=" + Wire.enc(o.psm) : "");
        }
        s.send(line("UserInfo", "tr", a.trs(), "id", id, "lgn", a.lgn, "infoMap", map));
    }

    // ------------------------------------------------------------------ avatars

    private void avatarReq(Session s, Wire.Cmd c) {
        Account a = own(s, c.tr(), c.get("lgn"));
        String id = c.get("id");
        if (a == null || id == null) return;
        Account o = acct(a.tr, id);
        if (o != null && o.avatar != null) {
            s.send(line("AvatarReady", "tr", a.trs(), "id", id, "lgn", a.lgn));
        } else {
            s.send(line("AvatarHash", "tr", a.trs(), "id", id, "lgn", a.lgn, "hash", ""));
        }
    }

    synchronized Session sessionBySid(String sid) {
        return sid == null ? null : sessions.get(sid);
    }

    /** The avatar of (tr, id) as {hash, bytes}, or null. */
    synchronized Object[] avatarOf(char tr, String id) {
        Account o = acct(tr, id);
        return o == null || o.avatar == null ? null : new Object[] {o.avatarHash, o.avatar};
    }

    /** Stores (or with null removes) an account's avatar and announces the new hash. */
    synchronized boolean setAvatar(String sid, char tr, String lgn, byte[] image) {
        Session s = sessions.get(sid);
        Account a = s == null ? null : own(s, tr, lgn);
        if (a == null) return false;
        a.avatar = image;
        a.avatarHash = image == null ? "" : Wire.md5(image);
        for (Session os : a.sessions) {
            if (os.avatars) os.send(line("AvatarHash", "tr", a.trs(), "lgn", a.lgn, "id", a.lgn, "hash", a.avatarHash));
        }
        for (Account w : accounts.values()) {
            Contact ct = w == a || w.tr != a.tr ? null : w.cl.get(low(a.lgn));
            if (ct != null) {
                for (Session ws : w.sessions) {
                    if (ws.avatars) {
                        ws.send(line("AvatarHash", "tr", a.trs(), "lgn", w.lgn, "id", ct.id, "hash", a.avatarHash));
                    }
                }
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ rooms and conferences

    private Room roomOf(Account a, String dlgid) {
        if (dlgid == null || dlgid.length() == 0) return null;
        Room r = rooms.get(low(dlgid));
        return r != null ? r : confByClientId.get(key(a.tr, a.lgn) + "|" + dlgid);
    }

    private void chat(Session s, Wire.Cmd c) {
        String action = c.get("action", "");
        Account a = own(s, c.tr(), c.get("lgn"));
        if (a == null) return;
        if (c.has("nick") && c.get("nick").length() > 0) a.nick = c.get("nick");
        Room r = roomOf(a, c.get("dlgid"));
        switch (action) {
            case "create": {
                Map<String, String> ext = Wire.ext(c.get("extOpts"), true);
                String id = "room" + (++roomSeq) + "@" + CONF_HOST;
                r = new Room(id, a.tr, false);
                r.name = ext.containsKey("name") && ext.get("name").length() > 0 ? ext.get("name") : "room" + roomSeq;
                r.persistent = "true".equals(ext.get("persistent"));
                r.pub = "true".equals(ext.get("public"));
                r.owner = a;
                rooms.put(low(id), r);
                toAcct(a, line("Chat", "action", "create", "tr", a.trs(), "lgn", a.lgn, "dlgid", id,
                        "extOpts", "persistent=" + r.persistent + "&name=" + Wire.enc(r.name)));
                joinRoom(r, a, a.nick, -1);
                break;
            }
            case "join": {
                String dlgid = c.get("dlgid", "");
                Map<String, String> ext = Wire.ext(c.get("extOpts"), false);
                String pw = ext.containsKey("password") ? ext.get("password") : "";
                if (r == null) {
                    if (dlgid.length() == 0) return;
                    r = new Room(dlgid, a.tr, false);
                    r.name = dlgid.indexOf('@') > 0 ? dlgid.substring(0, dlgid.indexOf('@')) : dlgid;
                    r.pub = true;
                    r.password = pw;
                    r.owner = a;
                    rooms.put(low(dlgid), r);
                } else if (r.password.length() > 0 && !r.password.equals(pw) && !r.members.containsKey(a)) {
                    s.send(line("Fail", "tr", a.trs(), "lgn", a.lgn, "code", "22", "rsn", "Wrong password for room " + r.name));
                    return;
                }
                long since = 0;
                try {
                    since = Long.parseLong(ext.get("lastMessageTimestamp"));
                } catch (Exception ignored) {
                    since = 0;
                }
                joinRoom(r, a, c.get("nick", a.nick), since);
                break;
            }
            case "kick":
            case "destroy": {
                if (r == null) return;
                if (r.owner != a) {
                    s.send(line("Fail", "tr", a.trs(), "lgn", a.lgn, "code", "22", "rsn", "Only the owner of " + r.name + " can do that"));
                    return;
                }
                if ("destroy".equals(action)) {
                    for (Account m : r.members.keySet()) {
                        toAcct(m, line("Bye", "tr", r.trs(), "lgn", m.lgn, "id", m.lgn, "dlgid", r.id));
                        toAcct(m, line("Chat", "action", "destroy", "tr", r.trs(), "lgn", m.lgn, "dlgid", r.id));
                    }
                    dropRoom(r);
                    return;
                }
                Account k = acct(a.tr, c.get("id"));
                if (k == null || !r.members.containsKey(k)) return;
                r.members.remove(k);
                toAcct(k, line("Bye", "tr", r.trs(), "lgn", k.lgn, "id", k.lgn, "dlgid", r.id));
                for (Account m : r.members.keySet()) {
                    toAcct(m, line("Chat", "action", "kick", "tr", r.trs(), "lgn", m.lgn, "id", k.lgn, "dlgid", r.id,
                            "time", System.currentTimeMillis()));
                }
                break;
            }
            case "discover": {
                Map<String, String> ext = Wire.ext(c.get("extOpts"), true);
                String filter = low(ext.containsKey("nameFilter") ? ext.get("nameFilter") : "");
                int offset = parseInt(ext.get("offset"), 0);
                int limit = parseInt(ext.get("limit"), offset + 100);
                List<Room> found = new ArrayList<Room>();
                for (Room x : rooms.values()) {
                    if (!x.conference && x.pub && x.tr == a.tr && (low(x.name).contains(filter) || low(x.id).contains(filter))) {
                        found.add(x);
                    }
                }
                found.sort((x, y) -> x.name.compareToIgnoreCase(y.name));
                StringBuilder ids = new StringBuilder();
                for (int i = offset; i < Math.min(limit, found.size()); i++) {
                    ids.append(ids.length() == 0 ? "rooms=" : "&").append(Wire.enc(found.get(i).id) + "|" + Wire.enc(found.get(i).name));
                }
                s.send(line("Chat", "action", "discover", "tr", a.trs(), "lgn", a.lgn, "host", c.get("host", CONF_HOST),
                        "ids", ids.toString()));
                break;
            }
            case "setTopic": {
                if (r == null || !r.members.containsKey(a)) return;
                r.topic = c.get("topic", "");
                for (Account m : r.members.keySet()) {
                    if (m != a) {
                        toAcct(m, line("Chat", "action", "setTopic", "tr", r.trs(), "lgn", m.lgn, "dlgid", r.id, "topic", r.topic));
                    }
                }
                break;
            }
            case "roster":
                if (r != null && r.members.containsKey(a)) s.send(roster(r, a));
                break;
            default:
                log("   (no handler for Chat action " + action + ")");
        }
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }

    private static String roster(Room r, Account to) {
        StringBuilder ids = new StringBuilder();
        for (Map.Entry<Account, String> m : r.members.entrySet()) {
            ids.append(ids.length() == 0 ? "members=" : "&").append(Wire.enc(m.getKey().lgn + "|" + m.getValue()));
        }
        return line("Chat", "action", "roster", "tr", r.trs(), "lgn", to.lgn, "dlgid", r.id, "ids", ids.toString());
    }

    /** Adds a to room r and tells everyone; replays the room's messages newer than since (-1: none). */
    private void joinRoom(Room r, Account a, String nick, long since) {
        long now = System.currentTimeMillis();
        boolean isNew = !r.members.containsKey(a);
        r.members.put(a, nick);
        toAcct(a, line("Chat", "action", "join", "tr", r.trs(), "lgn", a.lgn, "id", a.lgn, "dlgid", r.id, "actorNick", nick, "time", now));
        for (Map.Entry<Account, String> m : r.members.entrySet()) {
            Account o = m.getKey();
            if (o == a) continue;
            toAcct(a, line("Chat", "action", "join", "tr", r.trs(), "lgn", a.lgn, "id", o.lgn, "dlgid", r.id, "actorNick", m.getValue()));
            if (isNew) {
                toAcct(o, line("Chat", "action", "join", "tr", r.trs(), "lgn", o.lgn, "id", a.lgn, "dlgid", r.id, "actorNick", nick, "time", now));
            }
        }
        toAcct(a, roster(r, a));
        if (r.topic.length() > 0) {
            toAcct(a, line("Chat", "action", "setTopic", "tr", r.trs(), "lgn", a.lgn, "dlgid", r.id, "topic", r.topic));
        }
        if (since >= 0) {
            for (String[] e : r.log) {
                if (Long.parseLong(e[0]) > since && !e[1].equalsIgnoreCase(a.lgn)) {
                    toAcct(a, line("Msg", "tr", r.trs(), "lgn", a.lgn, "id", e[1], "nick", e[2], "dlgid", r.id,
                            "text", e[3], "msgId", e[4], "time", e[0]));
                }
            }
        }
    }

    private void invite(Session s, Wire.Cmd c) {
        Account a = own(s, c.tr(), c.get("lgn"));
        String id = c.get("id");
        String dlgid = c.get("dlgid");
        if (a == null || id == null || dlgid == null) return;
        Account inv = acct(a.tr, id);
        if (inv == null || inv.sessions.isEmpty()) {
            s.send(line("Fail", "tr", a.trs(), "lgn", a.lgn, "code", "16", "id", id, "rsn", "not online"));
            return;
        }
        Room r = roomOf(a, dlgid);
        if (r != null && !r.members.containsKey(a)) {
            s.send(line("Fail", "tr", a.trs(), "lgn", a.lgn, "code", "22", "rsn", "You are not in " + r.name));
            return;
        }
        if (r != null && !r.conference) {
            toAcct(inv, line("Invite", "tr", r.trs(), "lgn", inv.lgn, "id", a.lgn, "dlgid", r.id));
            joinRoom(r, inv, inv.nick, -1);
            return;
        }
        long now = System.currentTimeMillis();
        if (r == null) {
            r = new Room("conf" + (++roomSeq) + "-" + token(6), a.tr, true);
            r.name = r.id;
            r.owner = a;
            r.members.put(a, a.nick);
            rooms.put(low(r.id), r);
            confByClientId.put(key(a.tr, a.lgn) + "|" + dlgid, r);
            toAcct(a, line("DlgSync", "tr", a.trs(), "lgn", a.lgn,
                    "extOpts", "clientDlgId=" + Wire.enc(dlgid) + "&gateDlgId=" + Wire.enc(r.id)));
        }
        if (r.members.containsKey(inv)) return;
        toAcct(inv, line("Invite", "tr", r.trs(), "lgn", inv.lgn, "id", a.lgn, "dlgid", r.id));
        for (Map.Entry<Account, String> m : r.members.entrySet()) {
            Account o = m.getKey();
            toAcct(o, line("Join", "tr", r.trs(), "lgn", o.lgn, "id", idFor(o, inv), "nick", inv.nick, "dlgid", r.id, "time", now));
            toAcct(inv, line("Join", "tr", r.trs(), "lgn", inv.lgn, "id", idFor(inv, o), "nick", m.getValue(), "dlgid", r.id, "time", now));
        }
        r.members.put(inv, inv.nick);
    }

    private void leave(Session s, Wire.Cmd c) {
        Account a = own(s, c.tr(), c.get("lgn"));
        Room r = a == null ? null : roomOf(a, c.get("dlgid"));
        if (r != null && r.members.containsKey(a)) leaveRoom(r, a);
    }

    private void leaveRoom(Room r, Account a) {
        r.members.remove(a);
        long now = System.currentTimeMillis();
        for (Account m : r.members.keySet()) {
            if (r.conference) {
                toAcct(m, line("Bye", "tr", r.trs(), "lgn", m.lgn, "id", idFor(m, a), "dlgid", r.id, "time", now));
            } else {
                toAcct(m, line("Chat", "action", "leave", "tr", r.trs(), "lgn", m.lgn, "id", a.lgn, "dlgid", r.id, "time", now));
            }
        }
        if (r.members.isEmpty() && !r.persistent) dropRoom(r);
    }

    private void dropRoom(Room r) {
        rooms.remove(low(r.id));
        confByClientId.values().removeIf(x -> x == r);
    }

    // ------------------------------------------------------------------ Beep (tr B, phone numbers)

    /** Digits only, without a leading international "00". */
    static String digits(String phone) {
        String d = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        return d.startsWith("00") ? d.substring(2) : d;
    }

    /** Same number: equal digits, or one ends with the other's last 7 or more digits. */
    static boolean samePhone(String x, String y) {
        String a = digits(x);
        String b = digits(y);
        if (a.length() == 0 || b.length() == 0) return false;
        if (a.equals(b)) return true;
        String shorter = a.length() < b.length() ? a : b;
        String longer = shorter == a ? b : a;
        return shorter.length() >= 7 && longer.endsWith(shorter);
    }

    private void beepReg(Session s, Wire.Cmd c) {
        String number = c.get("lgn", "");
        if (digits(number).length() < 5) {
            s.send(line("Fail", "tr", "B", "lgn", number, "code", "8", "rsn", "Invalid phone number"));
            return;
        }
        Map<String, String> ext = Wire.ext(c.get("extOpts"), true);
        Beep b = beeps.get(digits(number));
        if (b == null) {
            b = new Beep(number);
            beeps.put(digits(number), b);
        }
        String realLogin = "realLogin=" + Wire.enc(Wire.enc(b.login));
        if (s.inst.equals(b.inst)) {
            s.send(line("RegAck", "tr", "B", "lgn", number, "extOpts", realLogin + "&activated=true"));
            return;
        }
        if (b.inst != null && !"true".equals(ext.get("reassign"))) {
            s.send(line("Fail", "tr", "B", "lgn", number, "code", "43", "rsn", "This number is registered on another device"));
            return;
        }
        b.code = String.valueOf(1000 + random.nextInt(9000)); // the client submits the code at its 4th digit
        b.codeInst = s.inst;
        console.println("BEEP activation code for " + b.login + " (country " + ext.get("country") + "): " + b.code);
        s.send(line("RegAck", "tr", "B", "lgn", number, "extOpts", realLogin));
    }

    private void beepLogin(Session s, Wire.Cmd c) {
        String lgn = c.get("lgn");
        Beep b = beeps.get(digits(lgn));
        String code = Wire.ext(c.get("extOpts"), true).get("secretCode");
        if (code != null) {
            if (b == null || b.code == null || !code.trim().equals(b.code) || !s.inst.equals(b.codeInst)) {
                s.send(line("Fail", "tr", "B", "lgn", lgn, "code", "44", "rsn", "Wrong activation code"));
                return;
            }
            String oldInst = b.inst;
            b.inst = s.inst;
            b.code = null;
            b.codeInst = null;
            Account old = acct('B', b.login);
            if (old != null && oldInst != null && !oldInst.equals(b.inst)) {
                for (Session os : new ArrayList<Session>(old.sessions)) {
                    os.send(line("Fail", "tr", "B", "lgn", old.lgn, "code", "2", "rsn", "Signed in on another device"));
                    detach(os, old);
                }
            }
        } else if (b == null || b.inst == null) {
            s.send(line("Fail", "tr", "B", "lgn", lgn, "code", "3", "rsn", AUTH_FAILED));
            return;
        } else if (!s.inst.equals(b.inst)) {
            s.send(line("Fail", "tr", "B", "lgn", lgn, "code", "2", "rsn", "Signed in on another device"));
            return;
        }
        Account a = acct('B', b.login);
        if (a == null) {
            a = new Account('B', b.login, null);
            accounts.put(key('B', b.login), a);
        }
        if (code != null) {
            beepRecompute(a, false);
            for (Account other : new ArrayList<Account>(accounts.values())) {
                if (other != a && other.tr == 'B' && other.book != null && bookHas(other, b.login)) {
                    beepRecompute(other, false);
                }
            }
        }
        attach(s, a, "ONL", null, c.get("clehash"));
    }

    private static boolean bookHas(Account a, String number) {
        for (String phone : a.book.keySet()) if (samePhone(phone, number)) return true;
        return false;
    }

    private void beepSync(Session s, Wire.Cmd c) {
        String lgn = c.get("lgn");
        if (lgn == null || c.tr() != 'B') return;
        Account a = acct('B', lgn);
        if (a == null) {
            a = new Account('B', lgn, null);
            accounts.put(key('B', lgn), a);
        }
        boolean incremental = c.flag("incremental");
        String cl = c.get("cl", "");
        cl = cl.indexOf('=') >= 0 ? cl.substring(cl.indexOf('=') + 1) : "";
        Map<String, String> entries = new LinkedHashMap<String, String>();
        for (String item : cl.split("&")) {
            int bar = item.indexOf('|');
            if (bar > 0) entries.put(Wire.dec(item.substring(0, bar)), Wire.dec(item.substring(bar + 1)));
        }
        if (a.book == null || !incremental) a.book = new LinkedHashMap<String, String>();
        a.book.putAll(entries);
        log("   address book of " + lgn + ": " + a.book.size() + " numbers (" + (incremental ? "incremental" : "full") + ")");
        beepRecompute(a, !incremental);
    }

    /**
     * Rebuilds a Beep account's CL from its address book and the activated numbers, then sends its
     * sessions the whole list (full) or only what changed.
     */
    private void beepRecompute(Account a, boolean full) {
        Map<String, Contact> cl = new LinkedHashMap<String, Contact>();
        if (a.book != null) {
            for (Map.Entry<String, String> e : a.book.entrySet()) {
                for (Beep b : beeps.values()) {
                    if (b.inst != null && !samePhone(b.login, a.lgn) && samePhone(e.getKey(), b.login) && !cl.containsKey(low(b.login))) {
                        Contact ct = new Contact(b.login, e.getValue());
                        ct.id2 = e.getKey();
                        ct.auth = GRANTED;
                        cl.put(low(b.login), ct);
                    }
                }
            }
        }
        String oldHash = clHash(a);
        Map<String, Contact> old = new LinkedHashMap<String, Contact>(a.cl);
        a.cl.clear();
        a.cl.putAll(cl);
        if (a.sessions.isEmpty() || (!full && oldHash.equals(clHash(a)))) return;
        for (Contact ct : cl.values()) {
            Contact was = old.get(low(ct.id));
            if (full || was == null || !clHash1(was).equals(clHash1(ct))) toAcct(a, cleLine(a, ct));
        }
        for (Contact ct : old.values()) {
            if (!cl.containsKey(low(ct.id))) toAcct(a, line("Rem", "tr", "B", "lgn", a.lgn, "id", ct.id));
        }
        toAcct(a, line("Cle", "tr", "B", "lgn", a.lgn, "end", "true"));
        sendClHash(a);
        for (Contact ct : cl.values()) {
            Account o = acct('B', ct.id);
            if (o != null && visible(o) && (full || !old.containsKey(low(ct.id)))) {
                toAcct(a, line("St", "tr", "B", "lgn", a.lgn, "id", ct.id, "st", o.st, "psm", o.psm));
            }
        }
    }

    private static String clHash1(Contact c) {
        return c.nick + "|" + c.id2 + "|" + c.group;
    }

    private void beepUnreg(Session s, Wire.Cmd c) {
        String lgn = c.get("lgn", "");
        Beep b = beeps.get(digits(lgn));
        if (b != null && (s.inst.equals(b.inst) || s.inst.equals(b.codeInst))) {
            beeps.remove(digits(lgn));
            Account a = acct('B', b.login);
            if (a != null) {
                for (Session os : new ArrayList<Session>(a.sessions)) detach(os, a);
                accounts.remove(key('B', b.login));
            }
            for (Account other : new ArrayList<Account>(accounts.values())) {
                if (other.tr == 'B' && other.book != null && bookHas(other, b.login)) beepRecompute(other, false);
            }
        }
        s.send(line("UnregAck", "tr", "B", "lgn", lgn));
    }

    /** Data the client relays back from a raw socket the gate asked it to open (command Proxy). */
    private void proxyData(Session s, Wire.Cmd c) {
        String data = c.get("data", "");
        String shown;
        try {
            shown = new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            shown = data;
        }
        console.println("PROXY [" + s.label() + "] id " + c.get("id") + " from " + c.get("ip") + ":" + c.get("port") + ": " + shown);
    }

    // ------------------------------------------------------------------ operator and tests

    /**
     * Sends a line to the sessions a target names: a session id, "tr:login" (every session of that
     * account) or "*" (every session). Returns how many sessions got it.
     */
    synchronized int sendTo(String target, String text) {
        List<Session> to = new ArrayList<Session>();
        if ("*".equals(target)) {
            to.addAll(sessions.values());
        } else if (sessions.containsKey(target)) {
            to.add(sessions.get(target));
        } else if (target.length() > 2 && target.charAt(1) == ':') {
            Account a = acct(target.charAt(0), target.substring(2));
            if (a != null) to.addAll(a.sessions);
        }
        for (Session s : to) s.send(text);
        return to.size();
    }

    synchronized void addAccount(char tr, String lgn, String pwd, String nick) {
        Account a = acct(tr, lgn);
        if (a == null) {
            a = new Account(tr, lgn, pwd);
            accounts.put(key(tr, lgn), a);
        }
        if (nick != null) a.nick = nick;
    }

    synchronized void addContact(char tr, String lgn, String id, String nick, String group) {
        addAccount(tr, lgn, null, null);
        Account a = acct(tr, lgn);
        Contact ct = new Contact(id, nick == null ? id : nick);
        ct.group = group;
        ct.auth = GRANTED;
        a.cl.put(low(id), ct);
    }

    synchronized String activationCode(String number) {
        Beep b = beeps.get(digits(number));
        return b == null ? null : b.code;
    }

    synchronized List<String> sessionIds() {
        return new ArrayList<String>(sessions.keySet());
    }

    synchronized void closeAll() {
        for (Session s : new ArrayList<Session>(sessions.values())) s.close();
    }

    /** A text dump of the state for the console. */
    synchronized String dump(String what) {
        StringBuilder b = new StringBuilder();
        if (what.startsWith("s")) {
            for (Session s : sessions.values()) {
                b.append(s.sid).append("  inst=").append(s.inst).append("  ").append(s.remote).append("  accounts=");
                for (Account a : s.accounts) b.append(a.tr).append(':').append(a.lgn).append(' ');
                b.append('\n');
            }
        } else if (what.startsWith("a")) {
            for (Account a : accounts.values()) {
                b.append(a.tr).append(':').append(a.lgn).append("  st=").append(shownSt(a)).append("  sessions=")
                        .append(a.sessions.size()).append("  contacts=").append(a.cl.size()).append("  queued=")
                        .append(a.offline.size()).append('\n');
            }
        } else if (what.startsWith("r")) {
            for (Room r : rooms.values()) {
                b.append(r.id).append("  ").append(r.conference ? "conference" : "room \"" + r.name + "\"").append("  members=");
                for (Account m : r.members.keySet()) b.append(m.lgn).append(' ');
                b.append('\n');
            }
        } else if (what.startsWith("b")) {
            for (Beep x : beeps.values()) {
                b.append(x.login).append("  activated on=").append(x.inst).append("  pending code=").append(x.code).append('\n');
            }
        }
        return b.toString();
    }
}
