/*
 * Answers the document-flow SOAP actions for OaServer, working on its tables: Step rows per
 * document, ordered and numbered by StepId, Involve rows holding each user's catalog, and Postil
 * rows. actionSet turns the current step, the user's catalog and the document's creator into a
 * bitmask of allowed actions, and answer checks that mask before each change. move then records
 * the postil, marks steps passed or not, and moves users between catalogs, messaging the next
 * transactors. Refusals come back as two-character codes such as 31 and 41, which OaServer.soap
 * sends bare.
 */
package com.valmefen.gyoa.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's document flows: each document's steps, numbered by position, the users'
 * catalogs (1 to do, 2 doing, 3 finished, 4 to read) and the postils, changed by the workflow
 * actions.
 */
class DocFlow {
	static final int SIGNIN = 1, SEND = 2, CANCEL = 4, BACK = 8, DELETE = 16, CIRCULATE = 32, FINISH = 64, INSERTSTEP = 256,
			DELETESTEP = 512, BINDMEMBER = 1024, OVERLEAP = 2048, SENDHQ = 4096;
	private final OaServer s;

	DocFlow(OaServer server) {
		s = server;
	}

	List<Map<String, String>> steps(String doc) {
		List<Map<String, String>> out = s.where("Step", null, "doc", doc);
		out.sort((x, y) -> Integer.parseInt(x.get("StepId")) - Integer.parseInt(y.get("StepId")));
		return out;
	}

	/** The first step not passed, or null when the flow is done. */
	Map<String, String> current(String doc) {
		if ("1".equals(s.find("Document", "DocumentId", doc).get("finished"))) return null;
		for (Map<String, String> st : steps(doc)) if (!"true".equals(st.get("Passed"))) return st;
		return null;
	}

	Map<String, String> step(String doc, String stepId) {
		for (Map<String, String> st : steps(doc)) if (st.get("StepId").equals(stepId)) return st;
		return null;
	}

	void renumber(String doc) {
		int n = 1;
		for (Map<String, String> st : steps(doc)) st.put("StepId", String.valueOf(n++));
	}

	int catalog(String uid, String doc) {
		List<Map<String, String>> i = s.where("Involve", null, "doc", doc, "user", uid);
		return i.isEmpty() ? 0 : Integer.parseInt(i.get(0).get("catalog"));
	}

	/** Puts the user in the catalog, or takes the user out of the document with 0. */
	void involve(String uid, String doc, int catalog) {
		s.table("Involve").removeIf(r -> r.get("doc").equals(doc) && r.get("user").equals(uid) && !r.get("catalog").equals("4"));
		if (catalog > 0) s.add("Involve", "doc", doc, "user", uid, "catalog", String.valueOf(catalog));
	}

	static boolean has(String list, String id) {
		return Arrays.asList(list.split(",")).contains(id);
	}

	int actionSet(String uid, Map<String, String> d) {
		String doc = d.get("DocumentId");
		Map<String, String> cur = current(doc);
		int catalog = catalog(uid, doc), bits = 0;
		if (cur == null) return catalog > 0 ? CIRCULATE : 0;
		List<Map<String, String>> steps = steps(doc);
		if (catalog == 1 && has(cur.get("Transactor"), uid)) {
			if ("1".equals(d.get("hq"))) bits |= SIGNIN | SEND | SENDHQ;
			else {
				bits |= SIGNIN | INSERTSTEP | DELETESTEP | BINDMEMBER | OVERLEAP;
				bits |= cur == steps.get(steps.size() - 1) ? FINISH : SEND;
				if (!cur.get("StepId").equals("1")) bits |= BACK;
			}
		}
		int pos = steps.indexOf(cur);
		if (catalog == 2 && pos > 0 && uid.equals(steps.get(pos - 1).get("RealTransactor")) && !"true".equals(cur.get("Signin"))) bits |= CANCEL;
		if (uid.equals(d.get("Creator"))) bits |= DELETE;
		if (catalog > 0 && catalog < 4) bits |= CIRCULATE;
		return bits;
	}

