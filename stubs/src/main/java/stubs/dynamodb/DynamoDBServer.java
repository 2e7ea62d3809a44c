/*
 * Serves DynamoDB answers from an in-memory table over a local HTTP server for tests.
 */
package stubs.dynamodb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import stubs.psgn.PSGNServer;

/**
 * Stand-in for Amazon DynamoDB: an HTTP server on 127.0.0.1 (free port) speaking the
 * 2011-12-05 JSON protocol's GetItem and UpdateItem (ADD) over one table, NosferatuEvent,
 * seeded from dynamodb/NosferatuEvent.json (hash key → item). Credentials are not checked.
 */
public class DynamoDBServer {
	private final HttpServer server;
	private final JSONObject table;
	/** Each request as "GetItem TeamAScore" or "UpdateItem TeamAScore", in order */
	public final List<String> requests = new ArrayList<String>();

	public DynamoDBServer() throws Exception {
		table = new JSONObject(new String(PSGNServer.read(DynamoDBServer.class.getResourceAsStream("/dynamodb/NosferatuEvent.json")), "UTF-8"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The item's EventItemValue, as stored */
	public synchronized JSONObject value(String key) {
		return table.optJSONObject(key).optJSONObject("EventItemValue");
	}

	/** Takes the item out of the table */
	public synchronized void remove(String key) {
		table.remove(key);
	}

	private void handle(HttpExchange exchange) {
		try {
			String operation = exchange.getRequestHeaders().getFirst("X-Amz-Target").replace("DynamoDB_20111205.", "");
			JSONObject request = new JSONObject(new String(PSGNServer.read(exchange.getRequestBody()), "UTF-8"));
			byte[] body = respond(operation, request).toString().getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.0");
			exchange.getResponseHeaders().set("x-amzn-RequestId", String.valueOf(requests.size()));
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	/**
	 * Every attribute update is applied as an ADD of a number, whatever its Action, and
	 * ConsumedCapacityUnits is always 0.5, whereas DynamoDB also supports PUT and DELETE and
	 * reports the capacity actually used.
	 */
	private synchronized JSONObject respond(String operation, JSONObject request) throws Exception {
		String key = request.getJSONObject("Key").getJSONObject("HashKeyElement").getString("S");
		requests.add(operation + " " + key);
		System.out.println("DynamoDB: " + operation + " " + key);
		JSONObject response = new JSONObject().put("ConsumedCapacityUnits", 0.5);
		if (operation.equals("GetItem")) {
			if (table.has(key)) {
				response.put("Item", table.getJSONObject(key));
			}
		} else if (operation.equals("UpdateItem")) {
			JSONObject updates = request.getJSONObject("AttributeUpdates");
			JSONObject item = table.has(key) ? table.getJSONObject(key) : new JSONObject();
			for (String name : toList(updates.names())) {
				JSONObject update = updates.getJSONObject(name);
				BigDecimal add = new BigDecimal(update.getJSONObject("Value").getString("N"));
				BigDecimal old = new BigDecimal(item.has(name) ? item.getJSONObject(name).getString("N") : "0");
				item.put(name, new JSONObject().put("N", old.add(add).toPlainString()));
			}
			table.put(key, item);
		}
		return response;
	}

	private static List<String> toList(org.json.JSONArray names) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; names != null && i < names.length(); i++) {
			list.add(names.optString(i));
		}
		return list;
	}
}
