/*
 * Part of the stand-in clinic backend (see StubServer): the second half of the route table -
 * schedules and call orders, the doctors' feed, articles and video courses, invitations, projects,
 * mass messages and the small rest.
 */
package stubserver;

import static stubserver.Api.arr;
import static stubserver.Api.bool;
import static stubserver.Api.contains;
import static stubserver.Api.empty;
import static stubserver.Api.has;
import static stubserver.Api.n;
import static stubserver.Api.newest;
import static stubserver.Api.obj;
import static stubserver.Api.oldest;
import static stubserver.Api.out;
import static stubserver.Api.page;
import static stubserver.Api.put;
import static stubserver.Api.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stubserver.Api.Call;
import stubserver.Api.Fail;
import stubserver.StubServer.Reply;

/**
 * Dispatches each request, keyed by method and route pattern, to a case that reads or changes rows
 * in the shared Store and returns JSON, or Api.NONE when no case matches. Cases that touch a
 * doctor's own rows check ownership through api.mine or api.need, and bad input throws Fail with a
 * code and message. Helpers build the reply views and add derived fields such as booked counts,
 * patient details, like and comment counts and follow flags. Course audio is uploaded in steps:
 * init_audio opens a buffer in the audio map, upload_audio adds numbered pieces, and
 * complete_audio joins them in block order into one saved file.
 */
final class Feed {

	private final Api api;
	private final Store s;
	/** Audio pieces per sheet between init_audio and complete_audio. */
	private final Map<Long, TreeMap<Integer, byte[]>> audio = new HashMap<Long, TreeMap<Integer, byte[]>>();

	Feed(Api api) {
		this.api = api;
		this.s = api.s;
	}

