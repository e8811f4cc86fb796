// Replacement for the vendor's web service (not reachable in tests): a small in-memory HTTP server reached as a proxy.
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VendorServer {

	private static final String PHONE = "/service/phone!";
	private static final String PAY = "/service/pay!";

	private final Set<String> mRegistered = ConcurrentHashMap.newKeySet();
	private final Set<String> mPaid = ConcurrentHashMap.newKeySet();
	private final Map<String, String> mPasswords = new ConcurrentHashMap<>();
	private final Map<String, String> mManagers = new ConcurrentHashMap<>();
	private final Map<String, String> mSos = new ConcurrentHashMap<>();
	private final Map<String, Integer> mActiveStatus = new ConcurrentHashMap<>();
	private final Map<String, String> mChangedCards = new ConcurrentHashMap<>();
	private final List<String> mRequests = new CopyOnWriteArrayList<>();

	private record Version(int code, String url) {
	}

	private volatile Version mVersion = new Version(0, "");
	private volatile String mAppLockUrl = "";

	private final HttpServer mServer;
	private final ExecutorService mExecutor;

	public VendorServer() {
		try {
			mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "vendor-server");
			t.setDaemon(true);
			return t;
		});
		mServer.createContext("/", this::handle);
		mServer.setExecutor(mExecutor);
		mServer.start();
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public void markPaid(String number) {
		mPaid.add(number);
	}

	public void setNewVersion(int versionCode, String url) {
		mVersion = new Version(versionCode, url == null ? "" : url);
	}

	public void setAppLockUrl(String url) {
		mAppLockUrl = url == null ? "" : url;
	}

	public String sos(String imei) {
		return mSos.get(imei);
	}

	public String password(String number) {
		return mPasswords.get(number);
	}

	public String manager(String imei) {
		return mManagers.get(imei);
	}

	public boolean isRegistered(String number) {
		return mRegistered.contains(number);
	}

	public Integer activeStatus(String imei) {
		return mActiveStatus.get(imei);
	}

	public String changedCard(String imei) {
		return mChangedCards.get(imei);
	}

	public List<String> requests() {
		return List.copyOf(mRequests);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
			String answer = null;
			String type = "text/plain; charset=UTF-8";
			if (path != null && path.endsWith(".do")) {
				if (path.startsWith(PHONE)) {
					String method = path.substring(PHONE.length(), path.length() - 3);
					mRequests.add(method);
					answer = phone(method, q);
				} else if (path.startsWith(PAY)) {
					String method = path.substring(PAY.length(), path.length() - 3);
					mRequests.add(method);
					if (method.equals("paygzdx")) {
						answer = paygzdx(q);
						type = "application/json; charset=UTF-8";
					}
				}
			}
			if (answer == null) {
				send(ex, 404, "text/plain; charset=UTF-8", "not found");
			} else {
				send(ex, 200, type, answer);
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e));
		}
	}

	private String phone(String method, Map<String, String> q) {
		switch (method) {
		case "checkUserPwd": {
			String number = p(q, "phoneNo");
			if (!mRegistered.contains(number)) {
				return "-2";
			}
			String pwd = mPasswords.get(number);
			return pwd != null && pwd.equals(p(q, "password")) ? "1" : "0";
		}
		case "setUserPwd": {
			String number = p(q, "phoneNo");
			mRegistered.add(number);
			mPasswords.put(number, p(q, "password"));
			return "1";
		}
		case "getManager":
			return mManagers.getOrDefault(p(q, "imei"), "");
		case "hasPayment":
			return mPaid.contains(p(q, "managerNo")) ? "1" : "0";
		case "getCostState":
			return mPaid.contains(p(q, "phoneNo")) ? "1" : "0";
		case "setTmSos":
			mSos.put(p(q, "imei"), p(q, "sos1") + ":" + p(q, "sos2") + ":" + p(q, "sos3"));
			return "1";
		case "getTmSos":
			return mSos.getOrDefault(p(q, "imei"), "");
		case "toChgCard":
			mChangedCards.put(p(q, "imei"), p(q, "phoneNo"));
			return "1";
		case "registerManager":
			mRegistered.add(p(q, "phoneNo"));
			return "1";
		case "bindManager": {
			String managerNo = p(q, "managerNo");
			if (!mRegistered.contains(managerNo)) {
				return "-1";
			}
			mManagers.put(p(q, "imei"), managerNo);
			return "1";
		}
		case "setActiveStatus":
			try {
				mActiveStatus.put(p(q, "imei"), Integer.valueOf(p(q, "status").trim()));
			} catch (NumberFormatException e) {
				return "0";
			}
			return "1";
		case "getVersionUrl": {
			Version v = mVersion;
			try {
				return v.code() > Integer.parseInt(p(q, "versionCode").trim()) ? v.url() : "";
			} catch (NumberFormatException e) {
				return "";
			}
		}
		case "getAppLockUrl":
			return mAppLockUrl;
		default:
			return null;
		}
	}

	private String paygzdx(Map<String, String> q) {
		if (mPaid.contains(p(q, "phoneNo"))) {
			return "{\"result\":\"1\",\"msg\":\"订购成功\"}";
		}
		return "{\"result\":\"0\",\"msg\":\"尚未订购\"}";
	}

	private static String p(Map<String, String> q, String name) {
		String v = q.get(name);
		return v == null ? "" : v;
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null || raw.isEmpty()) {
			return q;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			q.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return q;
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