	String document(Map<String, String> d, String uid, int catalog) {
		Map<String, String> r = new LinkedHashMap<String, String>(d);
		Map<String, String> cur = current(d.get("DocumentId"));
		r.put("StepId", cur == null ? "" : cur.get("StepId"));
		r.put("Transactor", cur == null ? "" : cur.get("Transactor"));
		r.put("Catalog", String.valueOf(catalog == 1 && "1".equals(d.get("hq")) ? 8 : catalog));
		r.put("ActionSet", String.valueOf(actionSet(uid, d)));
		return s.record("Document", r);
	}

	String stepRecord(Map<String, String> st) {
		Map<String, String> r = new LinkedHashMap<String, String>();
		r.put("DocumentId", st.get("doc"));
		r.put("StepNum", st.get("StepId"));
		for (String k : st.keySet()) if (Character.isUpperCase(k.charAt(0)) && !st.get(k).isEmpty()) r.put(k, st.get(k));
		return s.record("Step", r);
	}

	/** Records a postil, passes the current step or not, and makes the target step current. */
	void move(Map<String, String> me, String doc, Map<String, String> from, Map<String, String> to, String postil, boolean pass) {
		String uid = me.get("UserId"), now = OaServer.now();
		Map<String, String> d = s.find("Document", "DocumentId", doc);
		if (postil != null) postil(doc, from.get("StepId"), me, postil, minutesSince(d.get("LastStepTime")));
		if (pass) {
			from.put("Passed", "true");
			from.put("RealTransactor", uid);
			from.put("RealTransactorName", me.get("RealName"));
			from.put("TransactorTime", now);
		}
		d.put("LastStepTime", now);
		for (Map<String, String> st : steps(doc)) {
			int n = Integer.parseInt(st.get("StepId")), target = to == null ? Integer.MAX_VALUE : Integer.parseInt(to.get("StepId"));
			if (n >= target) {
				st.put("Passed", "false");
				st.put("Signin", "false");
			}
		}
		involve(uid, doc, 2);
		if (to == null) {
			for (Map<String, String> i : s.where("Involve", null, "doc", doc)) if (!i.get("catalog").equals("4")) i.put("catalog", "3");
			d.put("finished", "1");
			return;
		}
		for (String t : to.get("Transactor").split(",")) if (!t.isEmpty()) {
			involve(t, doc, 1);
			if (!t.equals(uid)) s.message(t, "1", me.get("RealName") + " 送来公文 " + d.get("Title"), doc);
		}
	}

	void postil(String doc, String stepNum, Map<String, String> me, String text, long elapsed) {
		s.add("Postil", "doc", doc, "StepNum", stepNum, "Transactor", me.get("UserId"), "TransactorName", me.get("RealName"), "Postil", text,
				"TransactorTime", OaServer.now(), "ElapsedTime", String.valueOf(elapsed));
	}

	static long minutesSince(String iso) {
		try {
			return (System.currentTimeMillis() - new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(iso).getTime()) / 60000;
		} catch (java.text.ParseException e) {
			return 0;
		}
	}

	String names(List<String> ids) {
		List<String> out = new ArrayList<String>();
		for (String id : ids) out.add(s.find("Employee", "UserId", id).get("RealName"));
		return String.join(",", out);
	}

