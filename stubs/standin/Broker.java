// Stand-in for a database with the Data Guard broker, which can't be had here: a java.sql.Connection
// that answers the DG command's DBMS_DG calls and its queries of the broker's V$ views, from one
// configuration kept in memory. The connected database, selfName, becomes the primary on CREATE.
package standin;

import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Broker {

	interface Handler {
		Object on(String method, Object[] args) throws Exception;
	}

	static class Member {
		String ci, role, state;
		boolean enabled, reinstate;
		final Map<String, String> props = map(), tags = map();
	}

	static final Pattern CALL = Pattern.compile("DBMS_DG\\.(\\w+)");
	static final Pattern QUERY = Pattern.compile("select (.+) from (\\S+)(?: where (\\w+) (= \\?|is null))?",
			Pattern.CASE_INSENSITIVE);

	final String selfName;
	String config;
	boolean fsfo;
	final Map<String, String> props = map(), tags = map();
	final Map<String, Member> members = map();

	public Broker(String selfName) {
		this.selfName = selfName;
	}

	static <V> Map<String, V> map() {
		return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	}

	static <T> T proxy(Class<T> type, Handler h) {
		return type.cast(Proxy.newProxyInstance(Broker.class.getClassLoader(), new Class<?>[] { type },
				(p, m, a) -> h.on(m.getName(), a)));
	}

	public Connection connection() {
		// Every Connection method other than prepareCall and prepareStatement does nothing and
		// returns null in this stub, unlike a JDBC driver's connection. A method with a primitive
		// result, such as isClosed, throws from the proxy instead.
		return proxy(Connection.class, (m, a) -> m.equals("prepareCall") ? call((String) a[0])
				: m.equals("prepareStatement") ? query((String) a[0]) : null);
	}

	/** A DBMS_DG call: IN values in order; OUT 1 is the status, the last the severity, any other the value. */
	CallableStatement call(String sql) {
		Matcher fn = CALL.matcher(sql);
		fn.find();
		Map<Integer, Object> params = new TreeMap<>();
		TreeSet<Integer> outs = new TreeSet<>();
		return proxy(CallableStatement.class, (m, a) -> {
			if (m.startsWith("set")) {
				params.put((Integer) a[0], a[1]);
			}
			else if (m.equals("registerOutParameter")) {
				outs.add((Integer) a[0]);
			}
			else if (m.equals("execute")) {
				String[] out = new String[1];
				int status = run(fn.group(1), new ArrayList<>(params.values()), out);
				params.put(1, status);
				params.put(outs.last(), status == 0 ? 0 : 16501);
				if (outs.size() == 3) {
					params.put(outs.last() - 1, out[0]);
				}
				return false;
			}
			else if (m.startsWith("get")) {
				return params.get(a[0]);
			}
			return null;
		});
	}

	/** A query of one view, "select cols from view [where col = ? | where col is null]". */
	PreparedStatement query(String sql) {
		Matcher q = QUERY.matcher(sql);
		// Only the pattern's one-view form is understood; any other SQL fails at group with
		// IllegalStateException, where a database would run it.
		q.matches();
		String[] cols = q.group(1).split(",");
		String[] bind = new String[1];
		return proxy(PreparedStatement.class, (m, a) -> {
			if (m.equals("setString")) {
				bind[0] = (String) a[1];
			}
			// Every other PreparedStatement method does nothing here, so setInt or setNull binds
			// no value, unlike a real statement.
			if (!m.equals("executeQuery")) {
				return null;
			}
			List<Map<String, String>> rows = view(q.group(2));
			if (q.group(3) != null) {
				rows.removeIf(r -> {
					String v = r.get(q.group(3).toUpperCase());
					return bind[0] == null ? v != null : !bind[0].equalsIgnoreCase(v);
				});
			}
			Iterator<Map<String, String>> it = rows.iterator();
			List<Map<String, String>> row = new ArrayList<>(List.of(Map.of()));
			return proxy(ResultSet.class, (n, b) -> {
				if (n.equals("next")) {
					if (!it.hasNext()) {
						return false;
					}
					row.set(0, it.next());
					return true;
				}
				return n.equals("getString") ? row.get(0).get(cols[(Integer) b[0] - 1].trim().toUpperCase()) : null;
			});
		});
	}

	List<Map<String, String>> view(String name) throws SQLException {
		List<Map<String, String>> rows = new ArrayList<>();
		switch (name.toUpperCase()) {
			case "V$DG_BROKER_CONFIG":
				members.forEach((n, m) -> rows.add(row("DATABASE", n, "CONNECT_IDENTIFIER", m.ci, "DATAGUARD_ROLE", m.role,
						"ENABLED", m.enabled ? "TRUE" : "FALSE", "CURRENT_STATE", m.state,
						"STATUS_MESSAGE", m.reinstate ? "ORA-16661: the standby database must be reinstated" : "SUCCESS")));
				break;
			case "V$DG_BROKER_PROPERTY":
				props.forEach((p, v) -> rows.add(row("MEMBER", config, "DATAGUARD_ROLE", "CONFIGURATION", "PROPERTY", p, "VALUE", v)));
				members.forEach((n, m) -> m.props.forEach((p, v) -> rows.add(row("MEMBER", n, "DATAGUARD_ROLE", m.role,
						"PROPERTY", p, "VALUE", v))));
				break;
			case "V$DG_BROKER_TAG":
				tags.forEach((t, v) -> rows.add(row("MEMBER", null, "NAME", t, "VALUE", v)));
				members.forEach((n, m) -> m.tags.forEach((t, v) -> rows.add(row("MEMBER", n, "NAME", t, "VALUE", v))));
				break;
			case "V$FAST_START_FAILOVER_CONFIG":
				if (config != null) {
					rows.add(row("STATUS", fsfo ? "ENABLED" : "DISABLED"));
				}
				break;
			default:
				throw new SQLException("ORA-00942: table or view does not exist");
		}
		return rows;
	}

	static Map<String, String> row(String... kv) {
		Map<String, String> r = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			r.put(kv[i], kv[i + 1]);
		}
		return r;
	}

	static void role(Member m, String role) {
		m.role = role;
		m.state = role.equals("PRIMARY") ? "TRANSPORT-ON" : "APPLY-ON";
	}

	Member add(String name, String type, String ci) {
		Member m = new Member();
		m.ci = ci;
		role(m, type.equals("DATABASE") ? "PHYSICAL STANDBY" : type.replace('_', ' '));
		members.put(name, m);
		return m;
	}

	/** Runs DBMS_DG.fn on the arguments a; a value OUT goes to out[0]. Returns 0 or the ORA number. */
	int run(String fn, List<Object> a, String[] out) {
		if (fn.contains("TAG")) {
			a.remove(0); // the configuration name: NULL, the local one
		}
		String a0 = a.isEmpty() || !(a.get(0) instanceof String) ? null : (String) a.get(0);
		if (fn.equals("CREATE_CONFIGURATION")) {
			if (config != null) {
				return 16504;
			}
			config = a0;
			props.put("FastStartFailoverThreshold", "30"); // defaults the broker gives a new configuration
			props.put("DrainTimeout", "300");
			role(add(selfName, "DATABASE", (String) a.get(1)), "PRIMARY");
			return 0;
		}
		if (config == null) {
			return 16532;
		}
		Member p = members.values().stream().filter(x -> x.role.equals("PRIMARY")).findFirst().get();
		if (fn.startsWith("ADD_")) {
			if (members.containsKey(a0)) {
				return 16540;
			}
			add(a0, fn.substring(4), (String) a.get(1));
			return 0;
		}
		boolean onMember = !fn.contains("CONFIGURATION") && !fn.contains("FS_FAILOVER");
		Member m = a0 == null ? null : members.get(a0);
		if (onMember && m == null) {
			return 16540;
		}
		Map<String, String> values = fn.contains("TAG") ? (onMember ? m.tags : tags) : (onMember ? m.props : props);
		switch (fn) {
			case "ENABLE_CONFIGURATION":
			case "DISABLE_CONFIGURATION":
				members.values().forEach(x -> x.enabled = fn.startsWith("EN") && !x.reinstate);
				return 0;
			case "ENABLE":
				if (m.reinstate) {
					return 16661;
				}
			case "DISABLE":
				m.enabled = fn.equals("ENABLE");
				return 0;
			case "ENABLE_FS_FAILOVER":
			case "DISABLE_FS_FAILOVER":
				fsfo = fn.startsWith("EN");
				return 0;
			case "REMOVE_CONFIGURATION":
				config = null;
				fsfo = false;
				members.clear();
				props.clear();
				tags.clear();
				return 0;
			case "REMOVE":
				if (m == p) {
					return 16501;
				}
				members.remove(a0);
				return 0;
			case "SET_STATE_APPLY_ON":
			case "SET_STATE_APPLY_OFF":
			case "SET_STATE_TRANSPORT_ON":
			case "SET_STATE_TRANSPORT_OFF":
				// Apply runs on a standby, transport on the primary.
				if (fn.contains("APPLY") == (m == p)) {
					return 16501;
				}
				m.state = fn.substring(10).replace('_', '-');
				return 0;
			case "SWITCHOVER":
			case "FAILOVER":
				if (m == p) {
					return 16501;
				}
				role(p, m.role);
				role(m, "PRIMARY");
				if (fn.equals("FAILOVER")) {
					// The old primary must be reinstated before it can serve again.
					p.reinstate = true;
					p.enabled = false;
				}
				return 0;
			case "REINSTATE":
				if (!m.reinstate) {
					return 16501;
				}
				m.reinstate = false;
				m.enabled = true;
				return 0;
		}
		if (fn.endsWith("_ALL")) {
			values.clear();
			return 0;
		}
		String key = onMember ? (String) a.get(1) : a0;
		if (key == null) {
			return 16540;
		}
		if (fn.startsWith("SET_")) {
			values.put(key, (String) a.get(a.size() - 1));
			return 0;
		}
		out[0] = fn.startsWith("GET_") ? values.get(key) : values.remove(key);
		return out[0] == null ? 16540 : 0;
	}
}
