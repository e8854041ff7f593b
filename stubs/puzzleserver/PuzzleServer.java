// Stand-in for the game's server (not available here): keeps players' puzzles in memory and
// answers the form posts that GameList, PlayUserPuzzle and Build send under /hax2/words/.
package puzzleserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps players' puzzles in the puzzles list and answers form posts over HTTP on the loopback
 * address. handle reads the body into a map with parse, then, holding the list's lock, picks add,
 * list, played or rate by the page name after /hax2/words/. add gives a new puzzle the id one
 * above the list's size, with zeroed counts. played adds a play's moves and one attempt. rate
 * counts a star in s1 to s5 and recomputes starcount and staravg. list filters or sorts a copy and
 * writes entries from index page times ten as a JSON array. An unknown page, an unknown id or a
 * rating outside 1 to 5 answers 404.
 */
public class PuzzleServer {

	static final String[] HINT_FIELDS = {"fx1", "fy1", "tx1", "ty1", "fx2", "fy2", "tx2", "ty2",
			"fx3", "fy3", "tx3", "ty3"};

	/** The stored puzzles, oldest first, each field by its name as getUserBoxes answers it. */
	public final List<Map<String, String>> puzzles = new ArrayList<Map<String, String>>();
	private final HttpServer server;

	/** Serves on 127.0.0.1 at the given port (0: any free one) until stop(). */
	public PuzzleServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/hax2/words/", this::handle);
		server.start();
	}

	/** The address to give the app as its puzzle.server setting. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/hax2/words/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String page = exchange.getRequestURI().getPath().substring("/hax2/words/".length());
		String answer;
		synchronized (puzzles) {
			switch (page) {
			case "getUserBoxes.php": answer = list(form); break;
			case "addUserBox.php": answer = add(form); break;
			case "updateUserBox.php": answer = played(form); break;
			case "rateUserBox.php": answer = rate(form); break;
			default: answer = null;
			}
		}
		byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** A form's fields; a field sent more than once counts by its last value, as PHP reads it. */
	static Map<String, String> parse(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private String list(Map<String, String> form) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>(puzzles);
		String type = form.getOrDefault("type", "new");
		if (type.equals("my")) {
			List<String> mine = Arrays.asList(form.getOrDefault("my", "").split(","));
			found.removeIf(p -> !mine.contains(p.get("id")));
		} else if (type.equals("top")) {
			found.sort(Comparator.comparingDouble((Map<String, String> p) -> number(p, "staravg")).reversed());
		} else if (type.equals("diff")) {
			found.sort(Comparator.comparingDouble(PuzzleServer::averageMoves).reversed());
		} else {
			found.sort(Comparator.comparingDouble((Map<String, String> p) -> number(p, "id")).reversed());
		}
		int from = Integer.parseInt(form.getOrDefault("page", "0")) * 10;
		StringBuilder json = new StringBuilder("[");
		for (int i = from; i < found.size() && i < from + 11; i++) {
			json.append(i > from ? "," : "").append("{");
			int f = 0;
			for (Map.Entry<String, String> field : found.get(i).entrySet())
				json.append(f++ > 0 ? "," : "").append(quote(field.getKey())).append(":").append(quote(field.getValue()));
			json.append("}");
		}
		return json.append("]").toString();
	}

	private String add(Map<String, String> form) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("id", "" + (puzzles.size() + 1));
		p.put("name", form.getOrDefault("name", ""));
		p.put("puzzle", form.getOrDefault("puzzle", ""));
		for (String hint : HINT_FIELDS)
			p.put(hint, form.getOrDefault(hint, "0"));
		p.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		for (int s = 1; s <= 5; s++)
			p.put("s" + s, "0");
		p.put("starcount", "0");
		p.put("totalmoves", "0");
		p.put("attempts", "0");
		p.put("staravg", "0");
		puzzles.add(p);
		return p.get("id");
	}

	private String played(Map<String, String> form) {
		Map<String, String> p = find(form.get("id"));
		if (p == null)
			return null;
		p.put("totalmoves", "" + ((int) number(p, "totalmoves") + Integer.parseInt(form.get("moves"))));
		p.put("attempts", "" + ((int) number(p, "attempts") + 1));
		return "ok";
	}

	private String rate(Map<String, String> form) {
		Map<String, String> p = find(form.get("id"));
		int stars = Integer.parseInt(form.getOrDefault("stars", "0"));
		if (p == null || stars < 1 || stars > 5)
			return null;
		p.put("s" + stars, "" + ((int) number(p, "s" + stars) + 1));
		int count = 0, total = 0;
		for (int s = 1; s <= 5; s++) {
			count += (int) number(p, "s" + s);
			total += s * (int) number(p, "s" + s);
		}
		p.put("starcount", "" + count);
		p.put("staravg", "" + (double) total / count);
		return "ok";
	}

	private Map<String, String> find(String id) {
		for (Map<String, String> p : puzzles)
			if (p.get("id").equals(id))
				return p;
		return null;
	}

	private static double number(Map<String, String> p, String field) {
		return Double.parseDouble(p.get(field));
	}

	private static double averageMoves(Map<String, String> p) {
		return number(p, "attempts") > 0 ? number(p, "totalmoves") / number(p, "attempts") : 0;
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	public static void main(String[] args) throws IOException {
		PuzzleServer server = new PuzzleServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Puzzle server stand-in at " + server.url());
	}
}
