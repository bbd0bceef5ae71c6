// Stand-in for the remote services the app talks to: the photo sites Twitter, Flickr and
// Foursquare (OAuth 1.0 sign-in, photo uploads), Facebook (token, "me", photos.upload),
// Photobucket (the REST API the com.bellazo.api strategies call), Picasa Web Albums (Google
// ClientLogin and the album and photo feeds the gdata package calls) and the usage-metrics server.
// One JDK com.sun.net.httpserver server on localhost at the port of System property "standin.url"
// (default http://localhost:18089), answering from the consumers, accounts and tokens it keeps in
// memory and the files it stores on disk.
package com.welratro.free.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server. Tests (and the start example) register consumers and accounts and call
 * start(); the app is never the one starting it. The first account added is the one "signed in in
 * the browser": it approves OAuth authorize pages and gets the Facebook tokens.
 * <p>
 * Storage under System property "standin.dir" (default java.io.tmpdir/welratro-standin), emptied
 * by start():
 * <pre>
 * twitter/&lt;user&gt;/&lt;id&gt;.jpg, &lt;id&gt;.txt     uploaded photo and its message (flickr/ the same)
 * facebook/&lt;user&gt;/&lt;id&gt;.jpg, &lt;id&gt;.txt    photos.upload source and caption
 * photobucket/&lt;user&gt;/                  the user's root album; subalbums are folders below it
 * photobucket/&lt;user&gt;/&lt;path&gt;/&lt;name&gt;       an uploaded media file
 * photobucket/&lt;user&gt;/&lt;path&gt;/&lt;name&gt;.properties   its id, title, description, type, uploaddate (ms)
 * picasa/&lt;user&gt;/&lt;n&gt;/album.properties      an album's title and summary
 * picasa/&lt;user&gt;/&lt;n&gt;/&lt;id&gt;.jpg, &lt;id&gt;.properties   a photo of album n, its title and summary
 * metrics/&lt;uuid&gt;.properties             usage-metrics counts summed over the reports of uuid
 * </pre>
 * Paths (Photobucket ones after "/&lt;subdomain&gt;", all signed with a registered consumer key;
 * those marked "user" also need a login token and the user's own subdomain and albums):
 * <pre>
 * /{twitter,flickr,foursquare}/oauth/request_token   signed by a consumer: a new request token
 * /{twitter,flickr,foursquare}/oauth/authorize       approves the request token for the browser account
 * /{twitter,flickr,foursquare}/oauth/access_token    approved request token: access token, secret, user_name
 * /{twitter,flickr,foursquare}/upload                access token: stores parts "media", "message"; {"id"}
 * /facebook/oauth/access_token?client_id=, /facebook/me, /facebook/method/photos.upload
 * /metrics?uuid=..&amp;name=count..                       adds the counts up, answers "1"
 * POST /accounts/ClientLogin                     Email, Passwd: SID, LSID, Auth lines; 403 Error=BadAuthentication
 * GET|POST /data/feed/api/user/&lt;user|default&gt;   GoogleLogin auth: Atom feed of the albums | insert an album entry
 * POST /data/feed/api/user/&lt;user&gt;/albumid/&lt;n&gt;   GoogleLogin auth: multipart/related Atom entry + image/jpeg
 * /albums/&lt;userid&gt;/&lt;user&gt;/&lt;path&gt;/&lt;name&gt;          the stored media file (media "url")
 * GET /ping, POST /track/&lt;string&gt;, POST /login/direct/&lt;user&gt;, GET /search/&lt;term&gt;/&lt;image|video&gt;,
 * GET /findstuff/&lt;name|-&gt;/category, user: GET|POST|DELETE /album/&lt;user/path&gt;, POST .../upload,
 * PUT|DELETE /media/&lt;browseurl&gt;, PUT .../title, POST .../description, GET /uploadprogress/&lt;id&gt;
 * </pre>
 * Photobucket errors are {"status":"Exception","code":N,"message":..} with codes 1 unknown method,
 * 2 bad parameter, 3 not found, 4 already exists, 5 bad consumer or signature, 6 wrong user name
 * or password, 7 bad or missing user token, 8 another user's album or subdomain. Media "uploaddate"
 * is in seconds in album and search listings and in milliseconds in single-media replies (upload,
 * move, title, description, delete, upload progress), the units their strategies read.
 */
public class StandInServer {

	private static final String TEXT = "text/plain; charset=UTF-8";

	/** Consumer key -> secret (the Facebook app id with an empty secret). */
	private static final Map<String, String> consumers = new HashMap<String, String>();
	/** User name -> password, in the order added. */
	private static final Map<String, String> accounts = new LinkedHashMap<String, String>();
	/** Token -> what it grants. */
	private static final Map<String, Token> tokens = new HashMap<String, Token>();
	/** Photobucket track string -> times tracked. */
	private static final Map<String, Integer> tracks = new HashMap<String, Integer>();

	private static HttpServer server;
	private static File dir;
	private static int lastId;

	/** An OAuth (or Facebook) token: the service and consumer it was issued to and whose it is. */
	private static class Token {
		final String key = UUID.randomUUID().toString().replace("-", "");
		final String secret = UUID.randomUUID().toString().replace("-", "");
		String service;
		String consumerKey;
		/** The account it acts for; null for a request token not approved yet. */
		String user;
		/** false for an OAuth request token. */
		boolean access;
	}

	/** A whole reply; thrown to answer early (errors). */
	private static class Reply extends Exception {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			super(null, null, false, false);
			this.status = status;
			this.type = type;
			this.body = body;
		}

		Reply(int status, String type, String body) {
			this(status, type, body.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A multipart/form-data part. */
	private static class Part {
		String filename;
		byte[] data;
	}

	/** The parts of a request the handlers read. */
	private static class Request {
		final String method;
		final String host;
		final String rawPath;
		/** The raw body and Authorization header. */
		final byte[] body;
		final String authorization;
		/** Raw (still percent-encoded) path segments, the first being the one after the leading '/'. */
		final String[] path;
		/** Decoded query and form-encoded body parameters, in order. */
		final List<String[]> params = new ArrayList<String[]>();
		Map<String, Part> parts = new HashMap<String, Part>();
		/** Decoded Authorization header parameters. */
		final Map<String, String> oauth;

		Request(HttpExchange exchange) throws IOException {
			method = exchange.getRequestMethod().toUpperCase();
			host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).toLowerCase();
			rawPath = exchange.getRequestURI().getRawPath();
			path = rawPath.substring(1).split("/");
			body = exchange.getRequestBody().readAllBytes();
			String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			parseForm(exchange.getRequestURI().getRawQuery(), params);
			if (contentType.startsWith("application/x-www-form-urlencoded")) {
				parseForm(new String(body, StandardCharsets.UTF_8), params);
			} else if (contentType.startsWith("multipart/")) {
				parts = parseMultipart(body, contentType);
			}
			authorization = exchange.getRequestHeaders().getFirst("Authorization");
			oauth = parseAuthorization(authorization);
		}

		/** The decoded path segment at index, "" when there is none. */
		String segment(int index) {
			return index < path.length ? decode(path[index]) : "";
		}

		/** The first parameter or multipart text part called name, or null. */
		String param(String name) {
			for (String[] pair : params) {
				if (pair[0].equals(name)) {
					return pair[1];
				}
			}
			Part part = parts.get(name);
			return part != null && part.filename == null ? new String(part.data, StandardCharsets.UTF_8) : null;
		}

		int intParam(String name, int otherwise) {
			try {
				return Integer.parseInt(param(name));
			} catch (NumberFormatException e) {
				return otherwise;
			}
		}
	}

	/** Registers an OAuth consumer (or, with an empty secret, a Facebook app id). */
	public static synchronized void addConsumer(String key, String secret) {
		consumers.put(key, secret);
	}

	/** Adds an account; the first one added is the one signed in in the browser. */
	public static synchronized void addAccount(String username, String password) {
		accounts.put(username, password);
	}

	/** Starts the server once (later calls do nothing); returns when it listens. */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			int port = new URL(baseUrl()).getPort();
			HttpServer listening = HttpServer.create(new InetSocketAddress("localhost", port), 0);
			listening.createContext("/", StandInServer::handle);
			dir = new File(System.getProperty("standin.dir", System.getProperty("java.io.tmpdir") + "/welratro-standin"));
			delete(dir);
			dir.mkdirs();
			// started from a daemon thread, so its dispatcher thread is a daemon too and does not
			// keep the JVM running after the tests
			Thread starter = new Thread(listening::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			server = listening;
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("Stand-in server cannot listen at " + baseUrl() + ": " + e, e);
		}
	}

	private static String baseUrl() {
		return System.getProperty("standin.url", "http://localhost:18089");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			synchronized (StandInServer.class) {
				reply = route(new Request(exchange));
			}
		} catch (Reply r) {
			reply = r;
		} catch (Exception e) {
			reply = new Reply(500, TEXT, e.toString());
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.status, reply.body.length > 0 ? reply.body.length : -1);
		if (reply.body.length > 0) {
			exchange.getResponseBody().write(reply.body);
		}
		exchange.close();
	}

	private static Reply route(Request r) throws Exception {
		String first = r.segment(0);
		if (first.equals("twitter") || first.equals("flickr") || first.equals("foursquare")) {
			return oauthService(first, r);
		} else if (first.equals("facebook")) {
			return facebook(r);
		} else if (first.equals("metrics")) {
			return metrics(r);
		} else if (first.equals("accounts") || first.equals("data")) {
			return picasa(r);
		} else if (first.equals("albums")) {
			return storedFile(r);
		} else if (first.endsWith("bellazo.com")) {
			return photobucket(r);
		}
		throw new Reply(404, TEXT, "Not found: " + r.rawPath);
	}

	// ---- Twitter, Flickr, Foursquare: OAuth 1.0 and uploads

	private static Reply oauthService(String service, Request r) throws Exception {
		String step = r.rawPath.substring(service.length() + 1);
		if (step.equals("/oauth/authorize")) {
			return authorize(service, r.param("oauth_token"));
		}
		if (!step.equals("/oauth/request_token") && !step.equals("/oauth/access_token") && !step.equals("/upload")) {
			throw new Reply(404, TEXT, "Not found: " + r.rawPath);
		}
		Token token = tokens.get(r.oauth.get("oauth_token"));
		String problem = oauthProblem(r, service);
		if (problem == null && step.equals("/oauth/request_token") && token != null) {
			problem = "token_rejected";
		} else if (problem == null && step.equals("/oauth/access_token") && (token == null || token.access)) {
			problem = "token_rejected";
		} else if (problem == null && step.equals("/oauth/access_token") && token.user == null) {
			problem = "permission_unknown";
		} else if (problem == null && step.equals("/upload") && (token == null || !token.access)) {
			problem = "token_rejected";
		}
		if (problem != null) {
			throw new Reply(401, TEXT, "oauth_problem=" + problem);
		}

		if (step.equals("/oauth/request_token")) {
			Token request = issue(service, r.oauth.get("oauth_consumer_key"), null, false);
			return new Reply(200, TEXT, "oauth_token=" + enc(request.key) + "&oauth_token_secret=" + enc(request.secret));
		} else if (step.equals("/oauth/access_token")) {
			tokens.remove(token.key);
			Token access = issue(service, token.consumerKey, token.user, true);
			return new Reply(200, TEXT, "oauth_token=" + enc(access.key) + "&oauth_token_secret=" + enc(access.secret)
					+ "&user_name=" + enc(access.user));
		}
		Part media = r.parts.get("media");
		if (media == null) {
			throw new Reply(400, TEXT, "No part \"media\"");
		}
		// Every service answers JSON {"id"} with a string id, while Twitter answers a whole status
		// object and Flickr an XML reply with a photoid.
		String id = store(new File(dir, service + "/" + token.user), media, r.param("message"));
		return json(200, new JSONObject().put("id", id));
	}

	/** The authorize page: opening it approves the request token for the browser account. */
	private static Reply authorize(String service, String key) {
		Token token = tokens.get(key);
		if (token == null || token.access || !token.service.equals(service)) {
			return html(404, "Unknown request token.");
		}
		String user = browserUser();
		if (user == null) {
			return html(401, "Nobody is signed in to " + service + ".");
		}
		token.user = user;
		return html(200, user + " allowed " + token.consumerKey + " to use the " + service
				+ " account. Go back to the application and finish signing in.");
	}

	// ---- Facebook

	private static Reply facebook(Request r) throws Exception {
		String path = r.rawPath.substring("/facebook".length());
		if (path.equals("/oauth/access_token")) {
			String clientId = r.param("client_id");
			// Only client_id is checked; no client_secret is asked for, unlike Facebook.
			if (clientId == null || !consumers.containsKey(clientId)) {
				return facebookError("Unknown client_id " + clientId);
			}
			if (browserUser() == null) {
				return facebookError("Nobody is signed in to Facebook");
			}
			return json(200, new JSONObject().put("access_token", issue("facebook", clientId, browserUser(), true).key));
		}
		if (!path.equals("/me") && !path.equals("/method/photos.upload")) {
			throw new Reply(404, TEXT, "Not found: " + r.rawPath);
		}
		Token token = tokens.get(r.param("access_token"));
		if (token == null || !token.service.equals("facebook")) {
			return facebookError("Invalid access token");
		}
		if (path.equals("/me")) {
			// "name" first and followed by another key: FacebookSharing cuts the name out up to the comma.
			return json(200, new JSONObject().put("name", token.user).put("id", String.valueOf(number(token.user))));
		}
		Part source = r.parts.get("source");
		if (source == null) {
			return facebookError("No photo in part \"source\"");
		}
		return json(200, new JSONObject().put("pid", store(new File(dir, "facebook/" + token.user), source, r.param("caption"))));
	}

	private static Reply facebookError(String message) throws Exception {
		// A Graph-style error with status 400 on every path, where the old REST methods such as
		// photos.upload answered error_code and error_msg.
		return json(400, new JSONObject().put("error", new JSONObject().put("type", "OAuthException").put("message", message)));
	}

	// ---- usage metrics

	private static Reply metrics(Request r) throws IOException {
		String uuid = r.param("uuid");
		if (uuid == null || uuid.isEmpty()) {
			return new Reply(400, TEXT, "0");
		}
		File file = new File(dir, "metrics/" + uuid.replaceAll("[^A-Za-z0-9._-]", "_") + ".properties");
		Properties totals = load(file);
		for (String[] pair : r.params) {
			if (!pair[0].equals("uuid") && pair[1].matches("-?[0-9]+")) {
				totals.setProperty(pair[0], String.valueOf(Long.parseLong(totals.getProperty(pair[0], "0")) + Long.parseLong(pair[1])));
			}
		}
		save(totals, file);
		return new Reply(200, TEXT, "1");
	}

	// ---- Picasa Web Albums: Google ClientLogin, the user's album feed, album and photo inserts

	private static final String ATOM = "application/atom+xml; charset=UTF-8";
	private static final Pattern PICASA_FEED = Pattern.compile("/data/feed/api/user/([^/]+)(?:/albumid/([0-9]+))?");

	private static Reply picasa(Request r) throws Exception {
		if (r.rawPath.equals("/accounts/ClientLogin") && r.method.equals("POST")) {
			String user = r.param("Email");
			if (user == null || !accounts.containsKey(user) || !accounts.get(user).equals(r.param("Passwd"))) {
				return new Reply(403, TEXT, "Error=BadAuthentication\n");
			}
			// SID and LSID are fresh keys that are never kept, so only the Auth value works as a
			// token; service and accountType are not read.
			return new Reply(200, TEXT, "SID=" + new Token().key + "\nLSID=" + new Token().key
					+ "\nAuth=" + issue("picasa", null, user, true).key + "\n");
		}
		Matcher feed = PICASA_FEED.matcher(r.rawPath);
		// GET of an album's photo feed is answered 404 here, though Picasa Web Albums serves it.
		if (!feed.matches() || !r.method.equals("POST") && !(r.method.equals("GET") && feed.group(2) == null)) {
			throw new Reply(404, TEXT, "Not found: " + r.method + " " + r.rawPath);
		}
		String prefix = "GoogleLogin auth=";
		Token token = r.authorization != null && r.authorization.startsWith(prefix)
				? tokens.get(r.authorization.substring(prefix.length())) : null;
		if (token == null || !token.service.equals("picasa")) {
			throw new Reply(401, TEXT, "Token invalid");
		}
		String user = decode(feed.group(1));
		if (!user.equals("default") && !user.equals(token.user)) {
			throw new Reply(403, TEXT, "Not the feed of " + token.user);
		}
		File userDir = new File(dir, "picasa/" + token.user);
		String entryId = "http://" + r.host + "/data/entry/api/user/" + enc(token.user) + "/albumid/";
		if (feed.group(2) == null && r.method.equals("GET")) {
			StringBuilder albums = new StringBuilder();
			File[] folders = userDir.isDirectory() ? userDir.listFiles(File::isDirectory) : new File[0];
			Arrays.sort(folders, Comparator.comparing(folder -> Integer.parseInt(folder.getName())));
			for (File album : folders) {
				albums.append(atomEntry(entryId + album.getName(), "album", load(new File(album, "album.properties"))));
			}
			return new Reply(200, ATOM, "<?xml version='1.0' encoding='UTF-8'?><feed xmlns='http://www.w3.org/2005/Atom'><id>"
					+ xml("http://" + r.host + r.rawPath) + "</id><updated>" + Instant.now().truncatedTo(ChronoUnit.SECONDS)
					+ "</updated><title type='text'>" + xml(token.user) + "</title>" + albums + "</feed>");
		} else if (feed.group(2) == null) {
			Properties album = atomText(new String(r.body, StandardCharsets.UTF_8));
			String id = String.valueOf(++lastId);
			save(album, new File(userDir, id + "/album.properties"));
			return new Reply(201, ATOM, atomEntry(entryId + id, "album", album));
		}
		File album = new File(userDir, feed.group(2));
		Part entry = r.parts.get("application/atom+xml");
		Part photo = r.parts.get("image/jpeg");
		if (!new File(album, "album.properties").isFile()) {
			throw new Reply(404, TEXT, "No album " + feed.group(2));
		} else if (entry == null || photo == null) {
			throw new Reply(400, TEXT, "Expected multipart/related parts application/atom+xml and image/jpeg");
		}
		Properties text = atomText(new String(entry.data, StandardCharsets.UTF_8));
		String id = String.valueOf(++lastId);
		save(text, new File(album, id + ".properties"));
		write(new File(album, id + ".jpg"), photo.data);
		return new Reply(201, ATOM, atomEntry(entryId + album.getName() + "/photoid/" + id, "photo", text));
	}

	/** The title and summary of an Atom entry (gdata writes them as atom:title, atom:summary). */
	private static Properties atomText(String entry) {
		Properties text = new Properties();
		for (String name : new String[] {"title", "summary"}) {
			Matcher element = Pattern.compile("<(?:\\w+:)?" + name + "[^>]*>([^<]*)</(?:\\w+:)?" + name + ">").matcher(entry);
			text.setProperty(name, element.find() ? element.group(1).replace("&lt;", "<").replace("&gt;", ">")
					.replace("&quot;", "\"").replace("&apos;", "'").replace("&#39;", "'").replace("&amp;", "&") : "");
		}
		return text;
	}

	/**
	 * Entries carry no gphoto: or media: elements, unlike Picasa Web Albums feeds; the album or
	 * photo number is only in the id.
	 */
	private static String atomEntry(String id, String kind, Properties text) {
		return "<entry xmlns='http://www.w3.org/2005/Atom'><id>" + xml(id) + "</id><updated>"
				+ Instant.now().truncatedTo(ChronoUnit.SECONDS) + "</updated>"
				+ "<category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/photos/2007#" + kind + "'/>"
				+ "<title type='text'>" + xml(text.getProperty("title", "")) + "</title><summary type='text'>"
				+ xml(text.getProperty("summary", "")) + "</summary></entry>";
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
	}

	// ---- Photobucket

	private static Reply photobucket(Request r) throws Exception {
		String problem = oauthProblem(r, "photobucket");
		if (problem != null) {
			throw pbError(401, problem.equals("token_rejected") ? 7 : 5, "OAuth problem: " + problem);
		}
		String what = r.segment(1);
		String method = r.method;
		if (what.equals("ping") && method.equals("GET")) {
			// the content's key is the consumer key that pinged
			return ok(new JSONObject().put(r.oauth.get("oauth_consumer_key"), System.currentTimeMillis() / 1000));
		} else if (what.equals("track") && method.equals("POST")) {
			String track = decode(r.rawPath.substring(r.rawPath.indexOf("/track/") + "/track/".length()));
			tracks.put(track, tracks.containsKey(track) ? tracks.get(track) + 1 : 1);
			return ok(new JSONObject().put("track", track).put("count", tracks.get(track)));
		} else if (what.equals("login") && r.segment(2).equals("direct") && method.equals("POST")) {
			return login(r.segment(3), r.param("password"), r.oauth.get("oauth_consumer_key"));
		} else if (what.equals("search") && method.equals("GET")) {
			return search(r);
		} else if (what.equals("findstuff") && r.segment(3).equals("category") && method.equals("GET")) {
			return findStuff(r.segment(2));
		}

		// the rest acts for the user of the login token
		Token token = tokens.get(r.oauth.get("oauth_token"));
		if (token == null) {
			throw pbError(401, 7, "This call needs a user token");
		}
		String user = token.user;
		if (!r.segment(0).equals(subdomain(user))) {
			throw pbError(403, 8, "Wrong subdomain " + r.segment(0) + ", " + user + " uses " + subdomain(user));
		}
		userDir(user).mkdirs();
		if (what.equals("album")) {
			return album(r, user);
		} else if (what.equals("media")) {
			return media(r, user);
		} else if (what.equals("uploadprogress") && method.equals("GET")) {
			return uploadProgress(user, r.segment(2));
		}
		throw pbError(404, 1, "Unknown method " + method + " " + r.rawPath);
	}

	private static Reply login(String user, String password, String consumerKey) throws Exception {
		if (!accounts.containsKey(user) || !accounts.get(user).equals(password)) {
			throw pbError(401, 6, "Invalid user name or password");
		}
		Token token = issue("photobucket", consumerKey, user, true);
		userDir(user).mkdirs();
		return ok(new JSONObject().put("oauth_token", token.key).put("oauth_token_secret", token.secret)
				.put("username", user).put("subdomain", subdomain(user)));
	}

	private static Reply album(Request r, String user) throws Exception {
		File album = albumDir(user, r.segment(2));
		if (!album.isDirectory()) {
			throw pbError(404, 3, "No album " + r.segment(2));
		}
		String method = r.method;
		if (r.segment(3).equals("upload") && method.equals("POST")) {
			return upload(r, album);
		} else if (r.segment(3).length() > 0) {
			throw pbError(404, 1, "Unknown method " + method + " " + r.rawPath);
		} else if (method.equals("GET")) {
			String mediaType = r.param("media") != null ? r.param("media") : "images";
			int page = "true".equals(r.param("paginated")) ? Math.max(1, r.intParam("page", 1)) : 0;
			return ok(new JSONObject().put("album", albumJson(album, mediaType, "true".equals(r.param("recurse")),
					page, Math.max(1, r.intParam("perpage", 20)), r.param("sortorder"))));
		} else if (method.equals("POST")) {
			String name = required(r, "name");
			if (name.isEmpty() || name.contains("/") || name.startsWith(".")) {
				throw pbError(400, 2, "Bad album name \"" + name + "\"");
			}
			File created = new File(album, name);
			if (created.exists()) {
				throw pbError(409, 4, "Album " + albumName(created) + " already exists");
			}
			created.mkdir();
			return ok(new JSONObject().put("name", albumName(created)));
		} else if (method.equals("DELETE")) {
			if (album.equals(userDir(user))) {
				throw pbError(400, 2, "The root album cannot be deleted");
			}
			String name = albumName(album);
			delete(album);
			return ok(new JSONObject().put("name", name));
		}
		throw pbError(404, 1, "Unknown method " + method + " " + r.rawPath);
	}

	/** Stores the multipart "uploadfile" in the album, with title, description and type. */
	private static Reply upload(Request r, File album) throws Exception {
		Part part = r.parts.get("uploadfile");
		if (part == null || part.filename == null) {
			throw pbError(400, 2, "No file in part \"uploadfile\"");
		}
		String name = new File(part.filename.replace('\\', '/')).getName();
		if (name.isEmpty() || name.startsWith(".")) {
			name = "upload" + name;
		}
		File file = new File(album, name);
		int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
		for (int n = 1; file.exists(); n++) {
			file = new File(album, name.substring(0, dot) + "-" + n + name.substring(dot));
		}
		Properties meta = new Properties();
		meta.setProperty("id", String.valueOf(++lastId));
		meta.setProperty("title", r.param("title") != null ? r.param("title") : "");
		meta.setProperty("description", r.param("description") != null ? r.param("description") : "");
		meta.setProperty("type", r.param("type") != null ? r.param("type") : "image");
		meta.setProperty("uploaddate", String.valueOf(System.currentTimeMillis()));
		save(meta, sidecar(file));
		write(file, part.data);
		return ok(new JSONObject().put("media", mediaJson(file, false)));
	}

	private static Reply media(Request r, String user) throws Exception {
		File file = mediaFile(user, r.segment(2));
		String what = r.segment(3);
		String method = r.method;
		if (what.equals("title") && method.equals("PUT") || what.equals("description") && method.equals("POST")) {
			Properties meta = load(sidecar(file));
			meta.setProperty(what, required(r, what));
			save(meta, sidecar(file));
		} else if (what.isEmpty() && method.equals("DELETE")) {
			JSONObject deleted = mediaJson(file, false);
			file.delete();
			sidecar(file).delete();
			return ok(new JSONObject().put("media", deleted));
		} else if (what.isEmpty() && method.equals("PUT")) {
			// move and/or rename: "name" has no extension, the stored one is kept
			String name = required(r, "name");
			if (name.isEmpty() || name.contains("/") || name.startsWith(".")) {
				throw pbError(400, 2, "Bad media name \"" + name + "\"");
			}
			int dot = file.getName().lastIndexOf('.');
			File album = r.param("album") != null ? albumDir(user, r.param("album")) : file.getParentFile();
			if (!album.isDirectory()) {
				throw pbError(404, 3, "No album " + r.param("album"));
			}
			File target = new File(album, name + (dot > 0 ? file.getName().substring(dot) : ""));
			if (!target.equals(file)) {
				if (target.exists()) {
					throw pbError(409, 4, albumName(album) + " already holds " + target.getName());
				}
				Files.move(file.toPath(), target.toPath());
				Files.move(sidecar(file).toPath(), sidecar(target).toPath());
				file = target;
			}
		} else {
			throw pbError(404, 1, "Unknown method " + method + " " + r.rawPath);
		}
		return ok(new JSONObject().put("media", mediaJson(file, false)));
	}

	/**
	 * The upload progress id is the "id" in the _attribs of the media the upload reply carries;
	 * uploads finish within their request, so a found upload is always complete.
	 */
	private static Reply uploadProgress(String user, String id) throws Exception {
		for (File file : allMedia(userDir(user), new ArrayList<File>())) {
			if (id.equals(load(sidecar(file)).getProperty("id"))) {
				return ok(new JSONObject().put("stage", "complete").put("encoding_progress", 100)
						.put("media", mediaJson(file, false)));
			}
		}
		throw pbError(404, 3, "No upload " + id + " of " + user);
	}

	/**
	 * Media of all users whose title, description or name holds the term (any letter case), newest
	 * first; page, perpage and offset pick the "primary" page. There is no secondary result set, so
	 * num and secondaryperpage are not used.
	 */
	private static Reply search(Request r) throws Exception {
		String term = r.segment(2).toLowerCase();
		String type = r.segment(3);
		List<File> found = new ArrayList<File>();
		for (File file : sorted(allMedia(pbDir(), new ArrayList<File>()), "newest")) {
			Properties meta = load(sidecar(file));
			String text = (meta.getProperty("title", "") + "\n" + meta.getProperty("description", "") + "\n" + file.getName()).toLowerCase();
			if (meta.getProperty("type", "image").equals(type) && text.contains(term)) {
				found.add(file);
			}
		}
		int page = Math.max(1, r.intParam("page", 1));
		int perPage = Math.max(1, r.intParam("perpage", 20));
		JSONArray media = new JSONArray();
		for (File file : slice(found, Math.max(0, r.intParam("offset", 0)) + (page - 1) * perPage, perPage)) {
			media.put(mediaJson(file, true));
		}
		JSONObject attribs = new JSONObject().put("term", r.segment(2)).put("page", String.valueOf(page))
				.put("totalpages", String.valueOf((found.size() + perPage - 1) / perPage))
				.put("totalresults", String.valueOf(found.size()));
		return ok(new JSONObject().put("result", new JSONObject().put("_attribs", attribs)
				.put("primary", new JSONObject().put("media", media))));
	}

	/** Every stored album below a root is a category: "-" lists them all, a name gives that one with its subalbums. */
	private static Reply findStuff(String name) throws Exception {
		List<File> albums = new ArrayList<File>();
		for (File root : subalbums(pbDir())) {
			albumsBelow(root, albums);
		}
		if (name.equals("-")) {
			JSONArray all = new JSONArray();
			for (File album : albums) {
				all.put(category(album));
			}
			return ok(new JSONObject().put("category", all));
		}
		for (File album : albums) {
			if (album.getName().equals(name)) {
				JSONArray subs = new JSONArray();
				for (File sub : subalbums(album)) {
					subs.put(category(sub));
				}
				return ok(new JSONObject().put("category", category(album).put("sub_categories", subs)));
			}
		}
		throw pbError(404, 3, "No category " + name);
	}

	private static JSONObject category(File album) throws Exception {
		String name = albumName(album);
		String user = name.substring(0, name.indexOf('/'));
		return new JSONObject().put("category_name", album.getName())
				.put("description", mediaIn(album, null).size() + " media in " + name)
				.put("search_term", album.getName()).put("thumb_url", thumb(album))
				.put("url", baseUrl() + "/albums/" + userId(user) + "/" + encPath(name) + "/");
	}

	/**
	 * An album with its media of mediaType ("images", "videos", "all" or "none"; one page of them
	 * when page > 0) and its subalbums, which carry their own media and subalbums when recurse.
	 */
	private static JSONObject albumJson(File album, String mediaType, boolean recurse, int page, int perPage,
			String sortOrder) throws Exception {
		JSONObject json = new JSONObject().put("_attribs", albumAttribs(album));
		if (!mediaType.equals("none")) {
			List<File> shown = new ArrayList<File>();
			for (File file : mediaIn(album, sortOrder)) {
				if (mediaType.equals("all") || mediaType.equals(load(sidecar(file)).getProperty("type", "image") + "s")) {
					shown.add(file);
				}
			}
			JSONArray media = new JSONArray();
			for (File file : page > 0 ? slice(shown, (page - 1) * perPage, perPage) : shown) {
				media.put(mediaJson(file, true));
			}
			json.put("media", media);
		}
		JSONArray subs = new JSONArray();
		for (File sub : subalbums(album)) {
			subs.put(recurse ? albumJson(sub, mediaType, true, 0, 0, sortOrder) : new JSONObject().put("_attribs", albumAttribs(sub)));
		}
		return json.put("album", subs);
	}

	private static JSONObject albumAttribs(File album) throws Exception {
		int photos = 0;
		int videos = 0;
		for (File file : mediaIn(album, null)) {
			if (load(sidecar(file)).getProperty("type", "image").equals("video")) {
				videos++;
			} else {
				photos++;
			}
		}
		return new JSONObject().put("name", albumName(album)).put("thumb", thumb(album)).put("photo_count", photos)
				.put("video_count", videos).put("subalbum_count", subalbums(album).size());
	}

	/** A stored media file as the API shows it; uploaddate in seconds or milliseconds. */
	private static JSONObject mediaJson(File file, boolean seconds) throws Exception {
		Properties meta = load(sidecar(file));
		String album = albumName(file.getParentFile());
		String user = album.split("/")[0];
		String folderUrl = baseUrl() + "/albums/" + userId(user) + "/" + encPath(album) + "/";
		long date = Long.parseLong(meta.getProperty("uploaddate", "0"));
		JSONObject attribs = new JSONObject().put("name", file.getName()).put("public", 1)
				.put("type", meta.getProperty("type", "image")).put("uploaddate", seconds ? date / 1000 : date)
				.put("username", user).put("id", meta.getProperty("id"));
		return new JSONObject().put("browseurl", folderUrl + "?action=view&current=" + enc(file.getName()))
				.put("url", folderUrl + enc(file.getName())).put("thumb", folderUrl + enc(file.getName()))
				.put("title", meta.getProperty("title", "")).put("description", meta.getProperty("description", ""))
				.put("_attribs", attribs);
	}

	/** GET /albums/&lt;userid&gt;/&lt;user&gt;/&lt;path&gt;/&lt;name&gt;: the stored media file. */
	private static Reply storedFile(Request r) throws Exception {
		String user = r.segment(2);
		File file = userDir(user);
		for (int i = 3; i < r.path.length; i++) {
			if (r.segment(i).isEmpty() || r.segment(i).startsWith(".")) {
				throw new Reply(404, TEXT, "Not found: " + r.rawPath);
			}
			file = new File(file, r.segment(i));
		}
		if (!accounts.containsKey(user) || !r.segment(1).equals(userId(user)) || !file.isFile() || file.getName().endsWith(".properties")) {
			throw new Reply(404, TEXT, "Not found: " + r.rawPath);
		}
		String type = URLConnection.guessContentTypeFromName(file.getName());
		return new Reply(200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	/** The folder of album "&lt;user&gt;/&lt;path&gt;" (path empty or "/" for the root), which must be the user's. */
	private static File albumDir(String user, String name) throws Exception {
		int slash = name.indexOf('/');
		if (!(slash < 0 ? name : name.substring(0, slash)).equals(user)) {
			throw pbError(403, 8, name + " is not an album of " + user);
		}
		File album = userDir(user);
		for (String part : (slash < 0 ? "" : name.substring(slash + 1)).split("/")) {
			if (part.startsWith(".")) {
				throw pbError(400, 2, "Bad album path " + name);
			} else if (!part.isEmpty()) {
				album = new File(album, part);
			}
		}
		return album;
	}

	/** The stored media file a browse URL names, which must be the user's. */
	private static File mediaFile(String user, String browseUrl) throws Exception {
		String marker = "?action=view&current=";
		int query = browseUrl.indexOf(marker);
		String[] path = query < 0 ? new String[0] : new URI(browseUrl.substring(0, query)).getRawPath().split("/");
		if (path.length < 4 || !path[1].equals("albums")) {
			throw pbError(400, 2, "Not a browse URL: " + browseUrl);
		}
		StringBuilder album = new StringBuilder(decode(path[3]));
		for (int i = 4; i < path.length; i++) {
			album.append('/').append(decode(path[i]));
		}
		String name = decode(browseUrl.substring(query + marker.length()));
		File file = new File(albumDir(user, album.toString()), name);
		if (name.contains("/") || name.startsWith(".") || name.endsWith(".properties") || !file.isFile()) {
			throw pbError(404, 3, "No media " + browseUrl);
		}
		return file;
	}

	/** The media files of an album, ordered by sortOrder ("newest" when null or unknown). */
	private static List<File> mediaIn(File album, String sortOrder) {
		List<File> media = new ArrayList<File>();
		File[] files = album.listFiles();
		for (File file : files != null ? files : new File[0]) {
			if (file.isFile() && !file.getName().endsWith(".properties")) {
				media.add(file);
			}
		}
		return sorted(media, sortOrder);
	}

	private static List<File> sorted(List<File> media, String sortOrder) {
		Comparator<File> byDate = Comparator.comparingLong(file -> Long.parseLong(load(sidecar(file)).getProperty("uploaddate", "0")));
		if ("alpha".equals(sortOrder)) {
			media.sort(Comparator.comparing(File::getName));
		} else if ("oldest".equals(sortOrder) || "user".equals(sortOrder)) {
			media.sort(byDate.thenComparing(File::getName));
		} else {
			media.sort(byDate.reversed().thenComparing(File::getName));
		}
		return media;
	}

	private static List<File> subalbums(File album) {
		List<File> subs = new ArrayList<File>();
		File[] files = album.listFiles();
		for (File file : files != null ? files : new File[0]) {
			if (file.isDirectory()) {
				subs.add(file);
			}
		}
		subs.sort(Comparator.comparing(File::getName));
		return subs;
	}

	private static void albumsBelow(File album, List<File> into) {
		for (File sub : subalbums(album)) {
			into.add(sub);
			albumsBelow(sub, into);
		}
	}

	private static List<File> allMedia(File album, List<File> into) {
		into.addAll(mediaIn(album, null));
		for (File sub : subalbums(album)) {
			allMedia(sub, into);
		}
		return into;
	}

	/** The url of the album's newest photo, "" when it has none. */
	private static String thumb(File album) throws Exception {
		for (File file : mediaIn(album, null)) {
			if (load(sidecar(file)).getProperty("type", "image").equals("image")) {
				return mediaJson(file, false).getString("url");
			}
		}
		return "";
	}

	/** "&lt;user&gt;" for a root album, "&lt;user&gt;/&lt;path&gt;" below it. */
	private static String albumName(File album) {
		return pbDir().toPath().relativize(album.toPath()).toString().replace(File.separatorChar, '/');
	}

	private static File pbDir() {
		return new File(dir, "photobucket");
	}

	private static File userDir(String user) {
		return new File(pbDir(), user);
	}

	private static File sidecar(File media) {
		return new File(media.getParentFile(), media.getName() + ".properties");
	}

	/** 1 for the first account added, 2 for the next, ... */
	private static int number(String user) {
		return new ArrayList<String>(accounts.keySet()).indexOf(user) + 1;
	}

	private static String subdomain(String user) {
		return "api" + number(user) + ".bellazo.com";
	}

	private static String userId(String user) {
		return "u" + number(user);
	}

	private static String required(Request r, String name) throws Exception {
		String value = r.param(name);
		if (value == null) {
			throw pbError(400, 2, "Missing parameter " + name);
		}
		return value;
	}

	private static Reply ok(Object content) throws Exception {
		return json(200, new JSONObject().put("status", "OK").put("content", content));
	}

	private static Reply pbError(int status, int code, String message) throws Exception {
		return json(status, new JSONObject().put("status", "Exception").put("code", code).put("message", message));
	}

	// ---- shared helpers

	private static String browserUser() {
		return accounts.isEmpty() ? null : accounts.keySet().iterator().next();
	}

	private static Token issue(String service, String consumerKey, String user, boolean access) {
		Token token = new Token();
		token.service = service;
		token.consumerKey = consumerKey;
		token.user = user;
		token.access = access;
		tokens.put(token.key, token);
		return token;
	}

	/** Stores an uploaded photo as folder/&lt;id&gt;.&lt;ext&gt; with its text in &lt;id&gt;.txt; returns the id. */
	private static String store(File folder, Part part, String text) throws IOException {
		String id = String.valueOf(++lastId);
		String name = part.filename != null ? part.filename : "";
		String extension = name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : ".jpg";
		write(new File(folder, id + ".txt"), (text != null ? text : "").getBytes(StandardCharsets.UTF_8));
		write(new File(folder, id + extension), part.data);
		return id;
	}

	/**
	 * Checks an OAuth 1.0 request: a registered consumer key, the token it names (if any) issued
	 * for service to that consumer, and its HMAC-SHA1 signature over the method, the normalized URL
	 * and the sorted oauth_* header, query and form parameters. Returns the OAuth problem, or null.
	 */
	private static String oauthProblem(Request r, String service) throws Exception {
		String consumerKey = r.oauth.get("oauth_consumer_key");
		if (consumerKey == null || !consumers.containsKey(consumerKey)) {
			return "consumer_key_unknown";
		}
		String tokenSecret = "";
		if (r.oauth.containsKey("oauth_token")) {
			Token token = tokens.get(r.oauth.get("oauth_token"));
			if (token == null || !token.service.equals(service) || !token.consumerKey.equals(consumerKey)) {
				return "token_rejected";
			}
			tokenSecret = token.secret;
		}
		// oauth_timestamp and oauth_nonce are never checked, while OAuth 1.0 providers reject
		// stale timestamps and reused nonces.
		if (!"HMAC-SHA1".equals(r.oauth.get("oauth_signature_method"))) {
			return "signature_method_rejected";
		}
		List<String[]> pairs = new ArrayList<String[]>();
		for (String[] pair : r.params) {
			pairs.add(new String[] { enc(pair[0]), enc(pair[1]) });
		}
		for (Map.Entry<String, String> entry : r.oauth.entrySet()) {
			if (!entry.getKey().equals("oauth_signature") && !entry.getKey().equals("realm")) {
				pairs.add(new String[] { enc(entry.getKey()), enc(entry.getValue()) });
			}
		}
		pairs.sort(Comparator.<String[], String>comparing(pair -> pair[0]).thenComparing(pair -> pair[1]));
		StringBuilder normalized = new StringBuilder();
		for (String[] pair : pairs) {
			normalized.append(normalized.length() > 0 ? "&" : "").append(pair[0]).append('=').append(pair[1]);
		}
		String host = r.host.endsWith(":80") ? r.host.substring(0, r.host.length() - 3) : r.host;
		String base = r.method + "&" + enc("http://" + host + r.rawPath) + "&" + enc(normalized.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((enc(consumers.get(consumerKey)) + "&" + enc(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		byte[] expected = Base64.getEncoder().encode(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
		String signature = r.oauth.get("oauth_signature");
		if (signature == null || !MessageDigest.isEqual(expected, signature.getBytes(StandardCharsets.UTF_8))) {
			return "signature_invalid";
		}
		return null;
	}

	/** The parameters of an "OAuth k="v", k="v"" Authorization header (commas with or without spaces). */
	private static Map<String, String> parseAuthorization(String header) {
		Map<String, String> oauth = new HashMap<String, String>();
		if (header == null || !header.startsWith("OAuth ")) {
			return oauth;
		}
		for (String item : header.substring("OAuth ".length()).split(",")) {
			int equals = item.indexOf('=');
			if (equals > 0) {
				String value = item.substring(equals + 1).trim();
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				oauth.put(decode(item.substring(0, equals).trim()), decode(value));
			}
		}
		return oauth;
	}

	private static void parseForm(String form, List<String[]> into) {
		if (form == null) {
			return;
		}
		for (String pair : form.split("&")) {
			int equals = pair.indexOf('=');
			if (!pair.isEmpty()) {
				into.add(new String[] { decode(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? "" : decode(pair.substring(equals + 1)) });
			}
		}
	}

	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
	private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");
	private static final Pattern PART_TYPE = Pattern.compile("(?i)content-type:\\s*([^;\\s]+)");

	private static Map<String, Part> parseMultipart(byte[] body, String contentType) {
		Map<String, Part> parts = new HashMap<String, Part>();
		Matcher boundary = BOUNDARY.matcher(contentType);
		if (!boundary.find()) {
			return parts;
		}
		byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0 && at + delimiter.length + 2 <= body.length && body[at + delimiter.length] != '-') {
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
			int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
			if (next < 0) {
				break;
			}
			String headers = new String(body, at, headersEnd - at, StandardCharsets.UTF_8);
			Matcher name = NAME.matcher(headers);
			Matcher filename = FILENAME.matcher(headers);
			Matcher type = PART_TYPE.matcher(headers);
			// form-data parts by their name, multipart/related parts by their content type
			String key = name.find() ? name.group(1) : type.find() ? type.group(1).toLowerCase() : null;
			if (key != null) {
				Part part = new Part();
				part.filename = filename.find() ? filename.group(1) : null;
				part.data = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
				parts.put(key, part);
			}
			at = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** Percent-encoding of OAuth (RFC 3986), also used for URL path segments. */
	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static String encPath(String path) {
		StringBuilder encoded = new StringBuilder();
		for (String part : path.split("/")) {
			encoded.append(encoded.length() > 0 ? "/" : "").append(enc(part));
		}
		return encoded.toString();
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static <T> List<T> slice(List<T> list, int from, int count) {
		return list.subList(Math.min(from, list.size()), Math.min(from + count, list.size()));
	}

	private static Reply json(int status, JSONObject json) {
		return new Reply(status, "application/json; charset=UTF-8", json.toString());
	}

	private static Reply html(int status, String text) {
		return new Reply(status, "text/html; charset=UTF-8", "<html><body><p>" + xml(text) + "</p></body></html>");
	}

	private static Properties load(File file) {
		Properties properties = new Properties();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return properties;
	}

	private static void save(Properties properties, File file) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		properties.store(out, null);
		write(file, out.toByteArray());
	}

	/**
	 * Writes a file whole, through a temporary file in the storage folder and a rename, so a test
	 * waiting for the file never reads half of it. Texts and .properties are written before their
	 * media file.
	 */
	private static void write(File file, byte[] data) throws IOException {
		file.getParentFile().mkdirs();
		File temp = File.createTempFile("writing", ".tmp", dir);
		Files.write(temp.toPath(), data);
		Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		for (File child : files != null ? files : new File[0]) {
			delete(child);
		}
		file.delete();
	}
}