	/** The answer to a document-flow action, or null when the action is not one. */
	String answer(String action, Map<String, String> a, Map<String, String> me) {
		String uid = me.get("UserId"), docId = a.get("docId");
		if (action.equals("GetDocList")) {
			List<String> out = new ArrayList<String>();
			for (Map<String, String> d : s.docs(uid, a.get("type"))) out.add(document(d, uid, Integer.parseInt(a.get("type"))));
			return OaServer.page(out, a);
		}
		if (!Arrays.asList("GetDocumentInfo", "GetForm", "GetAttachList", "GetPostilList", "GetStepList", "GetNextStep", "GetPrevStep", "SendNext",
				"SendBack", "Finish", "Cancel", "Delete", "Circulate", "signDocReadNotice", "InsertStep", "DeleteStep", "OverleapTo", "BindMember").contains(action)) return null;
		Map<String, String> d = s.find("Document", "DocumentId", docId);
		if (d == null) return "41";
		int catalog = catalog(uid, docId);
		Map<String, String> cur = current(docId);
		List<Map<String, String>> steps = steps(docId);
		int bits = actionSet(uid, d);
		StringBuilder sb = new StringBuilder();
		switch (action) {
		case "GetDocumentInfo":
			if (catalog == 0) return "31";
			if ("true".equals(a.get("autoSignin")) && cur != null && catalog == 1 && has(cur.get("Transactor"), uid) && !"true".equals(cur.get("Signin"))) {
				cur.put("Signin", "true");
				cur.put("SigninTime", OaServer.now());
			}
			return document(d, uid, catalog);
		case "GetForm":
			if (catalog == 0) return "31";
			sb.append(s.record("Field", OaServer.nonEmpty("Name", "标题", "Content", d.get("Title")))).append(s.record("Field", OaServer.nonEmpty("Name", "类型", "Content", d.get("FlowName"))))
					.append(s.record("Field", OaServer.nonEmpty("Name", "拟稿人", "Content", d.get("CreatorName"))))
					.append(s.record("Field", OaServer.nonEmpty("Name", "拟稿日期", "Content", d.get("CreateDate").substring(0, 10))));
			for (Map<String, String> f : s.where("Field", null, "doc", docId)) sb.append(s.record("Field", f));
			return sb.toString();
		case "GetAttachList":
			for (Map<String, String> f : s.where("DocAttachment", null, "doc", docId)) sb.append(s.record("Attachment", f));
			return sb.toString();
		case "GetPostilList":
			for (Map<String, String> p : s.where("Postil", "TransactorTime", "doc", docId)) {
				Map<String, String> r = new LinkedHashMap<String, String>(p);
				r.put("DocumentId", docId);
				sb.append(s.record("Step", r));
			}
			return sb.toString();
		case "GetStepList":
			for (Map<String, String> st : steps) sb.append(stepRecord(st));
			return sb.toString();
		case "GetNextStep": {
			if ((bits & SEND) == 0) return "31";
			int i = steps.indexOf(cur);
			return i + 1 < steps.size() ? stepRecord(steps.get(i + 1)) : "41";
		}
		case "GetPrevStep":
			if ((bits & BACK) == 0) return "31";
			return stepRecord(steps.get(steps.indexOf(cur) - 1));
		case "SendNext": {
			if ((bits & SEND) == 0) return "31";
			if ((bits & SENDHQ) != 0) {
				postil(docId, cur.get("StepId"), me, a.get("postil"), minutesSince(d.get("LastStepTime")));
				involve(uid, docId, 2);
				cur.put("done", (cur.containsKey("done") ? cur.get("done") + "," : "") + uid);
				List<String> all = Arrays.asList(cur.get("Transactor").split(","));
				if (Arrays.asList(cur.get("done").split(",")).containsAll(all)) {
					int i = steps.indexOf(cur);
					move(me, docId, cur, i + 1 < steps.size() ? steps.get(i + 1) : null, null, true);
					cur.put("RealTransactor", cur.get("done"));
					cur.put("RealTransactorName", names(all));
				}
				return "true";
			}
			Map<String, String> to = step(docId, a.get("stepId"));
			if (to == null || a.get("transactor").isEmpty() || s.find("Employee", "UserId", a.get("transactor")) == null) return "41";
			to.put("Transactor", a.get("transactor"));
			to.put("TransactorName", s.find("Employee", "UserId", a.get("transactor")).get("RealName"));
			move(me, docId, cur, to, a.get("postil"), true);
			return "true";
		}
		case "SendBack": {
			if ((bits & BACK) == 0) return "31";
			Map<String, String> to = "true".equals(a.get("toFirst")) ? steps.get(0) : steps.get(steps.indexOf(cur) - 1);
			to.put("Transactor", to.get("RealTransactor"));
			to.put("TransactorName", to.get("RealTransactorName"));
			move(me, docId, cur, to, a.get("postil"), false);
			return "true";
		}
		case "Finish":
			if ((bits & FINISH) == 0) return "31";
			move(me, docId, cur, null, a.get("postil"), true);
			return "true";
		case "Cancel": {
			if ((bits & CANCEL) == 0) return "31";
			Map<String, String> prev = steps.get(steps.indexOf(cur) - 1);
			for (String t : cur.get("Transactor").split(",")) if (!t.isEmpty()) involve(t, docId, 2);
			prev.put("Passed", "false");
			involve(uid, docId, 1);
			return "true";
		}
		case "Delete":
			if ((bits & DELETE) == 0 || a.get("reason").isEmpty()) return "31";
			s.table("Document").remove(d);
			s.table("Involve").removeIf(r -> r.get("doc").equals(docId));
			s.table("Step").removeIf(r -> r.get("doc").equals(docId));
			return "true";
		case "Circulate":
			if ((bits & CIRCULATE) == 0) return "31";
			for (String id : OaServer.ids(a.get("emplIds")))
				if (s.find("Employee", "UserId", id) != null && catalog(id, docId) != 4 && s.where("Involve", null, "doc", docId, "user", id, "catalog", "4").isEmpty()) {
					s.add("Involve", "doc", docId, "user", id, "catalog", "4");
					s.message(id, "1", me.get("RealName") + " 传阅公文 " + d.get("Title"), docId);
				}
			return "true";
		case "signDocReadNotice":
			if (s.table("Involve").removeIf(r -> r.get("doc").equals(docId) && r.get("user").equals(uid) && r.get("catalog").equals("4"))) {
				postil(docId, cur == null ? "0" : cur.get("StepId"), me, a.get("strPostilInfo"), 0);
				return "true";
			}
			return "false";
		case "InsertStep": {
			if ((bits & INSERTSTEP) == 0) return "31";
			Map<String, String> st = new LinkedHashMap<String, String>();
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("<(Title|Transactor|TransactorName)>([^<]*)</\\1>").matcher(a.get("step"));
			while (m.find()) st.put(m.group(1), m.group(2));
			int pos = Integer.parseInt(a.get("position"));
			if (pos <= Integer.parseInt(cur.get("StepId")) || st.get("Title").isEmpty() || st.get("Transactor").isEmpty()) return "41";
			for (Map<String, String> x : steps) if (Integer.parseInt(x.get("StepId")) >= pos) x.put("StepId", String.valueOf(Integer.parseInt(x.get("StepId")) + 1));
			s.add("Step", "doc", docId, "StepId", String.valueOf(pos), "Title", st.get("Title"), "Transactor", st.get("Transactor"), "TransactorName",
					st.get("TransactorName"), "Passed", "false", "Signin", "false");
			return "true";
		}
		case "DeleteStep": {
			Map<String, String> st = step(docId, a.get("stepId"));
			if ((bits & DELETESTEP) == 0 || st == null || Integer.parseInt(st.get("StepId")) <= Integer.parseInt(cur.get("StepId"))) return "41";
			s.table("Step").remove(st);
			renumber(docId);
			return "true";
		}
		case "OverleapTo": {
			Map<String, String> to = step(docId, a.get("stepId"));
			if ((bits & OVERLEAP) == 0 || to == null || Integer.parseInt(to.get("StepId")) <= Integer.parseInt(cur.get("StepId")) || to.get("Transactor").isEmpty()) return "41";
			for (Map<String, String> x : steps) {
				int n = Integer.parseInt(x.get("StepId"));
				if (n > Integer.parseInt(cur.get("StepId")) && n < Integer.parseInt(to.get("StepId"))) x.put("Passed", "true");
			}
			move(me, docId, cur, to, null, true);
			return "true";
		}
		case "BindMember": {
			Map<String, String> st = step(docId, a.get("stepId"));
			List<String> ids = OaServer.ids(a.get("emplIds"));
			if ((bits & BINDMEMBER) == 0 || st == null || ids.isEmpty() || "true".equals(st.get("Passed"))) return "41";
			for (String id : ids) if (s.find("Employee", "UserId", id) == null) return "41";
			st.put("Transactor", String.join(",", ids));
			st.put("TransactorName", names(ids));
			return "true";
		}
		}
		return null;
	}
}
