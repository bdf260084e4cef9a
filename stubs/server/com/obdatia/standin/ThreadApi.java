/*
 * Serves the forum's board, thread, posting, search and image endpoints from an in-memory State.
 * Each handler reads query or form fields (numbers go through intOr, which falls back to a default
 * when a value is missing or unparsable) and builds its JSON answer with ForumServer.reply. Thread
 * lists and search filter State's threads, sort them by lastpost newest first (or by dateline when
 * topicnew is asked to), break ties by the higher tid, and page or list them through forumVO.
 * viewthread adds one to the view count on every call for an existing thread. The posting handlers
 * check login and the user's formhash before they change State, and attachnew accepts only uploads
 * the poster owns that no post uses yet (pid 0). The image handlers serve bytes from State.files,
 * and thumb can centre-crop and scale an image and re-encode it as JPEG.
 */
package com.obdatia.standin;

import static com.obdatia.standin.ForumServer.obj;

import com.obdatia.standin.ForumServer.Part;
import com.obdatia.standin.ForumServer.Req;
import com.obdatia.standin.ForumServer.Res;
import com.obdatia.standin.State.Attachment;
import com.obdatia.standin.State.Board;
import com.obdatia.standin.State.ForumThread;
import com.obdatia.standin.State.Post;
import com.obdatia.standin.State.User;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Boards, thread lists, thread detail, replies, new threads, likes, image upload (plain-text
 * reply), thumbnails and files of forum.example, the plaza page and search.
 */
public class ThreadApi {

	static final int TPP = 10;

	// ------------------------------------------------------------------ getboard

	static Res getboard(State s, Req r) {
		JSONArray a = new JSONArray();
		for (Board b : s.boards) {
			a.put(obj("fid", b.fid, "gid", b.gid, "name", b.name, "typeid", b.typeid, "sortid", b.sortid, "icon", b.icon,
					"color", b.color, "default", b.def));
		}
		return ForumServer.reply(s, r, null, null, obj("board", a));
	}

	// ------------------------------------------------------------------ topicnew

	static Res topicnew(State s, Req r) {
		int page = intOr(r.q("page"), 1);
		// fid names the board group (a board's gid), zid the board itself (its fid)
		String gid = r.q("fid");
		String fid = r.q("zid");
		String order = r.q("order") == null ? "lastpost" : r.q("order");
		List<ForumThread> list = new ArrayList<ForumThread>();
		for (ForumThread t : s.threads.values()) {
			if (fid != null && !fid.isEmpty() && !"0".equals(fid) && !fid.equals(t.fid)) {
				continue;
			}
			Board b = s.board(t.fid);
			if (gid != null && !gid.isEmpty() && !"0".equals(gid) && (b == null || !gid.equals(b.gid))) {
				continue;
			}
			if ("myfollow".equals(order) && (r.user == null || s.follow(r.user.uid, t.authorid) == null)) {
				continue;
			}
			list.add(t);
		}
		final boolean byDateline = "dateline".equals(order);
		Collections.sort(list, new Comparator<ForumThread>() {
			@Override
			public int compare(ForumThread a, ForumThread b) {
				long x = byDateline ? a.dateline : a.lastpost;
				long y = byDateline ? b.dateline : b.lastpost;
				return x != y ? Long.compare(y, x) : Integer.compare(b.tid, a.tid);
			}
		});
		JSONArray threads = new JSONArray();
		for (int i = (page - 1) * TPP; i >= 0 && i < Math.min(list.size(), page * TPP); i++) {
			threads.put(forumVO(s, r, list.get(i)));
		}
		JSONObject v = obj("count", list.size(), "tpp", TPP, "page", page);
		if (page == 1) {
			v = put(v, "forum_recommend", blocks(s.recommends));
		}
		v = put(v, "forum_threadlist", threads);
		return ForumServer.reply(s, r, null, null, v);
	}

	/** A thread as a list item (ForumVO of topicnew and searchresult). */
	static JSONObject forumVO(State s, Req r, ForumThread t) {
		Board b = s.board(t.fid);
		User author = s.user(t.authorid);
		User last = s.user(t.lastposterid);
		Post first = s.firstPost(t.tid);
		JSONObject o = obj("tid", str(t.tid), "fid", t.fid, "subject", t.subject,
				"message", first == null ? "" : summary(first.message),
				"author", author == null ? "" : author.username, "authorid", str(t.authorid),
				"dateline", State.date(t.dateline, "yyyy-M-d"), "dbdateline", str(t.dateline),
				"lastpost", State.date(t.lastpost, "yyyy-M-d HH:mm"), "dblastpost", str(t.lastpost),
				"lastposter", last == null ? "" : last.username,
				"like", r.user != null && t.likes.containsKey(r.user.uid) ? "1" : "0", "readperm", "0",
				"recommend_add", t.likes.size(), "replies", str(s.replies(t)), "views", str(t.views),
				"thread_name", t.subject, "boardname", b == null ? "" : b.name, "boardcolor", b == null ? "" : b.color,
				"forumname", b == null ? "" : b.name);
		if (first != null) {
			JSONObject atts = attachments(s, first, true);
			if (atts.length() > 0) {
				put(o, "attachments", atts);
			}
		}
		return o;
	}

