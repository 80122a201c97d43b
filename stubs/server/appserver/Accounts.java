/*
 * Stand-in for the app server's accounts (test source only): users and their login tokens,
 * captchas, SMS and e-mail codes, bindings, favourites, scores, feedback and the record of
 * checks, all in memory.
 */
package appserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import appserver.AppServer.Fail;
import appserver.AppServer.Req;

class Accounts {
    static final SecureRandom RANDOM = new SecureRandom();

    static class User {
        int id;
        String loginName;
        String password;
        String name = "";
        String email = "";
        String mobile = "";
        String wxOpenId = "";
        String qqOpenId = "";
        String qqAccessToken = "";
        String avatar = "";
        int gender = 0;
        int score = 0;
        final Set<String> favorites = new LinkedHashSet<String>();

        /** The get_me / login data, as ParamsManager.GetDetailInfo reads it. */
        JSONObject info() throws Exception {
            return new JSONObject().put("id", id).put("loginName", loginName).put("name", name)
                    .put("gender", gender).put("email", email).put("mobile", mobile)
                    .put("userGroupName", "普通用户").put("score", score)
                    .put("wxOpenId", wxOpenId).put("qqOpenId", qqOpenId)
                    .put("avatar", avatar.equals("") ? "" : AppServer.HOST + "/images/" + avatar);
        }
    }

    final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    final Map<String, Integer> tokens = new HashMap<String, Integer>();
    final Map<String, String> captchas = new HashMap<String, String>();   // key -> digits
    final Map<String, String> codes = new HashMap<String, String>();      // mobile or e-mail -> code
    final Map<String, byte[]> avatars = new HashMap<String, byte[]>();
    final List<JSONObject> scores = new ArrayList<JSONObject>();
    final List<JSONObject> feedback = new ArrayList<JSONObject>();
    final List<JSONObject> checks = new ArrayList<JSONObject>();
    String lastCaptcha = null;
    String nextCaptcha = null;

    /** The user of the request's login-token; status 10 when it is missing or unknown. */
    User user(Req r) throws Fail {
        Integer id = r.token == null ? null : tokens.get(r.token);
        if (id == null) {
            throw new Fail(10, "登录已失效，请重新登录");
        }
        return users.get(id);
    }

    private User find(String field, String value) {
        for (User u : users.values()) {
            String v = field.equals("loginName") ? u.loginName : field.equals("mobile") ? u.mobile
                    : field.equals("email") ? u.email : field.equals("wechat") ? u.wxOpenId : u.qqOpenId;
            if (!value.equals("") && value.equals(v)) {
                return u;
            }
        }
        return null;
    }

    private User create(String loginName, String password) {
        User u = new User();
        u.id = users.size() + 1;
        u.loginName = loginName;
        u.password = password;
        u.name = loginName;
        users.put(u.id, u);
        return u;
    }

