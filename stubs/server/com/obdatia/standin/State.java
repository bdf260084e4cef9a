/*
 * Holds all forum data in memory as public maps and lists, filled once by load() from the seed
 * JSON and then changed by the add* methods, each of which takes its id from a private counter
 * that seeding raises past the seeded ids. Seeding runs in a fixed order: images, users, boards,
 * threads with their posts and generated image attachments, follows, notices, private messages,
 * then display blocks. The order matters because seeded notices look up threads by tid and posts
 * by floor. Most lookups scan a collection linearly, and derived lists such as postsOf and
 * conversation keep insertion order. Nothing here is synchronized, so every caller must already
 * hold the lock on the State.
 */
package com.obdatia.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-memory data of the stand-in forum: users, sessions, boards, threads, posts, attachments,
 * follows, notices, private messages, the index ad, the plaza page and the square recommendation.
 * Filled from stubs/server/seed.json (path relative to the working directory, the project root).
 * Every method is called with the State locked (ForumServer handles one request at a time).
 */
public class State {

	public static final String SEED_FILE = "stubs/server/seed.json";
	/** Base URL of forum attachments: the app shows url + attachment. */
	public static final String ATTACH_URL = "http://forum.example/data/attachment/forum/";
	public static final String ATTACH_DIR = "/data/attachment/forum/";
	public static final String FORUM_ORIGIN = "http://forum.example";

	public static class User {
		public int uid;
		public String username;
		public String password;
		public String email;
		public String gender = "0";
		public String sightml = "";
		public String groupid = "10";
		public long regdate;
		/** 0: no security question. */
		public int questionid;
		public String answer = "";
		/** Bound Sina Weibo uid and QQ openid (SSO), or null. */
		public String wbUid;
		public String qqOpenid;
		/** Uploaded avatar images by size ("small", "middle", "big"). */
		public final Map<String, byte[]> avatars = new HashMap<String, byte[]>();

		public String formhash() {
			return md5("formhash|" + uid + "|" + username).substring(0, 8);
		}

		public String hash() {
			return md5("uploadhash|" + uid);
		}

		public String avatarInput() {
			return md5("avatarinput|" + uid);
		}
	}

	public static class Session {
		public String token;
		public int uid;
		public long seq;
		/** Made by a QQ web login that created the user. */
		public boolean fresh;
	}

	public static class Board {
		public String fid, gid, name, typeid, sortid, icon, color, def;
	}

	public static class ForumThread {
		public int tid;
		public String fid;
		public String typeid = "0";
		public String sortid = "0";
		public String subject;
		public int authorid;
		public long dateline;
		public long lastpost;
		public int lastposterid;
		public int views;
		/** uid -> time of the like, in order. */
		public final Map<Integer, Long> likes = new LinkedHashMap<Integer, Long>();
	}

	public static class Post {
		public int pid;
		public int tid;
		public int authorid;
		public long dateline;
		/** Source text as posted (BBCode-like), rendered to HTML on output. */
		public String message;
		public boolean first;
		public final List<Integer> aids = new ArrayList<Integer>();
	}

	public static class Attachment {
		public int aid;
		public int uid;
		public int tid;
		public int pid;
		/** Path under ATTACH_DIR. */
		public String attachment;
		public String filename;
		public int width;
		public int height;
		public long dateline;
		public int filesize;
		public boolean isimage = true;
	}

	public static class Follow {
		public int uid;
		public int followuid;
		public long dateline;
	}

	public static class Notice {
		public int id;
		public int uid;
		public String type;
		public String note;
		public int fromId;
		public String fromIdtype;
		public int authorid;
		public long dateline;
		public boolean isnew;
	}

	public static class Pm {
		public int pmid;
		/** Conversation id (pmid of the mypm&subop=view reply). */
		public int plid;
		public int authorid;
		public int touid;
		public String message;
		public long dateline;
		/** Unread by touid. */
		public boolean isnew;
	}