	// ------------------------------------------------------------------ indexad

	static Res indexad(State s, Req r) {
		return ForumServer.reply(s, r, null, null, obj("forum_recommend", blocks(s.indexAds)));
	}

	// ------------------------------------------------------------------ viewthread

	static Res viewthread(State s, Req r) {
		ForumThread t = s.threads.get(intOr(r.q("tid"), 0));
		if (t == null) {
			return ForumServer.reply(s, r, "thread_nonexistence", "抱歉，指定的主题不存在或已被删除或正在被审核", null);
		}
		int page = Math.max(1, intOr(r.q("page"), 1));
		int ppp = Math.max(1, intOr(r.q("ppp"), 10));
		t.views++;
		List<Post> posts = s.postsOf(t.tid);
		JSONArray list = new JSONArray();
		for (int i = (page - 1) * ppp; i < Math.min(posts.size(), page * ppp); i++) {
			list.put(post(s, posts.get(i), i + 1));
		}
		Post first = posts.isEmpty() ? null : posts.get(0);
		User author = s.user(t.authorid);
		boolean hasImage = first != null && !first.aids.isEmpty();
		JSONObject thread = obj("tid", str(t.tid), "fid", t.fid, "subject", t.subject,
				// the share text: the title in brackets, then the opening post's excerpt
				"summary", "【" + t.subject + "】" + (first == null ? "" : summary(first.message)),
				"author", author == null ? "" : author.username, "authorid", str(t.authorid),
				"replies", str(s.replies(t)), "recommend_add", str(t.likes.size()),
				"like", r.user != null && t.likes.containsKey(r.user.uid) ? "1" : "0",
				"attachment", hasImage ? "2" : "0", "price", "0", "views", str(t.views),
				"dateline", str(t.dateline), "lastpost", str(t.lastpost));
		Board b = s.board(t.fid);
		return ForumServer.reply(s, r, null, null, obj("fid", t.fid,
				"forum", obj("fid", t.fid, "name", b == null ? "" : b.name),
				"thread", thread, "postlist", list, "ppp", str(ppp), "page", str(page)));
	}

	static JSONObject post(State s, Post p, int number) {
		User u = s.user(p.authorid);
		String name = u == null ? "" : u.username;
		JSONArray imagelist = new JSONArray();
		for (Attachment a : s.attachmentsOf(p)) {
			if (a.isimage) {
				imagelist.put(str(a.aid));
			}
		}
		JSONObject o = obj("pid", str(p.pid), "tid", str(p.tid), "first", p.first ? "1" : "0",
				"author", name, "authorid", str(p.authorid), "username", name,
				"dateline", State.date(p.dateline, "yyyy-M-d HH:mm"), "dbdateline", str(p.dateline),
				"message", render(p.message), "anonymous", "0", "attachment", p.aids.isEmpty() ? "0" : "2",
				"status", "0", "number", str(number), "adminid", "0", "groupid", u == null ? "7" : u.groupid,
				"memberstatus", "0", "imagelist", imagelist);
		JSONObject atts = attachments(s, p, false);
		if (atts.length() > 0) {
			put(o, "attachments", atts);
		}
		return o;
	}

	static JSONObject attachments(State s, Post p, boolean imagesOnly) {
		JSONObject o = new JSONObject();
		for (Attachment a : s.attachmentsOf(p)) {
			if (imagesOnly && !a.isimage) {
				continue;
			}
			put(o, str(a.aid), obj("aid", str(a.aid), "tid", str(a.tid), "pid", str(a.pid), "uid", str(a.uid),
					"dateline", State.date(a.dateline, "yyyy-M-d HH:mm"), "filename", a.filename,
					"filesize", str(a.filesize), "attachment", a.attachment, "remote", "0", "description", "",
					"readperm", "0", "price", "0", "isimage", a.isimage ? "1" : "0",
					"width", a.isimage ? str(a.width) : "", "height", a.isimage ? str(a.height) : "",
					"thumb", "0", "picid", "0", "display_order", "0", "url", State.ATTACH_URL));
		}
		return o;
	}

