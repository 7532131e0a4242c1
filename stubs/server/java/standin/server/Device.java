/*
 * Stand-in for the storage device's "oneapi" (stubs/server), over a folder it is given. Device
 * paths are backslash paths whose first segment is the area: public\ (8), safebox\ (2),
 * backup\<client uuid>\ (0), anything else a PC share (1); thumbnails live under thumb\, each
 * user's avatar under avatar\<uid>\ by the name it was uploaded with. Listings, searches and
 * categories are computed from the files (singers and albums from ID3v1 tags); owners, times of
 * uploads, recent operations, backups, tasks and sessions are kept in memory. The NAS-Sign
 * header is not checked. The event WebSocket pushes what pushEvent is given and what user changes
 * cause.
 */
package standin.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

final class Device extends Dispatcher {
    static final String VERSION = "1.0.0";
    static final int VERNO = 100;
    private static final String[][] TYPES = {
            {"pic", "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic"},
            {"video", "mp4", "mov", "avi", "mkv", "3gp", "wmv", "flv"},
            {"audio", "mp3", "m4a", "wav", "flac", "aac", "ogg", "amr"},
            {"doc", "txt", "doc", "docx", "xls", "xlsx", "pdf", "ppt", "pptx"}};

    final File root;
    int cordon = 20;
    int capacity = 100;
    /** When above 0: upload blocks are answered this many ms late, downloads send 64 KiB per this many ms. */
    volatile int slowMs;
    /** The disk size setDiskSize gave (then used = the files' bytes), or 0 for the folder's disk. */
    long diskSize;
    private final StandIns st;
    private final Map<String, String[]> sessions = new HashMap<>();
    /** Client uuid to {uid, client, client_name, display_name, create_at, update_at}. */
    private final Map<String, String[]> backups = new LinkedHashMap<>();
    /** Device path to {owner uid, client uuid, cttime, uptime, duration}. */
    private final Map<String, String[]> meta = new HashMap<>();
    private final Map<String, Integer> ids = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final List<Map<String, Object>> tasks = new ArrayList<>();
    private final List<Map<String, Object>> records = new ArrayList<>();
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    final Set<String> loggedOut = new HashSet<>();

    Device(StandIns st, File root) {
        this.st = st;
        this.root = root;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        String path = request.getRequestUrl().encodedPath();
        if (slowMs > 0 && path.equals("/oneapi/v1/file/upload")) {
            Thread.sleep(slowMs);
        }
        Map<String, String> query = Json.form(request);
        synchronized (st) {
            String[] session = sessions.get(String.valueOf(query.get("vt")));
            if (path.equals("/oneapi/v1/event/ws/sub")) {
                return session == null ? new MockResponse().setResponseCode(401) : new MockResponse().withWebSocketUpgrade(listener);
            }
            if (request.getMethod().equals("GET")) {
                return session == null ? new MockResponse().setResponseCode(401) : get(path, query, request.getHeader("Range"), session);
            }
            if (String.valueOf(request.getHeader("Content-Type")).startsWith("multipart/")) {
                Map<String, Object> form = Json.multipart(request);
                session = sessions.get(String.valueOf(form.get("session")));
                return session == null ? Json.error(-40001, "Invalid session") : upload(path, form, session);
            }
            JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
            JsonObject p = body.has("params") && body.get("params").isJsonObject() ? body.getAsJsonObject("params") : new JsonObject();
            String call = path + " " + Json.str(body, "method");
            if (call.equals("/oneapi/v1/user access")) {
                return access(request.getHeader("Authorization"), Json.str(p, "uuid"));
            }
            if (call.equals("/oneapi/v1/sys version")) {
                return Json.ok(Json.obj("version", VERSION, "verno", VERNO));
            }
            session = sessions.get(Json.str(body, "session"));
            if (session == null) {
                return Json.error(-40001, "Invalid session");
            }
            try {
                return call(call, p, session);
            } catch (IOException e) {
                return Json.error(-40000, String.valueOf(e));
            }
        }
    }

