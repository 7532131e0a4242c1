/*
 * Stand-in for the cloud management server (stubs/server): accounts, the devices bound to them
 * with their tunnel links, members, invite codes, device and safe-box PINs, terminals. Every call
 * needs a live access token from the sign-in stand-in (else HTTP 401 "Invalid access token");
 * replies are {"result": true, "data": ..} or {"result": false, "error": {"code", "msg"}}.
 */
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class Cloud extends Dispatcher {
    private final StandIns st;

    Cloud(StandIns st) {
        this.st = st;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        synchronized (st) {
            String path = request.getRequestUrl().encodedPath();
            int at = path.indexOf("/api/v");
            if (at < 0) {
                return new MockResponse().setResponseCode(404);
            }
            StandIns.Account me = st.account(request.getHeader("Authorization"));
            if (me == null) {
                return Json.error(401, 401, "Invalid access token");
            }
            Map<String, String> form = Json.form(request);
            String sn = form.get("sn");
            StandIns.Box box = sn == null ? null : st.boxes.get(sn);
            // Deleting the account names the device it was on, which an admin has just unbound.
            if (sn != null && (box == null || !box.members.containsKey(me.uid)) && !path.endsWith("/user/logoff")) {
                return Json.error(-40004, "Device not found");
            }
            boolean admin = box != null && box.members.getOrDefault(me.uid, 0) == 1;
            String uuid = String.valueOf(form.get("uuid"));
            StandIns.Terminal terminal = box == null ? null : st.terminal(sn, uuid);
            switch (request.getMethod() + " " + path.substring(at + 4)) {
                case "GET /v2/oauth/lenovo":
                    st.clients.put(form.get("client_uuid"), new String[]{form.get("client"), form.get("client_model"), form.get("client_name")});
                    me.loginAt = Json.now();
                    return Json.ok(Json.obj("user", me.json(st.device.avatar(me.uid))));
                case "GET /v2/user/info":
                    return Json.ok(me.json(st.device.avatar(me.uid)));
                case "GET /v1/user/devices":
                    return Json.ok(devices(me));
                case "GET /v1/user/device/members":
                    return Json.ok(members(box));
                case "POST /v1/user/remove":
                    return removeUser(box, me, admin, form.get("del_uid"));
                case "POST /v2/user/logoff":
                    return logoff(me, form.get("code"));
                case "POST /v1/device/info":
                    if (!admin) {
                        return Json.error(-40003, "Not the device admin");
                    }
                    box.name = form.get("name");
                    return Json.ok(null);
                case "GET /v2/device/pin":
                    return Json.ok(Json.obj("salt", box.pinSalt));
                case "POST /v2/device/pin/verify":
                    return box.pinKey.isEmpty() || !box.pinKey.equals(form.get("key")) ? Json.error(-45301, "Wrong PIN") : Json.ok(null);
                case "GET /v2/client/safebox/pin":
                    if (terminal == null || !terminal.box) {
                        return Json.error(-40004, "Safe box not created");
                    }
                    return Json.ok(Json.obj("salt", terminal.boxSalt, "uid", terminal.uid));
                case "POST /v2/client/safebox/pin/modify":
                    if (terminal == null || !terminal.box) {
                        return Json.error(-40004, "Safe box not created");
                    }
                    // A reset carries the access token of the account the user signed in again with.
                    String creator = form.get("creator_token");
                    StandIns.Account checked = creator == null || creator.isEmpty() ? me : st.account("Bearer " + creator);
                    if (checked == null || !checked.uid.equals(terminal.uid)) {
                        return Json.error(-41121, "Account does not match the safe box");
                    }
                    terminal.boxSalt = form.get("salt");
                    terminal.boxKey = form.get("key");
                    return Json.ok(null);
                case "POST /v2/client/safebox/pin/verify":
                    return terminal == null || terminal.boxKey.isEmpty() || !terminal.boxKey.equals(form.get("key"))
                            ? Json.error(-41101, "Wrong safe box PIN") : Json.ok(null);
                case "GET /v2/device/user/safebox":
                    return Json.ok(terminals(sn, null));
                case "GET /v2/device/user/clients":
                    return Json.ok(terminals(sn, form.get("uid")));
                case "POST /v1/user/invite/gen/code":
                    if (!admin) {
                        return Json.error(-40003, "Not the device admin");
                    }
                    String code = Json.random(4);
                    st.invites.put(code, new String[]{sn, me.uid, ""});
                    return Json.ok(Json.obj("code", code));
                case "GET /v1/user/invite/code":
                case "POST /v1/user/invite/code/join":
                    // A scanned code comes whole: the invite text, then "lenovo_" and the code.
                    String scanned = String.valueOf(form.get("code")).replaceFirst("(?s)^.*lenovo_", "");
                    return invite(me, st.invites.get(scanned), request.getMethod().equals("POST"));
                default:
                    return new MockResponse().setResponseCode(404);
            }
        }
    }

    private List<Object> devices(StandIns.Account me) {
        List<Object> list = new ArrayList<>();
        for (StandIns.Box box : st.boxes.values()) {
            if (box.members.containsKey(me.uid)) {
                Map<String, Object> link = Json.obj("platform", "agora", "sid", box.sid, "domain", box.domain,
                        "sn", box.sn, "state", 1, "tag", "", "create_at", box.createAt, "update_at", box.createAt);
                Map<String, Object> device = Json.obj("lan_ip", "127.0.0.1", "api_port", String.valueOf(st.devicePort),
                        "sid", box.sid, "sn", box.sn, "name", box.name, "mac", "", "model", "StandIn", "product", "StandIn",
                        "verno", String.valueOf(Device.VERNO), "version", Device.VERSION, "domain", box.domain);
                list.add(Json.obj("uid", me.uid, "admin", box.members.get(me.uid), "name", box.name, "sn", box.sn,
                        "domain", box.domain, "create_at", box.createAt, "access_at", me.loginAt, "is_delete", 0,
                        "device", device, "link", List.of(link)));
            }
        }
        return list;
    }

    private List<Object> members(StandIns.Box box) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Integer> member : box.members.entrySet()) {
            StandIns.Account account = st.accounts.get(member.getKey());
            list.add(Json.obj("uid", account.uid, "domain", box.domain, "name", box.name, "sn", box.sn,
                    "create_at", box.createAt, "admin", member.getValue(), "is_delete", 0, "access_at", account.loginAt,
                    "user", account.json(st.device.avatar(account.uid)), "used", st.device.used(account.uid),
                    "space", st.device.root.getTotalSpace()));
        }
        return list;
    }

    /** Safe boxes on the device (uid null) or the terminals of one user. */
    private List<Object> terminals(String sn, String uid) {
        List<Object> list = new ArrayList<>();
        for (StandIns.Terminal t : st.terminals.values()) {
            if (t.sn.equals(sn) && (uid == null ? t.box : t.uid.equals(uid))) {
                String[] client = st.clients.getOrDefault(t.uuid, new String[]{"android", "", ""});
                list.add(Json.obj("sn", sn, "uid", t.uid, "uuid", t.uuid, "client", client[0], "model", client[1],
                        "name", client[2], "display_name", st.device.displayName(t.uuid, client[2]), "ouid", t.uid,
                        "opid", "", "ouname", st.accounts.get(t.uid).phone, "create_at", t.createAt, "update_at", t.createAt));
            }
        }
        return list;
    }

    private MockResponse removeUser(StandIns.Box box, StandIns.Account me, boolean admin, String uid) {
        if (!admin && !me.uid.equals(uid)) {
            return Json.error(-40003, "Not the device admin");
        }
        if (box.members.remove(uid) == null) {
            return Json.error(-41001, "No such user");
        }
        st.terminals.values().removeIf(t -> t.sn.equals(box.sn) && t.uid.equals(uid));
        return Json.ok(null);
    }

    /** Deletes the account; code is the access token the sign-in check handed back. */
    private MockResponse logoff(StandIns.Account me, String code) {
        if (st.account("Bearer " + code) != me) {
            return Json.error(-40001, "Identity check failed");
        }
        st.boxes.values().forEach(box -> box.members.remove(me.uid));
        st.terminals.values().removeIf(t -> t.uid.equals(me.uid));
        st.accessTokens.values().removeIf(g -> g.uid.equals(me.uid));
        st.refreshTokens.values().removeIf(g -> g.uid.equals(me.uid));
        st.accounts.remove(me.uid);
        return Json.ok(null);
    }

    private MockResponse invite(StandIns.Account me, String[] invite, boolean join) {
        if (invite == null || !st.boxes.containsKey(invite[0])) {
            return Json.error(-41013, "Invite code not valid");
        }
        if (!invite[2].isEmpty()) {
            return Json.error(-41011, "Invite code already used");
        }
        StandIns.Box box = st.boxes.get(invite[0]);
        if (!join) {
            StandIns.Account from = st.accounts.get(invite[1]);
            return Json.ok(Json.obj("device", Json.obj("sn", box.sn, "name", box.name),
                    "user", Json.obj("uid", from.uid, "nickname", from.nickname())));
        }
        if (box.members.containsKey(me.uid)) {
            return Json.error(-41012, "Already a member");
        }
        box.members.put(me.uid, 0);
        invite[2] = me.uid;
        return Json.ok(null);
    }
}