	// ------------------------------------------------------------------ getpostfloor

	static Res getpostfloor(State s, Req r) {
		ForumThread t = s.threads.get(intOr(r.q("ptid"), 0));
		if (t == null) {
			return ForumServer.reply(s, r, "thread_nonexistence", "抱歉，指定的主题不存在或已被删除或正在被审核", null);
		}
		List<Post> posts = s.postsOf(t.tid);
		int floor = 1;
		for (int i = 0; i < posts.size(); i++) {
			if (String.valueOf(posts.get(i).pid).equals(r.q("pid"))) {
				floor = i / 10 + 1;
			}
		}
		return ForumServer.reply(s, r, null, null, obj("floor", str(floor), "tid", str(t.tid), "fid", t.fid));
	}

	// ------------------------------------------------------------------ sendreply

	static Res sendreply(State s, Req r) {
		if (r.user == null) {
			return ForumServer.reply(s, r, "replyperm_login_nopermission//1", "抱歉，您尚未登录，没有权限在该版块回帖", null);
		}
		if (!r.user.formhash().equals(r.q("formhash"))) {
			return submitInvalid(s, r);
		}
		ForumThread t = s.threads.get(intOr(r.q("tid"), 0));
		if (t == null) {
			return ForumServer.reply(s, r, "thread_nonexistence", "抱歉，指定的主题不存在或已被删除或正在被审核", null);
		}
		String message = r.f("message") == null ? "" : r.f("message");
		List<Integer> aids = attachnew(s, r);
		if (message.trim().isEmpty() && aids.isEmpty()) {
			return ForumServer.reply(s, r, "post_sm_isnull", "抱歉，您尚未输入标题或内容", null);
		}
		Post replied = null;
		if (r.f("reppid") != null) {
			replied = s.posts.get(intOr(r.f("reppid"), 0));
			if (replied != null && replied.tid != t.tid) {
				replied = null;
			}
		}
		if (replied != null && r.f("noticetrimstr") != null) {
			message = r.f("noticetrimstr") + "\n" + message;
		}
		Post p = s.addPost(t, r.user.uid, State.now(), message, aids);
		if (t.authorid != r.user.uid) {
			s.noticePost(t.authorid, r.user.uid, t, p);
		}
		if (replied != null && replied.authorid != r.user.uid && replied.authorid != t.authorid) {
			s.noticePost(replied.authorid, r.user.uid, t, p);
		}
		int floor = (s.postsOf(t.tid).size() - 1) / 10 + 1;
		return ForumServer.reply(s, r, "post_reply_succeed", "非常感谢，回复发布成功，现在将转入主题页",
				obj("tid", str(t.tid), "pid", str(p.pid), "fid", t.fid, "floor", floor));
	}

	// ------------------------------------------------------------------ newthread

	static Res newthread(State s, Req r) {
		if (r.user == null) {
			return ForumServer.reply(s, r, "replyperm_login_nopermission//1", "抱歉，您尚未登录，没有权限在该版块发帖", null);
		}
		if (!r.user.formhash().equals(r.f("formhash"))) {
			return submitInvalid(s, r);
		}
		Board b = r.f("fid") == null ? null : s.board(r.f("fid"));
		if (b == null) {
			return ForumServer.reply(s, r, "forum_nonexistence", "抱歉，指定的版块不存在", null);
		}
		String subject = r.f("subject") == null ? "" : r.f("subject").trim();
		String message = r.f("message") == null ? "" : r.f("message");
		List<Integer> aids = attachnew(s, r);
		if (subject.isEmpty() || (message.trim().isEmpty() && aids.isEmpty())) {
			return ForumServer.reply(s, r, "post_sm_isnull", "抱歉，您尚未输入标题或内容", null);
		}
		ForumThread t = s.addThread(b.fid, r.f("typeid"), r.f("sortid"), subject, r.user.uid);
		Post p = s.addPost(t, r.user.uid, State.now(), message, aids);
		return ForumServer.reply(s, r, "post_newthread_succeed", "非常感谢，您的帖子已经发布，现在将转入主题页",
				obj("tid", str(t.tid), "pid", str(p.pid), "fid", t.fid));
	}

	/** The uploaded images named by attachnew[AID][description] that the poster owns and has not used. */
	static List<Integer> attachnew(State s, Req r) {
		List<Integer> aids = new ArrayList<Integer>();
		Pattern pat = Pattern.compile("^attachnew\\[(\\d+)\\]");
		for (String k : r.form.keySet()) {
			Matcher m = pat.matcher(k);
			if (m.find()) {
				int aid = Integer.parseInt(m.group(1));
				Attachment a = s.attachments.get(aid);
				if (a != null && a.uid == r.user.uid && a.pid == 0 && !aids.contains(aid)) {
					aids.add(aid);
				}
			}
		}
		return aids;
	}

