/*
 * Stand-in for the IM gate server, the product's backend, which cannot be had. For local runs and
 * tests only: it listens on the loopback interface, keeps everything in memory and serves no real
 * network. It speaks the client's own protocol as the client's code writes and reads it (Poster's
 * frames, ProtocolCommand's syntax and escapes, the handlers in TransportManager), keeps real state
 * (installs, sessions, accounts with the password first given, contact lists, presence, messages,
 * authorization requests, rooms and conferences, Beep numbers, avatars, uploaded files) and computes
 * every answer from that state. A licence key is always refused; trial installs are served.
 *
 * Start: java -cp <classes> gate.GateServer <gatePort> <httpPort> [sslPort] [httpsPort]
 * (0 = a free port, -1 = off). Tests start it in-process: new GateServer(0, 0).start().
 * The sign-in and oEmbed stand-ins (SignIn, OEmbed) answer on its HTTP side for their hosts.
 */
package gate;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class GateServer {

    /** Host names the certificate covers: loopback and the hosts the client code names. */
    private static final String SAN = "dns:localhost,ip:127.0.0.1,dns:upload.example,dns:www.support.example,"
            + "dns:test-gate.example,dns:archive-server.example,dns:img.example,dns:accounts.google.com,"
            + "dns:www.googleapis.com,dns:www.youtube.com,dns:vimeo.com,dns:www.flickr.com,dns:twitpic.com";

    private final int wantGate;
    private final int wantHttp;
    private final int wantSsl;
    private final int wantHttps;
    private final Gate gate;
    private final HttpFront front;
    private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService httpPool;
    private int gatePort = -1;
    private int sslPort = -1;
    private int proxySeq;

    /** Gate and HTTP ports (0 = free); TLS gate and HTTPS listeners on free ports. */
    public GateServer(int gatePort, int httpPort) {
        this(gatePort, httpPort, 0, 0);
    }

    public GateServer(int gatePort, int httpPort, int sslPort) {
        this(gatePort, httpPort, sslPort, 0);
    }

    /** Each port: 0 = a free port; sslPort and httpsPort: -1 = not started. */
    public GateServer(int gatePort, int httpPort, int sslPort, int httpsPort) {
        this.wantGate = gatePort;
        this.wantHttp = httpPort;
        this.wantSsl = sslPort;
        this.wantHttps = httpsPort;
        this.gate = new Gate(System.out);
        this.front = new HttpFront(gate);
    }

    public synchronized GateServer start() throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        ServerSocket plain = new ServerSocket(wantGate, 50, lo);
        listeners.add(plain);
        gatePort = plain.getLocalPort();
        accept(plain, false);
        if (wantSsl >= 0) {
            ServerSocket tls = Tls.get().server.getServerSocketFactory().createServerSocket(wantSsl, 50, lo);
            listeners.add(tls);
            sslPort = tls.getLocalPort();
            accept(tls, true);
        }
        httpPool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gate-http");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(lo, wantHttp), 50);
        http.createContext("/", front);
        http.setExecutor(httpPool);
        http.start();
        if (wantHttps >= 0) {
            https = HttpsServer.create(new InetSocketAddress(lo, wantHttps), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(Tls.get().server));
            https.createContext("/", front);
            https.setExecutor(httpPool);
            https.start();
        }
        return this;
    }

    private void accept(final ServerSocket server, final boolean tls) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    gate.log("connection from " + socket.getRemoteSocketAddress() + (tls ? " (tls)" : ""));
                    new Session(gate, socket, tls).start();
                } catch (IOException e) {
                    if (!server.isClosed()) gate.log("accept failed: " + e.getMessage());
                }
            }
        }, "gate-accept-" + server.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        for (ServerSocket s : listeners) {
            try {
                s.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
        listeners.clear();
        gate.closeAll();
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (httpPool != null) httpPool.shutdownNow();
    }

    public int getPort() {
        return gatePort;
    }

    public int getSslPort() {
        return sslPort;
    }

    public int getHttpPort() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    public int getHttpsPort() {
        return https == null ? -1 : https.getAddress().getPort();
    }

    /** Every command line received from clients so far, in order (a copy). */
    public List<String> received() {
        synchronized (gate.received) {
            return new ArrayList<String>(gate.received);
        }
    }

    /** Every command line sent to clients so far, in order (a copy). */
    public List<String> sent() {
        synchronized (gate.sent) {
            return new ArrayList<String>(gate.sent);
        }
    }

    /** Sends a command line to a session id, "tr:login" (all its sessions) or "*"; returns the count. */
    public int send(String target, String commandLine) {
        return gate.sendTo(target, commandLine);
    }

    public List<String> sessionIds() {
        return gate.sessionIds();
    }

    /** The pending Beep activation code for a phone number (also printed on the console). */
    public String activationCode(String phoneNumber) {
        return gate.activationCode(phoneNumber);
    }

    /** Seeds an account; a null password is taken from its first Login. */
    public void addAccount(char tr, String login, String password, String nick) {
        gate.addAccount(tr, login, password, nick);
    }

    /** Seeds an authorized contact into an account's list. */
    public void addContact(char tr, String login, String id, String nick, String group) {
        gate.addContact(tr, login, id, nick, group);
    }

    public void setVerbose(boolean verbose) {
        gate.verbose = verbose;
    }

    /** The client's encoding of an account password for a session id (Login pwd). */
    public static String encodePassword(String password, String sid) {
        return Wire.xorHex(password, sid);
    }

    /** An SSLContext that trusts this stand-in's certificate (e.g. for SSLContext.setDefault). */
    public static SSLContext clientSslContext() throws IOException {
        return Tls.get().client;
    }

    /** A PKCS12 trust store file holding the certificate (javax.net.ssl.trustStore). */
    public static String trustStorePath() throws IOException {
        return Tls.get().truststore.getAbsolutePath();
    }

    public static String trustStorePassword() throws IOException {
        return new String(Tls.get().password);
    }

    /**
     * The certificate and key, made with the JDK's keytool into a temp directory once per JVM; a run
     * that names its trust store (javax.net.ssl.trustStore and its password, as pom.xml and README's
     * start do) keeps them there, made once ("GateServer tls", which the build runs).
     */
    private static final class Tls {
        private static Tls instance;
        final File keystore;
        final File truststore;
        final char[] password;
        final SSLContext server;
        final SSLContext client;

        static synchronized Tls get() throws IOException {
            if (instance == null) instance = new Tls();
            return instance;
        }

        private Tls() throws IOException {
            String named = System.getProperty("javax.net.ssl.trustStore");
            File dir = named != null ? new File(named).getAbsoluteFile().getParentFile() : Files.createTempDirectory("gate-tls").toFile();
            keystore = new File(dir, "gate-keystore.p12");
            truststore = named != null ? new File(named).getAbsoluteFile() : new File(dir, "gate-truststore.p12");
            if (named == null) {
                dir.deleteOnExit();
                keystore.deleteOnExit();
                truststore.deleteOnExit();
                byte[] seed = new byte[12];
                new SecureRandom().nextBytes(seed);
                password = Base64.getUrlEncoder().withoutPadding().encodeToString(seed).toCharArray();
            } else {
                password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
            }
            dir.mkdirs();
            try {
                if (!truststore.exists()) make();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (FileInputStream in = new FileInputStream(keystore)) {
                    ks.load(in, password);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, password);
                server = SSLContext.getInstance("TLS");
                server.init(kmf.getKeyManagers(), null, null);
                KeyStore ts = KeyStore.getInstance("PKCS12");
                ts.load(null, null);
                ts.setCertificateEntry("gate", ks.getCertificate("gate"));
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ts);
                client = SSLContext.getInstance("TLS");
                client.init(null, tmf.getTrustManagers(), null);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("TLS setup failed: " + e, e);
            }
        }

        /** The key pair into the keystore, its certificate alone into the trust store. */
        private void make() throws Exception {
            String pw = new String(password);
            File tool = new File(System.getProperty("java.home"), "bin/keytool");
            if (!tool.exists()) tool = new File(System.getProperty("java.home"), "bin/keytool.exe");
            Process p = new ProcessBuilder(tool.getPath(), "-genkeypair", "-alias", "gate", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost, O=Gate stand-in",
                    "-ext", "SAN=" + SAN, "-keystore", keystore.getPath(), "-storetype", "PKCS12",
                    "-storepass", pw, "-keypass", pw, "-noprompt").redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                in.transferTo(out);
            }
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out.toString(StandardCharsets.UTF_8));
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keystore)) {
                ks.load(in, password);
            }
            KeyStore ts = KeyStore.getInstance("PKCS12");
            ts.load(null, null);
            ts.setCertificateEntry("gate", ks.getCertificate("gate"));
            try (FileOutputStream fo = new FileOutputStream(truststore)) {
                ts.store(fo, password);
            }
        }
    }

    // ------------------------------------------------------------------ command line and console

    private static final String HELP = String.join("\n",
            "console commands (<target> = session id, tr:login such as J:alice, or * for all sessions):",
            "  sessions | accounts | rooms | beep        show state",
            "  send <target> <command line>               send any gate command as written",
            "  err <target> <code> [desc]                 Err (e.g. 1 session lost, 32 trial expired, 43 bad install id)",
            "  rdr <target> <ip> <port>                   Rdr (redirect)",
            "  goto <target> <tr> <login> <url>           GoTo",
            "  updavail <target> <level> <version> <url> [note]   UpdAvail",
            "  params <target> <tr> <login> <name> <value>        Params (imphToken, accessToken, sessionKey...)",
            "  captcha <target> <url>                     Feature name(captchaUrl)",
            "  feature <target> <name> <on> [extOpts]     any other Feature",
            "  proxy <target> <tr> <login> <port> <text>  Proxy: the client relays text to 127.0.0.1:<port>",
            "  proxyend <target> <tr> <login> <id>        Proxy end(true)",
            "  nop <target>                               Nop",
            "  quit");

    public static void main(String[] args) throws Exception {
        if (args.length == 1 && args[0].equals("tls")) {
            System.out.println("TLS trust store: " + trustStorePath());
            return;
        }
        if (args.length < 2) {
            System.err.println("usage: java gate.GateServer <gatePort> <httpPort> [sslPort] [httpsPort]   (0 = free port, -1 = off)");
            System.err.println("       java gate.GateServer tls   (makes the trust store javax.net.ssl.trustStore names)");
            System.exit(2);
        }
        int sslPort = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        int httpsPort = args.length > 3 ? Integer.parseInt(args[3]) : -1;
        GateServer g = new GateServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), sslPort, httpsPort);
        g.setVerbose(true);
        g.start();
        System.out.println("Gate stand-in (local runs and tests only) on 127.0.0.1");
        if (g.getSslPort() > 0) {
            System.out.println("TLS trust store: " + trustStorePath() + " (PKCS12, password " + trustStorePassword() + ")");
        }
        System.out.println("GATE READY port=" + g.getPort() + " http=" + g.getHttpPort() + " ssl=" + g.getSslPort()
                + " https=" + g.getHttpsPort());
        System.out.println("type 'help' for console commands");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String cmd;
        while ((cmd = in.readLine()) != null) {
            cmd = cmd.trim();
            if (cmd.equals("quit") || cmd.equals("exit")) {
                g.stop();
                System.exit(0);
            }
            if (cmd.length() > 0) {
                try {
                    System.out.println(g.console(cmd));
                } catch (RuntimeException e) {
                    System.out.println("? " + e.getMessage() + "  (type 'help')");
                }
            }
        }
        // stdin closed (started in the background): keep serving
        Thread.currentThread().join();
    }

    /** Runs one console command and returns what to print. */
    String console(String cmd) {
        String[] w = cmd.split(" +");
        String op = w[0].toLowerCase();
        switch (op) {
            case "help":
                return HELP;
            case "sessions":
            case "accounts":
            case "rooms":
            case "beep":
                return gate.dump(op);
            default:
                break;
        }
        if (w.length < 2) throw new IllegalArgumentException("missing target");
        String t = w[1];
        String line;
        switch (op) {
            case "send":
                line = cmd.substring(cmd.indexOf(t, op.length()) + t.length()).trim();
                break;
            case "err":
                line = Wire.line("Err", "code", w[2], "desc", rest(w, 3));
                break;
            case "rdr":
                line = Wire.line("Rdr", "ip", w[2], "port", w[3]);
                break;
            case "goto":
                line = Wire.line("GoTo", "tr", w[2], "lgn", w[3], "url", w[4]);
                break;
            case "updavail":
                line = Wire.line("UpdAvail", "ulevel", w[2], "uversion", w[3], "uurl", w[4], "unote", rest(w, 5));
                break;
            case "params":
                line = Wire.line("Params", "tr", w[2], "lgn", w[3], w[4], w[5]);
                break;
            case "captcha":
                line = Wire.line("Feature", "name", "captchaUrl", "on", "true", "url", w[2]);
                break;
            case "feature":
                line = Wire.line("Feature", "name", w[2], "on", w[3], "extOpts", rest(w, 4));
                break;
            case "proxy": {
                String text = rest(w, 5);
                String data = Base64.getEncoder().encodeToString((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
                String id;
                synchronized (this) {
                    id = "p" + (++proxySeq);
                }
                line = Wire.line("Proxy", "tr", w[2], "lgn", w[3], "id", id, "ip", "127.0.0.1", "port", w[4], "data", data);
                break;
            }
            case "proxyend":
                line = Wire.line("Proxy", "tr", w[2], "lgn", w[3], "id", w[4], "end", "true");
                break;
            case "nop":
                line = "Nop";
                break;
            default:
                throw new IllegalArgumentException("unknown command " + op);
        }
        if (line.length() == 0) throw new IllegalArgumentException("empty command");
        return "sent to " + send(t, line) + " session(s): " + line;
    }

    private static String rest(String[] w, int from) {
        if (w.length <= from) return null;
        StringBuilder b = new StringBuilder();
        for (int i = from; i < w.length; i++) b.append(i > from ? " " : "").append(w[i]);
        return b.toString();
    }
}
