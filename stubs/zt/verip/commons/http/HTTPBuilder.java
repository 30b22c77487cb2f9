// Stand-in for the zt.verip framework's HTTPBuilder, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import zt.verip.commons.VeripException;
import zt.verip.commons.core.DataOrderedMap;

// One HTTP request over HttpURLConnection: GET, or POST of form fields or of raw PostData bodies.
public class HTTPBuilder {
	private final String url;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final List<String[]> form = new ArrayList<String[]>();
	private final List<PostData> posts = new ArrayList<PostData>();
	private String contentType;
	private int chunkedSize;
	private int connectTimeout = 30000;
	private int readTimeout;
	private boolean forceEnd;
	private HTTPContext context;
	private HttpURLConnection conn;
	private int statusCode;

	private HTTPBuilder(String url) {
		this.url = url;
	}

	public static HTTPBuilder get(String url) {
		return new HTTPBuilder(url);
	}

	public HTTPBuilder header(String k, String v) {
		headers.put(k, v);
		return this;
	}

	// Form field: with any, the request is a POST with a urlencoded body (a null value is left out).
	public HTTPBuilder addUrlPostData(String k, String v) {
		form.add(new String[] { k, v });
		return this;
	}

	// Raw body part: the body is what the parts write, in order (form fields then go in the query).
	public HTTPBuilder addPostData(PostData d) {
		posts.add(d);
		return this;
	}

	public HTTPBuilder typeOctetStream() {
		contentType = "application/octet-stream";
		return this;
	}

	public HTTPBuilder setChunkedSize(int size) {
		chunkedSize = size;
		return this;
	}

	public HTTPBuilder setConnectTimeout(int ms) {
		connectTimeout = ms;
		return this;
	}

	public HTTPBuilder setTimeout(int ms) {
		readTimeout = ms;
		return this;
	}

	public HTTPBuilder setContext(HTTPContext ctx) {
		context = ctx;
		return this;
	}

	// Stop reading once Content-Length bytes have arrived.
	public HTTPBuilder forceEndOnLengthArrival(boolean b) {
		forceEnd = b;
		return this;
	}

	// 0 until an answer came.
	public int getStatusCode() {
		return statusCode;
	}

	public Map<String, List<String>> getResponsehds() {
		return conn == null ? null : conn.getHeaderFields();
	}

	public DataOrderedMap getResponseHeadersUpper() {
		DataOrderedMap m = new DataOrderedMap();
		Map<String, List<String>> h = getResponsehds();
		if (h != null) {
			for (Map.Entry<String, List<String>> e : h.entrySet()) {
				if (e.getKey() != null) {
					m.put(e.getKey().toUpperCase(Locale.ROOT), String.join(",", e.getValue()));
				}
			}
		}
		return m;
	}