    /** The account the app logs in with afterwards: its login name and (MD5) password. */
    private static JSONObject credentials(User u, String message) throws Exception {
        return AppServer.reply(0, message, new JSONObject().put("loginName", u.loginName).put("password", u.password));
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    private static String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            s.append(RANDOM.nextInt(10));
        }
        return s.toString();
    }

    static boolean isMobile(String s) {
        return s.matches("1[3-9]\\d{9}");
    }

    static boolean isEmail(String s) {
        return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    // ------------------------------------------------------------------ login and registration

    JSONObject login(Req r) throws Exception {
        User u = find("loginName", r.get("loginName"));
        if (u == null || !u.password.equals(r.get("password"))) {
            throw new Fail(1, "用户名或密码错误");
        }
        r.newToken = UUID.randomUUID().toString().replace("-", "");
        tokens.put(r.newToken, u.id);
        return AppServer.reply(0, "登录成功", u.info());
    }

    JSONObject registerByUsername(Req r) throws Exception {
        String username = r.get("username");
        if (username.equals("") || r.get("password").equals("")) {
            throw new Fail(1, "用户名和密码不能为空");
        }
        if (find("loginName", username) != null) {
            throw new Fail(1, "用户名已存在");
        }
        User u = create(username, r.get("password"));
        if (!r.get("name").equals("")) {
            u.name = r.get("name");
        }
        return credentials(u, "注册成功");
    }

    /** One-tap sign-in: the device id is the login name of the device's account. */
    JSONObject registerByUuid(Req r) throws Exception {
        String uuid = r.get("uuid");
        if (uuid.equals("")) {
            throw new Fail(1, "缺少设备标识");
        }
        User u = find("loginName", uuid);
        return u != null ? credentials(u, "登录成功") : credentials(create(uuid, md5(UUID.randomUUID().toString())), "注册成功");
    }

    JSONObject registerByMobile(Req r) throws Exception {
        String mobile = r.get("mobile");
        useCode(mobile, r.get("validCode"));
        User u = find("mobile", mobile);
        if (u != null) {
            return credentials(u, "登录成功");
        }
        u = create(find("loginName", mobile) == null ? mobile : "m" + mobile, md5(UUID.randomUUID().toString()));
        u.mobile = mobile;
        return credentials(u, "注册成功");
    }

    /** The stand-in's WeChat: the openid is derived from the code (same code, same user). */
    static String wechatOpenId(String code) throws Exception {
        return "o" + md5("wechat:" + code).substring(0, 27);
    }

    JSONObject registerByWechat(Req r) throws Exception {
        if (r.get("code").equals("")) {
            throw new Fail(1, "缺少微信授权码");
        }
        String openId = wechatOpenId(r.get("code"));
        User u = find("wechat", openId);
        if (u != null) {
            return credentials(u, "登录成功");
        }
        u = create(openId, md5(UUID.randomUUID().toString()));
        u.wxOpenId = openId;
        return credentials(u, "注册成功");
    }

    JSONObject registerByQQ(Req r) throws Exception {
        String openId = r.get("openId");
        if (openId.equals("") || r.get("accessToken").equals("")) {
            throw new Fail(1, "缺少QQ授权信息");
        }
        User u = find("qq", openId);
        if (u == null) {
            u = create(openId, md5(UUID.randomUUID().toString()));
            u.qqOpenId = openId;
        }
        u.qqAccessToken = r.get("accessToken");
        return credentials(u, "登录成功");
    }

    // ------------------------------------------------------------------ captcha and codes

    JSONObject captcha() throws Exception {
        String text = nextCaptcha != null ? nextCaptcha : digits(4);
        nextCaptcha = null;
        String key = UUID.randomUUID().toString();
        captchas.put(key, text);
        lastCaptcha = text;
        String image = "data:image/gif;base64," + Base64.getEncoder().encodeToString(captchaGif(text));
        return AppServer.reply(0, "", new JSONObject().put("image", image).put("key", key));
    }

    /** The digits drawn as seven-segment figures (no fonts needed) over noise lines, as a GIF. */
    static byte[] captchaGif(String text) throws Exception {
        int[] segments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F}; // bits a..g
        BufferedImage img = new BufferedImage(24 * text.length() + 12, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(RANDOM.nextInt(0xFFFFFF)).brighter());
            g.drawLine(RANDOM.nextInt(img.getWidth()), RANDOM.nextInt(40), RANDOM.nextInt(img.getWidth()), RANDOM.nextInt(40));
        }
        g.setStroke(new BasicStroke(3));
        for (int i = 0; i < text.length(); i++) {
            int s = segments[text.charAt(i) - '0'];
            int x = 8 + 24 * i + RANDOM.nextInt(4), y = 6 + RANDOM.nextInt(4), w = 14, h = 26;
            g.setColor(new Color(RANDOM.nextInt(120), RANDOM.nextInt(120), RANDOM.nextInt(120)));
            int[][] lines = {{0, 0, w, 0}, {w, 0, w, h / 2}, {w, h / 2, w, h}, {0, h, w, h}, {0, h / 2, 0, h}, {0, 0, 0, h / 2}, {0, h / 2, w, h / 2}};
            for (int k = 0; k < 7; k++) {
                if ((s & (1 << k)) != 0) {
                    g.drawLine(x + lines[k][0], y + lines[k][1], x + lines[k][2], y + lines[k][3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "gif", out);
        return out.toByteArray();
    }

    /** send_sms_code / send_email_code: checks the captcha (used once), then "sends" a code. */
    JSONObject sendCode(Req r, String kind) throws Exception {
        String address = r.get(kind);
        if (kind.equals("mobile") ? !isMobile(address) : !isEmail(address)) {
            throw new Fail(1, kind.equals("mobile") ? "手机号码不正确" : "邮箱地址不正确");
        }
        String expected = captchas.remove(r.get("key"));
        if (expected == null) {
            throw new Fail(1, "图片验证码已失效，请刷新");
        }
        if (!expected.equals(r.get("captcha"))) {
            throw new Fail(1, "图片验证码错误");
        }
        String code = digits(6);
        codes.put(address, code);
        AppServer.log((kind.equals("mobile") ? "SMS to " : "E-mail to ") + address + ": code " + code);
        return AppServer.reply(0, "验证码已发送", new JSONObject());
    }

    private void useCode(String address, String code) throws Fail {
        if (address.equals("") || code.equals("") || !code.equals(codes.get(address))) {
            throw new Fail(1, "验证码错误");
        }
        codes.remove(address);
    }

    // ------------------------------------------------------------------ the user's own data

    JSONObject update(Req r, String field) throws Exception {
        User u = user(r);
        if (field.equals("name")) {
            if (r.get("name").equals("")) {
                throw new Fail(1, "姓名不能为空");
            }
            u.name = r.get("name");
        } else if (field.equals("gender")) {
            if (!r.get("gender").matches("[012]")) {
                throw new Fail(1, "性别不正确");
            }
            u.gender = Integer.parseInt(r.get("gender"));
        } else if (field.equals("username")) {
            User other = find("loginName", r.get("username"));
            if (r.get("username").equals("") || (other != null && other != u)) {
                throw new Fail(1, "用户名不可用");
            }
            u.loginName = r.get("username");
        } else {
            if (!u.password.equals(r.get("oldPassword"))) {
                throw new Fail(1, "原密码错误");
            }
            if (r.get("newPassword").equals("")) {
                throw new Fail(1, "新密码不能为空");
            }
            u.password = r.get("newPassword");
        }
        return AppServer.reply(0, "修改成功", u.info());
    }

    JSONObject updateAvatar(Req r) throws Exception {
        User u = user(r);
        byte[] file = r.files.get("upload_file");
        if (file == null || ImageIO.read(new ByteArrayInputStream(file)) == null) {
            throw new Fail(1, "头像不是图片");
        }
        // A new name for every upload, so the app does not keep an old copy.
        u.avatar = "avatar_" + u.id + "_" + (avatars.size() + 1) + ".jpg";
        avatars.put(u.avatar, file);
        return AppServer.reply(0, "头像已更新", u.info());
    }

    JSONObject bindAddress(Req r, String kind) throws Exception {
        User u = user(r);
        String address = r.get(kind);
        User other = find(kind, address);
        if (other != null && other != u) {
            throw new Fail(1, kind.equals("mobile") ? "该手机号已绑定其他账号" : "该邮箱已绑定其他账号");
        }
        useCode(address, r.get("validCode"));
        if (kind.equals("mobile")) {
            u.mobile = address;
        } else {
            u.email = address;
        }
        return AppServer.reply(0, "绑定成功", u.info());
    }

    JSONObject bindWechat(Req r) throws Exception {
        User u = user(r);
        if (r.get("code").equals("")) {
            throw new Fail(1, "缺少微信授权码");
        }
        String openId = wechatOpenId(r.get("code"));
        User other = find("wechat", openId);
        if (other != null && other != u) {
            throw new Fail(1, "该微信已绑定其他账号");
        }
        u.wxOpenId = openId;
        return AppServer.reply(0, "微信绑定成功", u.info());
    }

    JSONObject bindQQ(Req r) throws Exception {
        User u = user(r);
        if (r.get("openId").equals("") || r.get("accessToken").equals("")) {
            throw new Fail(1, "缺少QQ授权信息");
        }
        User other = find("qq", r.get("openId"));
        if (other != null && other != u) {
            throw new Fail(1, "该QQ已绑定其他账号");
        }
        u.qqOpenId = r.get("openId");
        u.qqAccessToken = r.get("accessToken");
        return AppServer.reply(0, "QQ绑定成功", u.info());
    }

    JSONObject unbind(Req r, String kind) throws Exception {
        User u = user(r);
        String bound = kind.equals("mobile") ? u.mobile : kind.equals("email") ? u.email : kind.equals("wechat") ? u.wxOpenId : u.qqOpenId;
        if (bound.equals("")) {
            throw new Fail(1, "尚未绑定");
        }
        if (kind.equals("mobile")) {
            u.mobile = "";
        } else if (kind.equals("email")) {
            u.email = "";
        } else if (kind.equals("wechat")) {
            u.wxOpenId = "";
        } else {
            u.qqOpenId = "";
            u.qqAccessToken = "";
        }
        return AppServer.reply(0, "解绑成功", u.info());
    }

    JSONObject favorite(Req r, Catalogue catalogue, String action) throws Exception {
        User u = user(r);
        String pcode = catalogue.product(r.get("pcode")).getString("pcode");
        if (action.equals("check")) {
            return AppServer.reply(0, "", u.favorites.contains(pcode));
        }
        if (action.equals("add") ? !u.favorites.add(pcode) : !u.favorites.remove(pcode)) {
            throw new Fail(1, action.equals("add") ? "该商品已在收藏中" : "该商品不在收藏中");
        }
        return AppServer.reply(0, action.equals("add") ? "已收藏" : "已取消收藏", u.favorites.contains(pcode));
    }

    JSONObject feedback(Req r) throws Exception {
        if (r.get("feedbackContent").equals("")) {
            throw new Fail(1, "反馈内容不能为空");
        }
        Integer userId = r.token == null ? null : tokens.get(r.token);
        feedback.add(new JSONObject().put("id", feedback.size() + 1).put("userId", userId == null ? 0 : userId)
                .put("platformTag", r.get("platformTag")).put("contact", r.get("userContact"))
                .put("content", r.get("feedbackContent")).put("dateTime", now()));
        AppServer.log("feedback " + feedback.size() + " from " + r.get("userContact") + ": " + r.get("feedbackContent"));
        return AppServer.reply(0, "反馈已提交", new JSONObject().put("id", feedback.size()));
    }

    // ------------------------------------------------------------------ scores

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Changes the user's score and records the change. */
    JSONObject changeScore(User u, int change, String reason) throws Exception {
        JSONObject record = new JSONObject().put("id", scores.size() + 1).put("userId", u.id)
                .put("dateTime", now()).put("oldScore", u.score).put("changeScore", change)
                .put("newScore", u.score + change).put("reason", reason);
        u.score += change;
        scores.add(record);
        return record;
    }

    private List<JSONObject> scoresOf(User u) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = scores.size() - 1; i >= 0; i--) {  // newest first
            if (scores.get(i).getInt("userId") == u.id) {
                list.add(scores.get(i));
            }
        }
        return list;
    }

    JSONObject listScores(Req r) throws Exception {
        List<JSONObject> all = scoresOf(user(r));
        int pageNum = Math.max(1, parseInt(r.get("pageNum"), 1));
        int pageSize = Math.max(1, parseInt(r.get("pageSize"), 20));
        JSONArray page = new JSONArray();
        for (int i = (pageNum - 1) * pageSize; i < Math.min(all.size(), pageNum * pageSize); i++) {
            page.put(all.get(i));
        }
        return AppServer.reply(0, "", new JSONObject().put("list", page).put("pageNum", pageNum)
                .put("pageSize", pageSize).put("total", all.size()));
    }

    JSONObject getScore(Req r) throws Exception {
        User u = user(r);
        int id = parseInt(r.get("scoreId"), 0);
        for (JSONObject s : scoresOf(u)) {
            if (s.getInt("id") == id) {
                return AppServer.reply(0, "", s);
            }
        }
        throw new Fail(1, "没有该积分记录");
    }

    static int parseInt(String s, int otherwise) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