    private MockResponse access(String authorization, String uuid) {
        StandIns.Account account = st.account(authorization);
        StandIns.Box box = st.deviceBox();
        if (account == null) {
            return Json.error(-40001, "Invalid access 'token'");
        }
        if (loggedOut.contains(uuid)) {
            return Json.error(-41112, "Client logged out by the device");
        }
        if (box == null || !box.members.containsKey(account.uid)) {
            return Json.error(-40003, "Not a user of this device");
        }
        String session = Json.random(16);
        sessions.put(session, new String[]{account.uid, uuid});
        StandIns.Terminal terminal = st.terminal(box.sn, uuid);
        if (terminal == null || !terminal.uid.equals(account.uid)) {
            st.terminals.put(box.sn + "/" + uuid, new StandIns.Terminal(box.sn, uuid, account.uid));
        }
        return Json.ok(Json.obj("user", Json.obj("uid", Integer.parseInt(account.uid), "admin", box.members.get(account.uid)),
                "session", session));
    }

    private MockResponse call(String call, JsonObject p, String[] session) throws IOException {
        String uid = session[0];
        String uuid = session[1];
        StandIns.Box box = st.deviceBox();
        boolean admin = box != null && box.members.getOrDefault(uid, 0) == 1;
        String cmd = Json.str(p, "cmd");
        switch (call) {
            case "/oneapi/v1/user info":
                List<Object> users = new ArrayList<>();
                for (String member : box.members.keySet()) {
                    StandIns.Account a = st.accounts.get(member);
                    if (a != null && (member.equals(uid) || Json.str(p, "user").equals("all"))) {
                        users.add(Json.obj("id", users.size() + 1, "uid", a.uid, "uuid", member.equals(uid) ? uuid : "",
                                "nickname", a.nickname(), "email", a.email, "phone", a.phone, "avatar", avatar(a.uid), "remark", "",
                                "admin", String.valueOf(box.members.get(member)), "login_at", String.valueOf(a.loginAt),
                                "create_at", String.valueOf(a.createAt)));
                    }
                }
                return Json.ok(users);
            case "/oneapi/v1/user report":
            case "/oneapi/v1/event/pub event":
            case "/oneapi/v1/file/task upload":
                return Json.ok(null);
            case "/oneapi/v1/user delete":
                String delUid = Json.str(p, "del_uid");
                if (!admin && !delUid.equals(uid)) {
                    return Json.error(-40003, "Not the device admin");
                }
                List<String> clients = Json.list(p, "del_uuid");
                // Without a cmd the user goes; "del_uuid" removes only the clients named.
                boolean user = !cmd.equals("del_uuid");
                sessions.values().removeIf(s -> user ? s[0].equals(delUid) : clients.contains(s[1]));
                st.terminals.values().removeIf(t -> t.uid.equals(delUid) && (user || clients.contains(t.uuid)));
                push(Json.GSON.toJson(Json.obj("action", user ? "delete" : "del_uuid", "channel", "user",
                        "content", user ? Json.obj("uid", delUid, "uuid", clients) : Json.obj("uuid", clients))));
                return Json.ok(null);
            case "/oneapi/v1/user unbind":
                if (!admin) {
                    return Json.error(-40003, "Not the device admin");
                }
                box.members.clear();
                sessions.clear();
                push(Json.GSON.toJson(Json.obj("action", "unbind", "channel", "user", "content", Json.obj("status", 3))));
                return Json.ok(null);
            case "/oneapi/v1/sys battery":
                return Json.ok(Json.obj("cordon", cordon, "capacity", capacity));
            case "/oneapi/v1/sys space":
                long[] space = space();
                return Json.ok(Json.obj("total", space[0], "used", space[0] - space[1], "available", space[1]));
            case "/oneapi/v1/sys backup":
                return Json.ok(Json.obj("status", 3));
            case "/oneapi/v1/backup info":
                String[] b = backups.get(Json.str(p, "uuid"));
                // The info stands on the client's folder under the backup root.
                if (b != null && !file("backup").isDirectory()) {
                    return Json.error(-40120, "Backup root not found");
                }
                return b == null || !file("backup\\" + Json.str(p, "uuid")).isDirectory() ? Json.error(-40004, "No backup info") : Json.ok(Json.obj("client_name", b[2], "display_name", b[3]));
            case "/oneapi/v1/backup new":
                String now = String.valueOf(Json.now());
                backups.put(Json.str(p, "uuid"), new String[]{uid, Json.str(p, "client_name").toLowerCase(Locale.ROOT),
                        Json.str(p, "client_name"), Json.str(p, "display_name"), now, now});
                file("backup\\" + Json.str(p, "uuid")).mkdirs();
                return Json.ok(Json.obj());
            case "/oneapi/v1/backup update":
                String[] u = backups.get(Json.str(p, "uuid"));
                if (u == null) {
                    return Json.error(-40004, "No backup info");
                }
                u[2] = Json.str(p, "client_name");
                u[3] = Json.str(p, "display_name");
                u[5] = String.valueOf(Json.now());
                return Json.ok(Json.obj());
            case "/oneapi/v1/backup list":
                List<Object> list = new ArrayList<>();
                backups.forEach((id, x) -> {
                    if (Json.list(p, "client").isEmpty() || Json.list(p, "client").contains(x[1])) {
                        list.add(Json.obj("uid", x[0], "uuid", id, "client_name", x[2], "display_name", x[3], "name", x[3],
                                "create_at", Long.parseLong(x[4]), "update_at", Long.parseLong(x[5]), "udelete", 0));
                    }
                });
                return Json.ok(list);
            case "/oneapi/v1/safebox new":
                StandIns.Terminal t = st.terminal(box.sn, uuid);
                if (t == null) {
                    return Json.error(-40004, "No such client");
                }
                t.box = true;
                file("safebox\\" + uuid).mkdirs();
                return Json.ok(null);
            case "/oneapi/v1/file list":
                return Json.ok(page(list(p), (int) Json.num(p, "page", 0), (int) Json.num(p, "num", 0)));
            case "/oneapi/v1/file listdb":
                return Json.ok(page(listDb(p), (int) Json.num(p, "page", 0), (int) Json.num(p, "num", 0)));
            case "/oneapi/v1/file searchdb":
                return Json.ok(page(search(p), 0, (int) Json.num(p, "num", 0)));
            case "/oneapi/v1/file albums":
                int by = Json.str(p, "stype").equals("artist") ? 0 : 1;
                Map<String, Long> groups = walk(p).stream().filter(f -> type(f).equals("audio"))
                        .collect(Collectors.groupingBy(f -> tag(f)[by], java.util.TreeMap::new, Collectors.counting()));
                List<Object> rows = new ArrayList<>();
                groups.forEach((name, count) -> rows.add(Json.obj("artist", by == 0 ? name : "", "album_name", by == 1 ? name : "", "count", count)));
                return Json.ok(rows);
            case "/oneapi/v1/file timeline":
                return Json.ok(timeline(p));
            case "/oneapi/v1/file operation":
                return operation(cmd, p, uid);
            case "/oneapi/v1/file manage":
                return manage(cmd, p, uid, uuid);
            case "/oneapi/v1/file/task list":
            case "/oneapi/v1/file/task count":
                List<Map<String, Object>> own = tasks.stream().filter(x -> uid.equals(x.get("uid"))
                        && Json.list(p, "types").contains(x.get("type"))).collect(Collectors.toList());
                if (call.endsWith("list")) {
                    return Json.ok(own);
                }
                return Json.ok(Json.obj("total", own.stream().filter(x -> Json.list(p, "status").contains(String.valueOf(x.get("state")))).count()));
            case "/oneapi/v1/file/task manage":
                tasks.removeIf(x -> Json.list(p, "pid").contains(x.get("pid")) && cmd.equals("delete"));
                return Json.ok(null);
            default:
                return Json.error(-40002, "Unknown method " + call);
        }
    }

