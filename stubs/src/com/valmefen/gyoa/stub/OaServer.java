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
				out = null;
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
		Map<String, String> me = find("Employee", "UserId", sessions.get(a.get("authCode")));
		if (me == null) return "22";
		return "99";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The named fields of a record as child elements, or all its capitalised ones. */
	static String fields(Map<String, String> r, String... names) {
		StringBuilder sb = new StringBuilder();
		for (String k : names.length > 0 ? java.util.Arrays.asList(names) : r.keySet())
			if (Character.isUpperCase(k.charAt(0))) sb.append('<').append(k).append('>').append(esc(r.get(k) == null ? "" : r.get(k))).append("</").append(k).append('>');
		return sb.toString();
	}

	static String record(String tag, Map<String, String> r) {
		return "<" + tag + ">" + fields(r) + "</" + tag + ">";
	}
}