	// Body as text; throws when no answer came or the status is 400 or more; 202 and 204 give "".
	public String getContent() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		getContent(b);
		return statusCode == 202 || statusCode == 204 ? "" : new String(b.toByteArray(), charset());
	}

	// Body text of whatever answer came (error pages too), null when none came.
	public String getContentNoError() {
		try {
			execute();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			pump(b, 8192, null);
			return new String(b.toByteArray(), charset());
		} catch (Exception e) {
			return null;
		}
	}

	// Copies the body to out; throws like getContent().
	public void getContent(OutputStream out) {
		try {
			execute();
			failOnError();
			pump(out, 8192, null);
		} catch (IOException e) {
			throw new VeripException(e);
		}
	}

	// Headers go to c.onResponseHeaders, the body in c.getBufferSize() pieces to c.getOut() (when
	// not null) and c.checkInterupt (true stops), then c.finished; any failure goes to c.onError.
	public void getContentRawControled(IHttpControl c) {
		OutputStream out = null;
		long total;
		try {
			execute();
			failOnError();
			c.onResponseHeaders(this);
			out = c.getOut();
			total = pump(out, c.getBufferSize(), c);
		} catch (Throwable t) {
			c.onError(this, t, t.getMessage() == null ? t.toString() : t.getMessage());
			return;
		}
		c.finished(this, out, total);
	}

	private void failOnError() {
		if (statusCode >= 400) {
			conn.disconnect();
			throw new VeripException("HTTP " + statusCode + ": " + url);
		}
	}

	private void execute() throws IOException {
		statusCode = 0;
		StringBuilder q = new StringBuilder();
		for (String[] f : form) {
			if (f[1] != null) {
				q.append(q.length() == 0 ? "" : "&").append(URLEncoder.encode(f[0], StandardCharsets.UTF_8)).append('=')
						.append(URLEncoder.encode(f[1], StandardCharsets.UTF_8));
			}
		}
		String target = url;
		if (!posts.isEmpty() && q.length() > 0) {
			target = url + (url.indexOf('?') < 0 ? "?" : "&") + q;
		}
		HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
		conn = c;
		c.setConnectTimeout(connectTimeout);
		c.setReadTimeout(readTimeout);
		c.setUseCaches(false);
		for (Map.Entry<String, String> h : headers.entrySet()) {
			c.setRequestProperty(h.getKey(), h.getValue());
		}
		if (context != null) {
			context.setContext(c);
		}
		if (!posts.isEmpty()) {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType == null ? "application/octet-stream" : contentType);
			long len = 0;
			for (PostData p : posts) {
				long l = p.getLength();
				len = len < 0 || l < 0 ? -1 : len + l;
			}
			if (chunkedSize > 0) {
				c.setChunkedStreamingMode(chunkedSize);
			} else if (len >= 0) {
				c.setFixedLengthStreamingMode(len);
			}
			OutputStream out = c.getOutputStream();
			try {
				for (PostData p : posts) {
					p.writeData(out);
				}
			} catch (Throwable t) {
				// drop the connection so that the server never sees a complete body
				c.disconnect();
				if (t instanceof IOException) {
					throw (IOException) t;
				} else if (t instanceof RuntimeException) {
					throw (RuntimeException) t;
				} else if (t instanceof Error) {
					throw (Error) t;
				}
				throw new VeripException(t);
			}
			out.close();
		} else if (!form.isEmpty()) {
			byte[] body = q.toString().getBytes(StandardCharsets.UTF_8);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			c.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		statusCode = c.getResponseCode();
		if (context != null) {
			context.readContext(c);
		}
	}

	private long pump(OutputStream out, int bufsize, IHttpControl c) throws IOException {
		long limit = forceEnd ? conn.getContentLengthLong() : -1;
		byte[] buf = new byte[Math.max(bufsize, 1)];
		long total = 0;
		InputStream in = statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if (in == null) {
			return 0;
		}
		try {
			while (limit < 0 || total < limit) {
				int n = in.read(buf, 0, limit < 0 ? buf.length : (int) Math.min(buf.length, limit - total));
				if (n < 0) {
					break;
				}
				if (out != null) {
					out.write(buf, 0, n);
				}
				total += n;
				if (c != null && c.checkInterupt(this, buf, total, n)) {
					break;
				}
			}
		} finally {
			in.close();
		}
		return total;
	}

	private Charset charset() {
		String ct = conn == null ? null : conn.getContentType();
		int i = ct == null ? -1 : ct.toLowerCase(Locale.ROOT).indexOf("charset=");
		if (i >= 0) {
			try {
				return Charset.forName(ct.substring(i + 8).split(";")[0].trim().replace("\"", ""));
			} catch (RuntimeException e) {
				// unknown charset: UTF-8
			}
		}
		return StandardCharsets.UTF_8;
	}

	// A raw piece of a request body.
	public abstract static class PostData {
		protected final String name;

		protected PostData(String name) {
			this.name = name;
		}

		public abstract void writeData(OutputStream out) throws Throwable;

		// Bytes writeData writes, or -1 when unknown.
		public abstract long getLength();
	}

	// A file sent as the body, read in bufsize pieces.
	public static class FilePostData extends PostData {
		protected File file;
		protected int bufsize;

		public FilePostData(String name, File file, int bufsize) {
			super(name);
			this.file = file;
			this.bufsize = bufsize;
		}

		public void writeData(OutputStream out) throws Throwable {
			try (InputStream in = new FileInputStream(file)) {
				byte[] buf = new byte[Math.max(bufsize, 1)];
				for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
					out.write(buf, 0, n);
				}
			}
		}

		public long getLength() {
			return file == null ? 0 : file.length();
		}
	}

	// Receives a response piece by piece (see getContentRawControled).
	public interface IHttpControl {
		void onResponseHeaders(HTTPBuilder hb);

		OutputStream getOut();

		int getBufferSize();

		boolean checkInterupt(HTTPBuilder hb, byte[] buf, long len, int count);

		void finished(HTTPBuilder hb, OutputStream out, long len);

		void onError(HTTPBuilder hb, Throwable tx, String errorstring);
	}
}