	static Res submitInvalid(State s, Req r) {
		return ForumServer.reply(s, r, "submit_invalid", "抱歉，您的请求来路不正确或表单验证串不符，无法提交", null);
	}

	// ------------------------------------------------------------------ like

	static Res like(State s, Req r) {
		if (r.user == null) {
			return ForumServer.toLogin(s, r);
		}
		ForumThread t = s.threads.get(intOr(r.q("tid"), 0));
		if (t == null) {
			return ForumServer.reply(s, r, "thread_nonexistence", "抱歉，指定的主题不存在或已被删除或正在被审核", null);
		}
		if (t.likes.containsKey(r.user.uid)) {
			return ForumServer.reply(s, r, "recommend_duplicate", "您已评价过本主题", null);
		}
		t.likes.put(r.user.uid, State.now());
		if (t.authorid != r.user.uid) {
			s.noticeLike(t.authorid, r.user.uid, t);
		}
		return ForumServer.reply(s, r, "recommend_succed", "您的评价已生效", obj("recommend_add", str(t.likes.size())));
	}

	// ------------------------------------------------------------------ forumupload (plain text)

	static Res upload(State s, Req r) {
		User u = s.user(intOr(r.f("uid"), 0));
		if (u == null || !u.hash().equals(r.f("hash"))) {
			return ForumServer.text("DISCUZUPLOAD|2|0|0|0");
		}
		Part file = r.files.get("Filedata");
		if (file == null && !r.files.isEmpty()) {
			file = r.files.values().iterator().next();
		}
		if (file == null || file.data.length == 0) {
			return ForumServer.text("DISCUZUPLOAD|1|0|0|0");
		}
		Attachment a = s.addAttachment(u.uid, file.data, file.filename, State.now());
		if (!a.isimage) {
			s.attachments.remove(a.aid);
			s.files.remove(State.ATTACH_DIR + a.attachment);
			return ForumServer.text("DISCUZUPLOAD|3|0|0|0");
		}
		return ForumServer.text("DISCUZUPLOAD|0|" + a.aid + "|1|0");
	}

	// ------------------------------------------------------------------ images of forum.example

