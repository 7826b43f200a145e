/*
 * Fakes the app's backend in one process: a JDK HttpServer on a daemon thread pool and a
 * Java-WebSocket server on the next port up (or any free port), seeded once the socket server
 * signals its start. HTTP handling, socket frames and closes, and the synchronized hooks share the
 * StubServer monitor that guards the maps. api serves the open endpoints, answers 401 without a
 * known token, then defers to groupApi, which looks up the group and, beyond get_group and
 * join_group, needs membership. Messages, revokes and similar items that reach no live subscriber
 * of the user or group are parked in that user's Pending.
 */
package com.vallano.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the app's servers, which do not exist here: one in-memory program that serves
 * the HTTP API under {@code <base>/v3/}, a Pusher-protocol (v7) WebSocket real-time channel, and an
 * upload/download file store standing in for OSS. Every answer is computed from the requests it
 * got; SMS codes and captchas it makes are printed to stdout and readable through
 * {@link #lastSmsCode(String)} and {@link #lastCaptcha()}. Binds to 127.0.0.1 only.
 *
 * <p>HTTP: {@code baseUrl()+"v3/<endpoint>"}; parameters are read from the query string and the
 * form body alike, so GET or POST both work. Answers are {@code {code,msg,data}}; 401 for a missing
 * or unknown {@code Authorization} token. The message-send path the tree leaves unnamed is
 * {@code send_msg} (to, type friend|group|1|2, content_type, content, remark, verify); offline sync is
 * {@code get_off_line_msg}. Files: PUT/POST raw bytes to {@code baseUrl()+"oss/<objectKey>"}
 * (a leading {@code <bucketName>/} is also accepted), GET the same URL to read them back;
 * {@code ali/token} answers endpoint = url = {@code baseUrl()+"oss"}. {@code <base>config/backup_config.json}
 * answers this server's own URLs.
 *
 * <p>Real-time channel, {@code wsUrl()}: frames are {@code {"event","channel","data":"<json string>"}}.
 * Server sends {@code pusher:connection_established {socket_id, activity_timeout}}; client sends
 * {@code pusher:subscribe {channel, auth?, channel_data?}} / {@code pusher:unsubscribe {channel}} /
 * {@code pusher:ping} (answered by {@code pusher:pong}); each subscribe is answered by
 * {@code pusher_internal:subscription_succeeded} (presence channels carry {@code {presence:{ids,hash,count}}}
 * and others get {@code pusher_internal:member_added/member_removed {user_id}}). {@code client-*} events are
 * relayed to the channel's other subscribers. Channels and the events pushed on them:
 * <ul>
 * <li>{@code user-<uid>}: the user's own channel; subscribing to it marks the user online.
 *   {@code new_message} MsgBean{mid,type:"friend",from,to,from_name,from_avatar,to_name,to_avatar,content,
 *   content_type,sub_type,remark,timestamp,sendId};
 *   {@code revoke} {mid,type,id,uid,gid} (id = group id or message's to, uid = its sender);
 *   {@code read_msg} {from (the reader), mid};
 *   {@code friendApply} {uid,nid,nickname,avatar,msg,timestamp}; {@code addFriend} {uid,nickname,avatar};
 *   {@code removeFriend} {uid}; {@code user_status} {uid,status 1 online / 0 offline} (to friends);
 *   {@code add_group} {gid,groupname} (added to a group: subscribe group-gid); {@code remove_group} {gid};
 *   {@code group_apply} {gid,uid,nid} (to owner and admins);
 *   {@code voice_invite} {channel ("presence-<callerUid>" or "group-<gid>"),time,user[],users[],uid_token,
 *   type friend|group,from,gid,channel_name} (store as the pending call SocketData{channel,data});
 *   {@code busy_voice} {scope:"friend",uid}; and every {@code push_voice_event} event name
 *   (join_voice, time_out_voice, end_voice, ...) relayed to the peer as {scope:"friend",uid,id}.</li>
 * <li>{@code group-<gid>}: {@code new_message} (type "group"), {@code revoke}, {@code group_del_msg} {gid,mid},
 *   {@code group_voice} {to:gid,type:"group",gid,voice_list[]} (GroupVoiceEvent.bean),
 *   {@code user_leave_voice} {scope:"group",gid,uid}, and push_voice_event names as {scope:"group",gid,uid}.</li>
 * <li>{@code room-<roomId>}: {@code room_message} MsgBean{mid,room_id,roomId:"room-<id>",from,from_name,nickname,
 *   avatar,content,content_type ("txt", or "system" for entry notices),sub_type,timestamp};
 *   {@code room_msg_delete} {room_id,mid}; {@code match_switch} {roomId,matchId,memberId,type}; {@code score}.</li>
 * <li>{@code live}: {@code score} [SocketScoreBean{match_id,home_score,away_score,on_time,state}].</li>
 * <li>{@code presence-<any>}: presence membership only.</li>
 * </ul>
 * Items for a user with no live subscription on the channel are kept for {@code get_off_line_msg}
 * {msg[],revoke[],group_del_msg[],apply[],read[]} and handed out once.
 */
public final class StubServer {
    private static final Gson GSON = new Gson();
    private static final String WS_KEY = "stubkey";

    private final HttpServer http;
    private final ExecutorService pool;
    private final Ws ws;
    private final Random rnd = new Random();

    // ---- state ----
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> sms = new HashMap<>();
    private String captcha;
    private final Map<String, Map<String, String>> friends = new HashMap<>(); // uid -> friend uid -> remark
    private final Map<String, FriendReq> friendReqs = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, JoinReq> joinReqs = new LinkedHashMap<>();
    private final Map<String, JsonObject> msgs = new HashMap<>();
    private final Map<String, Pending> pending = new HashMap<>();
    private final Map<String, Call> calls = new HashMap<>();
    private final List<JsonObject> matches = new ArrayList<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final List<JsonObject> videos = new ArrayList<>();
    private final List<JsonObject> feedback = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Integer> fileReads = new HashMap<>();
    private final Map<String, Set<WebSocket>> subs = new HashMap<>();
    private int uidSeq = 10000, gidSeq = 20000, nidSeq = 0;
    private long midSeq = 1000000000000L;
    private String apkMd5;

    static final class User {
        String uid, phone, username, nickname, password, avatar = "", sign = "";
        int role;
        long logoutTs;
        final Set<String> disturb = new HashSet<>(), top = new HashSet<>();
    }

    static final class FriendReq { String nid, from, to, msg, op = "not_operated"; long ts; }

    static final class JoinReq { String nid, gid, uid, op = "not_operated"; long ts; }

    static final class Group {
        String gid, name, avatar = "", owner, notice = "", addFriend = "off";
        int forbidTalk, agreeJoin;
        JsonObject noticeBean;
        final LinkedHashSet<String> members = new LinkedHashSet<>();
        final Set<String> admins = new LinkedHashSet<>();
        final Map<String, Long> muteUntil = new HashMap<>();
        final Map<String, String> nick = new HashMap<>();
        Call call;
    }

    static final class Call {
        String channel, type, caller, peer;
        long start;
        boolean joined, ended;
        String userList = "";
        final LinkedHashSet<String> invited = new LinkedHashSet<>(), voice = new LinkedHashSet<>();
    }

    static final class Room {
        String id, anchor, matchId;
        final List<JsonObject> msgs = new ArrayList<>();
        final Set<String> muted = new HashSet<>();
    }

    static final class Pending {
        final JsonArray msg = new JsonArray(), revoke = new JsonArray(), groupDel = new JsonArray(),
                apply = new JsonArray(), read = new JsonArray();
    }

    static final class Conn {
        String socketId, uid;
        final Set<String> channels = new HashSet<>();
        final Map<String, String> presenceIds = new HashMap<>();
    }

    // ================= public API =================

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    private StubServer(int port) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-http"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", ex -> { try { handle(ex); } finally { ex.close(); } });
        http.start();
        ws = new Ws(port == 0 ? 0 : port + 1);
        ws.setReuseAddr(true);
        ws.setDaemon(true);
        ws.start();
        try {
            if (!ws.started.await(10, TimeUnit.SECONDS)) throw new IOException("websocket server did not start");
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        seed();
        log("HTTP " + baseUrl() + "  WS " + wsUrl());
    }

    public int port() { return http.getAddress().getPort(); }

    public int wsPort() { return ws.boundPort(); }

    /** What UrlConfig.apiBaseUrl should be set to; apiBaseUrl + "v3/" + endpoint reaches the API. */
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    /** The Pusher connection URL in the form UrlConfig.wsUrl has (http scheme; ws:// works the same). */
    public String wsUrl() {
        return "http://127.0.0.1:" + wsPort() + "/app/" + WS_KEY + "?protocol=7&client=android&version=1.1.0&flash=false";
    }

    public void stop() {
        http.stop(0);
        try { ws.stop(500); } catch (InterruptedException ignored) { }
        pool.shutdownNow();
    }

    public synchronized String lastSmsCode(String phone) { return sms.get(phone); }

    public synchronized String lastCaptcha() { return captcha; }

    /** How many times the stored file {@code oss/<key>} was read (GET). */
    public synchronized int fileReads(String key) { return fileReads.getOrDefault(key, 0); }

    /** Test hook: how many connections are subscribed to the channel. */
    public synchronized int subscribers(String channel) { return subs.getOrDefault(channel, Collections.<WebSocket>emptySet()).size(); }

    /** Changes a match's score/state and pushes {@code score} on "live" and the rooms showing it. */
    public synchronized void setScore(String matchId, int home, int away, int state, String onTime) {
        JsonObject m = match(matchId);
        if (m == null) return;
        m.addProperty("home_score", String.valueOf(home));
        m.addProperty("away_score", String.valueOf(away));
        m.addProperty("state", state);
        m.addProperty("on_time", onTime);
        JsonArray arr = new JsonArray();
        arr.add(o("match_id", matchId, "home_score", home, "away_score", away, "on_time", onTime, "state", state));
        publish("live", "score", arr);
        for (Room r : rooms.values()) if (matchId.equals(r.matchId)) publish("room-" + r.id, "score", arr);
    }

    /** Moves a room's anchor to another match and pushes {@code match_switch} on the room channel. */
    public synchronized void switchMatch(String roomId, String matchId) {
        Room r = rooms.get(roomId);
        JsonObject m = match(matchId);
        if (r == null || m == null) return;
        r.matchId = matchId;
        publish("room-" + roomId, "match_switch", o("roomId", roomId, "matchId", matchId, "memberId", r.anchor,
                "type", m.get("tournament_type").getAsString()));
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("apiBaseUrl=" + s.baseUrl());
        System.out.println("wsUrl=" + s.wsUrl());
        new CountDownLatch(1).await();
    }

    // ================= HTTP =================

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        byte[] body = readAll(ex.getRequestBody());
        try {
            if (path.startsWith("/oss/")) {
                String key = path.substring(5);
                if (method.equals("PUT") || method.equals("POST")) {
                    synchronized (this) {
                        files.put(key, body);
                        if (key.startsWith("stub/")) files.put(key.substring(5), body);
                    }
                    log("stored " + key + " (" + body.length + " bytes)");
                    ex.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
                    sendJson(ex, o("code", 200, "msg", "ok", "data", o("url", baseUrl() + "oss/" + key)));
                } else {
                    byte[] b;
                    synchronized (this) { b = files.get(key); fileReads.merge(key, 1, Integer::sum); }
                    if (b == null) { send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return; }
                    send(ex, 200, mime(key), b);
                }
                return;
            }
            if (path.endsWith("backup_config.json")) {
                sendJson(ex, o("android_api", baseUrl(), "android_ws", wsUrl()));
                return;
            }
            if (!path.startsWith("/v3/")) { send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return; }
            Map<String, String> q = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), q);
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet())
                    q.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            } else parseForm(text, q);
            String token = ex.getRequestHeaders().getFirst("Authorization");
            if (token != null && token.startsWith("Bearer ")) token = token.substring(7);
            JsonObject out;
            synchronized (this) { out = api(path.substring(4), q, token); }
            sendJson(ex, out);
        } catch (RuntimeException e) {
            e.printStackTrace(System.out);
            sendJson(ex, err(500, String.valueOf(e)));
        }
    }

    private JsonObject api(String p, Map<String, String> q, String token) {
        String[] seg = p.split("/");
        String name = seg[0], arg = seg.length > 1 ? seg[1] : null;
        if (q.containsKey("rsa_str")) return err(400, "rsa_str cannot be read here: keep UrlConfig.PORT out of the stub URL");
        User me = token == null ? null : users.get(tokens.get(token));
        long now = now();
        switch (name) {
            case "send_sms": {
                String phone = q.getOrDefault("phone", "");
                if (phone.isEmpty()) return err(400, "请输入手机号");
                String code = String.format("%06d", rnd.nextInt(1000000));
                sms.put(phone, code);
                log("SMS code for " + phone + ": " + code);
                return ok(null);
            }
            case "get_captcha": {
                captcha = String.format("%04d", rnd.nextInt(10000));
                log("captcha: " + captcha);
                return ok(o("img", "data:image/png;base64," + Base64.getEncoder().encodeToString(digitsPng(captcha)),
                        "key", "cap" + now));
            }
            case "register": {
                String phone = q.getOrDefault("phone", ""), nick = q.getOrDefault("nickname", ""), pwd = q.getOrDefault("password", "");
                if (phone.isEmpty() || nick.isEmpty() || pwd.isEmpty()) return err(400, "请填写完整信息");
                if (!checkSms(phone, q.get("code"))) return err(400, "验证码错误");
                if (byAccount(phone) != null) return err(400, "该手机号已注册");
                User u = newUser(phone, nick, pwd, 0);
                sms.remove(phone);
                return ok(userJson(u, u));
            }
            case "login": {
                User u = byAccount(q.getOrDefault("username", ""));
                if (u == null || !u.password.equals(q.get("password"))) return err(400, "账号或密码错误");
                String t = hex(16);
                tokens.put(t, u.uid);
                JsonObject d = userJson(u, u);
                d.addProperty("token", t);
                return ok(d);
            }
            case "reset_password": {
                String phone = q.getOrDefault("phone", "");
                User u = byAccount(phone);
                if (u == null) return err(400, "该手机号未注册");
                if (!checkSms(phone, q.get("code"))) return err(400, "验证码错误");
                if (q.getOrDefault("password", "").isEmpty()) return err(400, "请输入密码");
                u.password = q.get("password");
                sms.remove(phone);
                return ok(null);
            }
            case "chatroom_status":
                return ok(o("status", 0, "channels", 0, "notice", "", "status02", 0));
            case "push_type":
                return ok(o("push_type", "mpush"));
            case "config":
                return ok(o("group_member_limit", 500, "domain_replace", false, "original_domain", "", "new_domain", ""));
            case "get_version":
                return ok(o("ver", "9.9.9", "state", 0, "content", "新版本", "url", baseUrl() + "oss/apk/app-9.9.9.apk", "md5_sign", apkMd5));
            case "video_type":
                return ok(GSON.toJsonTree(Arrays.asList(o("type", "1", "type_name", "足球"), o("type", "2", "type_name", "篮球"))));
            case "video_list": {
                String type = q.getOrDefault("type", "1");
                int page = Math.max(1, intOf(q.get("page"), 1)), size = 10;
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject v : videos) if (v.get("type").getAsString().equals(type)) l.add(v);
                int from = Math.min(l.size(), (page - 1) * size), to = Math.min(l.size(), from + size);
                return ok(o("list", l.subList(from, to), "next", to < l.size() ? 1 : 0));
            }
            case "video_views": {
                for (JsonObject v : videos)
                    if (v.get("id").getAsString().equals(q.get("id"))) {
                        v.addProperty("views", v.get("views").getAsInt() + 1);
                        return ok(o("views", v.get("views")));
                    }
                return err(400, "视频不存在");
            }
            case "get_match_lists": return matchLists(arg);
            case "get_match": return matchDetail(seg.length > 3 ? seg[3] : null, q.get("member_id"), me);
            case "download": {
                String share = baseUrl() + "share?tournament_id=" + q.getOrDefault("tournament_id", "") + "&member_id=" + q.getOrDefault("member_id", "");
                return ok(o("url", baseUrl() + "oss/apk/app-9.9.9.apk", "share_url", share,
                        "downloadwriting", "下载App观看更流畅", "copywriting", "一起看比赛：" + share));
            }
            case "get_room_msg": return roomMsgs(arg, q);
            default:
        }
        if (me == null) return err(401, "请重新登录");
        switch (name) {
            case "login_out": tokens.remove(token); return ok(null);
            case "check_code": return checkSms(me.phone, q.get("code")) ? ok(null) : err(400, "验证码错误");
            case "get_user": return ok(userJson(me, me));
            case "update_user":
                if (q.containsKey("nickname")) {
                    if (q.get("nickname").trim().isEmpty()) return err(400, "昵称不能为空");
                    me.nickname = q.get("nickname").trim();
                }
                if (q.containsKey("sign")) me.sign = q.get("sign");
                if (q.containsKey("avatar")) me.avatar = q.get("avatar");
                return ok(userJson(me, me));
            case "get_qrcode":
                if (!"1".equals(q.get("type"))) break;
                files.put("qrcode/user_" + me.uid + ".png", qrPng("user:" + me.uid));
                return ok(o("qr_url", baseUrl() + "oss/qrcode/user_" + me.uid + ".png"));
            case "ali":
                return ok(o("AccessKeyId", "stub", "AccessKeySecret", "stub", "SecurityToken", hex(8),
                        "Expiration", iso(now + 3600), "bucketName", "stub", "endpoint", baseUrl() + "oss", "url", baseUrl() + "oss"));
            case "feedback":
                feedback.add(o("uid", me.uid, "content", q.get("content"), "contact", q.get("contact"), "imgs", q.get("imgs"), "time", now));
                log("feedback from " + me.uid + ": " + q.get("content"));
                return ok(null);
            case "get_friend_info": {
                User u = users.get(arg);
                return u == null ? err(400, "用户不存在") : ok(userJson(u, me));
            }
            case "get_friend_list": {
                TreeMap<String, JsonArray> letters = new TreeMap<>((a, b) -> a.equals("#") ? (b.equals("#") ? 0 : 1) : b.equals("#") ? -1 : a.compareTo(b));
                for (String f : friendsOf(me.uid).keySet()) {
                    JsonObject j = userJson(users.get(f), me);
                    letters.computeIfAbsent(j.get("letter").getAsString(), k -> new JsonArray()).add(j);
                }
                return ok(o("data", letters));
            }
            case "get_friend_lists": {
                JsonArray a = new JsonArray();
                for (String f : friendsOf(me.uid).keySet()) a.add(userJson(users.get(f), me));
                return ok(a);
            }
            case "search": {
                String k = q.getOrDefault("keyword", "");
                JsonArray a = new JsonArray();
                if (!k.isEmpty()) for (User u : users.values())
                    if (!u.uid.equals(me.uid) && (k.equals(u.phone) || k.equals(u.username) || k.equals(u.uid) || u.nickname.contains(k)))
                        a.add(userJson(u, me));
                return ok(a);
            }
            case "search_friend": {
                String k = q.getOrDefault("keyword", "");
                JsonArray a = new JsonArray();
                for (Map.Entry<String, String> f : friendsOf(me.uid).entrySet()) {
                    User u = users.get(f.getKey());
                    if (!k.isEmpty() && (u.nickname.contains(k) || f.getValue().contains(k) || k.equals(u.username) || k.equals(u.phone)))
                        a.add(userJson(u, me));
                }
                return ok(a);
            }
            case "apply_friend": return applyFriend(me, arg, q.getOrDefault("msg", ""));
            case "apply_friend_lists": {
                List<FriendReq> l = new ArrayList<>();
                for (FriendReq r : friendReqs.values()) if (r.to.equals(me.uid)) l.add(0, r);
                int limit = Math.max(1, intOf(q.get("limit"), 20)), page = Math.max(1, intOf(q.get("page"), 1));
                JsonArray a = new JsonArray();
                for (int i = (page - 1) * limit; i < Math.min(l.size(), page * limit); i++) {
                    FriendReq r = l.get(i);
                    JsonObject j = userJson(users.get(r.from), me);
                    j.addProperty("nid", r.nid);
                    j.addProperty("msg", r.msg);
                    j.addProperty("operation", r.op);
                    j.addProperty("timestamp", r.ts);
                    a.add(j);
                }
                return ok(a);
            }
            case "apply_friend_agree":
            case "apply_friend_refuse": {
                FriendReq r = friendReqs.get(arg);
                if (r == null || !r.to.equals(me.uid)) return err(400, "申请不存在");
                if (!r.op.equals("not_operated")) return err(400, "申请已处理");
                if (name.equals("apply_friend_refuse")) { r.op = "refuse"; return ok(null); }
                r.op = "agree";
                makeFriends(me.uid, r.from);
                return ok(o("uid", r.from));
            }
            case "del_friend": {
                if (!friendsOf(me.uid).containsKey(arg)) return err(400, "对方不是你的好友");
                friendsOf(me.uid).remove(arg);
                friendsOf(arg).remove(me.uid);
                toUser(arg, "removeFriend", o("uid", me.uid));
                return ok(null);
            }
            case "remark_friend": {
                String f = q.getOrDefault("friend_uid", "");
                if (!friendsOf(me.uid).containsKey(f)) return err(400, "对方不是你的好友");
                friendsOf(me.uid).put(f, q.getOrDefault("remark", ""));
                return ok(null);
            }
            case "disturb_chat":
            case "top_chat": {
                Set<String> set = name.equals("top_chat") ? me.top : me.disturb;
                String key = ("2".equals(q.get("type")) ? "group:" : "friend:") + q.get("id");
                boolean on = !set.remove(key);
                if (on) set.add(key);
                return ok(o(name.equals("top_chat") ? "is_top" : "is_disturb", on ? 1 : 0));
            }
            case "send_msg": return sendMsg(me, q);
            case "read_msg": {
                JsonObject ev = o("from", me.uid, "mid", q.get("mid"));
                if (!toUser(q.getOrDefault("uid", ""), "read_msg", ev)) pend(q.getOrDefault("uid", "")).read.add(ev);
                return ok(null);
            }
            case "revoke": return revoke(me, q.get("mid"));
            case "del_msg_group": {
                Group g = groups.get(arg);
                JsonObject m = msgs.get(q.get("mid"));
                if (g == null || m == null || !arg.equals(str(m, "to"))) return err(400, "消息不存在");
                if (role(g, me.uid) > 2 && !me.uid.equals(str(m, "from"))) return err(400, "没有权限");
                msgs.remove(q.get("mid"));
                for (Pending pd : pending.values())
                    for (Iterator<JsonElement> it = pd.msg.iterator(); it.hasNext(); )
                        if (str(it.next().getAsJsonObject(), "mid").equals(q.get("mid"))) it.remove();
                JsonObject ev = o("gid", arg, "mid", q.get("mid"));
                toGroup(g, "group_del_msg", ev, me.uid, "groupDel");
                return ok(null);
            }
            case "get_off_line_msg": {
                Pending pd = pending.remove(me.uid);
                if (pd == null) pd = new Pending();
                return ok(o("msg", pd.msg, "revoke", pd.revoke, "group_del_msg", pd.groupDel, "apply", pd.apply, "read", pd.read));
            }
            case "set_agora_token": return agoraToken(me, q);
            case "push_voice_event": return voiceEvent(me, q);
            case "group_voice_in": return groupVoice(me, q);
            case "send_room": return sendRoom(me, q);
            case "del_room_msg":
            case "forbidden_speech": {
                Room r = rooms.get(roomOfAnchor(q.get("member_id")));
                if (r == null) return err(400, "直播间不存在");
                if (!me.uid.equals(r.anchor) && me.role != 1 && me.role != 2 && me.role != 5) return err(400, "没有权限");
                if (name.equals("forbidden_speech")) {
                    r.muted.add(q.getOrDefault("uid", ""));
                    return ok(null, "禁言成功");
                }
                for (Iterator<JsonObject> it = r.msgs.iterator(); it.hasNext(); )
                    if (str(it.next(), "mid").equals(q.get("mid"))) {
                        it.remove();
                        publish("room-" + r.id, "room_msg_delete", o("room_id", r.id, "mid", q.get("mid")));
                        return ok(null);
                    }
                return err(400, "消息不存在");
            }
            default:
        }
        return groupApi(name, arg, q, me, now);
    }

    // ---------------- groups ----------------

    private JsonObject groupApi(String name, String arg, Map<String, String> q, User me, long now) {
        switch (name) {
            case "create_group": {
                List<String> ids = ids(q.get("members"));
                Group g = new Group();
                g.gid = String.valueOf(++gidSeq);
                g.owner = me.uid;
                g.members.add(me.uid);
                for (String id : ids) if (users.containsKey(id)) g.members.add(id);
                if (g.members.size() > 500) return err(400, "群人数超过上限");
                List<String> names = new ArrayList<>();
                for (String id : g.members) if (names.size() < 3) names.add(users.get(id).nickname);
                g.name = q.getOrDefault("groupname", String.join("、", names));
                groups.put(g.gid, g);
                for (String id : g.members) if (!id.equals(me.uid)) toUser(id, "add_group", o("gid", g.gid, "groupname", g.name));
                List<String> added = new ArrayList<>(g.members);
                added.remove(me.uid);
                notice(g, me.uid, me.nickname + " 邀请 " + nicks(added) + " 加入了群聊");
                return ok(groupJson(g, me));
            }
            case "lists_group": {
                JsonArray a = new JsonArray();
                for (Group g : groups.values()) if (g.members.contains(me.uid)) a.add(groupJson(g, me));
                return ok(a);
            }
            case "search_group": {
                String k = q.getOrDefault("keyword", "");
                JsonArray a = new JsonArray();
                if (!k.isEmpty()) for (Group g : groups.values()) {
                    if (!g.members.contains(me.uid)) continue;
                    String hit = null;
                    for (String m : g.members) if (hit == null && display(g, m).contains(k)) hit = display(g, m);
                    if (g.name.contains(k) || k.equals(gaccount(g)) || hit != null) {
                        JsonObject j = groupJson(g, me);
                        j.addProperty("name", hit == null ? "" : hit);
                        a.add(j);
                    }
                }
                return ok(a);
            }
            case "apply_agree_group":
            case "apply_refuse_group": {
                JoinReq r = joinReqs.get(arg);
                Group g = r == null ? null : groups.get(r.gid);
                if (g == null) return err(400, "申请不存在");
                if (role(g, me.uid) == 0 || role(g, me.uid) > 2) return err(400, "没有权限");
                if (!r.op.equals("not_operated")) return err(400, "申请已处理");
                r.op = name.equals("apply_agree_group") ? "agree" : "refuse";
                if (r.op.equals("agree") && !g.members.contains(r.uid)) addMembers(g, r.uid, Collections.singletonList(r.uid));
                return ok(null);
            }
            default:
        }
        String gid = arg != null ? arg : q.get("gid");
        Group g = gid == null ? null : groups.get(gid);
        if (g == null) return err(404, name + ": 群不存在");
        int myRole = role(g, me.uid);
        switch (name) {
            case "get_group": return ok(groupJson(g, me));
            case "join_group": {
                if (myRole > 0) return ok(null, "已在群中");
                if (g.agreeJoin == 1) {
                    for (JoinReq r : joinReqs.values())
                        if (r.gid.equals(g.gid) && r.uid.equals(me.uid) && r.op.equals("not_operated")) return err(201, "申请已发送,待审核");
                    JoinReq r = new JoinReq();
                    r.nid = String.valueOf(++nidSeq);
                    r.gid = g.gid;
                    r.uid = me.uid;
                    r.ts = now;
                    joinReqs.put(r.nid, r);
                    for (String a : admins(g)) toUser(a, "group_apply", o("gid", g.gid, "uid", me.uid, "nid", r.nid));
                    return err(201, "申请已发送,待审核");
                }
                addMembers(g, me.uid, Collections.singletonList(me.uid));
                return ok(groupJson(g, me));
            }
            default:
        }
        if (myRole == 0) return err(400, "你不在该群中");
        boolean admin = myRole <= 2;
        switch (name) {
            case "detail_group": {
                JsonArray members = new JsonArray();
                for (String m : ordered(g)) members.add(memberJson(g, m, me));
                return ok(o("group", groupJson(g, me), "noticeBean", g.noticeBean, "is_owner", myRole == 1,
                        "manager_uid", g.owner, "supervise_uid", new ArrayList<>(g.admins), "total", g.members.size(), "members", members));
            }
            case "lists_member_group": {
                JsonArray manager = new JsonArray(), supervise = new JsonArray(), lists = new JsonArray();
                manager.add(memberJson(g, g.owner, me));
                for (String a : g.admins) supervise.add(memberJson(g, a, me));
                for (String m : ordered(g)) lists.add(memberJson(g, m, me));
                return ok(o("manager", manager, "supervise", supervise, "lists", lists, "total", g.members.size()));
            }
            case "add_member_group": {
                List<String> l = new ArrayList<>();
                for (String id : ids(q.get("members"))) if (users.containsKey(id) && !g.members.contains(id)) l.add(id);
                if (g.members.size() + l.size() > 500) return err(400, "群人数超过上限");
                addMembers(g, me.uid, l);
                return ok(null);
            }
            case "del_member_group": {
                if (!admin) return err(400, "没有权限");
                List<String> l = new ArrayList<>();
                for (String id : ids(q.get("members"))) {
                    if (id.equals(g.owner) || (myRole == 2 && g.admins.contains(id))) return err(400, "不能移除群主或管理员");
                    if (g.members.contains(id)) l.add(id);
                }
                if (l.isEmpty()) return err(400, "成员不存在");
                notice(g, me.uid, nicks(l) + " 被移出了群聊");
                for (String id : l) removeMember(g, id);
                return ok(null);
            }
            case "set_super":
            case "cancel_super": {
                if (myRole != 1) return err(400, "只有群主可以设置管理员");
                String u = q.getOrDefault("uid", "");
                if (!g.members.contains(u) || u.equals(g.owner)) return err(400, "成员不存在");
                if (name.equals("set_super")) g.admins.add(u); else g.admins.remove(u);
                return ok(null);
            }
            case "forbidden_user": {
                String u = q.getOrDefault("uid", "");
                if (!admin) return err(400, "没有权限");
                if (!g.members.contains(u) || role(g, u) <= myRole) return err(400, "不能禁言该成员");
                long t = Long.parseLong(q.getOrDefault("time", "0"));
                if (t <= 0) g.muteUntil.remove(u); else g.muteUntil.put(u, now + t);
                return ok(null);
            }
            case "get_forbidden_users": {
                JsonArray a = new JsonArray();
                for (String m : ordered(g)) if (muted(g, m)) a.add(memberJson(g, m, me));
                return ok(o("list", a));
            }
            case "update_group": {
                if (!admin) return err(400, "没有权限");
                if (q.containsKey("add_friend")) g.addFriend = q.get("add_friend");
                if (q.containsKey("forbid_talk")) g.forbidTalk = intOf(q.get("forbid_talk"), 0);
                if (q.containsKey("agree_join")) g.agreeJoin = intOf(q.get("agree_join"), 0);
                if (q.containsKey("groupname")) {
                    if (q.get("groupname").trim().isEmpty()) return err(400, "群名称不能为空");
                    g.name = q.get("groupname").trim();
                }
                return ok(null);
            }
            case "group_portrait":
                if (!admin) return err(400, "没有权限");
                g.avatar = q.getOrDefault("avatar", "");
                return ok(null);
            case "send_notice": {
                if (!admin) return err(400, "没有权限");
                JsonObject m = newMsg(me, "group", g.gid, "group_notice", q.getOrDefault("content", ""), "", "message");
                g.notice = q.getOrDefault("content", "");
                g.noticeBean = m;
                deliver(m);
                return ok(m);
            }
            case "remark_group":
                g.nick.put(me.uid, q.getOrDefault("user_remark", ""));
                return ok(null);
            case "transfer": {
                String u = q.getOrDefault("uid", "");
                if (myRole != 1) return err(400, "只有群主可以转让");
                if (!g.members.contains(u) || u.equals(me.uid)) return err(400, "成员不存在");
                g.owner = u;
                g.admins.remove(u);
                notice(g, me.uid, users.get(u).nickname + " 成为新群主");
                return ok(null);
            }
            case "leave_group":
                if (myRole == 1) return err(400, "群主请先转让群或解散群");
                notice(g, me.uid, me.nickname + " 退出了群聊");
                removeMember(g, me.uid);
                return ok(null);
            case "delete_group":
                if (myRole != 1) return err(400, "只有群主可以解散群");
                for (String m : new ArrayList<>(g.members)) removeMember(g, m);
                groups.remove(g.gid);
                return ok(null);
            case "apply_list_group": {
                if (!admin) return err(400, "没有权限");
                List<JsonObject> a = new ArrayList<>();
                for (JoinReq r : joinReqs.values())
                    if (r.gid.equals(g.gid)) {
                        JsonObject j = userJson(users.get(r.uid), me);
                        j.addProperty("nid", r.nid);
                        j.addProperty("gid", r.gid);
                        j.addProperty("operation", r.op);
                        j.addProperty("timestamp", r.ts);
                        a.add(0, j);
                    }
                return ok(a);
            }
            case "get_qrcode": {
                String key = "qrcode/group_" + g.gid + ".png";
                files.put(key, qrPng("group:" + g.gid));
                return ok(o("qr_url", baseUrl() + "oss/" + key));
            }
            default:
        }
        return err(404, "未知接口 " + name);
    }

    private JsonObject applyFriend(User me, String to, String msg) {
        User t = users.get(to);
        if (t == null) return err(400, "用户不存在");
        if (to.equals(me.uid)) return err(400, "不能添加自己");
        if (friendsOf(me.uid).containsKey(to)) return err(3005, "你们已经是好友了");
        FriendReq r = null;
        for (FriendReq x : friendReqs.values())
            if (x.from.equals(me.uid) && x.to.equals(to) && x.op.equals("not_operated")) r = x;
        if (r == null) {
            r = new FriendReq();
            r.nid = String.valueOf(++nidSeq);
            r.from = me.uid;
            r.to = to;
            friendReqs.put(r.nid, r);
        }
        r.msg = msg;
        r.ts = now();
        JsonObject ev = o("uid", me.uid, "nid", r.nid, "nickname", me.nickname, "avatar", me.avatar, "msg", msg, "timestamp", r.ts);
        if (!toUser(to, "friendApply", ev)) pend(to).apply.add(ev);
        return ok(null);
    }

    private void makeFriends(String a, String b) {
        friendsOf(a).putIfAbsent(b, "");
        friendsOf(b).putIfAbsent(a, "");
        User ua = users.get(a), ub = users.get(b);
        toUser(b, "addFriend", o("uid", a, "nickname", ua.nickname, "avatar", ua.avatar));
        toUser(a, "addFriend", o("uid", b, "nickname", ub.nickname, "avatar", ub.avatar));
    }

    private void addMembers(Group g, String actor, List<String> l) {
        if (l.isEmpty()) return;
        g.members.addAll(l);
        for (String id : l) toUser(id, "add_group", o("gid", g.gid, "groupname", g.name));
        notice(g, actor, l.equals(Collections.singletonList(actor)) ? users.get(actor).nickname + " 加入了群聊"
                : users.get(actor).nickname + " 邀请 " + nicks(l) + " 加入了群聊");
    }

    private void removeMember(Group g, String id) {
        g.members.remove(id);
        g.admins.remove(id);
        g.muteUntil.remove(id);
        toUser(id, "remove_group", o("gid", g.gid));
        for (WebSocket c : new ArrayList<>(subs.getOrDefault("group-" + g.gid, Collections.<WebSocket>emptySet())))
            if (id.equals(((Conn) c.getAttachment()).uid)) unsubscribe(c, "group-" + g.gid);
    }

    private void notice(Group g, String actor, String text) {
        deliver(newMsg(users.get(actor), "group", g.gid, "notice", text, "", "notice"));
    }

    private int role(Group g, String uid) {
        return uid.equals(g.owner) ? 1 : g.admins.contains(uid) ? 2 : g.members.contains(uid) ? 3 : 0;
    }

    private boolean muted(Group g, String uid) {
        Long t = g.muteUntil.get(uid);
        return t != null && t > now();
    }

    private List<String> admins(Group g) {
        List<String> l = new ArrayList<>();
        l.add(g.owner);
        l.addAll(g.admins);
        return l;
    }

    private List<String> ordered(Group g) {
        LinkedHashSet<String> s = new LinkedHashSet<>(admins(g));
        s.addAll(g.members);
        return new ArrayList<>(s);
    }

    private String display(Group g, String uid) {
        String n = g.nick.get(uid);
        return n == null || n.isEmpty() ? users.get(uid).nickname : n;
    }

    private static String gaccount(Group g) { return "9" + g.gid; }

    private String nicks(List<String> l) {
        List<String> n = new ArrayList<>();
        for (String id : l) n.add(users.get(id).nickname);
        return String.join("、", n);
    }

    private JsonObject groupJson(Group g, User viewer) {
        Call c = g.call;
        return o("gid", g.gid, "groupname", g.name, "avatar", g.avatar, "gaccount", gaccount(g), "groupnotice", g.notice,
                "forbid_talk", g.forbidTalk, "add_friend", g.addFriend, "agree_join", g.agreeJoin,
                "is_disturb", viewer.disturb.contains("group:" + g.gid) ? 1 : 0, "is_top", viewer.top.contains("group:" + g.gid) ? 1 : 0,
                "role", role(g, viewer.uid), "apply_count", pendingJoins(g), "owner_uid", g.owner,
                "user_remark", g.nick.getOrDefault(viewer.uid, ""), "total", g.members.size(), "num", g.members.size(),
                "agora_user_list", c == null ? "" : c.userList, "agoraList", c == null ? new ArrayList<>() : new ArrayList<>(c.invited),
                "voice_list", c == null ? new ArrayList<>() : new ArrayList<>(c.voice),
                "agora_uid_token", c == null ? "" : agoraTok(c.channel, viewer.uid));
    }

    private int pendingJoins(Group g) {
        int n = 0;
        for (JoinReq r : joinReqs.values()) if (r.gid.equals(g.gid) && r.op.equals("not_operated")) n++;
        return n;
    }

    private JsonObject memberJson(Group g, String uid, User viewer) {
        JsonObject j = userJson(users.get(uid), viewer);
        j.addProperty("remarks", friendsOf(viewer.uid).getOrDefault(uid, ""));
        j.addProperty("user_remark", g.nick.getOrDefault(uid, ""));
        j.addProperty("name", display(g, uid));
        j.addProperty("gid", g.gid);
        j.addProperty("role", role(g, uid));
        j.addProperty("forbidden", muted(g, uid) ? 1 : 0);
        return j;
    }

    // ---------------- messages ----------------

    private JsonObject sendMsg(User me, Map<String, String> q) {
        String t = q.getOrDefault("type", "friend");
        String type = t.equals("2") || t.equals("group") ? "group" : "friend";
        String to = q.getOrDefault("to", "");
        if (type.equals("friend")) {
            if (!users.containsKey(to)) return err(400, "用户不存在");
            if (!friendsOf(me.uid).containsKey(to)) return err(400, "对方不是你的好友");
        } else {
            Group g = groups.get(to);
            if (g == null || !g.members.contains(me.uid)) return err(400, "你不在该群中");
            if (g.forbidTalk == 1 && role(g, me.uid) > 2) return err(400, "全员禁言中");
            if (muted(g, me.uid)) return err(400, "你已被禁言");
        }
        JsonObject m = newMsg(me, type, to, q.getOrDefault("content_type", "txt"), q.getOrDefault("content", ""),
                q.getOrDefault("remark", ""), "message");
        m.addProperty("sendId", q.getOrDefault("verify", ""));
        deliver(m);
        return ok(m);
    }

    private JsonObject newMsg(User from, String type, String to, String contentType, String content, String remark, String subType) {
        boolean group = type.equals("group");
        String toName = group ? groups.get(to).name : users.get(to).nickname;
        String toAvatar = group ? groups.get(to).avatar : users.get(to).avatar;
        JsonObject m = o("mid", String.valueOf(++midSeq), "type", type, "from", from.uid, "to", to,
                "from_name", group ? display(groups.get(to), from.uid) : from.nickname, "from_avatar", from.avatar,
                "to_name", toName, "to_avatar", toAvatar, "content", content, "content_type", contentType,
                "sub_type", subType, "remark", remark, "timestamp", now());
        msgs.put(str(m, "mid"), m);
        return m;
    }

    private void deliver(JsonObject m) {
        String to = str(m, "to");
        if (str(m, "type").equals("friend")) {
            if (!toUser(to, "new_message", m)) pend(to).msg.add(m);
        } else toGroup(groups.get(to), "new_message", m, str(m, "from"), "msg");
    }

    /** Publishes on group-gid and keeps the item for members not subscribed there (but not for skip). */
    private void toGroup(Group g, String event, JsonObject data, String skip, String box) {
        for (String u : g.members) {
            if (u.equals(skip) || subscribed(u, "group-" + g.gid)) continue;
            Pending p = pend(u);
            (box.equals("msg") ? p.msg : box.equals("revoke") ? p.revoke : p.groupDel).add(data);
        }
        publish("group-" + g.gid, event, data);
    }

    private JsonObject revoke(User me, String mid) {
        JsonObject m = mid == null ? null : msgs.get(mid);
        if (m == null) return err(400, "消息不存在");
        boolean group = str(m, "type").equals("group");
        Group g = group ? groups.get(str(m, "to")) : null;
        if (!me.uid.equals(str(m, "from")) && (g == null || role(g, me.uid) > 2 || role(g, me.uid) == 0)) return err(400, "没有权限");
        m.addProperty("content_type", "notice");
        m.addProperty("sub_type", "notice");
        m.addProperty("content", "此消息已撤回");
        JsonObject ev = o("mid", mid, "type", str(m, "type"), "id", str(m, "to"), "uid", str(m, "from"), "gid", group ? str(m, "to") : null);
        if (g != null) toGroup(g, "revoke", ev, me.uid, "revoke");
        else {
            String peer = me.uid.equals(str(m, "from")) ? str(m, "to") : str(m, "from");
            if (!toUser(peer, "revoke", ev)) pend(peer).revoke.add(ev);
        }
        return ok(null);
    }

    // ---------------- voice calls ----------------

    private JsonObject agoraToken(User me, Map<String, String> q) {
        String ch = q.getOrDefault("channel_name", ""), to = q.getOrDefault("to_uid", "");
        List<String> list = ids(q.get("user_list"));
        long now = now();
        if (!"2".equals(q.get("type"))) {
            if (!users.containsKey(to)) return err(400, "用户不存在");
            Call c = new Call();
            c.channel = ch;
            c.type = "friend";
            c.caller = me.uid;
            c.peer = to;
            c.start = now;
            if (busy(to, null)) toUser(me.uid, "busy_voice", o("scope", "friend", "uid", to));
            else toUser(to, "voice_invite", o("channel", "presence-" + me.uid, "time", now, "user", list.isEmpty() ? Collections.singletonList(me.uid) : list,
                    "users", list.isEmpty() ? Collections.singletonList(me.uid) : list, "uid_token", agoraTok(ch, to),
                    "type", "friend", "from", me.uid, "channel_name", ch));
            calls.put(ch, c);
            return ok(o("uid_token", agoraTok(ch, me.uid), "channel_name", ch));
        }
        Group g = groups.get(to);
        if (g == null || !g.members.contains(me.uid)) return err(400, "你不在该群中");
        if (g.call == null) {
            g.call = new Call();
            g.call.channel = ch;
            g.call.type = "group";
            g.call.caller = me.uid;
            g.call.peer = g.gid;
            g.call.start = now;
            g.call.invited.add(me.uid);
        }
        g.call.invited.addAll(list);
        g.call.userList = GSON.toJson(new ArrayList<>(g.call.invited));
        for (String u : list)
            if (!u.equals(me.uid)) toUser(u, "voice_invite", o("channel", "group-" + g.gid, "time", now, "user", new ArrayList<>(g.call.invited),
                    "users", new ArrayList<>(g.call.invited), "uid_token", agoraTok(g.call.channel, u), "type", "group", "from", me.uid,
                    "gid", g.gid, "channel_name", g.call.channel));
        groupVoicePush(g);
        return ok(o("uid_token", agoraTok(g.call.channel, me.uid), "channel_name", g.call.channel));
    }

    private JsonObject voiceEvent(User me, Map<String, String> q) {
        String id = q.getOrDefault("id", ""), event = q.getOrDefault("event", "");
        if (!event.matches("[a-z_]+")) return err(400, "event错误");
        boolean end = event.equals("end_voice") || event.equals("time_out_voice") || event.startsWith("refuse");
        if ("2".equals(q.get("type"))) {
            Group g = groups.get(id);
            if (g == null || !g.members.contains(me.uid)) return err(400, "你不在该群中");
            if (g.call != null && (event.equals("end_voice") || (event.equals("time_out_voice") && g.call.voice.size() <= 1))) g.call = null;
            publish("group-" + g.gid, event, o("scope", "group", "gid", g.gid, "uid", me.uid));
            groupVoicePush(g);
            return ok(null);
        }
        for (Call c : calls.values())
            if (!c.ended && ((c.caller.equals(me.uid) && c.peer.equals(id)) || (c.caller.equals(id) && c.peer.equals(me.uid)))) {
                if (event.equals("join_voice")) c.joined = true;
                if (end) c.ended = true;
            }
        toUser(id, event, o("scope", "friend", "uid", me.uid, "id", me.uid));
        return ok(null);
    }

    private JsonObject groupVoice(User me, Map<String, String> q) {
        Group g = groups.get(q.getOrDefault("gid", ""));
        if (g == null || !g.members.contains(me.uid)) return err(400, "你不在该群中");
        if ("add".equals(q.get("type"))) {
            if (g.call == null) {
                g.call = new Call();
                g.call.channel = "gqj_group_" + g.gid;
                g.call.type = "group";
                g.call.caller = me.uid;
                g.call.start = now();
                g.call.invited.add(me.uid);
                g.call.userList = GSON.toJson(new ArrayList<>(g.call.invited));
            }
            g.call.voice.add(me.uid);
        } else if (g.call != null) {
            String u = q.getOrDefault("uid", me.uid);
            g.call.voice.remove(u);
            publish("group-" + g.gid, "user_leave_voice", o("scope", "group", "gid", g.gid, "uid", u));
            if (g.call.voice.isEmpty()) g.call = null;
        }
        groupVoicePush(g);
        return ok(null);
    }

    private void groupVoicePush(Group g) {
        publish("group-" + g.gid, "group_voice", o("to", g.gid, "type", "group", "gid", g.gid,
                "voice_list", g.call == null ? new ArrayList<>() : new ArrayList<>(g.call.voice)));
    }

    private boolean busy(String uid, Call except) {
        for (Group g : groups.values()) if (g.call != null && g.call.voice.contains(uid)) return true;
        for (Call c : calls.values())
            if (c != except && !c.ended && (c.joined || now() - c.start < 35) && (c.caller.equals(uid) || c.peer.equals(uid))) return true;
        return false;
    }

    private static String agoraTok(String channel, String uid) { return "stub_" + md5((channel + "|" + uid).getBytes(StandardCharsets.UTF_8)).substring(0, 24); }

    // ---------------- live ----------------

    private JsonObject matchLists(String type) {
        TreeMap<String, JsonArray> byDate = new TreeMap<>();
        // The list (and its date picker) runs from today on; the app updates live scores in the first day.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        for (JsonObject m : matches)
            if ((type == null || type.equals("99") || type.equals(str(m, "tournament_type"))) && str(m, "date").compareTo(today) >= 0) {
                JsonObject j = m.deepCopy();
                JsonArray anchors = new JsonArray();
                for (Room r : rooms.values()) if (str(m, "tournament_id").equals(r.matchId)) anchors.add(tvUser(r));
                j.add("anchor", anchors);
                byDate.computeIfAbsent(str(m, "date"), k -> new JsonArray()).add(j);
            }
        JsonArray dates = new JsonArray(), list = new JsonArray();
        for (Map.Entry<String, JsonArray> e : byDate.entrySet()) {
            dates.add(o("date", e.getKey()));
            list.add(o("date", e.getKey(), "list", e.getValue()));
        }
        return ok(o("date_list", dates, "match_list", list));
    }

    private JsonObject matchDetail(String id, String memberId, User me) {
        JsonObject m = match(id);
        if (m == null) return err(400, "比赛不存在");
        Room room = rooms.get(roomOfAnchor(memberId));
        for (Room r : rooms.values()) if (room == null && id.equals(r.matchId)) room = r;
        if (room == null) return err(400, "暂无直播");
        User a = users.get(room.anchor);
        JsonObject d = o("uid", a.uid, "member_id", a.uid, "room_id", room.id, "url", streamUrl(room), "screen_url", streamUrl(room),
                "state", m.get("state"), "username", a.nickname, "face", a.avatar, "start_time_int", m.get("start_time_int"),
                "is_friend", me != null && friendsOf(me.uid).containsKey(a.uid) ? 1 : 0, "viewer", String.valueOf(viewers(room)),
                "home_team_zh", m.get("home_team_zh"), "away_team_zh", m.get("away_team_zh"), "league_name_zh", m.get("league_name_zh"),
                "tournament_id", id, "tournament_type", m.get("tournament_type"));
        JsonArray more = new JsonArray();
        for (Room r : rooms.values()) if (r != room) more.add(tvUser(r));
        return ok(o("detail", d, "more", more));
    }

    private JsonObject tvUser(Room r) {
        User a = users.get(r.anchor);
        return o("roomid", r.id, "room_id", r.id, "member_id", a.uid, "uid", a.uid, "username", a.nickname, "face", a.avatar,
                "cover", a.avatar, "url", streamUrl(r), "viewer", String.valueOf(viewers(r)), "tournament_id", r.matchId);
    }

    private String streamUrl(Room r) { return baseUrl() + "oss/live/" + r.id + ".m3u8"; }

    private int viewers(Room r) { return subs.getOrDefault("room-" + r.id, Collections.<WebSocket>emptySet()).size(); }

    private String roomOfAnchor(String anchorUid) {
        for (Room r : rooms.values()) if (r.anchor.equals(anchorUid)) return r.id;
        return null;
    }

    private JsonObject roomMsgs(String roomId, Map<String, String> q) {
        Room r = rooms.get(roomId);
        if (r == null) return err(400, "直播间不存在");
        int limit = Math.max(1, intOf(q.get("limit"), 20));
        List<JsonObject> l = r.msgs, out;
        if ("up".equals(q.get("type")) && !q.getOrDefault("mid", "").isEmpty()) {
            out = new ArrayList<>();
            for (JsonObject m : l) if (str(m, "mid").compareTo(q.get("mid")) > 0 && out.size() < limit) out.add(m);
        } else {
            int page = "up".equals(q.get("type")) ? 1 : Math.max(1, intOf(q.get("page"), 1));
            int end = Math.max(0, l.size() - (page - 1) * limit);
            out = l.subList(Math.max(0, end - limit), end);
        }
        JsonArray manage = new JsonArray(), assistant = new JsonArray();
        for (User u : users.values()) {
            if (u.role == 1 || u.role == 2) manage.add(u.uid);
            if (u.role == 5) assistant.add(u.uid);
        }
        return ok(o("data", out, "manage", manage, "service", new JsonArray(), "assistant", assistant));
    }

    private JsonObject sendRoom(User me, Map<String, String> q) {
        Room r = rooms.get(q.getOrDefault("to", ""));
        if (r == null) return err(400, "直播间不存在");
        if (r.muted.contains(me.uid)) return err(400, "你已被禁言");
        String content = q.getOrDefault("content", "").trim();
        if (content.isEmpty()) return err(400, "消息不能为空");
        JsonObject m = roomMsg(r, me, content, q.getOrDefault("content_type", "txt"));
        r.msgs.add(m);
        publish("room-" + r.id, "room_message", m);
        return ok(o("mid", str(m, "mid")));
    }

    private JsonObject roomMsg(Room r, User u, String content, String type) {
        return o("mid", String.valueOf(++midSeq), "room_id", r.id, "roomId", "room-" + r.id, "type", "room", "from", u.uid,
                "from_name", u.nickname, "nickname", u.nickname, "avatar", u.avatar, "from_avatar", u.avatar, "content", content,
                "content_type", type, "sub_type", "message", "timestamp", now());
    }

    private JsonObject match(String id) {
        for (JsonObject m : matches) if (str(m, "tournament_id").equals(id)) return m;
        return null;
    }

    // ---------------- seed data ----------------

    private void seed() {
        byte[] apk = randomBytes(7, 48 * 1024);
        apk[0] = 'P'; apk[1] = 'K'; apk[2] = 3; apk[3] = 4;
        files.put("apk/app-9.9.9.apk", apk);
        apkMd5 = md5(apk);
        long now = now();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd"), hm = new SimpleDateFormat("HH:mm");
        Object[][] ms = {
                {"5001", "1", "1", "英超", "曼联", "切尔西", 1, "35", 1, 0, -35 * 60},
                {"5002", "2", "2", "NBA", "湖人", "勇士", 2, "8", 52, 48, -50 * 60},
                {"5003", "1", "3", "西甲", "皇马", "巴萨", 0, "0", 0, 0, 3 * 3600},
                {"5004", "3", "9", "电竞", "红队", "蓝队", 1, "12", 0, 0, -12 * 60},
                {"5005", "1", "1", "英超", "阿森纳", "热刺", -1, "90", 2, 1, -26 * 3600},
        };
        for (Object[] a : ms) {
            long start = now + ((Integer) a[10]);
            Date d = new Date(start * 1000);
            files.put("logo/" + a[4] + ".png", solidPng(0x2677EF));
            files.put("logo/" + a[5] + ".png", solidPng(0xFF4444));
            matches.add(o("tournament_id", a[0], "tournament_type", a[1], "league_id", a[2], "league_name_zh", a[3],
                    "home_team_zh", a[4], "away_team_zh", a[5], "state", a[6], "on_time", a[7], "home_score", String.valueOf(a[8]),
                    "away_score", String.valueOf(a[9]), "start_time", hm.format(d), "start_time_int", start,
                    // A match not finished is listed from today on, even when it started before midnight.
                    "date", day.format(((Integer) a[6]) >= 0 && start < now ? new Date(now * 1000) : d),
                    "home_logo", baseUrl() + "oss/logo/" + a[4] + ".png", "away_logo", baseUrl() + "oss/logo/" + a[5] + ".png"));
        }
        String[][] anchors = {{"9001", "5001"}, {"9002", "5002"}, {"9003", "5004"}};
        for (int i = 0; i < anchors.length; i++) {
            User u = newUser("1990000000" + (i + 1), "主播" + (i + 1), "123456", 3);
            files.put("avatar/anchor" + (i + 1) + ".png", solidPng(0x9F6EF6));
            u.avatar = baseUrl() + "oss/avatar/anchor" + (i + 1) + ".png";
            Room r = new Room();
            r.id = anchors[i][0];
            r.anchor = u.uid;
            r.matchId = anchors[i][1];
            rooms.put(r.id, r);
            files.put("live/" + r.id + ".m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n" + baseUrl() + "oss/video/v1.mp4\n").getBytes(StandardCharsets.UTF_8));
            log("anchor account " + u.phone + " / 123456 (uid " + u.uid + ", room " + r.id + ")");
        }
        for (int i = 1; i <= 14; i++) {
            String type = i <= 12 ? "1" : "2";
            byte[] v = randomBytes(i, 4096);
            files.put("video/v" + i + ".mp4", v);
            files.put("video/v" + i + ".png", solidPng(0x1FCDC9));
            videos.add(o("id", String.valueOf(i), "type", type, "title", (type.equals("1") ? "足球集锦 " : "篮球集锦 ") + i, "author", "主播1",
                    "views", 0, "img_url", baseUrl() + "oss/video/v" + i + ".png", "video_url", baseUrl() + "oss/video/v" + i + ".mp4"));
        }
    }

    // ---------------- users ----------------

    private User newUser(String phone, String nick, String pwd, int role) {
        User u = new User();
        u.uid = String.valueOf(++uidSeq);
        u.username = "8" + u.uid;
        u.phone = phone;
        u.nickname = nick;
        u.password = pwd;
        u.role = role;
        u.logoutTs = now();
        users.put(u.uid, u);
        return u;
    }

    private User byAccount(String acc) {
        for (User u : users.values()) if (acc.equals(u.phone) || acc.equals(u.username)) return u;
        return null;
    }

    private boolean checkSms(String phone, String code) {
        return phone != null && code != null && code.equals(sms.get(phone));
    }

    private Map<String, String> friendsOf(String uid) { return friends.computeIfAbsent(uid, k -> new LinkedHashMap<>()); }

    private JsonObject userJson(User u, User viewer) {
        boolean self = u.uid.equals(viewer.uid);
        String remark = friendsOf(viewer.uid).getOrDefault(u.uid, "");
        String shown = remark.isEmpty() ? u.nickname : remark;
        char c = shown.isEmpty() ? '#' : Character.toUpperCase(shown.charAt(0));
        JsonObject j = o("uid", u.uid, "username", u.username, "nickname", u.nickname, "avatar", u.avatar, "sign", u.sign,
                "role", u.role, "is_assistant", u.role == 5 ? 1 : 0, "country_type", 0, "qiniu_url_1", "", "qiniu_url_2", "",
                "state", online(u.uid) ? "online" : "offline", "logout_timestamp", u.logoutTs,
                "remark", remark, "user_remark", remark, "is_friend", friendsOf(viewer.uid).containsKey(u.uid),
                "is_disturb", viewer.disturb.contains("friend:" + u.uid) ? 1 : 0, "letter", c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#");
        if (self) j.addProperty("phone", u.phone);
        return j;
    }

    private Pending pend(String uid) { return pending.computeIfAbsent(uid, k -> new Pending()); }

    // ================= WebSocket (Pusher protocol v7) =================

    private final class Ws extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Ws(int port) { super(new InetSocketAddress("127.0.0.1", port)); }

        int boundPort() { return getPort(); }

        @Override public void onStart() { started.countDown(); }

        @Override public void onOpen(WebSocket c, ClientHandshake h) {
            Conn k = new Conn();
            k.socketId = (100000 + rnd.nextInt(900000)) + "." + (100000 + rnd.nextInt(900000));
            c.setAttachment(k);
            frame(c, "pusher:connection_established", null, o("socket_id", k.socketId, "activity_timeout", 120).toString());
        }

        @Override public void onClose(WebSocket c, int code, String reason, boolean remote) {
            synchronized (StubServer.this) {
                Conn k = c.getAttachment();
                if (k != null) for (String ch : new ArrayList<>(k.channels)) unsubscribe(c, ch);
            }
        }

        @Override public void onMessage(WebSocket c, String text) {
            synchronized (StubServer.this) { onFrame(c, text); }
        }

        @Override public void onError(WebSocket c, Exception e) { log("ws error: " + e); }
    }

    private void onFrame(WebSocket c, String text) {
        JsonObject f;
        try { f = JsonParser.parseString(text).getAsJsonObject(); } catch (RuntimeException e) { return; }
        String event = str(f, "event");
        JsonElement de = f.get("data");
        JsonObject data = new JsonObject();
        try {
            if (de != null && de.isJsonObject()) data = de.getAsJsonObject();
            else if (de != null && de.isJsonPrimitive()) data = JsonParser.parseString(de.getAsString()).getAsJsonObject();
        } catch (RuntimeException ignored) { }
        Conn k = c.getAttachment();
        String ch = data.has("channel") ? str(data, "channel") : str(f, "channel");
        switch (event) {
            case "pusher:ping": frame(c, "pusher:pong", null, "{}"); return;
            case "pusher:unsubscribe": unsubscribe(c, ch); return;
            case "pusher:subscribe": {
                if (ch.isEmpty() || (ch.startsWith("user-") && !users.containsKey(ch.substring(5)))) {
                    error(c, 4009, "cannot subscribe to " + ch);
                    return;
                }
                if (k.channels.contains(ch)) return;
                if (ch.startsWith("user-")) {
                    String uid = ch.substring(5);
                    boolean wasOnline = online(uid);
                    k.uid = uid;
                    if (!wasOnline) statusToFriends(uid, 1);
                }
                String pid = null;
                if (ch.startsWith("presence-")) {
                    try { pid = str(JsonParser.parseString(str(data, "channel_data")).getAsJsonObject(), "user_id"); } catch (RuntimeException ignored) { }
                    if (pid == null || pid.isEmpty()) pid = k.uid != null ? k.uid : k.socketId;
                    k.presenceIds.put(ch, pid);
                    for (WebSocket w : subs.getOrDefault(ch, Collections.<WebSocket>emptySet()))
                        frame(w, "pusher_internal:member_added", ch, o("user_id", pid, "user_info", new JsonObject()).toString());
                }
                k.channels.add(ch);
                subs.computeIfAbsent(ch, x -> new LinkedHashSet<>()).add(c);
                String reply = "{}";
                if (pid != null) {
                    LinkedHashSet<String> ids = new LinkedHashSet<>();
                    JsonObject hash = new JsonObject();
                    for (WebSocket w : subs.get(ch)) {
                        String id = ((Conn) w.getAttachment()).presenceIds.get(ch);
                        ids.add(id);
                        hash.add(id, new JsonObject());
                    }
                    reply = o("presence", o("ids", ids, "hash", hash, "count", ids.size())).toString();
                }
                frame(c, "pusher_internal:subscription_succeeded", ch, reply);
                if (ch.startsWith("room-") && k.uid != null && rooms.containsKey(ch.substring(5))) {
                    Room r = rooms.get(ch.substring(5));
                    User u = users.get(k.uid);
                    publish(ch, "room_message", roomMsg(r, u, u.nickname + " 进入了直播间", "system"));
                }
                return;
            }
            default:
                if (event.startsWith("client-") && k.channels.contains(ch))
                    for (WebSocket w : subs.getOrDefault(ch, Collections.<WebSocket>emptySet()))
                        if (w != c) frame(w, event, ch, de == null ? "{}" : de.isJsonPrimitive() ? de.getAsString() : de.toString());
        }
    }

    private void unsubscribe(WebSocket c, String ch) {
        Conn k = c.getAttachment();
        if (!k.channels.remove(ch)) return;
        Set<WebSocket> s = subs.get(ch);
        if (s != null) {
            s.remove(c);
            if (s.isEmpty()) subs.remove(ch);
        }
        String pid = k.presenceIds.remove(ch);
        if (pid != null && s != null)
            for (WebSocket w : s) frame(w, "pusher_internal:member_removed", ch, o("user_id", pid).toString());
        if (ch.startsWith("user-") && k.uid != null) {
            String uid = k.uid;
            k.uid = null;
            if (!online(uid)) {
                users.get(uid).logoutTs = now();
                statusToFriends(uid, 0);
            }
        }
    }

    private void statusToFriends(String uid, int status) {
        for (String f : friendsOf(uid).keySet()) toUser(f, "user_status", o("uid", uid, "status", status));
    }

    private boolean online(String uid) { return subscribed(uid, "user-" + uid); }

    private boolean subscribed(String uid, String ch) {
        for (WebSocket c : subs.getOrDefault(ch, Collections.<WebSocket>emptySet())) {
            Conn k = c.getAttachment();
            if (uid.equals(k.uid)) return true;
        }
        return false;
    }

    private boolean toUser(String uid, String event, JsonElement data) {
        return publish("user-" + uid, event, data) > 0;
    }

    private int publish(String ch, String event, JsonElement data) {
        Set<WebSocket> s = subs.getOrDefault(ch, Collections.<WebSocket>emptySet());
        for (WebSocket c : s) frame(c, event, ch, data.toString());
        return s.size();
    }

    private static void frame(WebSocket c, String event, String channel, String data) {
        JsonObject f = new JsonObject();
        f.addProperty("event", event);
        if (channel != null) f.addProperty("channel", channel);
        f.addProperty("data", data);
        try { c.send(f.toString()); } catch (RuntimeException ignored) { } // closed meanwhile
    }

    private static void error(WebSocket c, int code, String msg) {
        JsonObject f = new JsonObject();
        f.addProperty("event", "pusher:error");
        f.add("data", o("message", msg, "code", code));
        try { c.send(f.toString()); } catch (RuntimeException ignored) { }
    }

    // ================= helpers =================

    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) j.add((String) kv[i], kv[i + 1] == null ? null : GSON.toJsonTree(kv[i + 1]));
        return j;
    }

    private static JsonObject ok(Object data) { return ok(data, "success"); }

    private static JsonObject ok(Object data, String msg) { return o("code", 200, "msg", msg, "data", data); }

    private static JsonObject err(int code, String msg) { return o("code", code, "msg", msg); }

    private static String str(JsonObject j, String k) {
        JsonElement e = j.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static List<String> ids(String json) {
        List<String> l = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) return l;
        try {
            for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) l.add(e.getAsString());
        } catch (RuntimeException e) {
            for (String s : json.replaceAll("[\\[\\]\" ]", "").split(",")) if (!s.isEmpty()) l.add(s);
        }
        return l;
    }

    private static int intOf(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return def; }
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static String iso(long sec) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(sec * 1000));
    }

    private String hex(int bytes) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bytes; i++) b.append(String.format("%02x", rnd.nextInt(256)));
        return b.toString();
    }

    private static String md5(byte[] b) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] randomBytes(long seed, int n) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    private static void parseForm(String s, Map<String, String> q) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            try {
                if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                else if (!kv.isEmpty()) q.put(URLDecoder.decode(kv, "UTF-8"), "");
            } catch (IOException | IllegalArgumentException ignored) { }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, JsonObject j) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", j.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private static String mime(String key) {
        String k = key.toLowerCase(Locale.ROOT);
        if (k.endsWith(".png")) return "image/png";
        if (k.endsWith(".jpg") || k.endsWith(".jpeg")) return "image/jpeg";
        if (k.endsWith(".mp4")) return "video/mp4";
        if (k.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (k.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    private static void log(String s) { System.out.println("[stub-server] " + s); }

    // ---------------- images ----------------

    private static final String[] GLYPHS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    /** A PNG with the digits drawn from a 3x5 bitmap font (no system fonts needed). */
    static byte[] digitsPng(String digits) {
        int s = 6, w = digits.length() * 4 * s + s, h = 7 * s;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        fill(img, 0, 0, w, h, 0xFFFFFF);
        for (int i = 0; i < digits.length(); i++) {
            String g = GLYPHS[digits.charAt(i) - '0'];
            for (int p = 0; p < 15; p++)
                if (g.charAt(p) == '1') fill(img, s + i * 4 * s + (p % 3) * s, s + (p / 3) * s, s, s, 0x222222);
        }
        return png(img);
    }

    /** A 21x21-cell square pattern derived from the text (an image placeholder for a QR code). */
    static byte[] qrPng(String text) {
        int s = 8, n = 21;
        BufferedImage img = new BufferedImage(n * s, n * s, BufferedImage.TYPE_INT_RGB);
        fill(img, 0, 0, n * s, n * s, 0xFFFFFF);
        Random r = new Random(text.hashCode());
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) if (r.nextBoolean()) fill(img, x * s, y * s, s, s, 0x000000);
        return png(img);
    }

    static byte[] solidPng(int rgb) {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        fill(img, 0, 0, 48, 48, rgb);
        return png(img);
    }

    private static void fill(BufferedImage img, int x0, int y0, int w, int h, int rgb) {
        for (int y = y0; y < y0 + h; y++) for (int x = x0; x < x0 + w; x++) img.setRGB(x, y, rgb);
    }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
