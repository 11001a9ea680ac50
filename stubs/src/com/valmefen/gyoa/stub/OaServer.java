/*
 * Serves HTTP on 127.0.0.1. A POST body is read as a GBK SOAP envelope, and its first Body element
 * names the action. answer works the action out against the in-memory tables, passing
 * document-flow actions to DocFlow first, and the result is wrapped in a matching Response element
 * unless it is a two-character error code. A GET looks up a news page, a drawn news picture or a
 * seeded file by path, and anything unknown or failing gets 404. sessions maps each login's
 * authCode to a user id, and calls records every action so tests can count them.
 */
package com.valmefen.gyoa.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Stand-in for the OA server, which can't be had here: it answers the client's SOAP calls on
 * 127.0.0.1 from the data in stubs/seed.xml, kept in memory, and serves the files that data links
 * to by plain GET.
 */
public class OaServer {
	static final Charset GBK = Charset.forName("GBK");
	/** Records by element name; each record's attributes in seed order. */
	public final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<String, List<Map<String, String>>>();
	public final Map<String, String> sessions = new HashMap<String, String>();
	/** The actions asked, in order. */
	public final List<String> calls = java.util.Collections.synchronizedList(new ArrayList<String>());
	private HttpServer http;

	public OaServer() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("stubs/seed.xml"));
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Map<String, String> rec = new LinkedHashMap<String, String>();
				NamedNodeMap attrs = n.getAttributes();
				for (int i = 0; i < attrs.getLength(); i++) rec.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
				table(n.getNodeName()).add(rec);
			}
		}
	}

	public int start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		http.start();
		return http.getAddress().getPort();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public List<Map<String, String>> table(String name) {
		List<Map<String, String>> t = tables.get(name);
		if (t == null) tables.put(name, t = new ArrayList<Map<String, String>>());
		return t;
	}

	public Map<String, String> find(String table, String field, String value) {
		for (Map<String, String> r : table(table)) if (value != null && value.equals(r.get(field))) return r;
		return null;
	}

	private void serve(HttpExchange ex) throws IOException {
		byte[] out;
		try {
			if ("POST".equals(ex.getRequestMethod())) {
				out = soap(new String(ex.getRequestBody().readAllBytes(), GBK)).getBytes(GBK);
				ex.getResponseHeaders().set("Content-Type", "text/xml; charset=GBK");
			} else {
				out = file(ex.getRequestURI().getPath());
				if (out != null && ex.getRequestURI().getPath().endsWith(".html")) ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = null;
		}
		if (out == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(out); }
		}
		ex.close();
	}

	/** What a GET of a path gives: a news page or picture made from its record, or a seeded file. */
	byte[] file(String path) throws IOException {
		Map<String, String> n = find("News", "Url", path);
		if (n != null)
			return ("<html><head><meta charset=\"utf-8\"><title>" + esc(n.get("Title")) + "</title></head><body><h1>" + esc(n.get("Title"))
					+ "</h1><p>" + esc(n.get("Author")) + " " + n.get("PublishDate").replace('T', ' ') + "</p><p>" + esc(n.get("Intro")) + "</p></body></html>").getBytes("UTF-8");
		n = find("News", "PicPath", path);
		if (n != null) {
			java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics g = img.getGraphics();
			g.setColor(new java.awt.Color(n.get("NewsId").hashCode() * 0x3f6b2d | 0x404040));
			g.fillRect(0, 0, 48, 48);
			java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
			javax.imageio.ImageIO.write(img, "png", png);
			return png.toByteArray();
		}
		Map<String, String> f = find("File", "path", path);
		return f == null ? null : f.get("text").getBytes("UTF-8");
	}

	/** Dispatches on the first element in soap:Body; its children are the arguments, in any order. */
	String soap(String body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(body)));
		Element call = null;
		for (Node n = doc.getElementsByTagNameNS("*", "Body").item(0).getFirstChild(); call == null && n != null; n = n.getNextSibling())
			if (n instanceof Element) call = (Element) n;
		Map<String, String> args = new HashMap<String, String>();
		for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) args.put(n.getLocalName(), n.getTextContent());
		String action = call.getLocalName();
		calls.add(action);
		String result = answer(action, args);
		if (result.length() == 2) return result; // a bare error code
		return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><" + action + "Response xmlns=\""
				+ call.getNamespaceURI() + "\"><" + action + "Result>" + result + "</" + action + "Result></" + action + "Response></soap:Body></soap:Envelope>";
	}

	String answer(String action, Map<String, String> a) {
		if (action.equals("Login")) {
			Map<String, String> u = find("Employee", "UserName", a.get("userName"));
			if (u == null || !u.get("pwd").equals(a.get("pwd"))) return "21";
			String code = UUID.randomUUID().toString().replace("-", "");
			sessions.put(code, u.get("UserId"));
			return fields(u, "UserId", "UserName", "RealName", "OrganId", "DeptId", "OrganName", "DeptName") + "<AuthCode>" + code + "</AuthCode>";
		}
		// the read notice names its user instead of an authCode
		Map<String, String> me = action.equals("signDocReadNotice") ? find("Employee", "UserId", a.get("userid"))
				: find("Employee", "UserId", sessions.get(a.get("authCode")));
		if (me == null) return "22";
		String uid = me.get("UserId");
		String flow = new DocFlow(this).answer(action, a, me);
		if (flow != null) return flow;
		switch (action) {
		case "GetSummarize":
			return docs(uid, "1").size() + "," + docs(uid, "2").size() + "," + docs(uid, "4").size() + ","
					+ news(uid, "1", true).size() + "," + myDocEx(uid, true).size();
		case "GetNewsList":
			return newsPage(uid, "1", a);
		case "GetGYNewsList":
			return newsPage(uid, "2", a);
		case "GetNews": {
			Map<String, String> n = find("News", "NewsId", a.get("newsId"));
			return n == null ? "41" : newsRecord(n, uid);
		}
		case "SetReaded":
			if (find("News", "NewsId", a.get("newsId")) == null) return "41";
			if (where("NewsRead", null, "news", a.get("newsId"), "user", uid).isEmpty()) add("NewsRead", "news", a.get("newsId"), "user", uid);
			return "true";
		case "GetWorkPlanList": {
			List<String> out = new ArrayList<String>();
			for (Map<String, String> w : where("WorkPlan", "AddTime")) out.add(record("WorkPlan", w));
			return page(out, a);
		}
		case "GetMyDocExList": {
			List<String> out = new ArrayList<String>();
			for (Map<String, String> d : myDocEx(uid, "true".equals(a.get("isReceive")))) out.add(docEx(d, uid));
			return page(out, a);
		}
		case "GetSendedDocExList": {
			List<String> out = new ArrayList<String>();
			for (Map<String, String> d : where("DocEx", "CreateDate", "Creator", uid)) out.add(docEx(d, uid));
			return page(out, a);
		}
		case "SearchDocEx": {
			String kw = a.get("keyword"), from = a.get("beginDate"), to = a.get("endDate");
			StringBuilder sb = new StringBuilder();
			for (Map<String, String> d : "2".equals(a.get("type")) ? where("DocEx", "CreateDate", "Creator", uid) : myDocEx(uid, false)) {
				String day = d.get("CreateDate").substring(0, 10);
				if ((d.get("Title") + d.get("Keyword") + d.get("Content")).contains(kw) && (from.isEmpty() || day.compareTo(from) >= 0)
						&& (to.isEmpty() || day.compareTo(to) <= 0)) sb.append(docEx(d, uid));
			}
			return sb.toString();
		}
		case "GetDocEx": {
			Map<String, String> d = find("DocEx", "DocExId", a.get("eid"));
			if (d == null) return "41";
			if (!d.get("Creator").equals(uid) && where("Recipient", null, "docex", d.get("DocExId"), "user", uid).isEmpty()) return "31";
			String rec = docEx(d, uid);
			StringBuilder sb = new StringBuilder("<Attachments>");
			for (Map<String, String> f : where("Attachment", null, "docex", d.get("DocExId"))) sb.append(record("Attachment", f));
			sb.append("</Attachments><ReceiveStatus>");
			for (Map<String, String> t : where("Recipient", null, "docex", d.get("DocExId")))
				sb.append(record("DocReceive", nonEmpty("DocExId", d.get("DocExId"), "RecipientId", t.get("user"), "RecipientName",
						find("Employee", "UserId", t.get("user")).get("RealName"), "IsReceive", String.valueOf(!t.get("date").isEmpty()), "ReceiveDate", t.get("date"))));
			sb.append("</ReceiveStatus><Responses>");
			for (Map<String, String> r : where("DocResponse", "CreateDate", "DocExId", d.get("DocExId"))) sb.append(record("DocResponse", r));
			return rec.substring(0, rec.length() - "</DocEx>".length()) + sb + "</Responses></DocEx>";
		}
		case "SetReceiveStatus": {
			List<Map<String, String>> mine = where("Recipient", null, "docex", a.get("eid"), "user", uid);
			if (mine.isEmpty()) return "41";
			if (mine.get(0).get("date").isEmpty()) mine.get(0).put("date", now());
			return "true";
		}
		case "Response":
			if (where("Recipient", null, "docex", a.get("eid"), "user", uid).isEmpty()) return "31";
			add("DocResponse", "DocExId", a.get("eid"), "RecipientId", uid, "RecipientName", me.get("RealName"), "Message", a.get("msg"), "CreateDate", now());
			return "true";
		case "ReSend": {
			Map<String, String> d = find("DocEx", "DocExId", a.get("docExId"));
			if (d == null) return "41";
			for (String id : ids(a.get("emplIds")))
				if (find("Employee", "UserId", id) != null && where("Recipient", null, "docex", d.get("DocExId"), "user", id).isEmpty()) {
					add("Recipient", "docex", d.get("DocExId"), "user", id, "date", "");
					message(id, "2", me.get("RealName") + " 发来文件 " + d.get("Title"), d.get("DocExId"));
				}
			return "true";
		}
		case "GetEmployeeList": {
			StringBuilder sb = new StringBuilder();
			for (Map<String, String> e : where("Employee", null, "OrganId", a.get("organId"))) sb.append(record("Employee", e));
			return sb.toString();
		}
		case "GetDepartmentList": {
			StringBuilder sb = new StringBuilder();
			for (Map<String, String> d : where("Department", null, "organ", a.get("organId"))) sb.append(record("Department", d));
			return sb.toString();
		}
		case "GetEmployee": {
			Map<String, String> e = find("Employee", "UserId", a.get("userId"));
			return e == null ? "41" : record("Employee", e);
		}
		case "SearchEmployee": {
			StringBuilder sb = new StringBuilder();
			for (Map<String, String> e : table("Employee"))
				if ((e.get("RealName") + "," + e.get("UserName") + "," + e.get("MobilePhone") + "," + e.get("OfficePhone")).contains(a.get("keyword"))) sb.append(record("Employee", e));
			return sb.toString();
		}
		case "GetFirm":
		case "SearchFirm": {
			StringBuilder sb = new StringBuilder();
			for (Map<String, String> f : table("Firm")) {
				String code = f.get("FirmCode");
				if (action.equals("GetFirm") ? code.length() == a.get("pcode").length() + 3 && code.startsWith(a.get("pcode")) : f.get("FirmName").contains(a.get("keyword"))) {
					boolean sub = false;
					for (Map<String, String> c : table("Firm")) sub |= c.get("FirmCode").length() == code.length() + 3 && c.get("FirmCode").startsWith(code);
					Map<String, String> r = new LinkedHashMap<String, String>(f);
					r.put("HasSubFirm", sub ? "1" : "0");
					sb.append(record("Firm", r));
				}
			}
			return sb.toString();
		}
		case "UpdateEmployee": {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(a.get("empl"));
			Map<String, String> e = new HashMap<String, String>();
			while (m.find()) e.put(m.group(1), m.group(2));
			if (!uid.equals(e.get("UserId"))) return "false";
			for (String k : new String[] { "MobilePhone", "OfficePhone", "Fax", "HomePhone", "Address", "Email" }) me.put(k, e.get(k));
			return "true";
		}
		case "GetMessage": {
			// the messages not handed to this user before
			StringBuilder sb = new StringBuilder();
			for (Map<String, String> m : where("Message", "CreateDate", "user", uid))
				if (!"1".equals(m.get("sent"))) {
					m.put("sent", "1");
					sb.append(record("Message", m));
				}
			return sb.toString();
		}
		case "CheckVersion": {
			Map<String, String> newest = null;
			for (Map<String, String> v : where("Version", null, "client", a.get("client")))
				if (newest == null || Integer.parseInt(v.get("VersionCode")) > Integer.parseInt(newest.get("VersionCode"))) newest = v;
			if (newest == null) return "41";
			Map<String, String> r = new LinkedHashMap<String, String>(newest);
			if (Integer.parseInt(a.get("versionCode")) >= Integer.parseInt(newest.get("VersionCode"))) r.remove("Url");
			return record("Version", r);
		}
		case "Question":
			if (a.get("content") == null || a.get("content").isEmpty()) return "false";
			add("Feedback", "user", uid, "content", a.get("content"), "model", a.get("model"), "os", a.get("osName") + " " + a.get("osVersion"), "resolution", a.get("resolution"), "date", now());
			return "true";
		case "GetPresetWords": {
			StringBuilder sb = new StringBuilder();
			for (Map<String, String> w : table("PresetWord")) sb.append("<string>").append(esc(w.get("Text"))).append("</string>");
			return sb.toString();
		}
		}
		return "99";
	}

	/** Rows with the given field values, newest first by the sort field. */
	public List<Map<String, String>> where(String table, String sortField, String... fieldValues) {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		next: for (Map<String, String> r : table(table)) {
			for (int i = 0; i < fieldValues.length; i += 2) if (!fieldValues[i + 1].equals(r.get(fieldValues[i]))) continue next;
			out.add(r);
		}
		if (sortField != null) out.sort((x, y) -> y.get(sortField).compareTo(x.get(sortField)));
		return out;
	}

	/** The user's documents in a catalog: 1 to do, 2 doing, 3 finished, 4 to read. */
	List<Map<String, String>> docs(String uid, String catalog) {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (Map<String, String> i : where("Involve", null, "user", uid, "catalog", catalog)) out.add(find("Document", "DocumentId", i.get("doc")));
		out.sort((x, y) -> y.get("LastStepTime").compareTo(x.get("LastStepTime")));
		return out;
	}

	/** News of a type, all or only those the user has not read. */
	List<Map<String, String>> news(String uid, String type, boolean unreadOnly) {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (Map<String, String> n : where("News", "PublishDate", "NewsType", type))
			if (!unreadOnly || where("NewsRead", null, "news", n.get("NewsId"), "user", uid).isEmpty()) out.add(n);
		return out;
	}

	String newsPage(String uid, String type, Map<String, String> a) {
		List<String> out = new ArrayList<String>();
		for (Map<String, String> n : news(uid, type, "true".equals(a.get("notReaded")))) out.add(newsRecord(n, uid));
		return page(out, a);
	}

	String newsRecord(Map<String, String> n, String uid) {
		Map<String, String> r = new LinkedHashMap<String, String>(n);
		r.put("Readed", String.valueOf(!where("NewsRead", null, "news", n.get("NewsId"), "user", uid).isEmpty()));
		return record("News", r);
	}

	/** Adds a record made of name, value pairs. */
	public Map<String, String> add(String table, String... fieldValues) {
		Map<String, String> r = new LinkedHashMap<String, String>();
		for (int i = 0; i < fieldValues.length; i += 2) r.put(fieldValues[i], fieldValues[i + 1]);
		table(table).add(r);
		return r;
	}

	/** Exchanged documents sent to the user, all or only those not yet received. */
	List<Map<String, String>> myDocEx(String uid, boolean notReceivedOnly) {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (Map<String, String> r : where("Recipient", null, "user", uid))
			if (!notReceivedOnly || r.get("date").isEmpty()) out.add(find("DocEx", "DocExId", r.get("docex")));
		out.sort((x, y) -> y.get("CreateDate").compareTo(x.get("CreateDate")));
		return out;
	}

	String docEx(Map<String, String> d, String uid) {
		Map<String, String> r = new LinkedHashMap<String, String>(d);
		List<Map<String, String>> to = where("Recipient", null, "docex", d.get("DocExId"));
		int received = 0;
		for (Map<String, String> t : to) if (!t.get("date").isEmpty()) received++;
		Map<String, String> mine = null;
		for (Map<String, String> t : to) if (t.get("user").equals(uid)) mine = t;
		r.put("Total", String.valueOf(to.size()));
		r.put("Recipients", String.valueOf(received));
		r.put("IsReceive", String.valueOf(mine != null && !mine.get("date").isEmpty()));
		return record("DocEx", r);
	}

	static String now() {
		return new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date());
	}

	/** The user ids in a list that the client sends as string elements. */
	static List<String> ids(String list) {
		List<String> out = new ArrayList<String>();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<string>([^<]*)</string>").matcher(list == null ? "" : list);
		while (m.find()) out.add(m.group(1));
		return out;
	}

	/** A record of the name, value pairs whose value is not empty. */
	static Map<String, String> nonEmpty(String... fieldValues) {
		Map<String, String> r = new LinkedHashMap<String, String>();
		for (int i = 0; i < fieldValues.length; i += 2) if (!fieldValues[i + 1].isEmpty()) r.put(fieldValues[i], fieldValues[i + 1]);
		return r;
	}

	/** A new message for a user: 1 a document, 2 an exchanged document, 6 an SMS, 8 a notice. */
	public void message(String user, String type, String content, String target) {
		add("Message", "user", user, "MessageId", String.valueOf(table("Message").size() + 1), "Type", type, "Content", content, "TargetId", target, "CreateDate", now());
	}

	/** Page pageIndex (from 1) of pageSize records. */
	static String page(List<String> records, Map<String, String> a) {
		int size = Integer.parseInt(a.get("pageSize")), from = (Integer.parseInt(a.get("pageIndex")) - 1) * size;
		StringBuilder sb = new StringBuilder();
		for (int i = Math.max(from, 0); i < Math.min(from + size, records.size()); i++) sb.append(records.get(i));
		return sb.toString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The named fields of a record as child elements, or all its capitalised ones; links made absolute. */
	String fields(Map<String, String> r, String... names) {
		StringBuilder sb = new StringBuilder();
		for (String k : names.length > 0 ? java.util.Arrays.asList(names) : r.keySet()) {
			String v = r.get(k) == null ? "" : r.get(k);
			if (v.startsWith("/") && (k.endsWith("Url") || k.equals("PicPath"))) v = "http://127.0.0.1:" + port() + v;
			if (Character.isUpperCase(k.charAt(0))) sb.append('<').append(k).append('>').append(esc(v)).append("</").append(k).append('>');
		}
		return sb.toString();
	}

	String record(String tag, Map<String, String> r) {
		return "<" + tag + ">" + fields(r) + "</" + tag + ">";
	}
}
