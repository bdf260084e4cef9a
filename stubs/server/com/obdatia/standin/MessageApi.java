/*
 * Serves the notice list, the private-message conversation list, a single conversation view and
 * sending a private message, all from the shared State. Each handler first sends a user who is not
 * logged in to the login reply, then reads the page number from the query and serves one page of
 * PERPAGE items from a State list. The results go out as a JSON list through ForumServer.reply.
 * Serving notices marks only the served ones read, while viewing a conversation marks every
 * message in it that was sent to the viewer read; State's unread counts are taken from these same
 * isnew flags.
 */
package com.obdatia.standin;

import static com.obdatia.standin.ForumServer.obj;
import static com.obdatia.standin.ThreadApi.intOr;
import static com.obdatia.standin.ThreadApi.str;

import com.obdatia.standin.ForumServer.Req;
import com.obdatia.standin.ForumServer.Res;
import com.obdatia.standin.State.Notice;
import com.obdatia.standin.State.Pm;
import com.obdatia.standin.State.User;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notices (mynotice), private message conversations (mypm, mypm&subop=view) and sending a private
 * message or a reply in a conversation (sendpm).
 */
public class MessageApi {

	static final int PERPAGE = 10;

	// ------------------------------------------------------------------ mynotice

	/** Notices of the session user, newest first; the ones served are marked read. */
	static Res mynotice(State s, Req r) {
		if (r.user == null) {
			return ForumServer.toLogin(s, r);
		}
		int page = Math.max(1, intOr(r.q("page"), 1));
		List<Notice> all = s.noticesOf(r.user.uid);
		JSONArray list = new JSONArray();
		for (int i = (page - 1) * PERPAGE; i < Math.min(all.size(), page * PERPAGE); i++) {
			Notice n = all.get(i);
			User from = s.user(n.fromId);
			list.put(obj("id", str(n.id), "uid", str(n.uid), "type", n.type, "new", n.isnew ? "1" : "0",
					"authorid", str(n.authorid), "author", from == null ? "" : from.username, "note", n.note,
					"dateline", str(n.dateline), "from_id", str(n.fromId), "fromid", str(n.fromId),
					"from_idtype", n.fromIdtype, "from_num", "1"));
			n.isnew = false;
		}
		return ForumServer.reply(s, r, null, null, obj("list", list, "count", all.size(), "page", page, "perpage", PERPAGE));
	}

	// ------------------------------------------------------------------ mypm, mypm&subop=view

	static Res mypm(State s, Req r) {
		if (r.user == null) {
			return ForumServer.toLogin(s, r);
		}
		if ("view".equals(r.q("subop"))) {
			return view(s, r);
		}
		int me = r.user.uid;
		int page = Math.max(1, intOr(r.q("page"), 1));
		List<Integer> partners = s.partners(me);
		JSONArray list = new JSONArray();
		for (int i = (page - 1) * PERPAGE; i < Math.min(partners.size(), page * PERPAGE); i++) {
			int other = partners.get(i);
			List<Pm> conv = s.conversation(me, other);
			Pm last = conv.get(conv.size() - 1);
			User from = s.user(last.authorid);
			User partner = s.user(other);
			int unread = 0;
			for (Pm p : conv) {
				if (p.touid == me && p.isnew) {
					unread++;
				}
			}
			list.put(obj("plid", str(last.plid), "pmid", str(last.plid), "isnew", unread > 0 ? "1" : "0",
					"pmnum", str(conv.size()), "dateline", str(last.dateline), "lastdateline", str(last.dateline),
					"msgfromid", str(last.authorid), "msgfrom", from == null ? "" : from.username,
					"msgtoid", str(other), "touid", str(other), "tousername", partner == null ? "" : partner.username,
					"lastauthorid", str(last.authorid), "lastauthor", from == null ? "" : from.username,
					"message", html(last.message), "lastsummary", last.message, "subject", last.message));
		}
		return ForumServer.reply(s, r, null, null, obj("list", list, "count", partners.size(), "page", page,
				"perpage", PERPAGE));
	}

	/**
	 * One conversation, oldest first, in pages of PERPAGE counted from the oldest message: page 0
	 * (or past the end) is the last page, the one with the newest messages, which may hold fewer
	 * than PERPAGE; V.page is the page served. Messages to me are marked read.
	 */
	static Res view(State s, Req r) {
		int me = r.user.uid;
		User other = s.user(intOr(r.q("touid"), 0));
		if (other == null) {
			return ForumServer.reply(s, r, "message_can_not_send_2", "收件人不存在", null);
		}
		List<Pm> conv = s.conversation(me, other.uid);
		int n = conv.size();
		int pages = Math.max(1, (n + PERPAGE - 1) / PERPAGE);
		int page = intOr(r.q("page"), 0);
		if (page <= 0 || page > pages) {
			page = pages;
		}
		int start = (page - 1) * PERPAGE;
		int end = Math.min(n, page * PERPAGE);
		JSONArray list = new JSONArray();
		for (int i = Math.max(0, start); i < end; i++) {
			Pm p = conv.get(i);
			User from = s.user(p.authorid);
			list.put(obj("pmid", str(p.pmid), "plid", str(p.plid), "msgfromid", str(p.authorid),
					"msgfrom", from == null ? "" : from.username, "authorid", str(p.authorid),
					"author", from == null ? "" : from.username, "msgtoid", str(p.touid), "touid", str(p.touid),
					"message", html(p.message), "dateline", str(p.dateline), "new", p.isnew ? "1" : "0"));
		}
		for (Pm p : conv) {
			if (p.touid == me) {
				p.isnew = false;
			}
		}
		int plid = s.plid(me, other.uid);
		JSONObject v = obj("list", list, "count", n, "page", page, "perpage", PERPAGE,
				"pmid", plid == 0 ? null : str(plid), "touid", str(other.uid), "tousername", other.username);
		return ForumServer.reply(s, r, null, null, v);
	}

	// ------------------------------------------------------------------ sendpm

	static Res sendpm(State s, Req r) {
		if (r.user == null) {
			return ForumServer.toLogin(s, r);
		}
		if (!r.user.formhash().equals(r.f("formhash"))) {
			return ThreadApi.submitInvalid(s, r);
		}
		String message = r.f("message") == null ? "" : r.f("message");
		if (message.trim().isEmpty()) {
			return ForumServer.reply(s, r, "message_can_not_send_1", "请输入消息内容", null);
		}
		User to = null;
		if (r.f("users[0]") != null) {
			to = s.userByName(r.f("users[0]").trim());
		} else if (r.f("touid") != null) {
			to = s.user(intOr(r.f("touid"), 0));
		}
		if (to == null) {
			return ForumServer.reply(s, r, "message_can_not_send_2", "收件人不存在", null);
		}
		if (to.uid == r.user.uid) {
			return ForumServer.reply(s, r, "message_can_not_send_to_self", "不能给自己发送消息", null);
		}
		Pm p = s.addPm(r.user.uid, to.uid, message, State.now());
		return ForumServer.reply(s, r, "do_success", "操作成功", obj("pmid", str(p.plid), "touid", str(to.uid)));
	}

	/** Message text as HTML: escaped, line breaks kept. */
	static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replaceAll("\r?\n", "<br />");
	}
}