	Object route(String key, Call c) {
		JsonObject me = c.me;
		long my = c.meId();
		switch (key) {
		// ---- I. clinic slots and bookings ----
		case "GET time_slots": {
			List<JsonObject> rows = oldest(s.where("time_slots", "doctor_id", my), "starttime");
			return slots(c.q("page") == null ? rows : page(rows, c.qi("page", 1), 10), "time_slots");
		}
		case "POST time_slots": {
			JsonObject in = c.bo("time_slot");
			long start = n(in, "starttime"), end = n(in, "endtime");
			if (start <= 0 || end <= start)
				throw new Fail(1001, "请选择正确的门诊时间");
			JsonObject row = obj("doctor_id", my, "starttime", start, "endtime", end, "date", Store.date(start), "slot",
					Integer.parseInt(Store.time(start, "H")) < 12 ? "morning" : "afternoon", "slot_type", empty(str(in, "slot_type")) ? "normal"
							: str(in, "slot_type"), "price", str(in, "price"), "capacity", n(in, "capacity"));
			return slot(s.insert("time_slots", row), "time_slots");
		}
		case "DELETE time_slots/{}": {
			JsonObject row = api.mine("time_slots", c.id(0), me);
			for (JsonObject b : s.where("bookings", "time_slot_id", c.id(0)))
				if ("applied".equals(str(b, "order_state")) || "confirmed".equals(str(b, "order_state")))
					throw new Fail(1006, "该时段已有预约，不能删除");
			s.remove("time_slots", n(row, "id"));
			return obj();
		}
		case "GET time_slots/{}/bookings": {
			api.mine("time_slots", c.id(0), me);
			JsonArray rows = new JsonArray();
			for (JsonObject b : s.where("bookings", "time_slot_id", c.id(0)))
				rows.add(withPatient(b, "order_state"));
			return rows;
		}
		case "POST time_slots/{}/bookings/{}": {
			api.mine("time_slots", c.id(0), me);
			JsonObject b = api.need("bookings", c.id(1));
			String action = c.b("action");
			if (!"confirm".equals(action) && !"reject".equals(action))
				throw new Fail(1001, "未知操作");
			put(b, "order_state", "confirm".equals(action) ? "confirmed" : "rejected");
			return out(b);
		}
		// ---- I. phone slots and call orders ----
		case "GET call_time_slots": {
			List<JsonObject> rows = oldest(s.where("call_time_slots", "doctor_id", my), "date");
			return slots(c.q("page") == null ? rows : page(rows, c.qi("page", 1), 10), "call_time_slots");
		}
		case "POST call_time_slots": {
			JsonObject in = c.bo("call_time_slot");
			if (empty(str(in, "date")) || empty(str(in, "starttime")) || empty(str(in, "endtime")))
				throw new Fail(1001, "请选择日期和时间");
			return slot(s.insert("call_time_slots", obj("doctor_id", my, "date", str(in, "date"), "starttime", str(in, "starttime"), "endtime",
					str(in, "endtime"), "capacity", n(in, "capacity"))), "call_time_slots");
		}
		case "GET call_time_slots/waiting_call_orders": {
			int count = 0;
			for (JsonObject o : s.where("call_orders", "doctor_id", my))
				count += "idle".equals(str(o, "workflow_state")) || "confirmed".equals(str(o, "workflow_state")) ? 1 : 0;
			return obj("count", count);
		}
		case "GET call_time_slots/{}/call_bookings": {
			api.mine("call_time_slots", c.id(0), me);
			List<JsonObject> rows = page(s.where("call_orders", "call_time_slot_id", c.id(0)), c.qi("page", 1), 10);
			JsonArray out = new JsonArray();
			for (JsonObject o : rows) {
				JsonObject p = s.get("patients", n(o, "patient_id"));
				out.add(obj("id", n(o, "id"), "name", str(p, "name"), "avatar_url", str(p, "avatar_url"), "gender", str(p, "gender"), "age",
						n(p, "age"), "call_order_status", done(o) ? "archieved" : "confirmed"));
			}
			return out;
		}
		case "POST call_time_slots/{}/call_bookings/{}/call":
		case "POST call_orders/{}/call":
			return call(order(c, key.startsWith("POST call_orders") ? c.id(0) : c.id(1)));
		case "POST call_time_slots/{}/call_bookings/{}":
		case "POST call_orders/{}/complete":
			return complete(order(c, key.startsWith("POST call_orders") ? c.id(0) : c.id(1)));
		case "GET call_time_slots/{}/call_orders": {
			api.mine("call_time_slots", c.id(0), me);
			JsonArray rows = new JsonArray();
			for (JsonObject o : s.where("call_orders", "call_time_slot_id", c.id(0)))
				rows.add(withPatient(o, "workflow_state"));
			return rows;
		}
		case "GET call_orders": {
			JsonArray rows = new JsonArray();
			for (JsonObject o : s.where("call_orders", "doctor_id", my))
				rows.add(withPatient(o, "workflow_state"));
			return rows;
		}
		case "GET call_orders/{}":
			return withPatient(order(c, c.id(0)), "workflow_state");
		case "GET hospitals": {
			List<JsonObject> rows = new ArrayList<JsonObject>();
			String city = c.q("city_name");
			for (JsonObject h : s.table("hospitals"))
				if (empty(city) || has(str(h, "city_name"), city) || has(city, str(h, "city_name")))
					rows.add(h);
			return api.views("out", page(rows, c.qi("page", 1), 10));
		}

		// ---- J. tweets ----
		case "GET tweets": {
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonObject t : s.table("tweets"))
				if ((c.q("cat_id") == null || c.q("cat_id").equals(str(t, "cat_id")))
						&& (c.q("doctor_id") == null || c.q("doctor_id").equals(str(t, "author_id")))
						&& (!"following".equals(c.q("circle")) || follows(my, n(t, "author_id"))))
					rows.add(t);
			return tweets(page(newest(rows, "timestamp"), c.qi("page", 1), c.qi("limit", 10)), me);
		}
		case "POST tweets": {
			// a plain post (multipart: content and any number of images)
			JsonArray images = new JsonArray();
			for (Multipart.Part p : c.r.parts.values())
				if ("images".equals(p.name) && p.data.length > 0) {
					String url = s.url(s.saveFile(p.data, p.type, p.filename));
					images.add(obj("originurl", url, "thumburl", url));
				}
			String content = c.r.parts.containsKey("content") ? c.r.parts.get("content").text().trim() : "";
			if (empty(content) && images.size() == 0)
				throw new Fail(1001, "请输入动态内容");
			return tweet(s.insert("tweets", obj("author_id", my, "cat_id", 1, "content", content, "images", images, "share_count", 0,
					"timestamp", Store.now(), "original_anamnese", false)), me);
		}
		case "GET tweets/myself":
			return tweets(page(newest(s.where("tweets", "author_id", my), "timestamp"), c.qi("page", 1), c.qi("limit", 10)), me);
		case "GET tweets/{}/detail":
			return tweet(tweetRow(c.id(0)), me);
		case "DELETE tweets/{}": {
			JsonObject t = tweetRow(c.id(0));
			if (n(t, "author_id") != my)
				throw new Fail(1007, "只能删除自己的动态");
			s.remove("tweets", c.id(0));
			s.table("tweet_comments").removeAll(s.where("tweet_comments", "tweet_id", c.id(0)));
			return obj();
		}
		case "POST tweets/{}/toggle_like": {
			JsonObject t = tweetRow(c.id(0));
			JsonArray likes = arr(t, "_likes");
			JsonPrimitive mine = new JsonPrimitive(my);
			if (contains(likes, String.valueOf(my)))
				likes.remove(mine);
			else {
				likes.add(mine);
				notify(n(t, "author_id"), me, "like", t, null);
			}
			return tweet(t, me);
		}
		case "POST tweets/{}/comment": {
			JsonObject t = tweetRow(c.id(0));
			if (empty(c.b("comment")))
				throw new Fail(1001, "请输入评论内容");
			long replyTo = n(c.body, "reply_to_id");
			JsonObject row = s.insert("tweet_comments", obj("tweet_id", c.id(0), "doctor_id", my, "comment", c.b("comment"), "reply_to_id",
					replyTo, "timestamp", Store.now()));
			notify(n(t, "author_id"), me, "comment", t, c.b("comment"));
			if (replyTo > 0 && replyTo != n(t, "author_id"))
				notify(replyTo, me, "comment", t, c.b("comment"));
			return comment(row);
		}
		case "GET tweets/{}/comments": {
			tweetRow(c.id(0));
			JsonArray rows = new JsonArray();
			for (JsonObject row : page(newest(s.where("tweet_comments", "tweet_id", c.id(0)), "id"), c.qi("page", 1), 10))
				rows.add(comment(row));
			return rows;
		}
		case "GET tweets/{}/likes_and_comments": {
			JsonObject t = tweetRow(c.id(0));
			JsonArray likes = new JsonArray();
			JsonArray ids = arr(t, "_likes");
			for (int i = ids.size() - 1; i >= 0; i--) {
				JsonObject d = s.get("doctors", ids.get(i).getAsLong());
				if (d != null)
					likes.add(obj("id", n(d, "id"), "thumburl", str(d, "avatar_url")));
			}
			return obj("likes", likes, "likes_count", ids.size(), "comments_count", s.where("tweet_comments", "tweet_id", c.id(0)).size(), "liked",
					contains(ids, String.valueOf(my)));
		}
		case "DELETE tweets/comments/{}": {
			JsonObject row = api.need("tweet_comments", c.id(0));
			JsonObject t = s.get("tweets", n(row, "tweet_id"));
			if (n(row, "doctor_id") != my && (t == null || n(t, "author_id") != my))
				throw new Fail(1007, "只能删除自己的评论");
			s.remove("tweet_comments", c.id(0));
			return obj();
		}
		case "POST tweets/create_sub_tweet":
		case "POST tweets/sub_tweets/{}/modify": {
			// one section of an original case (multipart: sub_type, content, images)
			Multipart.Part text = c.r.parts.get("content"), type = c.r.parts.get("sub_type");
			String content = text == null ? c.b("content") : text.text().trim();
			if (empty(content))
				throw new Fail(1001, "请输入内容");
			JsonObject sub = key.endsWith("modify") ? api.mine("sub_tweets", c.id(0), me) : s.insert("sub_tweets", obj("doctor_id", my));
			put(sub, "sub_type", type == null ? n(c.body, "sub_type") : Long.parseLong(type.text().trim()));
			put(sub, "content", content);
			JsonArray images = new JsonArray();
			if (c.r.parts.containsKey("images")) {
				String url = upload(c, "images");
				images.add(obj("originurl", url, "thumburl", url));
			}
			sub.add("images", images);
			return out(sub);
		}
		case "POST tweets/create_original_anamnese_tweet": {
			JsonArray subs = new JsonArray();
			for (JsonElement e : c.ba("sub_tweets")) {
				JsonObject sub = s.get("sub_tweets", e.getAsLong());
				if (sub != null)
					subs.add(out(sub));
			}
			if (empty(c.b("content")) && subs.size() == 0)
				throw new Fail(1001, "请填写病例内容");
			return tweet(s.insert("tweets", obj("author_id", my, "cat_id", 2, "content", c.b("content"), "original_anamnese", true, "sub_tweets",
					subs, "images", new JsonArray(), "share_count", 0, "timestamp", Store.now())), me);
		}
		case "POST tweets/create_external_link_tweet":
			if (empty(c.b("link_url")))
				throw new Fail(1001, "请输入链接");
			return tweet(s.insert("tweets", obj("author_id", my, "cat_id", 2, "content", c.b("content"), "link_title", c.b("link_title"),
					"link_url", c.b("link_url"), "original_anamnese", false, "images", new JsonArray(), "share_count", 0, "timestamp",
					Store.now())), me);
		case "POST tweets/url/parsed": {
			String url = c.b("link_url");
			if (empty(url))
				throw new Fail(1001, "请输入链接");
			String path = url.replaceFirst("^[a-z]+://[^/]+", "");
			if (path.matches("/articles/\\d+") && s.get("articles", Long.parseLong(path.substring(10))) != null) {
				JsonObject a = s.get("articles", Long.parseLong(path.substring(10)));
				return obj("link_title", str(a, "title"), "content", str(a, "content") == null ? "" : str(a, "content"));
			}
			try {
				String host = new URI(url.trim()).getHost();
				return obj("link_title", host == null ? url : host, "content", url);
			} catch (Exception e) {
				throw new Fail(1001, "链接格式不正确");
			}
		}
		case "GET tweets/notifications": {
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonObject m : s.where("notifications", "doctor_id", my))
				if (!"new".equals(c.q("scope")) || n(m, "read_at") == 0)
					rows.add(m);
			JsonArray out = new JsonArray();
			for (JsonObject m : page(newest(rows, "id"), c.qi("page", 1), c.qi("limit", 10))) {
				JsonObject v = out(m);
				JsonObject t = s.get("tweets", n(m, "target_id"));
				put(v, "deleted", "Tweet".equals(str(m, "target_type")) && t == null);
				if (t != null) {
					JsonObject tv = tweet(t, me);
					v.add("share_opts", tv.get("share_opts"));
					put(v, "original_anamnese", bool(t, "original_anamnese"));
					JsonArray images = arr(t, "images");
					put(v, "image", images.size() > 0 ? str(images.get(0).getAsJsonObject(), "thumburl") : "");
				}
				if (n(m, "read_at") == 0)
					put(m, "read_at", Store.now());
				out.add(v);
			}
			return out;
		}
		case "GET tweets/doctors/following":
		case "GET tweets/doctors/followers": {
			boolean following = key.endsWith("following");
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonObject f : newest(s.where("follows", following ? "follower_id" : "followee_id", my), "id")) {
				JsonObject d = s.get("doctors", n(f, following ? "followee_id" : "follower_id"));
				if (d != null)
					rows.add(d);
			}
			JsonArray out = new JsonArray();
			for (JsonObject d : page(rows, c.qi("page", 1), 10))
				out.add(person(d, my));
			return out;
		}
		case "GET tweets/doctors/{}":
			return person(api.need("doctors", c.id(0)), my);
		case "POST tweets/doctors/{}/toggle_follow": {
			api.need("doctors", c.id(0));
			if (c.id(0) == my)
				throw new Fail(1001, "不能关注自己");
			JsonObject f = follow(my, c.id(0));
			if (f != null)
				s.table("follows").remove(f);
			else {
				s.insert("follows", obj("follower_id", my, "followee_id", c.id(0), "created_at", Store.now()));
				notify(c.id(0), me, "follow", null, null);
			}
			return obj("following", f == null, "followed", follows(c.id(0), my));
		}

		// ---- K. articles ----
		case "GET communities":
		case "GET communities/can_recommand_list": {
			boolean onlyMine = "my".equals(c.q("scope"));
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonObject a : s.table("articles"))
				if (!"draft".equals(str(a, "workflow_state")) && (!onlyMine || n(a, "doctor_id") == my))
					rows.add(article(a));
			for (JsonObject k : s.table("courses"))
				if (onlyMine ? n(k, "doctor_id") == my : "published".equals(state(k)))
					rows.add(courseArticle(k));
			return Api.toArray(page(newest(rows, "created_at"), c.qi("page", 1), c.qi("limit", 10)));
		}
		case "GET communities/actions_list":
			return obj("actions", s.config.get("actions"));
		case "POST communities": {
			if (empty(c.b("title")))
				throw new Fail(1001, "请输入标题");
			if (empty(c.b("url")) && empty(c.b("content")))
				throw new Fail(1001, "请输入文章内容或链接");
			JsonObject a = obj("doctor_id", my, "title", c.b("title"), "type", "writing", "visibility", str(c.body, "visibility"), "workflow_state",
					"published", "created_at", Store.now(), "default_cover", s.base + "/img/article.png");
			for (String k : new String[] { "url", "content" })
				if (c.b(k) != null)
					put(a, k, c.b(k));
			return article(s.insert("articles", a));
		}
		case "POST communities/{}": {
			JsonObject a = api.mine("articles", c.id(0), me);
			for (String k : new String[] { "title", "visibility", "content" })
				if (c.b(k) != null)
					put(a, k, c.b(k));
			if ("draft".equals(str(a, "workflow_state")))
				put(a, "workflow_state", "published");
			return article(a);
		}
		case "DELETE communities/{}":
			s.remove("articles", n(api.mine("articles", c.id(0), me), "id"));
			return obj();
		case "POST communities/cover": {
			String url = upload(c, "cover");
			JsonObject a = s.insert("articles", obj("doctor_id", my, "title", "", "type", "writing", "workflow_state", "draft", "created_at",
					Store.now(), "cover_thumb", url, "default_cover", url));
			return obj("id", n(a, "id"), "thumb_url", url);
		}
		case "POST communities/{}/cover": {
			JsonObject a = api.mine("articles", c.id(0), me);
			put(a, "cover_thumb", upload(c, "cover"));
			return obj("thumb_url", str(a, "cover_thumb"));
		}

		// ---- K. video courses ----
		case "GET document_templates": {
			JsonArray rows = new JsonArray();
			for (JsonObject t : s.table("templates"))
				if (String.valueOf(c.q("project_id")).equals(String.valueOf(str(t, "project_id"))))
					rows.add(out(t));
			return rows;
		}
		case "GET courses/visibilities":
			return s.config.get("visibilities");
		case "POST courses": {
			JsonObject t = api.need("templates", n(c.body, "template_id"));
			if (empty(c.b("name")))
				throw new Fail(1001, "请输入课程名称");
			JsonObject k = s.insert("courses", obj("doctor_id", my, "template_id", n(t, "id"), "project_id", t.get("project_id"), "name",
					c.b("name"), "description", c.b("description"), "visibility", c.b("visibility"), "cover", str(t, "cover"), "workflow_state",
					"editing", "created_at", Store.now()));
			for (JsonElement e : arr(t, "sheets")) {
				JsonObject sheet = e.getAsJsonObject().deepCopy();
				sheet.remove("id");
				put(sheet, "course_id", n(k, "id"));
				put(sheet, "audio", "");
				put(sheet, "audio_uploaded_completed_at", 0);
				put(sheet, "audio_time_lasts", 0);
				put(sheet, "workflow_state", "init");
				s.insert("sheets", sheet);
			}
			return course(k);
		}
		case "GET courses/{}":
			return course(api.need("courses", c.id(0)));
		case "POST courses/{}": {
			JsonObject k = api.mine("courses", c.id(0), me);
			for (String f : new String[] { "name", "visibility", "description" })
				if (c.b(f) != null)
					put(k, f, c.b(f));
			return course(k);
		}
		case "DELETE courses/{}":
			s.remove("courses", n(api.mine("courses", c.id(0), me), "id"));
			s.table("sheets").removeAll(s.where("sheets", "course_id", c.id(0)));
			return obj();
		case "POST courses/{}/state": {
			JsonObject k = api.mine("courses", c.id(0), me);
			String state = state(k);
			if ("publish".equals(c.b("state"))) {
				if (!"ready".equals(state) && !"unpublish".equals(state) && !"published".equals(state))
					throw new Fail(1008, "视频还没有合成完成");
				put(k, "workflow_state", "published");
			} else if ("unpublish".equals(c.b("state"))) {
				put(k, "workflow_state", "unpublish");
			} else
				throw new Fail(1001, "未知操作");
			return course(k);
		}
		case "POST courses/{}/videos": {
			JsonObject k = api.mine("courses", c.id(0), me);
			for (JsonObject sheet : s.where("sheets", "course_id", c.id(0)))
				if (n(sheet, "audio_uploaded_completed_at") == 0)
					throw new Fail(1008, "第" + n(sheet, "page") + "页还没有录音");
			String state = state(k);
			put(k, "workflow_state", "published".equals(state) ? "re_making" : "unpublish".equals(state) ? "unpublish_making" : "making");
			put(k, "_ready_at", Store.now() + 3);
			return course(k);
		}
		case "POST courses/{}/init_audio": {
			JsonObject sheet = sheet(c);
			audio.put(n(sheet, "id"), new TreeMap<Integer, byte[]>());
			put(sheet, "_block_count", n(c.body, "audio_block_count"));
			put(sheet, "_audio_type", c.b("audio_content_type") == null ? "audio/amr" : c.b("audio_content_type"));
			put(sheet, "workflow_state", "uploading");
			return obj();
		}
		case "POST courses/{}/upload_audio": {
			JsonObject sheet = sheet(c);
			TreeMap<Integer, byte[]> pieces = audio.get(n(sheet, "id"));
			if (pieces == null)
				throw new Fail(1001, "请先开始上传");
			pieces.put(Integer.parseInt(c.part("block_id").text().trim()), c.part("block_file").data);
			return Reply.json(201, Api.envelope(0, "ok", obj()));
		}
		case "POST courses/{}/complete_audio": {
			JsonObject sheet = sheet(c);
			TreeMap<Integer, byte[]> pieces = audio.remove(n(sheet, "id"));
			if (pieces == null || pieces.isEmpty())
				throw new Fail(1001, "没有收到录音");
			if (n(sheet, "_block_count") > 0 && pieces.size() != n(sheet, "_block_count"))
				throw new Fail(1001, "录音不完整，请重新上传");
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			for (byte[] b : pieces.values())
				all.writeBytes(b);
			put(sheet, "audio", s.url(s.saveFile(all.toByteArray(), str(sheet, "_audio_type"), "audio.amr")));
			put(sheet, "audio_uploaded_completed_at", Store.now());
			put(sheet, "audio_time_lasts", n(c.body, "audio_time_lasts"));
			put(sheet, "during", n(c.body, "audio_time_lasts"));
			put(sheet, "workflow_state", "completed");
			return out(sheet);
		}
		case "POST courses/{}/abort_audio": {
			JsonObject sheet = sheet(c);
			audio.remove(n(sheet, "id"));
			put(sheet, "workflow_state", n(sheet, "audio_uploaded_completed_at") > 0 ? "completed" : "init");
			return obj();
		}
		case "POST courses/{}/delete_audio": {
			JsonObject sheet = sheet(c);
			put(sheet, "audio", "");
			put(sheet, "audio_uploaded_completed_at", 0);
			put(sheet, "audio_time_lasts", 0);
			put(sheet, "workflow_state", "init");
			return obj();
		}
		case "GET courses/status_list": {
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonObject k : s.where("courses", "doctor_id", my))
				if (c.q("project_id") == null || c.q("project_id").equals(str(k, "project_id")))
					rows.add(courseArticle(k));
			return Api.toArray(page(newest(rows, "created_at"), c.qi("page", 1), c.qi("limit", 10)));
		}
		case "GET courses/mdp_doctor_version_list": {
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonObject k : s.table("courses"))
				if ("published".equals(state(k)))
					rows.add(courseArticle(k));
			return Api.toArray(page(newest(rows, "created_at"), c.qi("page", 1), c.qi("limit", 10)));
		}

		// ---- L. invitations and projects ----
		case "POST invitations": {
			String mobile = c.b("mobile_num"), type = c.b("type");
			if (empty(mobile) || mobile.equals(str(me, "mobile_num")))
				throw new Fail(1001, "请输入对方的手机号");
			if ("join_clinic".equals(type))
				api.myClinic(me);
			else if (!"create_clinic".equals(type))
				throw new Fail(1001, "未知的邀请类型");
			JsonObject invitee = api.doctorByMobile(mobile);
			return out(s.insert("invitations", obj("inviter_id", my, "inviter_name", str(me, "name"), "invitee_id", invitee == null ? 0
					: n(invitee, "id"), "invitee_name", invitee == null ? mobile : str(invitee, "name"), "invitee_mobile_num", mobile, "invite_type",
					type, "invitation_type", type, "clinic_id", n(me, "clinic_id"), "status", "init", "created_at", Store.now())));
		}
		case "GET invitations": {
			boolean inviter = "inviter".equals(c.q("role"));
			return api.views("out", newest(inviter ? s.where("invitations", "inviter_id", my) : s.where("invitations", "invitee_mobile_num",
					str(me, "mobile_num")), "id"));
		}
		case "POST invitations/{}": {
			JsonObject inv = api.need("invitations", c.id(0));
			if (!str(me, "mobile_num").equals(str(inv, "invitee_mobile_num")))
				throw new Fail(1007, "这不是发给您的邀请");
			if (!"init".equals(str(inv, "status")))
				throw new Fail(1001, "邀请已处理");
			if ("accept".equals(c.b("action"))) {
				if ("join_clinic".equals(str(inv, "invite_type"))) {
					put(me, "clinic_id", n(inv, "clinic_id"));
					put(me, "role", "member");
				} else {
					JsonObject from = s.get("clinics", n(inv, "clinic_id"));
					JsonObject clinic = s.insert("clinics", obj("name", str(me, "name") + "的诊所", "description", "", "logo_url", s.base
							+ "/img/clinic.png", "corporation_id", from == null ? 0 : n(from, "corporation_id")));
					put(me, "clinic_id", n(clinic, "id"));
					put(me, "role", "leader");
				}
				put(inv, "status", "accepted");
			} else
				put(inv, "status", "rejected");
			return api.profile(me);
		}
		case "GET projects":
			return projects(me);
		case "POST projects/join": {
			JsonObject project = Api.first(s.where("projects", "code", String.valueOf(c.b("code")).trim()));
			if (project == null)
				throw new Fail(1001, "邀请码无效");
			JsonArray members = arr(project, "_members");
			if (!contains(members, String.valueOf(my)))
				members.add(my);
			JsonObject result = projects(me);
			put(result, "notice", "已加入项目：" + str(project, "name"));
			return result;
		}

		// ---- M. mass messages ----
		case "POST messages": {
			if (empty(c.b("message")))
				throw new Fail(1001, "请输入消息内容");
			JsonArray ids = patientIds(c.ba("ids"), me);
			s.insert("mass_messages", obj("doctor_id", my, "message", c.b("message"), "ids", ids, "created_at", Store.now()));
			return obj("count", ids.size());
		}
		case "POST easemob_groups/send_group_message_source": {
			Multipart.Part p = c.part("source");
			return obj("key", s.saveFile(p.data, p.type, p.filename));
		}
		case "POST easemob_groups/send_group_message_info": {
			if (empty(c.b("key")) || s.file(c.b("key")) == null)
				throw new Fail(1001, "文件不存在，请重新发送");
			JsonArray ids = patientIds(c.ba("to"), me);
			s.insert("mass_messages", obj("doctor_id", my, "file", s.url(c.b("key")), "from", c.b("from"), "file_ha", c.bo("file_ha"), "ids", ids,
					"created_at", Store.now()));
			return obj("count", ids.size());
		}

		// ---- N. misc ----
		case "GET version":
			return s.config.get("version");
		case "GET ads/new":
			return api.views("out", s.table("ads"));
		case "POST feedback": {
			JsonObject in = c.bo("feedback");
			if (empty(str(in, "content")))
				throw new Fail(1001, "请输入反馈内容");
			JsonArray images = new JsonArray();
			for (JsonElement e : c.ba("feedback_images"))
				images.add(s.url(e.getAsString()));
			s.insert("feedback", obj("doctor_id", my, "content", str(in, "content"), "email", str(in, "email"), "mobile_num", str(in, "mobile_num"),
					"images", images, "created_at", Store.now()));
			return obj();
		}
		case "POST product/getCommentListByProductId": {
			List<JsonObject> rows = newest(s.where("product_comments", "product_id", n(c.body, "value")), "add_time");
			int start = (int) Math.max(0, n(c.body, "start")), end = (int) Math.min(rows.size(), Math.max(start, n(c.body, "end")));
			return api.views("out", rows.subList(Math.min(start, rows.size()), end));
		}
		}
		return Api.NONE;
	}

	// ---- schedule helpers ----

	private JsonArray slots(List<JsonObject> rows, String table) {
		JsonArray a = new JsonArray();
		for (JsonObject r : rows)
			a.add(slot(r, table));
		return a;
	}

	/** A slot with its booked count: live bookings (time_slots) or call orders (call_time_slots). */
	private JsonObject slot(JsonObject row, String table) {
		JsonObject v = out(row);
		int booked = 0;
		if ("time_slots".equals(table)) {
			for (JsonObject b : s.where("bookings", "time_slot_id", n(row, "id")))
				booked += "applied".equals(str(b, "order_state")) || "confirmed".equals(str(b, "order_state")) ? 1 : 0;
		} else {
			for (JsonObject o : s.where("call_orders", "call_time_slot_id", n(row, "id")))
				booked += "canceled".equals(str(o, "workflow_state")) ? 0 : 1;
		}
		put(v, "booked", booked);
		return v;
	}

	private JsonObject withPatient(JsonObject row, String stateKey) {
		JsonObject v = out(row);
		JsonObject p = s.get("patients", n(row, "patient_id"));
		put(v, "order_id", n(row, "id"));
		put(v, "name", p == null ? "" : str(p, "name"));
		put(v, "avatar_url", p == null ? "" : str(p, "avatar_url"));
		put(v, "gender", p == null ? "" : str(p, "gender"));
		put(v, "age", p == null ? 0 : n(p, "age"));
		put(v, "order_state", str(row, stateKey));
		put(v, "workflow_state", str(row, stateKey));
		if (!v.has("called_time"))
			put(v, "called_time", 0);
		return v;
	}

	private JsonObject order(Call c, long id) {
		return api.mine("call_orders", id, c.me);
	}

	private static boolean done(JsonObject order) {
		return "completed".equals(str(order, "workflow_state")) || "archieved".equals(str(order, "workflow_state"));
	}

	/** Places the toll call: idle becomes confirmed and the call's start is kept for the duration. */
	private JsonObject call(JsonObject order) {
		if (done(order) || "canceled".equals(str(order, "workflow_state")))
			throw new Fail(1001, "该订单已结束");
		put(order, "workflow_state", "confirmed");
		put(order, "_call_at", Store.now());
		return withPatient(order, "workflow_state");
	}

	/** Ends the call: completed, called_time = seconds since the call was placed. */
	private JsonObject complete(JsonObject order) {
		if (!"confirmed".equals(str(order, "workflow_state")))
			throw new Fail(1001, "请先拨打电话");
		put(order, "workflow_state", "completed");
		put(order, "called_time", order.has("_call_at") ? Store.now() - n(order, "_call_at") : 0);
		return withPatient(order, "workflow_state");
	}

	// ---- feed helpers ----

	JsonObject follow(long from, long to) {
		for (JsonObject f : s.where("follows", "follower_id", from))
			if (n(f, "followee_id") == to)
				return f;
		return null;
	}

	boolean follows(long from, long to) {
		return follow(from, to) != null;
	}

	private JsonObject tweetRow(long id) {
		JsonObject t = s.get("tweets", id);
		if (t == null)
			throw new Fail(1010, "该动态已删除");
		return t;
	}

	private JsonArray tweets(List<JsonObject> rows, JsonObject me) {
		JsonArray a = new JsonArray();
		for (JsonObject t : rows)
			a.add(tweet(t, me));
		return a;
	}

	/** GroupDynamicInfo: the tweet with its author, counts and the caller's flags. */
	private JsonObject tweet(JsonObject t, JsonObject me) {
		JsonObject v = out(t);
		JsonObject d = s.get("doctors", n(t, "author_id"));
		put(v, "name", str(d, "name"));
		put(v, "avatar_url", str(d, "avatar_url"));
		put(v, "role", str(d, "role"));
		put(v, "author_hospital", str(d, "hospital"));
		put(v, "author_level", str(d, "title"));
		put(v, "author_department", str(d, "department"));
		put(v, "comments_count", s.where("tweet_comments", "tweet_id", n(t, "id")).size());
		put(v, "cached_votes_up", arr(t, "_likes").size());
		put(v, "liked", contains(arr(t, "_likes"), String.valueOf(n(me, "id"))));
		put(v, "following", follows(n(me, "id"), n(t, "author_id")));
		for (String k : new String[] { "images", "sub_tweets" })
			if (!v.has(k))
				v.add(k, new JsonArray());
		JsonArray images = arr(t, "images");
		v.add("share_opts", obj("title", str(d, "name") + "的动态", "desc", str(t, "content"), "link", s.base + "/tweets/" + n(t, "id"), "img_url",
				images.size() > 0 ? str(images.get(0).getAsJsonObject(), "thumburl") : str(d, "avatar_url"), "type", 0));
		return v;
	}

	private JsonObject comment(JsonObject row) {
		JsonObject d = s.get("doctors", n(row, "doctor_id"));
		JsonObject to = s.get("doctors", n(row, "reply_to_id"));
		return obj("id", n(row, "id"), "comment", str(row, "comment"), "doctor_id", n(row, "doctor_id"), "name", str(d, "name"), "thumburl",
				str(d, "avatar_url"), "reply_to_id", n(row, "reply_to_id"), "reply_to_name", to == null ? "" : str(to, "name"), "timestamp",
				n(row, "timestamp"));
	}

	private void notify(long to, JsonObject actor, String type, JsonObject tweet, String comment) {
		if (to == n(actor, "id"))
			return;
		s.insert("notifications", obj("doctor_id", to, "notify_type", type, "target_type", tweet == null ? "Doctor" : "Tweet", "target_id",
				tweet == null ? n(actor, "id") : n(tweet, "id"), "actor_id", n(actor, "id"), "actor_name", str(actor, "name"), "actor_thumburl",
				str(actor, "avatar_url"), "comment", comment, "created_at", Store.now(), "read_at", 0));
	}

	private JsonObject person(JsonObject d, long me) {
		long id = n(d, "id");
		return obj("id", id, "name", str(d, "name"), "hospital", str(d, "hospital"), "level", str(d, "title"), "department", str(d, "department"),
				"avatar_url", str(d, "avatar_url"), "following", follows(me, id), "followed", follows(id, me), "following_doctors_count",
				s.where("follows", "follower_id", id).size(), "count_doctor_followers", s.where("follows", "followee_id", id).size(), "tweets_count",
				s.where("tweets", "author_id", id).size());
	}

	// ---- article and course helpers ----

	private JsonObject article(JsonObject a) {
		JsonObject v = out(a);
		JsonObject d = s.get("doctors", n(a, "doctor_id"));
		put(v, "doctor_name", str(d, "name"));
		put(v, "doctor_title", str(d, "title"));
		put(v, "preview_url", s.base + "/articles/" + n(a, "id"));
		put(v, "red_url", s.base + "/articles/" + n(a, "id"));
		put(v, "state", str(a, "workflow_state"));
		if (!v.has("cover_thumb"))
			put(v, "cover_thumb", str(a, "default_cover"));
		return v;
	}

	/** A course's state, a finished synthesis turned into ready (or unpublish). */
	String state(JsonObject k) {
		String state = str(k, "workflow_state");
		if (state != null && state.endsWith("making") && k.has("_ready_at") && Store.now() >= n(k, "_ready_at")) {
			state = "unpublish_making".equals(state) ? "unpublish" : "ready";
			put(k, "workflow_state", state);
			k.remove("_ready_at");
		}
		return state;
	}

	/** VideoTutorialInfo with its sheets in page order. */
	private JsonObject course(JsonObject k) {
		state(k);
		JsonObject v = out(k);
		v.add("sheets", api.views("out", oldest(s.where("sheets", "course_id", n(k, "id")), "page")));
		return v;
	}

	private JsonObject courseArticle(JsonObject k) {
		JsonObject d = s.get("doctors", n(k, "doctor_id"));
		String state = state(k);
		return obj("id", n(k, "id"), "title", str(k, "name"), "content", str(k, "description"), "type", "course", "workflow_state", state, "state",
				state, "cover_thumb", str(k, "cover"), "default_cover", str(k, "cover"), "doctor_name", str(d, "name"), "doctor_title", str(d, "title"),
				"preview_url", s.base + "/courses/" + n(k, "id"), "red_url", s.base + "/courses/" + n(k, "id"), "visibility", str(k, "visibility"), "created_at", n(k, "created_at"));
	}

	private JsonObject sheet(Call c) {
		JsonObject sheet = api.need("sheets", c.id(0));
		api.mine("courses", n(sheet, "course_id"), c.me);
		return sheet;
	}

	/** TotalProject for a doctor: joined (member), recommended (the others) and all. */
	JsonObject projects(JsonObject d) {
		JsonArray joined = new JsonArray(), recommend = new JsonArray(), all = new JsonArray();
		for (JsonObject p : s.table("projects")) {
			JsonObject v = obj("id", n(p, "id"), "name", str(p, "name"), "logo_url", str(p, "logo_url"), "url", str(p, "url"));
			(contains(arr(p, "_members"), String.valueOf(n(d, "id"))) ? joined : recommend).add(v);
			all.add(v);
		}
		return obj("joined_projects", joined, "recommend_projects", recommend, "projects", all);
	}

	private JsonArray patientIds(JsonArray ids, JsonObject me) {
		JsonArray out = new JsonArray();
		for (JsonObject p : api.patientsOf(me))
			if (contains(ids, String.valueOf(n(p, "uid"))))
				out.add(n(p, "uid"));
		if (out.size() == 0)
			throw new Fail(1001, "请选择患者");
		return out;
	}

	private String upload(Call c, String field) {
		Multipart.Part p = c.part(field);
		return s.url(s.saveFile(p.data, p.type, p.filename));
	}
}
