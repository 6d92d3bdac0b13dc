package oracle.dbtools.sqlcl.commands.dg;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class DgUtils {

	/**
	 * Strips one matching pair of outer quotes: 'boston_ci' gives boston_ci. A lone quote, mixed
	 * quotes or null come back unchanged.
	 */
	public static String trimQuotes(String s) {
		if (s != null && s.length() > 1) {
			char q = s.charAt(0);
			if ((q == '"' || q == '\'') && s.charAt(s.length() - 1) == q) {
				return s.substring(1, s.length() - 1);
			}
		}
		return s;
	}

	/**
	 * Calls the function fn of DBMS_DG with the given IN values, then a value OUT of type outType
	 * when outType is not 0, then the severity OUT. A failure is written; the result is the value
	 * OUT ("" without one), or null when the broker or the driver refused the call.
	 */
	static String callDg(ScriptRunnerContext ctx, Connection conn, int outType, String fn, Object... in) {
		// n counts every placeholder, the return included. Three IN values and no value OUT give n
		// = 5, so "{? = call DBMS_DG.SET_PROPERTY(?, ?, ?, ?)}", with the values at 2 to 4 and the
		// severity at 5.
		int n = in.length + (outType != 0 ? 1 : 0) + 2;
		String marks = String.join(", ", Collections.nCopies(n - 1, "?"));
		try (CallableStatement cs = conn.prepareCall("{? = call DBMS_DG." + fn + "(" + marks + ")}")) {
			cs.registerOutParameter(1, Types.INTEGER);
			for (int i = 0; i < in.length; i++) {
				if (in[i] instanceof Boolean) {
					cs.setBoolean(i + 2, (Boolean) in[i]);
				}
				else {
					// Any value but a Boolean must be a String or null. Another type throws
					// ClassCastException, which is not caught here.
					cs.setString(i + 2, (String) in[i]);
				}
			}
			if (outType != 0) {
				cs.registerOutParameter(n - 1, outType);
			}
			cs.registerOutParameter(n, Types.INTEGER);
			cs.execute();
			int status = cs.getInt(1);
			if (status != 0) {
				// Severity ORA-16502 means the call succeeded with a warning.
				boolean warning = cs.getInt(n) == 16502;
				// The status goes as a zero-padded string, e.g. 1034 gives 01034, so MessageFormat
				// adds no grouping.
				ctx.write(Messages.format(warning ? "DGCmd.WARNING" : "DGCmd.FAILED", String.format("%05d", status)));
				if (!warning) {
					return null;
				}
			}
			return outType != 0 ? cs.getString(n - 1) : "";
		}
		catch (SQLException e) {
			ctx.write(e.getMessage() + "\n");
			return null;
		}
	}

	/**
	 * Calls fn as callDg does, with no value OUT, and writes when it succeeded.
	 */
	static void runDg(ScriptRunnerContext ctx, Connection conn, String fn, Object... in) {
		if (callDg(ctx, conn, 0, fn, in) != null) {
			ctx.write(Messages.getString("DGCmd.DONE"));
		}
	}

	/**
	 * The first cols columns of each row that sql selects, its "?" bound to binds.
	 */
	static List<String[]> query(Connection conn, String sql, int cols, String... binds) throws SQLException {
		List<String[]> rows = new ArrayList<>();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < binds.length; i++) {
				ps.setString(i + 1, binds[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String[] row = new String[cols];
					for (int i = 0; i < cols; i++) {
						row[i] = rs.getString(i + 1);
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}
}
