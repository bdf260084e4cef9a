/*
 * Handles accounts and the social side against the same State. login looks a user up by name, then
 * by email, compares the password as plain text and, when a security question is set, also
 * requires the matching questionid and answer. Each successful login or registration goes through
 * loggedIn, which opens a session with r.login and returns allowperm with the upload hash.
 * register checks length, duplicate name, password, password match and email shape in that order
 * before addUser. The external sign-in paths find or create a user by an external id, with a free
 * username and a random password; qqConnect marks a newly made user's session fresh, and
 * qqConnectApi reads that flag to pick its redirect. addfollow and delfollow change follow rows,
 * and avatar falls back to a generated solid-colour square chosen by uid modulo five.
 */
package com.obdatia.standin;

import static com.obdatia.standin.ForumServer.obj;
import static com.obdatia.standin.ThreadApi.intOr;
import static com.obdatia.standin.ThreadApi.put;
import static com.obdatia.standin.ThreadApi.str;

import com.obdatia.standin.ForumServer.Part;
import com.obdatia.standin.ForumServer.Req;
import com.obdatia.standin.ForumServer.Res;
import com.obdatia.standin.State.Attachment;
import com.obdatia.standin.State.Board;
import com.obdatia.standin.State.Follow;
import com.obdatia.standin.State.ForumThread;
import com.obdatia.standin.State.Post;
import com.obdatia.standin.State.Session;
import com.obdatia.standin.State.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Login (password, security question, session cookie), register page and POST, Sina / QQ SSO
 * callbacks, the QQ connect web pages, home, profile update, avatar (setavatar, uc_server
 * upload, avatar.php) and following / followers.
 */
public class UserApi {

	/** Where the register page posts to: the API host, so the session cookie lands where the app's calls go. */
	public static final String REGISTER_POST_URL = "https://api.app.example/api/mobile/index.php?version=3&module=hxregister&mod=register";

	// ------------------------------------------------------------------ login

	static Res login(State s, Req r) {
		String username = r.f("username") == null ? "" : r.f("username").trim();
		String password = r.f("password") == null ? "" : r.f("password");
		if (username.isEmpty() && password.isEmpty()) {
			// QQ web login: the session comes with the bbs.example cookie.
			if (r.user == null) {
				return ForumServer.reply(s, r, "login_invalid", "登录失败，请输入用户名和密码", null);
			}
			return loggedIn(s, r, r.user, "login_succeed");
		}
		User u = s.userByName(username);
		if (u == null) {
			u = s.userByEmail(username);
		}
		if (u == null || !u.password.equals(password)) {
			return ForumServer.reply(s, r, "login_invalid", "登录失败，用户名或密码错误", null);
		}
		if (u.questionid != 0 && !(String.valueOf(u.questionid).equals(r.f("questionid")) && u.answer.equals(r.f("answer")))) {
			return ForumServer.reply(s, r, "location_login", "请回答安全提问后登录", null);
		}
		return loggedIn(s, r, u, "login_succeed");
	}

	/** New session for u and the login reply (its Variables with allowperm). */
	static Res loggedIn(State s, Req r, User u, String messageval) {
		r.login(s, u);
		String str = "register_succeed".equals(messageval) ? "感谢您注册 " + u.username + "，现在将以会员身份登录论坛"
				: "欢迎您回来，" + u.username + "，现在将转入登录前页面";
		return ForumServer.reply(s, r, messageval, str, loginVars(u));
	}

	static JSONObject loginVars(User u) {
		return obj("allowperm", obj("allowpost", 1, "allowreply", 1, "uploadhash", u.hash()));
	}

	// ------------------------------------------------------------------ register

