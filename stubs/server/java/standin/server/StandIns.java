/*
 * Stand-in for the hosts the app talks to and that can't be had here: the OpenID Connect sign-in
 * server, the cloud management server and the storage device (reached through the tunnel
 * stand-in, which maps port P to P). One program, plain in-memory state, three loopback servers.
 * Entry for tests and the start: start(folder), the seeding methods below, setSlow, pushEvent,
 * stop().
 */
package standin.server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class StandIns {
    public static final String AUTH_PROPERTY = "smartstorage.auth.url";
    public static final String API_PROPERTY = "smartstorage.api.url";
    /** Ports of the last start, taken again so that URLs the app read once stay valid. */
    private static final int[] PORTS = new int[3];
    /** MockWebServer logs every request; kept here so the quieter level holds. */
    private static final Logger LOG = Logger.getLogger(MockWebServer.class.getName());

    /** Sign-in base, e.g. http://127.0.0.1:p/auth (the value of smartstorage.auth.url). */
    public final String authUrl;
    /** Cloud API base without the version, e.g. http://127.0.0.1:p/ssww/mgmt/mgmt-service/api. */
    public final String apiUrl;
    /** The device's port: the api_port the cloud lists and the tunnel maps. */
    public final int devicePort;

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Box> boxes = new LinkedHashMap<>();
    /** Client uuid to {client, model, name}, as oauth/lenovo registers them. */
    final Map<String, String[]> clients = new HashMap<>();
    /** sn + "/" + client uuid to the client's terminal on that device (and its safe box). */
    final Map<String, Terminal> terminals = new LinkedHashMap<>();
    /** Invite code to {sn, inviting uid, "used" once joined}. */
    final Map<String, String[]> invites = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();
    final Map<String, Grant> accessTokens = new HashMap<>();
    final Map<String, Grant> refreshTokens = new HashMap<>();
    long accessSeconds = 1800;
    long refreshSeconds = 86400;
    final Device device;
    private final MockWebServer[] servers = new MockWebServer[3];

    private StandIns(File deviceFolder) throws IOException {
        LOG.setLevel(Level.WARNING);
        device = new Device(this, deviceFolder);
        Dispatcher[] dispatchers = {new SignIn(this), new Cloud(this), device};
        for (int i = 0; i < 3; i++) {
            MockWebServer server = new MockWebServer();
            Dispatcher host = dispatchers[i];
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                    // The server keeps every request it reads (upload blocks too); drop them.
                    while (server.takeRequest(0, TimeUnit.SECONDS) != null) {
                        continue;
                    }
                    try {
                        return host.dispatch(request);
                    } catch (RuntimeException e) {
                        return Json.error(500, -40000, String.valueOf(e));
                    }
                }
            });
            servers[i] = server;
            if (PORTS[i] == 0) {
                // A fixed port makes the server reuse the address, so a later start can take it again.
                try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                    PORTS[i] = free.getLocalPort();
                }
            }
            server.start(InetAddress.getByName("127.0.0.1"), PORTS[i]);
        }
        authUrl = "http://127.0.0.1:" + PORTS[0] + "/auth";
        apiUrl = "http://127.0.0.1:" + PORTS[1] + "/ssww/mgmt/mgmt-service/api";
        devicePort = PORTS[2];
    }

    /** Starts the three servers over the device folder and sets the two URL properties. */
    public static synchronized StandIns start(File deviceFolder) throws IOException {
        StandIns standIns = new StandIns(deviceFolder);
        System.setProperty(AUTH_PROPERTY, standIns.authUrl);
        System.setProperty(API_PROPERTY, standIns.apiUrl);
        return standIns;
    }

    /** Not under the lock: a request being served waits for it, and the shutdown for that request. */
    public void stop() throws IOException {
        device.closeSockets();
        for (MockWebServer server : servers) {
            server.shutdown();
        }
    }

    /** Adds a cloud account signed in by phone number; returns its uid. */
    public synchronized String addAccount(String phone) {
        Account account = new Account(String.valueOf(10001 + accounts.size()), phone);
        accounts.put(account.uid, account);
        return account.uid;
    }

    /**
     * Binds a device to the accounts given (the first is its admin). The first device added is the
     * one this device stand-in plays; each listed device points at its port.
     */
    public synchronized void addDevice(String sn, String name, String sid, String... uids) {
        Box box = new Box(sn, name, sid);
        for (String uid : uids) {
            box.members.put(uid, box.members.isEmpty() ? 1 : 0);
        }
        boxes.put(sn, box);
    }

    /** Sets the device PIN from plain digits, keyed as the app keys it. */
    public synchronized void setDevicePin(String sn, String digits) {
        Box box = boxes.get(sn);
        box.pinSalt = Json.random(7);
        box.pinKey = key(digits, box.pinSalt);
    }

    /** An invite code to the device from its admin, as the admin's app asks the cloud for one. */
    public synchronized String inviteCode(String sn) {
        String code = Json.random(4);
        invites.put(code, new String[]{sn, boxes.get(sn).members.keySet().iterator().next(), ""});
        return code;
    }

    /** The device logs a client (phone, by its uuid) out: its later logins are refused (-41112). */
    public synchronized void logOutClient(String uuid) {
        device.loggedOut.add(uuid);
    }

    /** An authorization code for the account, as the sign-in page would hand it on. */
    public synchronized String signInCode(String phone) {
        for (Account account : accounts.values()) {
            if (account.phone.equals(phone)) {
                return issueCode(account);
            }
        }
        return null;
    }

    public synchronized void setTokenLifetimes(long accessSeconds, long refreshSeconds) {
        this.accessSeconds = accessSeconds;
        this.refreshSeconds = refreshSeconds;
    }

    public synchronized void setBattery(int cordon, int capacity) {
        device.cordon = cordon;
        device.capacity = capacity;
    }

    /** Slows the device's transfers: upload blocks answered ms late, downloads 64 KiB per ms; 0 ends it. */
    public void setSlow(int ms) {
        device.slowMs = ms;
    }

    /** Gives the device a disk of this many bytes, of which its files use their own size. */
    public synchronized void setDiskSize(long bytes) {
        device.diskSize = bytes;
    }

    /**
     * Adds an entry to the recent operations of the account uid: action ("upload", "backup",
     * "open", "download") on the device paths given, of one kind ("pic", "video", "audio", "file"),
     * at a time in seconds.
     */
    public synchronized void addRecord(String uid, String action, String kind, long seconds, String... paths) {
        List<File> files = new ArrayList<>();
        for (String path : paths) {
            files.add(device.file(path));
        }
        device.addRecord(uid, "android", kind, action, seconds, files);
    }

    /** Sends a text frame to every open event WebSocket, e.g. {"action","channel","content"}. */
    public void pushEvent(String json) {
        device.push(json);
    }

    String issueCode(Account account) {
        String code = Json.random(12);
        codes.put(code, account.uid);
        return code;
    }

    Map<String, Object> issueTokens(Account account) {
        long now = Json.now();
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = Json.GSON.toJson(Json.obj("sub", account.uid, "phone_number", account.phone,
                "email", account.email, "iat", now, "exp", now + accessSeconds, "jti", Json.random(8)));
        String access = header + "." + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + Json.random(16);
        String refresh = Json.random(24);
        accessTokens.put(access, new Grant(account.uid, now + accessSeconds));
        refreshTokens.put(refresh, new Grant(account.uid, now + refreshSeconds));
        return Json.obj("access_token", access, "refresh_token", refresh, "expires_in", accessSeconds,
                "refresh_expires_in", refreshSeconds, "token_type", "Bearer");
    }

    /** The account of a live access token given as "Bearer <token>", or null. */
    Account account(String authorization) {
        Grant grant = authorization == null ? null : accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
        return grant == null || grant.expires <= Json.now() ? null : accounts.get(grant.uid);
    }

    Box deviceBox() {
        return boxes.isEmpty() ? null : boxes.values().iterator().next();
    }

    Terminal terminal(String sn, String uuid) {
        return terminals.get(sn + "/" + uuid);
    }

    /** PBKDF2WithHmacSHA256(pin, salt as UTF-8, 128000 rounds, 256 bits) as lower-case hex. */
    static String key(String pin, String salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 128000, 256);
            return Json.hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static final class Grant {
        final String uid;
        final long expires;

        Grant(String uid, long expires) {
            this.uid = uid;
            this.expires = expires;
        }
    }

    static final class Account {
        final String uid;
        final String phone;
        final String email = "";
        final long createAt = Json.now();
        long loginAt = createAt;

        Account(String uid, String phone) {
            this.uid = uid;
            this.phone = phone;
        }

        String nickname() {
            return "User" + phone.substring(Math.max(0, phone.length() - 4));
        }

        Map<String, Object> json(String avatar) {
            return Json.obj("uid", uid, "username", phone, "phone", phone, "avatar", avatar, "nickname", nickname(),
                    "nation", "CN", "create_at", createAt, "login_at", loginAt, "update_at", loginAt, "registed", 1);
        }
    }

    /** A device as the cloud knows it: its members (uid to admin flag) and its PIN. */
    static final class Box {
        final String sn;
        final String sid;
        final String domain = Json.random(8);
        final long createAt = Json.now();
        final Map<String, Integer> members = new LinkedHashMap<>();
        String name;
        String pinSalt = "";
        String pinKey = "";

        Box(String sn, String name, String sid) {
            this.sn = sn;
            this.name = name;
            this.sid = sid;
        }
    }

    /** A client (phone) of one user on one device; it may hold a safe box with its own PIN. */
    static final class Terminal {
        final String sn;
        final String uuid;
        final String uid;
        final long createAt = Json.now();
        boolean box;
        String boxSalt = "";
        String boxKey = "";

        Terminal(String sn, String uuid, String uid) {
            this.sn = sn;
            this.uuid = uuid;
            this.uid = uid;
        }
    }
}