	public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	public final Map<String, Session> sessions = new HashMap<String, Session>();
	public final List<Board> boards = new ArrayList<Board>();
	public final Map<Integer, ForumThread> threads = new LinkedHashMap<Integer, ForumThread>();
	public final Map<Integer, Post> posts = new LinkedHashMap<Integer, Post>();
	public final Map<Integer, Attachment> attachments = new LinkedHashMap<Integer, Attachment>();
	public final List<Follow> follows = new ArrayList<Follow>();
	public final List<Notice> notices = new ArrayList<Notice>();
	public final List<Pm> pms = new ArrayList<Pm>();
	/** Display blocks: index ad, square recommendation, plaza ad / keywords / picture keywords. */
	public final List<Map<String, String>> indexAds = new ArrayList<Map<String, String>>();
	public final List<Map<String, String>> recommends = new ArrayList<Map<String, String>>();
	public final List<Map<String, String>> plazaAds = new ArrayList<Map<String, String>>();
	public final List<Map<String, String>> plazaKeywords = new ArrayList<Map<String, String>>();
	public final List<Map<String, String>> plazaKeywordsPic = new ArrayList<Map<String, String>>();
	/** Served files of forum.example by path (images). */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** searchid -> keyword. */
	public final Map<Integer, String> searches = new HashMap<Integer, String>();

	private int nextUid = 1, nextTid = 1, nextPid = 1, nextAid = 1, nextNotice = 1, nextPm = 1, nextPlid = 1,
			nextSearch = 1;
	private long sessionSeq;

	// ------------------------------------------------------------------ seed