	/** /thumb/thumb.php?zc=1&q=80&w=W&h=H&src=URL: src is everything after "src=". */
	static Res thumb(State s, Req r) throws Exception {
		String raw = r.rawQuery == null ? "" : r.rawQuery;
		int i = raw.indexOf("src=");
		if (i < 0) {
			return ForumServer.notFound();
		}
		byte[] data = fileOf(s, raw.substring(i + 4));
		if (data == null) {
			return ForumServer.notFound();
		}
		BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
		if (src == null) {
			return ForumServer.notFound();
		}
		int w = Math.min(2048, Math.max(0, intOr(r.q("w"), 0)));
		int h = Math.min(2048, Math.max(0, intOr(r.q("h"), 0)));
		if (w == 0 && h == 0) {
			return ForumServer.bytes("image/jpeg", data);
		}
		if (w == 0) {
			w = Math.max(1, src.getWidth() * h / src.getHeight());
		}
		if (h == 0) {
			h = Math.max(1, src.getHeight() * w / src.getWidth());
		}
		int sx = 0, sy = 0, sw = src.getWidth(), sh = src.getHeight();
		if ("1".equals(r.q("zc"))) {
			// crop the middle to the asked aspect, then scale
			if ((long) sw * h > (long) sh * w) {
				int nw = (int) ((long) sh * w / h);
				sx = (sw - nw) / 2;
				sw = Math.max(1, nw);
			} else {
				int nh = (int) ((long) sw * h / w);
				sy = (sh - nh) / 2;
				sh = Math.max(1, nh);
			}
		}
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, w, h, sx, sy, sx + sw, sy + sh, null);
		g.dispose();
		return ForumServer.bytes("image/jpeg", State.jpeg(out));
	}

	/** Bytes of an absolute forum.example URL, or null. */
	static byte[] fileOf(State s, String url) {
		String u = ForumServer.decode(url);
		int q = u.indexOf('?');
		if (q >= 0) {
			u = u.substring(0, q);
		}
		if (!u.startsWith(State.FORUM_ORIGIN + "/")) {
			return null;
		}
		return s.files.get(u.substring(State.FORUM_ORIGIN.length()).replaceAll("/{2,}", "/"));
	}

	static Res file(State s, String path) {
		byte[] data = s.files.get(path);
		if (data == null) {
			return ForumServer.notFound();
		}
		return ForumServer.bytes(path.endsWith(".png") ? "image/png" : "image/jpeg", data);
	}

	// ------------------------------------------------------------------ plaza

	static Res plaza(State s, Req r) {
		return ForumServer.reply(s, r, null, null, obj("plaza_ad", blocks(s.plazaAds),
				"plaza_keywords", blocks(s.plazaKeywords), "plaza_keywords_pic", blocks(s.plazaKeywordsPic)));
	}

	// ------------------------------------------------------------------ search, searchresult

	static Res search(State s, Req r) {
		String kw = r.q("srchtxt") == null ? "" : r.q("srchtxt").trim();
		int id = s.addSearch(kw);
		return ForumServer.reply(s, r, null, null, obj("searchid", str(id), "orderby", "lastpost", "ascdesc", "desc",
				"kw", kw));
	}

	static Res searchresult(State s, Req r) {
		String kw = s.searches.get(intOr(r.q("searchid"), 0));
		if (kw == null) {
			kw = r.q("kw") == null ? "" : r.q("kw");
		}
		String k = kw.toLowerCase();
		List<ForumThread> list = new ArrayList<ForumThread>();
		if (!k.isEmpty()) {
			for (ForumThread t : s.threads.values()) {
				boolean hit = t.subject.toLowerCase().contains(k);
				for (Post p : s.postsOf(t.tid)) {
					hit = hit || p.message.toLowerCase().contains(k);
				}
				if (hit) {
					list.add(t);
				}
			}
		}
		Collections.sort(list, new Comparator<ForumThread>() {
			@Override
			public int compare(ForumThread a, ForumThread b) {
				return a.lastpost != b.lastpost ? Long.compare(b.lastpost, a.lastpost) : Integer.compare(b.tid, a.tid);
			}
		});
		JSONArray a = new JSONArray();
		for (ForumThread t : list) {
			a.put(forumVO(s, r, t));
		}
		return ForumServer.reply(s, r, null, null, obj("searchid", r.q("searchid"), "kw", kw, "count", list.size(),
				"postlist", a));
	}

	// ------------------------------------------------------------------ message text

	/** Post source to the HTML the app gets: quotes, attachments, alignment, links, line breaks. */
	static String render(String src) {
		String h = src.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		h = h.replaceAll("(?s)\\[quote\\](.*?)\\[/quote\\]", "<div class=\"quote\"><blockquote>$1</blockquote></div>");
		h = h.replaceAll("\\[attachimg\\](\\d+)\\[/attachimg\\]", "[attach]$1[/attach]");
		h = h.replaceAll("(?s)\\[align=(\\w+)\\](.*?)\\[/align\\]", "<div align=\"$1\">$2</div>");
		h = h.replaceAll("(?s)\\[url=([^\\]]+)\\](.*?)\\[/url\\]", "<a href=\"$1\" target=\"_blank\">$2</a>");
		h = h.replaceAll("(?s)\\[url\\](.*?)\\[/url\\]", "<a href=\"$1\" target=\"_blank\">$1</a>");
		h = h.replaceAll("(?s)\\[b\\](.*?)\\[/b\\]", "<strong>$1</strong>");
		h = h.replaceAll("\r?\n", "<br />\r\n");
		return h;
	}

	/** Plain text excerpt of a post source. */
	static String summary(String src) {
		String t = src.replaceAll("(?s)\\[quote\\].*?\\[/quote\\]", "")
				.replaceAll("\\[(attach|attachimg)\\]\\d+\\[/(attach|attachimg)\\]", "")
				.replaceAll("\\[/?[a-z]+(=[^\\]]*)?\\]", "").replaceAll("\\s+", " ").trim();
		return t.length() > 80 ? t.substring(0, 80) + " ..." : t;
	}

	// ------------------------------------------------------------------ helpers

	static JSONArray blocks(List<Map<String, String>> list) {
		JSONArray a = new JSONArray();
		for (Map<String, String> m : list) {
			JSONObject o = new JSONObject();
			for (Map.Entry<String, String> e : m.entrySet()) {
				put(o, e.getKey(), e.getValue());
			}
			a.put(o);
		}
		return a;
	}

	static JSONObject put(JSONObject o, String k, Object v) {
		try {
			o.put(k, v);
			return o;
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static String str(long n) {
		return String.valueOf(n);
	}

	static int intOr(String s, int def) {
		try {
			return s == null ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
