/*
 * Exercises the transport, XML parsing and pinyin helpers directly, with no screens involved. A
 * loopback HttpServer or raw ServerSocket plays the web service, TransServer sends to it and
 * reports through a ResponseHandler, and StringResult, Version, News and DocEx turn reply XML into
 * values. Results are kept in one-element arrays because the lambdas and anonymous handlers can
 * only write through effectively final references. The assertions read those arrays right after
 * request or Download returns, so they hold only if the handler has already run by then.
 */
package com.valmefen.gyoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valmefen.gyoa.android.Utility;
import com.valmefen.gyoa.entity.DocEx;
import com.valmefen.gyoa.entity.News;
import com.valmefen.gyoa.entity.StringResult;
import com.valmefen.gyoa.entity.Version;
import com.valmefen.gyoa.trans.RequestPacket;
import com.valmefen.gyoa.trans.ResponseHandler;
import com.valmefen.gyoa.trans.TransServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules carried by the classes that the first commit called but did not hold. */
@RunWith(RobolectricTestRunner.class)
public class CoreClassesTest {
	@Test
	public void requestPacketReachesServerAsSoapBodyAndAnswerIsParsed() throws Exception {
		final String[] body = new String[1];
		// Port 0 lets the system pick a free port; the real one is read back from getAddress when
		// the TransServer address is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/UserInterFace.asmx", exchange -> {
			// The body is decoded as GBK, so the escaped-argument check below compares text in
			// that charset.
			body[0] = new String(exchange.getRequestBody().readAllBytes(), Charset.forName("GBK"));
			// The canned reply is also GBK-encoded and puts one character inside LoginResult, so a
			// charset mismatch on the client side would show up as a different value in result[0].
			byte[] out = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><LoginResponse xmlns=\"ns\"><LoginResult>好</LoginResult></LoginResponse></soap:Body></soap:Envelope>".getBytes("GBK");
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
		});
		server.start();
		try {
			RequestPacket request = new RequestPacket();
			request.serviceNameSpace = "ns";
			request.servicePath = "/UserInterFace.asmx";
			request.action = "Login";
			// The argument mixes non-ASCII text with the three XML-special characters, so the body
			// check can prove they are escaped while the stored argument keeps its raw form.
			request.addArgument("userName", "张三<&>");
			final String[] result = new String[1];
			// TransServer gets host:port without a scheme and the path comes from servicePath; the
			// action name becomes the element inside soap:Body, with serviceNameSpace as its
			// xmlns.
			new TransServer("127.0.0.1:" + server.getAddress().getPort()).request(request, new ResponseHandler() {
				public void onError(Object s, RequestPacket r, Exception e) { result[0] = "error " + e; }
				public void onReceive(Object s, RequestPacket r, String response) { result[0] = StringResult.parse(response); }
			});
			// Passing body[0] as the message prints the whole request if the expected fragment is
			// missing.
			assertTrue(body[0], body[0].contains("<soap:Body><Login xmlns=\"ns\"><userName>张三&lt;&amp;&gt;</userName></Login></soap:Body>"));
			assertEquals("好", result[0]);
			assertEquals("张三<&>", request.getArgument("userName"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void aDownloadCutShortReportsAnError() throws Exception {
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket s = ss.accept()) {
				BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
				while (!r.readLine().isEmpty());
				// Promises 100 bytes but sends 10 and then closes, so the client sees the stream
				// end early.
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n0123456789".getBytes());
			} catch (Exception e) { }
		}).start();
		final String[] result = new String[1];
		// Download takes a full URL, unlike the host:port form above; a short body must reach
		// onError, not onReceive.
		new TransServer().Download("http://127.0.0.1:" + ss.getLocalPort() + "/x", new ResponseHandler() {
			public void onError(Object s, RequestPacket r, Exception e) { result[0] = "error"; }
			public void onReceive(Object s, RequestPacket r, String response) { result[0] = "done"; }
		});
		ss.close();
		assertEquals("error", result[0]);
	}

	@Test
	public void parsersReadLocalNamesAndSurviveBrokenXml() {
		// The result element carries a namespace prefix, so the parser has to match on the local
		// name.
		assertEquals("x", StringResult.parse("<a:Envelope xmlns:a=\"u\"><a:GetResult>x</a:GetResult></a:Envelope>"));
		// Malformed XML gives an empty string rather than an exception.
		assertEquals("", StringResult.parse("<broken"));
		String[] words = StringResult.parseArray("<R><GetResult><string>a</string><string>b</string></GetResult></R>");
		assertEquals(2, words.length);
		assertEquals("b", words[1]);
	}

	@Test
	public void parsersSkipIndentationAndEmptyFields() {
		// Whitespace text between the elements must not become entries, so the first word is still
		// "a".
		String[] words = StringResult.parseArray("<R>\n <GetResult>\n  <string>a</string>\n </GetResult>\n</R>");
		assertEquals("a", words[0]);
		assertEquals(3, Version.parse("<GetVersionResult>\n <VersionCode>3</VersionCode>\n</GetVersionResult>").VersionCode);
		News news = News.parseArray("<GetNewsResult>\n <News>\n  <Title>t</Title>\n  <PicPath>p.jpg</PicPath>\n </News>\n</GetNewsResult>").get(0);
		assertEquals("t", news.Title);
		// A Parcel round trip: write, rewind to position 0, then read through CREATOR; without the
		// rewind the read would start at the end of the data.
		Parcel parcel = Parcel.obtain();
		news.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertEquals("p.jpg", News.CREATOR.createFromParcel(parcel).PicPath);
		// RecipientName is an empty self-closing element, and the entries that follow it must
		// still be read.
		DocEx doc = DocEx.parse("<R><DocExId>7</DocExId><ReceiveStatus><DocReceive><RecipientName/><RecipientId>u1</RecipientId></DocReceive></ReceiveStatus></R>");
		assertEquals("u1", doc.ReceiveStatus.get(0).RecipientId);
		assertEquals("", DocEx.parse("<R><Title>x</Title></R>").Title);
	}

	@Test
	public void pinyinIndexHoldsFullSpellingAndInitials() {
		// Each spelling is written as the full syllables, a comma, the initials and another comma.
		String index = Utility.getPinYinIndex("张三");
		assertTrue(index, index.contains("zhangsan,zs,"));
		// a character with two readings gives both spellings
		assertTrue(Utility.getPinYinIndex("重").contains("zhong,z,"));
		assertTrue(Utility.getPinYinIndex("重").contains("chong,c,"));
		// Latin letters are lowercased and digits kept, so both fields read "ab1".
		assertEquals("ab1,ab1,", Utility.getPinYinIndex("AB1"));
	}
}
