/*
 * A local HTTP server on the given URL's host and port. It answers the daily-present and colo
 * prepare and deposit paths with fixed JSON, gives 404 elsewhere and 400 on a malformed deposit,
 * and records paths and deposits.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the game server (stubs/), on this machine at the app's game_server_host: answers,
 * plainly, the daily-present question and the deposit ("colo") calls, prepare (the item to buy is
 * the product asked for, with a new payload) and deposit (status 1, deposited). It keeps the paths
 * asked and the purchases deposited.
 */
public class GameServer {
	public volatile boolean dailyPresent = true;
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> deposited = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer http;

	private GameServer(String host) throws IOException {
		URI uri = URI.create(host);
		http = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static GameServer start(String host) throws IOException {
		return new GameServer(host);
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(path);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		int status = 200;
		String answer = "";
		try {
			if (path.equals("/daily_present")) {
				answer = new JSONObject().put("enable", dailyPresent).toString();
			} else if (path.equals("/colo/prepare") && form.containsKey("product_id")) {
				answer = new JSONObject().put("item_id", form.get("product_id")).put("payload", UUID.randomUUID().toString()).toString();
			} else if (path.equals("/colo/deposit") && form.containsKey("signature")) {
				new JSONObject(form.get("purchase_data")).getString("purchaseToken");
				deposited.add(form.get("purchase_data"));
				answer = new JSONObject().put("status_code", 1).toString();
			} else {
				status = 404;
			}
		} catch (Exception e) {
			status = 400;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
