/*
 * Stand-in for the game's server (which can't be had): answers the app's form POSTs to the paths
 * under R.string.cms_url with the JSON that the app reads, keeping users, the random queue, invitations,
 * games with their rounds and reports, and chat messages in memory. Round boards come from the app's
 * res/raw/practice_boards. Pushes are logged on System.out, not delivered.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

public class GameServer implements HttpHandler {
	static final int FREE_INVITATIONS = 5;
	static final List<String> BONUSES = Arrays.asList("DC", "TC", "DD", "TD");

	static class User {
		String id, username, name, email, password, type, token, tz;
		boolean signedIn;

		boolean fb() {
			return "facebook".equals(type);
		}

		String display() {
			return fb() && !name.isEmpty() ? name : username;
		}

		String fbId() {
			return fb() ? username : "";
		}
	}

	static class Invite {
		String id, from, to;
	}

	static class Game {
		String id, user, opp, winner;
		long created;
		int round = 1;
		boolean finished, cancelled;
		Set<String> hidden = new HashSet<String>();
		JSONObject[] rounds = new JSONObject[3];

		String side(String uid) {
			return user.equals(uid) ? "user_" : opp.equals(uid) ? "opponent_" : null;
		}

		String other(String uid) {
			return user.equals(uid) ? opp : user;
		}

		boolean over() {
			return finished || cancelled;
		}
	}

	static class Msg {
		String game, user, text;
		long at;
		boolean read;
	}

	private final HttpServer http;
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final List<String> queue = new ArrayList<String>();
	private final Map<String, Invite> invites = new LinkedHashMap<String, Invite>();
	private final Map<String, Game> games = new LinkedHashMap<String, Game>();
	private final List<Msg> messages = new ArrayList<Msg>();
	private final Random random = new Random();
	private int lastId;

	private GameServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/", this);
		http.start();
	}

	public static GameServer start(int port) throws IOException {
		return new GameServer(port);
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		start(port);
		System.out.println("gameserver: listening on http://localhost:" + port);
	}

	public void handle(HttpExchange ex) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			body.write(buf, 0, n);
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : new String(body.toByteArray(), StandardCharsets.ISO_8859_1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(URLDecoder.decode(pair.substring(0, eq), "ISO-8859-1"), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
		}
		String out;
		try {
			out = answer(ex.getRequestURI().getPath().substring(1), p).toString();
		} catch (Exception e) {
			out = "{\"status\":\"error\",\"code\":\"1001\"}";
		}
		byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}

	private JSONObject answer(String path, Map<String, String> p) throws Exception {
		String uid = p.get("user_id");
		User me = users.get(uid);
		Game g = games.get(p.get("game_id"));
		switch (path) {
		case "users/mobile_register": {
			String email = p.get("email");
			if (find(p.get("type"), p.get("username")) != null)
				return error("2");
			User u = new User();
			u.type = p.get("type");
			if (!u.fb()) {
				if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
					return error("5");
				for (User o : users.values())
					if (!o.fb() && o.email.equalsIgnoreCase(email))
						return error("6");
			}
			u.id = id();
			u.username = p.get("username");
			u.name = p.get("name");
			u.email = email;
			u.password = p.get("password");
			u.token = p.get("device_token");
			users.put(u.id, u);
			return ok().put("data", new JSONObject().put("user_id", u.id));
		}
		case "users/mobile_login": {
			User u = find(p.get("type"), p.get("username"));
			if (u == null)
				return error("2");
			if (!u.fb() && !u.password.equals(p.get("password")))
				return error("5");
			u.token = p.get("device_token");
			u.signedIn = true;
			return ok().put("data", new JSONObject().put("user_id", u.id));
		}
		case "users/mobile_recovery_password": {
			String code = "1";
			for (User u : users.values())
				if (u.email.equalsIgnoreCase(p.get("email"))) {
					if (u.fb()) {
						code = "2";
						continue;
					}
					u.password = String.valueOf(100000 + random.nextInt(900000));
					// The new password is only printed here, while the game's server mails it to
					// the user.
					System.out.println("gameserver: new password for " + u.username + " mailed to " + u.email + ": " + u.password);
					return ok();
				}
			return error(code);
		}
		case "users/mobile_logout":
			if (me != null)
				me.token = "";
			return ok();
		case "users/mobile_search": {
			String f = p.get("filter").toLowerCase();
			JSONArray data = new JSONArray();
			for (User u : users.values())
				if (u.username.toLowerCase().contains(f) || u.name.toLowerCase().contains(f) || u.email.equalsIgnoreCase(f))
					data.put(new JSONObject().put("id", u.id).put("username", u.display()).put("name", u.name).put("type", u.type)
							.put("facebookId", u.fbId()));
			return ok().put("data", data);
		}
		case "users/mobile_friends": {
			// no friend lists here: every Facebook user; one never signed in is one to invite, and
			// is_silhouette "0" reads as "no picture" in the client: the stand-in holds none
			JSONArray data = new JSONArray();
			for (User u : users.values())
				if (u.fb())
					data.put(new JSONObject().put("id", u.username).put("name", u.display()).put("username", u.display()).put("user_id", u.id)
							.put("is_silhouette", "0").put("is_numbs_user", u.signedIn ? "1" : "0"));
			return ok().put("data", data);
		}
		case "users/mobile_leaderboard": {
			List<User> list = new ArrayList<User>(users.values());
			Collections.sort(list, (a, b) -> skill(b) - skill(a));
			JSONArray data = new JSONArray();
			for (User u : list.subList(0, Math.min(50, list.size())))
				data.put(new JSONObject().put("id", u.id).put("username", u.username).put("name", u.display())
						.put("skill_level", String.valueOf(skill(u))).put("type", u.type));
			return ok().put("data", data);
		}
		case "users/mobile_statistics":
			return me == null ? error("1") : ok().put("data", statistics(uid));
		case "users/result_statistics": {
			Map<String, int[]> record = new LinkedHashMap<String, int[]>();
			for (Game x : games.values())
				if (x.over() && x.side(uid) != null)
					record.computeIfAbsent(x.other(uid), k -> new int[3])[x.winner == null ? 1 : x.winner.equals(uid) ? 0 : 2]++;
			JSONArray data = new JSONArray();
			for (Map.Entry<String, int[]> e : record.entrySet()) {
				User o = users.get(e.getKey());
				data.put(new JSONObject().put("opponent_id", o.id).put("facebookId", o.fbId()).put("name", o.name).put("username", o.display())
						.put("wins", e.getValue()[0]).put("draws", e.getValue()[1]).put("loses", e.getValue()[2]));
			}
			return ok().put("data", data);
		}
		case "games/create": {
			if (me == null)
				return error("5");
			if (p.get("timezone") != null)
				me.tz = p.get("timezone");
			String oid = p.get("opponent_id");
			if (oid == null) {
				if (queue.isEmpty())
					queue.add(uid);
				else if (!queue.contains(uid)) {
					Game n = newGame(queue.remove(0), uid);
					for (String to : Arrays.asList(n.user, n.opp))
						push(to, "New game against " + users.get(n.other(to)).display(), new JSONObject().put("event", "games/create"));
				}
				return ok();
			}
			User o = users.get(oid);
			if (o == null || o == me)
				return error("4");
			int sent = 0;
			for (Invite i : invites.values()) {
				if (i.from.equals(uid) && i.to.equals(oid) || i.from.equals(oid) && i.to.equals(uid))
					return error("1");
				if (i.from.equals(uid))
					sent++;
			}
			if ("free".equals(p.get("invitation_type")) && sent >= FREE_INVITATIONS)
				return error("7");
			Invite i = new Invite();
			i.id = id();
			i.from = uid;
			i.to = oid;
			invites.put(i.id, i);
			push(oid, me.display() + " invites you to a game", new JSONObject().put("event", "games/create"));
			return ok();
		}
		case "games/currents": {
			JSONArray mine = new JSONArray(), theirs = new JSONArray();
			for (Game x : games.values())
				if (!x.over() && x.side(uid) != null) {
					User o = users.get(x.other(uid));
					JSONObject row = new JSONObject().put("id", x.id).put("pending_messages", String.valueOf(unread(x.id, uid)))
							.put("opponent_username", o.display()).put("opponent_id", o.id).put("opponent_facebookId", o.fbId())
							.put("round", String.valueOf(x.round)).put("start_date", date(x.created, me));
					(x.rounds[x.round - 1].isNull(x.side(uid) + "score") ? mine : theirs).put(row);
				}
			return ok().put("data", new JSONObject().put("my_turn", mine).put("opponent_turn", theirs));
		}
		case "games/pending_invitations": {
			JSONArray list = new JSONArray();
			for (Invite i : invites.values())
				if (i.from.equals(uid))
					list.put(new JSONObject().put("opponent_name", users.get(i.to).display()));
			return ok().put("random_match_queue", queue.contains(uid) ? 1 : 0).put("pending_invitations", list);
		}
		case "games/pending_accept": {
			JSONArray list = new JSONArray();
			for (Invite i : invites.values())
				if (i.to.equals(uid))
					list.put(new JSONObject().put("invitation_id", i.id).put("opponent_name", users.get(i.from).display()));
			return ok().put("pending_accept", list);
		}
		case "games/history": {
			JSONArray data = new JSONArray();
			for (Game x : games.values())
				if (x.over() && x.side(uid) != null && !x.hidden.contains(uid)) {
					User o = users.get(x.other(uid));
					data.put(new JSONObject().put("id", x.id).put("user_total_score", String.valueOf(total(x, uid)))
							.put("opponent_total_score", String.valueOf(total(x, o.id))).put("user_winner_id", x.winner == null ? JSONObject.NULL : x.winner)
							.put("opponent_username", o.display()).put("opponent_id", o.id).put("opponent_facebookId", o.fbId()));
				}
			return ok().put("data", data);
		}
		case "configurations/get_promotion_date":
			return error("1");
		case "games/accept_reject_invitation": {
			Invite i = invites.get(p.get("invitation_id"));
			if (i == null)
				return error("1");
			if (!i.to.equals(uid))
				return error("2");
			invites.remove(i.id);
			boolean accept = "1".equals(p.get("accept_game"));
			if (accept)
				newGame(i.from, i.to);
			push(i.from, me.display() + (accept ? " accepted" : " rejected") + " your invitation",
					new JSONObject().put("event", "games/accept_reject_invitation"));
			return ok();
		}
		case "games/cancel_random_request":
			return queue.remove(uid) ? ok() : error("2");
		case "games/delete_history":
			for (Game x : games.values())
				if (x.over() && x.side(uid) != null)
					x.hidden.add(uid);
			return ok();
		case "games/get_game_info":
			if (g == null)
				return error("1");
			return ok().put("data", new JSONObject().put("Game", new JSONObject().put("user_id", g.user).put("opponent_id", g.opp)
					.put("finished", g.finished).put("cancelled", g.cancelled).put("actual_round", String.valueOf(g.round))
					.put("user_total_score", String.valueOf(total(g, g.user))).put("opponent_total_score", String.valueOf(total(g, g.opp)))
					.put("user_winner_id", g.winner == null ? JSONObject.NULL : g.winner)).put("Round", new JSONArray(Arrays.asList(g.rounds))));
		case "games/cancel":
			if (g == null || g.over() || g.side(uid) == null)
				return error("2");
			g.cancelled = true;
			g.winner = g.other(uid);
			push(g.winner, me.display() + " resigned", new JSONObject().put("event", "games/cancel").put("game_id", g.id));
			return ok();
		case "games/report": {
			if (g == null || g.side(uid) == null)
				return error("1");
			int r = Integer.parseInt(p.get("round"));
			String side = g.side(uid), other = g.other(uid);
			if (r >= 1 && r <= 3 && !g.rounds[r - 1].isNull(side + "score"))
				return ok();
			if (g.over() || r != g.round)
				return error("2");
			String score = String.valueOf(Integer.parseInt(p.get("score")));
			JSONArray combinations = new JSONArray(p.get("combinations"));
			JSONObject round = g.rounds[r - 1].put(side + "score", score).put(side + "combinations", combinations);
			if (!round.isNull(g.side(other) + "score")) {
				if (r < 3)
					g.round++;
				else {
					g.finished = true;
					int a = total(g, g.user), b = total(g, g.opp);
					g.winner = a > b ? g.user : b > a ? g.opp : null;
				}
			}
			push(other, me.display() + " played round " + r, new JSONObject().put("event", "games/report").put("game_id", g.id));
			return ok();
		}
		case "messages/lasts": {
			if (g == null || g.side(uid) == null)
				return error("1");
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (Msg m : messages)
				if (m.game.equals(g.id)) {
					if (!m.user.equals(uid))
						m.read = true;
					list.add(new JSONObject().put("user_id", m.user).put("message", m.text).put("created", date(m.at, me)));
				}
			return ok().put("messages", new JSONArray(list.subList(Math.max(0, list.size() - 50), list.size())));
		}
		case "messages/message": {
			if (g == null)
				return error("1");
			if (g.side(uid) == null)
				return error("2");
			Msg m = new Msg();
			m.game = g.id;
			m.user = uid;
			m.text = p.get("message");
			m.at = System.currentTimeMillis();
			messages.add(m);
			push(g.other(uid), me.display() + ": " + m.text, new JSONObject().put("event", "messages/message").put("game_id", g.id)
					.put("oponent_id", uid).put("oponent_name", me.display()).put("message", m.text));
			return ok();
		}
		case "configurations/get_game_time_sales":
			return ok().put("data", new JSONObject().put("round_finished_text", "Time is up! You found%combinationsfound%of %availablecombinations% combinations.")
					.put("btn_buy_time_text", "+20 seconds").put("btn_reject_time_text", "No, thanks"));
		}
		return error("404");
	}

	private JSONObject statistics(String uid) throws Exception {
		int highRound = 0, highGame = 0, highCount = 0, played = 0, wins = 0, losses = 0, draws = 0, best = 0, swipe = 0, sum = 0, bonus = 0;
		JSONArray longest = null;
		for (Game g : games.values()) {
			String side = g.side(uid);
			if (side == null)
				continue;
			if (g.over()) {
				played++;
				if (g.winner == null)
					draws++;
				else if (g.winner.equals(uid))
					wins++;
				else
					losses++;
			}
			if (g.finished)
				highGame = Math.max(highGame, total(g, uid));
			for (JSONObject r : g.rounds) {
				if (r.isNull(side + "score"))
					continue;
				highRound = Math.max(highRound, r.getInt(side + "score"));
				JSONArray combos = r.getJSONArray(side + "combinations");
				highCount = Math.max(highCount, combos.length());
				for (int i = 0; i < combos.length(); i++) {
					JSONArray c = combos.getJSONArray(i);
					best = Math.max(best, score(c));
					swipe += c.length();
					sum += r.getInt("objective");
					for (int j = 0; j < c.length(); j++)
						if (BONUSES.contains(bonus(c.opt(j))))
							bonus++;
					if (longest == null || c.length() > longest.length())
						longest = c;
				}
			}
		}
		return new JSONObject().put("skill_level", skill(users.get(uid))).put("highest_round_score", highRound)
				.put("highest_game_score", highGame).put("highest_combination_count", highCount).put("number_of_games", played)
				.put("number_of_wins", wins).put("number_of_losses", losses).put("numbers_of_draws", draws).put("best_combination", best)
				.put("swipe_distance", swipe).put("total_sum_calculated", sum).put("number_of_collected_bonus", bonus)
				.put("longest_combination", longest == null ? JSONObject.NULL : longest);
	}

	private Game newGame(String user, String opp) throws Exception {
		String file = System.getProperty("gameserver.boards", "src/main/res/raw/practice_boards");
		JSONArray boards = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getJSONArray("data");
		List<Integer> pick = new ArrayList<Integer>();
		for (int i = 0; i < boards.length(); i++)
			pick.add(i);
		Collections.shuffle(pick, random);
		Game g = new Game();
		g.id = id();
		g.user = user;
		g.opp = opp;
		g.created = System.currentTimeMillis();
		for (int r = 0; r < 3; r++) {
			JSONObject b = boards.getJSONObject(pick.get(r % pick.size()));
			g.rounds[r] = new JSONObject().put("user_score", JSONObject.NULL).put("opponent_score", JSONObject.NULL)
					.put("user_combinations", JSONObject.NULL).put("opponent_combinations", JSONObject.NULL)
					.put("board_info", new JSONArray(b.get("board_info").toString())).put("objective", b.getString("objective"))
					.put("possible_solutions", b.getString("possible_solutions"));
		}
		games.put(g.id, g);
		return g;
	}

	private User find(String type, String username) {
		for (User u : users.values())
			if (u.type.equals(type) && u.username.equalsIgnoreCase(username))
				return u;
		return null;
	}

	private int total(Game g, String uid) {
		if (g.cancelled)
			return uid.equals(g.winner) ? 300 : 0;
		int t = 0;
		for (JSONObject r : g.rounds)
			t += r.optInt(g.side(uid) + "score");
		return t;
	}

	private int skill(User u) {
		int s = 0;
		for (Game g : games.values())
			if (g.finished && g.side(u.id) != null)
				s += total(g, u.id);
		return s;
	}

	private int unread(String game, String uid) {
		int n = 0;
		for (Msg m : messages)
			if (m.game.equals(game) && !m.user.equals(uid) && !m.read)
				n++;
		return n;
	}

	static int score(JSONArray c) {
		int sum = 0, mult = 1;
		for (int i = 0; i < c.length(); i++) {
			String b = bonus(c.opt(i));
			sum += b.equals("DD") ? 2 : b.equals("TD") ? 3 : 1;
			mult *= b.equals("DC") ? 2 : b.equals("TC") ? 3 : 1;
		}
		return sum * mult;
	}

	static String bonus(Object cell) {
		return cell instanceof JSONArray ? ((JSONArray) cell).optString(1) : "";
	}

	private void push(String to, String message, JSONObject params) {
		System.out.println("gameserver: push to user " + to + " (device_token \"" + users.get(to).token + "\"): message=\"" + message + "\" params=" + params);
	}

	private String id() {
		return String.valueOf(++lastId);
	}

	private static String date(long t, User u) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone(u == null || u.tz == null ? "UTC" : u.tz));
		return f.format(new Date(t));
	}

	private static JSONObject ok() throws Exception {
		return new JSONObject().put("status", "success").put("code", "0");
	}

	private static JSONObject error(String code) throws Exception {
		return new JSONObject().put("status", "error").put("code", code);
	}
}