	static Res register(State s, Req r) {
		if (!"POST".equals(r.method)) {
			return ForumServer.html(registerPage());
		}
		String username = r.f("username") == null ? "" : r.f("username").trim();
		String password = r.f("password") == null ? "" : r.f("password");
		String password2 = r.f("password2") == null ? "" : r.f("password2");
		String email = r.f("email") == null ? "" : r.f("email").trim();
		if (username.length() < 2) {
			return ForumServer.reply(s, r, "profile_username_tooshort", "抱歉，用户名太短", null);
		}
		if (username.length() > 15) {
			return ForumServer.reply(s, r, "profile_username_toolong", "抱歉，用户名超过 15 个字符", null);
		}
		if (s.userByName(username) != null) {
			return ForumServer.reply(s, r, "profile_username_duplicate", "该用户名已被注册", null);
		}
		if (password.isEmpty()) {
			return ForumServer.reply(s, r, "profile_passwd_illegal", "密码空或包含非法字符", null);
		}
		if (!password.equals(password2)) {
			return ForumServer.reply(s, r, "profile_passwd_notmatch", "两次输入的密码不一致，请检查后重试", null);
		}
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return ForumServer.reply(s, r, "profile_email_illegal", "Email 地址无效", null);
		}
		if (s.userByEmail(email) != null) {
			return ForumServer.reply(s, r, "profile_email_duplicate", "该 Email 地址已被注册", null);
		}
		User u = s.addUser(username, password, email);
		return loggedIn(s, r, u, "register_succeed");
	}

	static String registerPage() {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>注册</title></head><body>"
				+ "<form id=\"registerform\" method=\"post\" action=\"" + REGISTER_POST_URL + "\" onsubmit=\"return hxSubmit(this);\">"
				+ "<p><label>用户名 <input type=\"text\" name=\"username\"></label></p>"
				+ "<p><label>密码 <input type=\"password\" name=\"password\"></label></p>"
				+ "<p><label>确认密码 <input type=\"password\" name=\"password2\"></label></p>"
				+ "<p><label>Email <input type=\"email\" name=\"email\"></label></p>"
				+ "<p><button type=\"submit\" name=\"regsubmit\" value=\"true\">注册</button></p></form>"
				+ "<script>function hxSubmit(f){if(!window.hx){return true;}var d=[];"
				+ "for(var i=0;i<f.elements.length;i++){var e=f.elements[i];if(e.name&&e.type!='submit'){"
				+ "d.push(encodeURIComponent(e.name)+'='+encodeURIComponent(e.value));}}"
				+ "window.hx.post(f.action,d.join('&'));return false;}</script></body></html>";
	}

	// ------------------------------------------------------------------ SSO callback

	static Res ssoCallback(State s, Req r, String site) {
		String uid = r.q("uid");
		String token = r.q("access_token");
		if (uid == null || uid.isEmpty() || token == null || token.isEmpty()) {
			return ForumServer.reply(s, r, "login_invalid", "授权失败，请重试", obj("error", 1, "msg", "授权失败，请重试"));
		}
		User u = null;
		for (User x : s.users.values()) {
			if (uid.equals("wb".equals(site) ? x.wbUid : x.qqOpenid)) {
				u = x;
			}
		}
		if (u == null) {
			u = s.addUser(s.freeUsername(r.q("screen_name")), UUID.randomUUID().toString(), "");
			if ("wb".equals(site)) {
				u.wbUid = uid;
			} else {
				u.qqOpenid = uid;
			}
		}
		r.login(s, u);
		JSONObject v = loginVars(u);
		put(v, "error", 0);
		put(v, "msg", "");
		return ForumServer.reply(s, r, "login_succeed", "欢迎您回来，" + u.username + "，现在将转入登录前页面", v);
	}

	// ------------------------------------------------------------------ QQ connect web pages (bbs.example)

	/**
	 * /connect.php?mod=login&op=init: a stand-in QQ authorisation form (openid, nickname);
	 * op=callback binds the openid to a forum user (made on first use), sets the session cookie
	 * for bbs.example and goes to https://bbs.example/Mobile_iOS.
	 */
	static Res qqConnect(State s, Req r) {
		String referer = r.q("referer") == null ? "Mobile_iOS" : r.q("referer");
		if ("callback".equals(r.q("op"))) {
			String openid = r.f("openid") != null ? r.f("openid") : r.q("openid");
			String nickname = r.f("nickname") != null ? r.f("nickname") : r.q("nickname");
			if (openid == null || openid.trim().isEmpty()) {
				return ForumServer.redirect("discuz://connect_login_failed");
			}
			User u = null;
			for (User x : s.users.values()) {
				if (openid.trim().equals(x.qqOpenid)) {
					u = x;
				}
			}
			boolean made = u == null;
			if (made) {
				u = s.addUser(s.freeUsername(nickname == null ? "QQ用户" : nickname), UUID.randomUUID().toString(), "");
				u.qqOpenid = openid.trim();
			}
			r.login(s, u).fresh = made;
			return ForumServer.redirect("https://bbs.example/" + referer);
		}
		return ForumServer.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>QQ登录</title></head><body>"
				+ "<h3>用QQ帐号登录</h3>"
				+ "<form method=\"post\" action=\"/connect.php?mod=login&amp;op=callback&amp;referer=" + referer + "\">"
				+ "<p><label>QQ号 <input type=\"text\" name=\"openid\"></label></p>"
				+ "<p><label>昵称 <input type=\"text\" name=\"nickname\"></label></p>"
				+ "<p><button type=\"submit\">授权并登录</button></p></form></body></html>");
	}

	/** /api/mobile/index.php?module=connect&mobilemessage=1 on bbs.example: the end of the QQ web flow. */
	static Res qqConnectApi(State s, Req r) {
		Session ses = s.sessionOf(r.authTokens);
		if (ses == null) {
			return ForumServer.redirect("discuz://connect_login_failed");
		}
		return ForumServer.redirect(ses.fresh ? "discuz://connect_register_bind_success" : "discuz://location_login_succeed");
	}

	// ------------------------------------------------------------------ home

	static Res home(State s, Req r) {
		User u;
		if (r.q("uid") == null || r.q("uid").isEmpty()) {
			if (r.user == null) {
				return ForumServer.toLogin(s, r);
			}
			u = r.user;
		} else {
			u = s.user(intOr(r.q("uid"), 0));
			if (u == null) {
				return ForumServer.reply(s, r, "space_does_not_exist", "抱歉，您指定的用户空间不存在", null);
			}
		}
		int page = Math.max(1, intOr(r.q("page"), 1));
		int ppp = 10;
		List<JSONObject> ops = operations(s, r, u);
		JSONArray mylist = new JSONArray();
		for (int i = (page - 1) * ppp; i < Math.min(ops.size(), page * ppp); i++) {
			mylist.put(ops.get(i));
		}
		boolean self = r.user != null && r.user.uid == u.uid;
		String isFollow = "0";
		if (!self && r.user != null && s.follow(r.user.uid, u.uid) != null) {
			isFollow = s.follow(u.uid, r.user.uid) != null ? "2" : "1";
		}
		JSONObject userinfo = obj("uid", str(u.uid), "username", u.username, "gender", u.gender,
				"follower", str(s.followersOf(u.uid).size()), "following", str(s.followingOf(u.uid).size()),
				"sightml", u.sightml, "is_follow", isFollow, "is_self", self,
				"regdate", State.date(u.regdate, "yyyy-MM-dd"));
		return ForumServer.reply(s, r, null, null, obj("userinfo", userinfo, "regdate", State.date(u.regdate, "yyyy-MM-dd"),
				"mylist", mylist, "count", ops.size(), "ppp", ppp, "page", page));
	}

	/** What u did, newest first: threads ("thread"), replies ("reply") and likes ("like"). */
	static List<JSONObject> operations(State s, Req r, User u) {
		final List<Object[]> items = new ArrayList<Object[]>();
		for (Post p : s.posts.values()) {
			if (p.authorid == u.uid) {
				items.add(new Object[] { p.dateline, p.first ? "thread" : "reply", s.threads.get(p.tid), p });
			}
		}
		for (ForumThread t : s.threads.values()) {
			Long at = t.likes.get(u.uid);
			if (at != null) {
				items.add(new Object[] { at, "like", t, s.firstPost(t.tid) });
			}
		}
		Collections.sort(items, new Comparator<Object[]>() {
			@Override
			public int compare(Object[] a, Object[] b) {
				return Long.compare((Long) b[0], (Long) a[0]);
			}
		});
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Object[] it : items) {
			long when = (Long) it[0];
			ForumThread t = (ForumThread) it[2];
			Post p = (Post) it[3];
			Board b = s.board(t.fid);
			User author = s.user(t.authorid);
			JSONObject o = obj("tid", str(t.tid), "subject", t.subject, "message", p == null ? "" : ThreadApi.summary(p.message),
					"author", author == null ? "" : author.username, "authorid", str(t.authorid),
					"dateline", State.date(when, "yyyy-M-d HH:mm"), "dbdateline", str(when), "fid", t.fid,
					"forumname", b == null ? "" : b.name, "lastpost", State.date(t.lastpost, "yyyy-M-d HH:mm"),
					"like", t.likes.size(), "mobile", "1", "recommendtime", "", "replies", str(s.replies(t)),
					"type", it[1], "views", str(t.views));
			Post first = s.firstPost(t.tid);
			if (first != null) {
				for (Attachment a : s.attachmentsOf(first)) {
					if (a.isimage) {
						put(o, "image", obj("img_first", State.ATTACH_URL + a.attachment, "width", str(a.width),
								"height", str(a.height)));
						break;
					}
				}
			}
			list.add(o);
		}
		return list;
	}

	// ------------------------------------------------------------------ userinfo

	static Res userinfo(State s, Req r) {
		if (r.user == null) {
			return ForumServer.toLogin(s, r);
		}
		if (!r.user.formhash().equals(r.f("formhash"))) {
			return ThreadApi.submitInvalid(s, r);
		}
		String gender = r.f("gender");
		if (gender != null) {
			if (!gender.matches("[012]")) {
				return ForumServer.reply(s, r, "profile_gender_illegal", "性别选择有误", null);
			}
			r.user.gender = gender;
		}
		if (r.f("sightml") != null) {
			r.user.sightml = r.f("sightml");
		}
		return ForumServer.reply(s, r, "editsuccess", "个人资料保存成功", null);
	}

	// ------------------------------------------------------------------ setavatar, upload, avatar.php

	static Res setavatar(State s, Req r) {
		if (r.user == null) {
			return ForumServer.toLogin(s, r);
		}
		return ForumServer.reply(s, r, null, null, obj("avatar_param", obj("input", r.user.avatarInput(), "appid", "1",
				"agent", State.md5("agent|" + r.user.uid), "ucapi", "http://api.app.example/uc_server")));
	}

	/** uc_server rectavatarcd: plain JSON {"error":"1"} ok, "-1" unknown input (log in), "0" failure. */
	static Res rectavatar(State s, Req r) {
		User u = r.f("input") == null ? null : s.userByAvatarInput(r.f("input"));
		if (u == null) {
			return ForumServer.json(obj("error", "-1"));
		}
		Part small = r.files.get("small"), middle = r.files.get("middle"), big = r.files.get("big");
		if (small == null || middle == null || big == null || small.data.length == 0 || middle.data.length == 0
				|| big.data.length == 0) {
			return ForumServer.json(obj("error", "0"));
		}
		u.avatars.put("small", small.data);
		u.avatars.put("middle", middle.data);
		u.avatars.put("big", big.data);
		return ForumServer.json(obj("error", "1"));
	}

	/** //uc_server/avatar.php?uid=U&size=small|middle|big: the uploaded image, or a plain default one. */
	static Res avatar(State s, Req r) {
		String size = r.q("size");
		if (!"small".equals(size) && !"big".equals(size)) {
			size = "middle";
		}
		int uid = intOr(r.q("uid"), 0);
		User u = s.user(uid);
		if (u != null && u.avatars.get(size) != null) {
			return ForumServer.bytes("image/jpeg", u.avatars.get(size));
		}
		int px = "small".equals(size) ? 48 : "big".equals(size) ? 200 : 120;
		String[] colors = { "#8fb3d9", "#d98f8f", "#8fd9a8", "#d9c78f", "#b38fd9" };
		return ForumServer.bytes("image/jpeg", State.image(px, px, colors[Math.abs(uid) % colors.length]));
	}

	// ------------------------------------------------------------------ myfollowing / myfollower

	static Res followList(State s, Req r, boolean following) {
		User u = r.q("uid") == null || r.q("uid").isEmpty() ? r.user : s.user(intOr(r.q("uid"), 0));
		if (u == null) {
			return r.user == null ? ForumServer.toLogin(s, r)
					: ForumServer.reply(s, r, "space_does_not_exist", "抱歉，您指定的用户空间不存在", null);
		}
		int page = Math.max(1, intOr(r.q("page"), 1));
		int ppp = 20;
		List<Follow> all = following ? s.followingOf(u.uid) : s.followersOf(u.uid);
		Collections.reverse(all);
		JSONArray list = new JSONArray();
		for (int i = (page - 1) * ppp; i < Math.min(all.size(), page * ppp); i++) {
			Follow f = all.get(i);
			User a = s.user(f.uid), b = s.user(f.followuid);
			// following rows: does the followed one follow back; follower rows: does u follow the follower
			boolean mutual = s.follow(f.followuid, f.uid) != null;
			User shown = following ? b : a;
			list.put(obj("uid", str(f.uid), "username", a.username, "followuid", str(f.followuid), "fusername", b.username,
					"mutual", mutual ? "1" : "0", "status", "0", "recentnote", shown.sightml,
					"dateline", str(f.dateline)));
		}
		return ForumServer.reply(s, r, null, null, obj("list", list, "count", all.size(), "page", page, "ppp", ppp));
	}

	// ------------------------------------------------------------------ following (PM recipients)

	static Res following(State s, Req r) {
		if (r.user == null) {
			return ForumServer.toLogin(s, r);
		}
		Map<String, JSONArray> groups = new TreeMap<String, JSONArray>();
		for (Follow f : s.followingOf(r.user.uid)) {
			User b = s.user(f.followuid);
			char c = Character.toUpperCase(b.username.charAt(0));
			String key = c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
			if (!groups.containsKey(key)) {
				groups.put(key, new JSONArray());
			}
			groups.get(key).put(obj("uid", str(f.uid), "username", r.user.username, "followuid", str(b.uid),
					"fusername", b.username));
		}
		JSONObject list = new JSONObject();
		for (Map.Entry<String, JSONArray> e : groups.entrySet()) {
			put(list, e.getKey(), e.getValue());
		}
		return ForumServer.reply(s, r, null, null, obj("list", list));
	}

	// ------------------------------------------------------------------ addfollow, delfollow

	static Res addfollow(State s, Req r) {
		if (r.user == null) {
			return ForumServer.toLogin(s, r);
		}
		if (!r.user.formhash().equals(r.q("hash"))) {
			return ThreadApi.submitInvalid(s, r);
		}
		User f = s.user(intOr(r.q("fuid"), 0));
		if (f == null) {
			return ForumServer.reply(s, r, "follow_not_assign_user", "用户不存在", null);
		}
		if (f.uid == r.user.uid) {
			return ForumServer.reply(s, r, "follow_not_follow_self", "不能收听自己", null);
		}
		if (s.follow(r.user.uid, f.uid) != null) {
			return ForumServer.reply(s, r, "follow_followed_ta", "您已经收听了TA", null);
		}
		s.addFollow(r.user.uid, f.uid);
		s.noticeFollower(f.uid, r.user.uid);
		return ForumServer.reply(s, r, "follow_add_succeed", "成功收听", null);
	}

	static Res delfollow(State s, Req r) {
		if (r.user == null) {
			return ForumServer.toLogin(s, r);
		}
		Follow f = s.follow(r.user.uid, intOr(r.q("fuid"), 0));
		if (f != null) {
			s.follows.remove(f);
		}
		return ForumServer.reply(s, r, "follow_cancel_succeed", "取消成功", null);
	}
}