    private MockResponse get(String path, Map<String, String> query, String range, String[] session) {
        File file = file(String.valueOf(query.get("path")));
        String action = query.get("action");
        switch (path) {
            case "/oneapi/v1/user/avatar":
                file = file(avatar(query.get("uid")));
                break;
            case "/oneapi/v1/file/thumbnail":
                String p = norm(query.get("path"));
                File thumb = file("thumb\\" + p.substring(0, p.lastIndexOf('\\') + 1) + ".tb_" + file.getName() + ".jpg");
                file = thumb.isFile() || !type(file).equals("pic") ? thumb : file;
                break;
            case "/oneapi/v1/file/download":
                if (file.isFile() && action != null) {
                    record(action, List.of(file), session[0], session[1]);
                }
                break;
            default:
                return new MockResponse().setResponseCode(404);
        }
        if (!file.isFile()) {
            return new MockResponse().setResponseCode(404);
        }
        long from = range == null ? 0 : Long.parseLong(range.replaceAll("[^0-9-]", "").split("-")[0]);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) Math.max(0, file.length() - from)];
            in.seek(from);
            in.readFully(bytes);
            MockResponse response = new MockResponse().setBody(new Buffer().write(bytes))
                    .setHeader("Content-Type", path.endsWith("download") ? "application/octet-stream" : "image/jpeg");
            if (slowMs > 0) {
                response.throttleBody(65536, slowMs, TimeUnit.MILLISECONDS);
            }
            return range == null ? response : response.setResponseCode(206)
                    .setHeader("Content-Range", "bytes " + from + "-" + (file.length() - 1) + "/" + file.length());
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    private MockResponse upload(String path, Map<String, Object> form, String[] session) {
        byte[] data = (byte[]) form.getOrDefault("file", new byte[0]);
        String todir = norm(String.valueOf(form.get("todir")));
        try {
            switch (path) {
                case "/oneapi/v1/file/upload/speed":
                    return Json.ok(null);
                case "/oneapi/v1/user/avatar":
                    if (!String.valueOf(data.length).equals(form.get("size"))) {
                        return Json.error(-40002, "Size does not match the file");
                    }
                    children(file("avatar\\" + session[0])).forEach(File::delete);
                    Files.write(mkParent(file("avatar\\" + session[0] + "\\" + form.get("name"))).toPath(), data);
                    return Json.ok(null);
                case "/oneapi/v1/file/uploadthumb":
                    Files.write(mkParent(file("thumb\\" + todir + "\\" + form.get("name"))).toPath(), data);
                    return Json.ok(null);
                case "/oneapi/v1/file/upload":
                    break;
                default:
                    return Json.error(-40002, "Unknown upload " + path);
            }
            String pid = String.valueOf(form.getOrDefault("pid", ""));
            Upload upload = uploads.get(pid);
            if (pid.isEmpty()) {
                File dir = file(todir);
                upload = new Upload(Json.random(8), todir, "1".equals(form.get("overwrite")) ? String.valueOf(form.get("name"))
                        : unique(dir, String.valueOf(form.get("name"))).getName(), Long.parseLong(String.valueOf(form.get("size"))));
                if (upload.size > space()[1]) {
                    return Json.error(-42025, "Device full");
                }
                long ct = Long.parseLong(String.valueOf(form.getOrDefault("cttime", "0")));
                upload.meta = new String[]{session[0], session[1], String.valueOf(ct > 100000000000L ? ct / 1000 : ct),
                        String.valueOf(Json.now()), String.valueOf(form.getOrDefault("duration", "0"))};
                upload.action = String.valueOf(form.get("action"));
                uploads.put(upload.pid, upload);
            } else if (upload == null) {
                return Json.error(-42011, "Upload not found");
            }
            long offset = Long.parseLong(String.valueOf(form.get("offset")));
            File tmp = mkParent(file(".uploads\\" + upload.pid));
            if (offset > tmp.length()) {
                return Json.error(-42012, "Offset beyond the received bytes");
            }
            try (RandomAccessFile out = new RandomAccessFile(tmp, "rw")) {
                out.seek(offset);
                out.write(data);
            }
            if (offset + data.length >= upload.size) {
                File dir = file(upload.todir);
                dir.mkdirs();
                File target = new File(dir, upload.name);
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                String[] m = upload.meta;
                meta.put(pathOf(target), m[2].equals("0") ? new String[]{m[0], m[1], String.valueOf(target.lastModified() / 1000), m[3], m[4]} : m);
                uploads.remove(upload.pid);
                record(upload.action, List.of(target), session[0], session[1]);
            }
            return Json.ok(Json.obj("name", upload.name, "pid", upload.pid, "tmp_name", upload.pid));
        } catch (IOException | NumberFormatException e) {
            return Json.error(-40002, String.valueOf(e));
        }
    }

    private MockResponse manage(String cmd, JsonObject p, String uid, String uuid) throws IOException {
        File file = file(Json.str(p, "path"));
        switch (cmd) {
            case "attributes":
                if (!file.exists()) {
                    return Json.error(-40004, "Not found");
                }
                Map<String, Object> entry = entry(file);
                String[] parts = pathOf(file).split("\\\\");
                entry.put("client", area(file) != 0 ? "" : parts.length > 1 ? client(parts[1]) : "win");
                return Json.ok(entry);
            case "delete":
                for (String path : Json.list(p, "path")) {
                    File f = file(path);
                    String gone = pathOf(f);
                    if (f.exists()) {
                        deleteTree(f);
                    }
                    meta.keySet().removeIf(k -> k.startsWith(gone));
                }
                return Json.ok(null);
            case "rename":
            case "mkdir":
                File target = cmd.equals("mkdir") ? file : new File(file.getParentFile(), Json.str(p, "newname"));
                if (target.exists()) {
                    return Json.error(-40005, "Already exists");
                }
                if (cmd.equals("mkdir")) {
                    target.mkdirs();
                    meta.put(pathOf(target), new String[]{uid, uuid, String.valueOf(Json.now()), String.valueOf(Json.now()), "0"});
                } else if (!file.exists()) {
                    return Json.error(-40004, "Not found");
                } else {
                    String from = pathOf(file);
                    Files.move(file.toPath(), target.toPath());
                    moveMeta(from, pathOf(target), false);
                }
                return Json.ok(null);
            case "move":
            case "copy":
                transfer(cmd.equals("move"), Json.list(p, "path"), Json.str(p, "todir"), uid);
                return Json.ok(null);
            default:
                return Json.error(-40002, "Unknown command " + cmd);
        }
    }

    /** Moves or copies at once; the task list then holds the finished (or failed) task. */
    private void transfer(boolean move, List<String> paths, String todir, String uid) throws IOException {
        File dir = file(todir);
        dir.mkdirs();
        long size = 0;
        List<Object> failed = new ArrayList<>();
        for (String path : paths) {
            File src = file(path);
            if (!src.exists()) {
                failed.add(Json.obj("errno", -40004, "err_msg", path));
                continue;
            }
            File dst = unique(dir, src.getName());
            String from = pathOf(src);
            try (Stream<java.nio.file.Path> all = Files.walk(src.toPath())) {
                for (java.nio.file.Path x : all.collect(Collectors.toList())) {
                    java.nio.file.Path to = dst.toPath().resolve(src.toPath().relativize(x).toString());
                    size += x.toFile().isFile() ? x.toFile().length() : 0;
                    Files.copy(x, to, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
            if (move) {
                deleteTree(src);
            }
            moveMeta(from, pathOf(dst), !move);
        }
        tasks.add(Json.obj("pid", Json.random(6), "uid", uid, "type", move ? "mv" : "cp", "state", failed.isEmpty() ? 4 : -1,
                "size", size, "length", size, "err_code", failed.isEmpty() ? 0 : -40004, "task_failed", failed,
                "src_path", paths, "to_path", norm(todir), "end_time", Json.now(), "total", paths.size()));
    }

    private void moveMeta(String from, String to, boolean copy) {
        for (String key : new ArrayList<>(meta.keySet())) {
            if (key.startsWith(from)) {
                meta.put(to + key.substring(from.length()), copy ? meta.get(key) : meta.remove(key));
            }
        }
    }

    private MockResponse operation(String cmd, JsonObject p, String uid) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        List<Map<String, Object>> own = new ArrayList<>();
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.get(i).get("uid").equals(uid)) {
                own.add(records.get(i));
            }
        }
        switch (cmd) {
            case "date":
                return Json.ok(own.stream().map(r -> day.format(new Date((Long) r.get("create_at") * 1000))).distinct().collect(Collectors.toList()));
            case "group":
                List<Object> group = new ArrayList<>();
                for (Map<String, Object> r : own) {
                    if (day.format(new Date((Long) r.get("create_at") * 1000)).equals(Json.str(p, "date"))) {
                        Map<String, Object> copy = new LinkedHashMap<>(r);
                        copy.remove("paths");
                        copy.put("fileList", files(r).stream().map(this::entry).collect(Collectors.toList()));
                        group.add(copy);
                    }
                }
                return Json.ok(group);
            case "file":
                for (Map<String, Object> r : own) {
                    if (r.get("tag").equals(Json.str(p, "tag"))) {
                        return Json.ok(page(files(r), (int) Json.num(p, "page", 0), (int) Json.num(p, "num", 0)));
                    }
                }
                return Json.error(-40004, "No such record");
            default:
                records.removeIf(r -> r.get("uid").equals(uid) && (cmd.equals("clean") || Json.list(p, "tag").contains(r.get("tag"))));
                return Json.ok(null);
        }
    }

    /** Adds files to the user's latest record of the same action and kind within ten minutes. */
    @SuppressWarnings("unchecked")
    private void record(String action, List<File> files, String uid, String uuid) {
        String kind = type(files.get(0)).equals("doc") || type(files.get(0)).equals("other") ? "file" : type(files.get(0));
        long now = Json.now();
        for (int i = records.size() - 1; i >= 0; i--) {
            Map<String, Object> r = records.get(i);
            if (r.get("uid").equals(uid) && r.get("action").equals(action) && r.get("ftype").equals(kind)
                    && now - (Long) r.get("update_at") < 600) {
                r.put("update_at", now);
                files.forEach(f -> ((List<String>) r.get("paths")).add(pathOf(f)));
                return;
            }
        }
        addRecord(uid, st.clients.getOrDefault(uuid, new String[]{"android"})[0], kind, action, now, files);
    }

    void addRecord(String uid, String client, String kind, String action, long at, List<File> files) {
        records.add(Json.obj("id", records.size() + 1, "uid", uid, "ftype", kind, "action", action, "tag", Json.random(6),
                "client", client, "create_at", at, "update_at", at,
                "fid", 0, "paths", files.stream().map(this::pathOf).collect(Collectors.toCollection(ArrayList::new))));
    }

    File file(String path) {
        String p = norm(path);
        return p.isEmpty() ? root : new File(root, p.replace('\\', File.separatorChar));
    }

    @SuppressWarnings("unchecked")
    private List<File> files(Map<String, Object> record) {
        return ((List<String>) record.get("paths")).stream().map(this::file).filter(File::isFile).collect(Collectors.toList());
    }

    /** The file list: one folder, or at the root the folders of the areas asked for. */
    private List<File> list(JsonObject p) {
        String path = norm(Json.str(p, "path"));
        List<File> files = new ArrayList<>();
        if (!path.isEmpty()) {
            files.addAll(children(file(path)));
        } else {
            for (String area : Json.list(p, "area")) {
                String top = area.equals("8") ? "public" : area.equals("2") ? "safebox" : area.equals("0") ? "backup" : "share";
                for (File f : children(file(top))) {
                    if (!top.equals("backup") || Json.list(p, "client").isEmpty()
                            || Json.list(p, "client").contains(client(f.getName()))) {
                        files.add(f);
                    }
                }
            }
        }
        List<String> types = Json.list(p, "ftype");
        boolean hidden = Json.num(p, "show_hidden", 0) == 1;
        files.removeIf(f -> !hidden && f.getName().startsWith(".") || !matches(f, types));
        files.sort(Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(order(Json.str(p, "order"))));
        return files;
    }

    private List<File> listDb(JsonObject p) {
        List<String> types = Json.list(p, "ftype");
        String dir = norm(Json.str(p, "dir"));
        long[] range = {Json.num(p, "sttime_start", 0), Json.num(p, "sttime_end", Long.MAX_VALUE),
                Json.num(p, "cttime_start", 0), Json.num(p, "cttime_end", Long.MAX_VALUE)};
        List<File> files = walk(p);
        // A list of ftypes is the documents' extensions ("doc" is then no category).
        boolean extensions = p.has("ftype") && p.get("ftype").isJsonArray();
        files.removeIf(f -> !(extensions ? types.stream().anyMatch(extension(f)::startsWith) : matches(f, types)) || !pathOf(f).startsWith(dir) || time(f, 3) < range[0] || time(f, 3) > range[1]
                || time(f, 2) < range[2] || time(f, 2) > range[3]);
        String[] wanted = {Json.str(p, "artist"), Json.str(p, "album_name")};
        for (int i = 0; i < 2; i++) {
            int field = i;
            files.removeIf(f -> !wanted[field].isEmpty() && !tag(f)[field].equals(wanted[field].equals("unknown") ? "" : wanted[field]));
        }
        files.sort(order(Json.str(p, "order").isEmpty() ? "cttime_desc" : Json.str(p, "order")));
        return files;
    }

    private List<File> search(JsonObject p) {
        String path = norm(Json.str(p, "path"));
        List<File> files = path.isEmpty() ? walk(p) : walk(file(path));
        String pattern = Json.str(p, "pattern").toLowerCase(Locale.ROOT);
        List<String> types = Json.list(p, "ftype");
        files.removeIf(f -> !f.getName().toLowerCase(Locale.ROOT).contains(pattern) || !matches(f, types));
        files.sort(order("time_desc"));
        return files;
    }

    private List<Object> timeline(JsonObject p) {
        boolean year = Json.str(p, "step").equals("year");
        int field = Json.str(p, "order").equals("sttime") ? 3 : 2;
        SimpleDateFormat format = new SimpleDateFormat(year ? "yyyy" : "yyyy-MM", Locale.ROOT);
        Map<String, List<File>> groups = new LinkedHashMap<>();
        List<File> files = walk(p);
        files.removeIf(f -> !matches(f, Json.list(p, "ftype")));
        files.sort(order(field == 3 ? "sttime_desc" : "cttime_desc"));
        files.forEach(f -> groups.computeIfAbsent(format.format(new Date(time(f, field) * 1000)), k -> new ArrayList<>()).add(f));
        List<Object> list = new ArrayList<>();
        groups.forEach((time, group) -> list.add(Json.obj("time", time, "path", pathOf(group.get(0)), "count", group.size())));
        return list;
    }

    /** The category database: public files and the backups of the clients (or the uuid) asked for. */
    private List<File> walk(JsonObject p) {
        String uuid = Json.str(p, "uuid");
        List<String> clients = Json.list(p, "client");
        List<File> files = uuid.isEmpty() ? walk(file("public")) : new ArrayList<>();
        for (File b : children(file("backup"))) {
            if (uuid.isEmpty() ? clients.isEmpty() || clients.contains(client(b.getName())) : uuid.equals(b.getName())) {
                files.addAll(walk(b));
            }
        }
        return files;
    }

    private List<File> walk(File dir) {
        if (!dir.isDirectory()) {
            return new ArrayList<>();
        }
        try (Stream<java.nio.file.Path> all = Files.walk(dir.toPath())) {
            return all.map(java.nio.file.Path::toFile).filter(f -> f.isFile() && !f.getName().startsWith("."))
                    .collect(Collectors.toCollection(ArrayList::new));
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    private Map<String, Object> page(List<File> files, int page, int num) {
        int from = num > 0 ? Math.min(page * num, files.size()) : 0;
        int to = num > 0 ? Math.min(from + num, files.size()) : files.size();
        return Json.obj("total", files.size(), "page", page, "pages", num > 0 ? (files.size() + num - 1) / num : 1,
                "files", files.subList(from, to).stream().map(this::entry).collect(Collectors.toList()));
    }

    /** One file entry, with the keys of both formats the app reads (manual and Gson). */
    private Map<String, Object> entry(File f) {
        String path = pathOf(f);
        String[] m = meta(path, f);
        return Json.obj("id", ids.computeIfAbsent(path, k -> ids.size() + 1), "uid", m[0], "uuid", m[1], "path", path,
                "name", f.getName(), "type", type(f), "size", f.isFile() ? f.length() : 0, "hidden", f.getName().startsWith(".") ? 1 : 0,
                "duration", Integer.parseInt(m[4]), "cttime", time(f, 2), "modtime", f.lastModified() / 1000, "uptime", time(f, 3),
                "sttime", time(f, 3), "star", 0, "udelete", 0, "isUserDelete", 0, "srcdir", "", "srcDir", "",
                "fdelete", 0, "fDelete", 0, "area", area(f));
    }

    /** {owner uid, client uuid, cttime, uptime, duration}; files put in the folder by hand belong to the admin. */
    private String[] meta(String path, File f) {
        String[] m = meta.get(path);
        if (m != null) {
            return m;
        }
        StandIns.Box box = st.deviceBox();
        String owner = box == null ? "" : box.members.entrySet().stream().filter(e -> e.getValue() == 1)
                .map(Map.Entry::getKey).findFirst().orElse("");
        String time = String.valueOf(f.lastModified() / 1000);
        return new String[]{owner, "", time, time, "0"};
    }

    private long time(File f, int field) {
        return Long.parseLong(meta(pathOf(f), f)[field]);
    }

    private Comparator<File> order(String order) {
        Comparator<File> c = order.startsWith("size") ? Comparator.comparingLong(File::length)
                : order.startsWith("name") ? Comparator.comparing((File f) -> f.getName().toLowerCase(Locale.ROOT))
                : Comparator.comparingLong((File f) -> time(f, order.startsWith("sttime") ? 3 : 2));
        return order.endsWith("desc") ? c.reversed() : c;
    }

    private static boolean matches(File f, List<String> types) {
        String name = f.getName().toLowerCase(Locale.ROOT);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        return types.isEmpty() || types.contains("all") || types.contains(type(f))
                || f.isFile() && name.contains(".") && types.stream().anyMatch(ext::startsWith);
    }

    /** {artist, album} of an audio file's ID3v1 tag (its last 128 bytes), empty without one. */
    private static String[] tag(File f) {
        byte[] t = new byte[128];
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            if (f.length() < 128) {
                return new String[]{"", ""};
            }
            in.seek(f.length() - 128);
            in.readFully(t);
        } catch (IOException e) {
            return new String[]{"", ""};
        }
        if (t[0] != 'T' || t[1] != 'A' || t[2] != 'G') {
            return new String[]{"", ""};
        }
        return new String[]{new String(t, 33, 30, java.nio.charset.StandardCharsets.ISO_8859_1).replace("\0", "").trim(),
                new String(t, 63, 30, java.nio.charset.StandardCharsets.ISO_8859_1).replace("\0", "").trim()};
    }

    private static String extension(File f) {
        String name = f.getName().toLowerCase(Locale.ROOT);
        return name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "\0";
    }

    static String type(File f) {
        if (f.isDirectory()) {
            return "dir";
        }
        String name = f.getName().toLowerCase(Locale.ROOT);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        for (String[] type : TYPES) {
            for (int i = 1; i < type.length; i++) {
                if (name.contains(".") && type[i].equals(ext)) {
                    return type[0];
                }
            }
        }
        return "other";
    }

    private int area(File f) {
        String top = pathOf(f).split("\\\\")[0];
        return top.equals("public") ? 8 : top.equals("safebox") ? 2 : top.equals("backup") ? 0 : 1;
    }

    /** Backslashes and slashes alike, runs collapsed ("public\/New" is "public\New"), no leading one. */
    static String norm(String path) {
        String p = String.valueOf(path).replace('/', '\\').replaceAll("\\\\+", "\\\\");
        return p.equals("null") ? "" : p.startsWith("\\") ? p.substring(1) : p;
    }


    private String pathOf(File f) {
        String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '\\');
        return f.isDirectory() ? rel + "\\" : rel;
    }

    /** The client type that made the backup uuid; a backup nobody registered is Windows'. */
    private String client(String uuid) {
        String[] backup = backups.get(uuid);
        return backup == null ? "win" : backup[1];
    }

    private static void deleteTree(File f) throws IOException {
        try (Stream<java.nio.file.Path> all = Files.walk(f.toPath())) {
            all.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
        }
    }

    private static List<File> children(File dir) {
        File[] files = dir.listFiles();
        return files == null ? new ArrayList<>() : new ArrayList<>(List.of(files));
    }

    private static File unique(File dir, String name) {
        File f = new File(dir, name);
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        for (int i = 1; f.exists(); i++) {
            f = new File(dir, name.substring(0, dot) + "(" + i + ")" + name.substring(dot));
        }
        return f;
    }

    private static File mkParent(File f) {
        f.getParentFile().mkdirs();
        return f;
    }

    /** {total, available} bytes. */
    long[] space() {
        if (diskSize == 0) {
            return new long[]{root.getTotalSpace(), root.getUsableSpace()};
        }
        long used = walk(root).stream().mapToLong(File::length).sum();
        return new long[]{diskSize, Math.max(0, diskSize - used)};
    }

    /** The user's avatar, kept under the name of its upload in avatar\<uid>\, or "". */
    String avatar(String uid) {
        List<File> files = children(file("avatar\\" + uid));
        return files.isEmpty() ? "" : "avatar\\" + uid + "\\" + files.get(0).getName();
    }

    long used(String uid) {
        return Stream.of("public", "backup", "safebox", "share").flatMap(top -> walk(file(top)).stream()).filter(f -> meta(pathOf(f), f)[0].equals(uid)).mapToLong(File::length).sum();
    }

    String displayName(String uuid, String otherwise) {
        String[] backup = backups.get(uuid);
        return backup == null ? otherwise : backup[3];
    }

    void push(String json) {
        sockets.forEach(socket -> socket.send(json));
    }

    void closeSockets() {
        sockets.forEach(socket -> socket.close(1001, "stand-in stopped"));
    }

    private final WebSocketListener listener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            sockets.add(webSocket);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            sockets.remove(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sockets.remove(webSocket);
        }
    };

    private static final class Upload {
        final String pid;
        final String todir;
        final String name;
        final long size;
        String action;
        String[] meta;

        Upload(String pid, String todir, String name, long size) {
            this.pid = pid;
            this.todir = todir;
            this.name = name;
            this.size = size;
        }
    }
}