	public static State load() {
		try {
			String text = new String(Files.readAllBytes(Paths.get(SEED_FILE)), StandardCharsets.UTF_8);
			State s = new State();
			s.seed(new JSONObject(text));
			return s;
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + Paths.get(SEED_FILE).toAbsolutePath(), e);
		}
	}

	private void seed(JSONObject j) throws Exception {
		JSONArray a = j.getJSONArray("images");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			files.put(o.getString("path"), image(o.getInt("width"), o.getInt("height"), o.getString("color")));
		}
		a = j.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			User u = new User();
			u.uid = o.getInt("uid");
			u.username = o.getString("username");
			u.password = o.getString("password");
			u.email = o.getString("email");
			u.gender = o.optString("gender", "0");
			u.sightml = o.optString("sightml", "");
			u.groupid = o.optString("groupid", "10");
			u.regdate = o.getLong("regdate");
			u.questionid = o.optInt("questionid", 0);
			u.answer = o.optString("answer", "");
			u.wbUid = o.has("wb_uid") ? o.getString("wb_uid") : null;
			u.qqOpenid = o.has("qq_openid") ? o.getString("qq_openid") : null;
			users.put(u.uid, u);
			nextUid = Math.max(nextUid, u.uid + 1);
		}
		a = j.getJSONArray("boards");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Board b = new Board();
			b.fid = o.getString("fid");
			b.gid = o.getString("gid");
			b.name = o.getString("name");
			b.typeid = o.getString("typeid");
			b.sortid = o.getString("sortid");
			b.icon = o.getString("icon");
			b.color = o.getString("color");
			b.def = o.getString("default");
			boards.add(b);
		}
		a = j.getJSONArray("threads");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			ForumThread t = new ForumThread();
			t.tid = o.getInt("tid");
			t.fid = o.getString("fid");
			Board b = board(t.fid);
			t.typeid = b.typeid;
			t.sortid = b.sortid;
			t.subject = o.getString("subject");
			t.views = o.getInt("views");
			threads.put(t.tid, t);
			nextTid = Math.max(nextTid, t.tid + 1);
			JSONArray ps = o.getJSONArray("posts");
			for (int k = 0; k < ps.length(); k++) {
				JSONObject po = ps.getJSONObject(k);
				int author = po.getInt("author");
				long dateline = po.getLong("dateline");
				List<Integer> aids = new ArrayList<Integer>();
				JSONArray imgs = po.optJSONArray("images");
				StringBuilder msg = new StringBuilder(po.getString("message"));
				if (imgs != null) {
					for (int m = 0; m < imgs.length(); m++) {
						JSONObject io = imgs.getJSONObject(m);
						byte[] bytes = image(io.getInt("width"), io.getInt("height"), io.getString("color"));
						Attachment at = addAttachment(author, bytes, "seed" + (m + 1) + ".jpg", dateline);
						aids.add(at.aid);
						msg.append("\n[attach]").append(at.aid).append("[/attach]");
					}
				}
				addPost(t, author, dateline, msg.toString(), aids);
			}
			JSONArray likes = o.optJSONArray("likes");
			if (likes != null) {
				for (int k = 0; k < likes.length(); k++) {
					t.likes.put(likes.getInt(k), t.lastpost);
				}
			}
		}
		a = j.getJSONArray("follows");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Follow f = new Follow();
			f.uid = o.getInt("uid");
			f.followuid = o.getInt("followuid");
			f.dateline = o.getLong("dateline");
			follows.add(f);
		}
		a = j.getJSONArray("notices");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			String type = o.getString("type");
			int uid = o.getInt("uid");
			int from = o.getInt("from");
			long dateline = o.getLong("dateline");
			Notice n;
			if ("post".equals(type)) {
				ForumThread t = threads.get(o.getInt("tid"));
				n = noticePost(uid, from, t, postsOf(t.tid).get(o.getInt("floor") - 1));
			} else if ("like".equals(type)) {
				n = noticeLike(uid, from, threads.get(o.getInt("tid")));
			} else {
				n = noticeFollower(uid, from);
			}
			n.dateline = dateline;
			n.isnew = o.getBoolean("new");
		}
		a = j.getJSONArray("pms");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Pm p = addPm(o.getInt("from"), o.getInt("to"), o.getString("message"), o.getLong("dateline"));
			p.isnew = o.getBoolean("new");
		}
		readBlocks(j.getJSONArray("indexad"), indexAds);
		readBlocks(j.getJSONArray("recommend"), recommends);
		JSONObject plaza = j.getJSONObject("plaza");
		readBlocks(plaza.getJSONArray("plaza_ad"), plazaAds);
		readBlocks(plaza.getJSONArray("plaza_keywords"), plazaKeywords);
		readBlocks(plaza.getJSONArray("plaza_keywords_pic"), plazaKeywordsPic);
	}

	private static void readBlocks(JSONArray a, List<Map<String, String>> into) throws Exception {
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Map<String, String> m = new LinkedHashMap<String, String>();
			Iterator<String> it = o.keys();
			while (it.hasNext()) {
				String k = it.next();
				m.put(k, o.getString(k));
			}
			into.add(m);
		}
	}

	// ------------------------------------------------------------------ users and sessions

	public User user(int uid) {
		return users.get(uid);
	}

	public User userByName(String username) {
		for (User u : users.values()) {
			if (u.username.equals(username)) {
				return u;
			}
		}
		return null;
	}

	public User userByEmail(String email) {
		for (User u : users.values()) {
			if (u.email != null && u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	public User addUser(String username, String password, String email) {
		User u = new User();
		u.uid = nextUid++;
		u.username = username;
		u.password = password;
		u.email = email;
		u.regdate = now();
		users.put(u.uid, u);
		return u;
	}

	/** A free user name: the wanted one, or it with a number added. */
	public String freeUsername(String wanted) {
		String name = wanted == null || wanted.trim().isEmpty() ? "用户" : wanted.trim();
		if (userByName(name) == null) {
			return name;
		}
		for (int i = 2;; i++) {
			if (userByName(name + i) == null) {
				return name + i;
			}
		}
	}

	public Session newSession(User u) {
		Session s = new Session();
		s.token = UUID.randomUUID().toString().replace("-", "");
		s.uid = u.uid;
		s.seq = ++sessionSeq;
		sessions.put(s.token, s);
		return s;
	}

	/** The newest live session among the given cookie values, or null. */
	public Session sessionOf(List<String> tokens) {
		Session best = null;
		for (String t : tokens) {
			Session s = sessions.get(t);
			if (s != null && users.containsKey(s.uid) && (best == null || s.seq > best.seq)) {
				best = s;
			}
		}
		return best;
	}

	public User userByAvatarInput(String input) {
		for (User u : users.values()) {
			if (u.avatarInput().equals(input)) {
				return u;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ boards, threads, posts

	public Board board(String fid) {
		for (Board b : boards) {
			if (b.fid.equals(fid)) {
				return b;
			}
		}
		return null;
	}

	public ForumThread threadBySubject(String subject) {
		for (ForumThread t : threads.values()) {
			if (t.subject.equals(subject)) {
				return t;
			}
		}
		return null;
	}

	/** Posts of a thread in floor order (the first post at 0). */
	public List<Post> postsOf(int tid) {
		List<Post> list = new ArrayList<Post>();
		for (Post p : posts.values()) {
			if (p.tid == tid) {
				list.add(p);
			}
		}
		return list;
	}

	public int replies(ForumThread t) {
		return Math.max(0, postsOf(t.tid).size() - 1);
	}

	public Post firstPost(int tid) {
		for (Post p : posts.values()) {
			if (p.tid == tid && p.first) {
				return p;
			}
		}
		return null;
	}

	public ForumThread addThread(String fid, String typeid, String sortid, String subject, int authorid) {
		ForumThread t = new ForumThread();
		t.tid = nextTid++;
		t.fid = fid;
		t.typeid = typeid == null ? "0" : typeid;
		t.sortid = sortid == null ? "0" : sortid;
		t.subject = subject;
		threads.put(t.tid, t);
		return t;
	}

	public Post addPost(ForumThread t, int authorid, long dateline, String message, List<Integer> aids) {
		Post p = new Post();
		p.pid = nextPid++;
		p.tid = t.tid;
		p.authorid = authorid;
		p.dateline = dateline;
		p.message = message;
		p.first = firstPost(t.tid) == null;
		if (p.first) {
			t.authorid = authorid;
			t.dateline = dateline;
		}
		t.lastpost = dateline;
		t.lastposterid = authorid;
		posts.put(p.pid, p);
		for (Integer aid : aids) {
			Attachment a = attachments.get(aid);
			a.tid = t.tid;
			a.pid = p.pid;
			p.aids.add(aid);
		}
		return p;
	}

	public Attachment addAttachment(int uid, byte[] bytes, String filename, long dateline) {
		Attachment a = new Attachment();
		a.aid = nextAid++;
		a.uid = uid;
		a.filename = filename;
		a.dateline = dateline;
		a.filesize = bytes.length;
		String ext = filename != null && filename.lastIndexOf('.') > 0
				? filename.substring(filename.lastIndexOf('.')).toLowerCase() : ".jpg";
		a.attachment = new SimpleDateFormat("yyyyMM/dd/").format(new Date(dateline * 1000)) + "standin_" + a.aid + ext;
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
			if (img != null) {
				a.width = img.getWidth();
				a.height = img.getHeight();
			} else {
				a.isimage = false;
			}
		} catch (IOException e) {
			a.isimage = false;
		}
		attachments.put(a.aid, a);
		files.put(ATTACH_DIR + a.attachment, bytes);
		return a;
	}

	public List<Attachment> attachmentsOf(Post p) {
		List<Attachment> list = new ArrayList<Attachment>();
		for (Integer aid : p.aids) {
			list.add(attachments.get(aid));
		}
		return list;
	}

	// ------------------------------------------------------------------ follows

	public Follow follow(int uid, int followuid) {
		for (Follow f : follows) {
			if (f.uid == uid && f.followuid == followuid) {
				return f;
			}
		}
		return null;
	}

	public List<Follow> followingOf(int uid) {
		List<Follow> list = new ArrayList<Follow>();
		for (Follow f : follows) {
			if (f.uid == uid) {
				list.add(f);
			}
		}
		return list;
	}

	public List<Follow> followersOf(int uid) {
		List<Follow> list = new ArrayList<Follow>();
		for (Follow f : follows) {
			if (f.followuid == uid) {
				list.add(f);
			}
		}
		return list;
	}

	public Follow addFollow(int uid, int followuid) {
		Follow f = new Follow();
		f.uid = uid;
		f.followuid = followuid;
		f.dateline = now();
		follows.add(f);
		return f;
	}

	// ------------------------------------------------------------------ notices

	public List<Notice> noticesOf(int uid) {
		List<Notice> list = new ArrayList<Notice>();
		for (Notice n : notices) {
			if (n.uid == uid) {
				list.add(n);
			}
		}
		Collections.reverse(list);
		return list;
	}

	public int unreadNotices(int uid) {
		int c = 0;
		for (Notice n : notices) {
			if (n.uid == uid && n.isnew) {
				c++;
			}
		}
		return c;
	}

	private Notice addNotice(int uid, String type, int from, String note) {
		Notice n = new Notice();
		n.id = nextNotice++;
		n.uid = uid;
		n.type = type;
		n.fromId = from;
		n.fromIdtype = "follower".equals(type) ? "follow" : type;
		n.authorid = from;
		n.note = note;
		n.dateline = now();
		n.isnew = true;
		notices.add(n);
		return n;
	}

	private String space(int uid) {
		User u = users.get(uid);
		return "<a href=\"home.php?mod=space&uid=" + uid + "\">" + (u == null ? "" : u.username) + "</a>";
	}

	/** Someone replied: note holds ptid=… and pid=… for the client. */
	public Notice noticePost(int uid, int from, ForumThread t, Post p) {
		return addNotice(uid, "post", from, space(from) + " 回复了您的帖子 <a href=\"forum.php?mod=redirect&goto=findpost&ptid="
				+ t.tid + "&pid=" + p.pid + "\" target=\"_blank\">" + t.subject + "</a> &nbsp; <a href=\"forum.php?mod=redirect&goto=findpost&pid="
				+ p.pid + "&ptid=" + t.tid + "\" target=\"_blank\" class=\"lit\">查看</a>");
	}

	public Notice noticeLike(int uid, int from, ForumThread t) {
		return addNotice(uid, "like", from, space(from) + " 赞了您的帖子 <a href=\"forum.php?mod=viewthread&ptid=" + t.tid + "&tid="
				+ t.tid + "\" target=\"_blank\">" + t.subject + "</a>");
	}

	public Notice noticeFollower(int uid, int from) {
		return addNotice(uid, "follower", from, space(from) + " 收听了您 &nbsp; <a href=\"home.php?mod=space&uid=" + from
				+ "\" target=\"_blank\">查看</a>");
	}

	// ------------------------------------------------------------------ private messages

	public Pm addPm(int from, int to, String message, long dateline) {
		Pm p = new Pm();
		p.pmid = nextPm++;
		p.plid = plid(from, to);
		if (p.plid == 0) {
			p.plid = nextPlid++;
		}
		p.authorid = from;
		p.touid = to;
		p.message = message;
		p.dateline = dateline;
		p.isnew = true;
		pms.add(p);
		return p;
	}

	/** Conversation id of two users, 0 when they never wrote. */
	public int plid(int a, int b) {
		for (Pm p : pms) {
			if ((p.authorid == a && p.touid == b) || (p.authorid == b && p.touid == a)) {
				return p.plid;
			}
		}
		return 0;
	}

	/** Messages sent or received by uid, oldest first. */
	public List<Pm> pmsOf(int uid) {
		List<Pm> list = new ArrayList<Pm>();
		for (Pm p : pms) {
			if (p.authorid == uid || p.touid == uid) {
				list.add(p);
			}
		}
		return list;
	}

	/** The conversation of two users, oldest first. */
	public List<Pm> conversation(int a, int b) {
		List<Pm> list = new ArrayList<Pm>();
		for (Pm p : pms) {
			if ((p.authorid == a && p.touid == b) || (p.authorid == b && p.touid == a)) {
				list.add(p);
			}
		}
		return list;
	}

	/** Partner uids of uid's conversations, the newest conversation first. */
	public List<Integer> partners(int uid) {
		Set<Integer> set = new LinkedHashSet<Integer>();
		for (int i = pms.size() - 1; i >= 0; i--) {
			Pm p = pms.get(i);
			if (p.authorid == uid) {
				set.add(p.touid);
			} else if (p.touid == uid) {
				set.add(p.authorid);
			}
		}
		return new ArrayList<Integer>(set);
	}

	public int unreadPms(int uid) {
		int c = 0;
		for (Pm p : pms) {
			if (p.touid == uid && p.isnew) {
				c++;
			}
		}
		return c;
	}

	// ------------------------------------------------------------------ search

	public int addSearch(String kw) {
		int id = nextSearch++;
		searches.put(id, kw);
		return id;
	}

	// ------------------------------------------------------------------ helpers

	/** Server time in unix seconds (real time: not the app's clock). */
	public static long now() {
		return java.time.Instant.now().getEpochSecond();
	}

	private static final TimeZone TZ = TimeZone.getTimeZone("GMT+08:00");

	public static String date(long seconds, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TZ);
		return f.format(new Date(seconds * 1000));
	}

	public static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A plain JPEG of the given size and colour, with a lighter box in the middle. */
	public static byte[] image(int w, int h, String color) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		Color c = Color.decode(color);
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.setColor(c.brighter());
		g.fillRect(w / 4, h / 4, w / 2, h / 2);
		g.dispose();
		return jpeg(img);
	}

	public static byte[] jpeg(BufferedImage img) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", bos);
			return bos.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
