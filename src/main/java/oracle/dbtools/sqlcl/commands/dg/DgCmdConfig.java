/*
 * Turns each DG configuration or member subcommand into one DBMS_DG function call through
 * DgUtils.runDg or callDg, or into queries of the broker views through DgUtils.query, and writes
 * the outcome to ctx. Both fields are set once by the constructor and shared by every method, and
 * the methods need no call order. Refused calls are reported inside callDg, so most methods here
 * only choose the function name and its arguments. The show methods format rows themselves and
 * write SQLException messages instead of throwing them.
 */
package oracle.dbtools.sqlcl.commands.dg;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * The configuration and member subcommands of DG: each calls the broker's DBMS_DG package or
 * reads its V$ views, and writes the outcome.
 */
public class DgCmdConfig {

	protected final ScriptRunnerContext ctx;
	protected final Connection conn;

	public DgCmdConfig(ScriptRunnerContext ctx, Connection conn) {
		this.ctx = ctx;
		this.conn = conn;
	}

	public void runCreateConfig(String cfgname, String pdbun, String pdgci, boolean incl_dest) {
		// CREATE_CONFIGURATION takes neither the primary's name nor the destinations flag: the
		// database this session is connected to becomes the primary.
		if (DgUtils.callDg(ctx, conn, 0, "CREATE_CONFIGURATION", cfgname, pdgci) != null) {
			// Written after success or a warning, since callDg returns null only on refusal; pdbun
			// is used only in this message.
			ctx.write(Messages.format("DGCmd.CREATED", cfgname, pdbun));
		}
	}

	public void runAddMember(String mname, String ci, String mtype) {
		// The type is folded into the function name: mtype far_sync gives ADD_FAR_SYNC(mname, ci).
		// A null mtype throws NullPointerException.
		DgUtils.runDg(ctx, conn, "ADD_" + mtype.toUpperCase(), mname, ci);
	}

	public void runEnableConfig() {
		DgUtils.runDg(ctx, conn, "ENABLE_CONFIGURATION");
	}

	public void runEnableMember(String mname) {
		DgUtils.runDg(ctx, conn, "ENABLE", mname);
	}

	public void runEnableFSFO() {
		// The Boolean false is bound with setBoolean, because callDg chooses the setter by each
		// argument's runtime type.
		DgUtils.runDg(ctx, conn, "ENABLE_FS_FAILOVER", false);
	}

	public void runDisableConfig() {
		DgUtils.runDg(ctx, conn, "DISABLE_CONFIGURATION");
	}

	public void runDisableMember(String mname) {
		DgUtils.runDg(ctx, conn, "DISABLE", mname);
	}

	public void runDisableFSFO() {
		DgUtils.runDg(ctx, conn, "DISABLE_FS_FAILOVER", false);
	}

	public void runRemoveConfig(boolean pdest) {
		DgUtils.runDg(ctx, conn, "REMOVE_CONFIGURATION", pdest);
	}

	public void runRemoveMember(String mname, int p_dest) {
		// Only 1 maps to true; 0 or any other number passes false.
		DgUtils.runDg(ctx, conn, "REMOVE", mname, p_dest == 1);
	}

	public void runEditConfigProp(String prop, String val) {
		DgUtils.runDg(ctx, conn, "SET_CONFIGURATION_PROPERTY", prop, val);
	}

	public void runEditMemberProp(String mname, String prop, String val) {
		DgUtils.runDg(ctx, conn, "SET_PROPERTY", mname, prop, val);
	}

	public void runEditMemberState(String mname, String val) {
		// A null val throws NullPointerException here.
		String state = val.toUpperCase();
		switch (state) {
			case "APPLY-ON":
				// No apply instance: the broker picks one.
				DgUtils.runDg(ctx, conn, "SET_STATE_APPLY_ON", mname, null);
				break;
			case "APPLY-OFF":
			case "TRANSPORT-ON":
			case "TRANSPORT-OFF":
				// For example, transport-off is uppercased to TRANSPORT-OFF, which names
				// SET_STATE_TRANSPORT_OFF.
				DgUtils.runDg(ctx, conn, "SET_STATE_" + state.replace('-', '_'), mname);
				break;
			default:
				// Any other state, such as ONLINE, calls nothing and only writes this message.
				ctx.write(Messages.format("DGCmd.BADSTATE", val));
		}
	}

	/**
	 * Sets tag to val, or removes it when val is null, or every tag when tag is null too. A null
	 * member means the configuration; the configuration name passed is always NULL (local).
	 */
	public void runEditTag(String mem, String tag, String val) {
		List<Object> args = new ArrayList<>();
		args.add(null);
		if (mem != null) {
			args.add(mem);
		}
		if (val != null || tag != null) {
			args.add(tag);
		}
		if (val != null) {
			args.add(val);
		}
		String fn = (val != null ? "SET_" : "REMOVE_") + (mem == null ? "CONFIGURATION" : "MEMBER") + "_TAG";
		// Traces: mem chicago, tag t1, val null gives REMOVE_MEMBER_TAG(NULL, chicago, t1). All
		// three null gives REMOVE_CONFIGURATION_TAG_ALL(NULL). Mem null, tag site, val east gives
		// SET_CONFIGURATION_TAG(NULL, site, east).
		DgUtils.runDg(ctx, conn, val == null && tag == null ? fn + "_ALL" : fn, args.toArray());
	}

	public void runShowTag(String member, String tag) {
		if (tag != null) {
			String val = member == null
					? DgUtils.callDg(ctx, conn, Types.VARCHAR, "GET_CONFIGURATION_TAG", null, tag)
					: DgUtils.callDg(ctx, conn, Types.VARCHAR, "GET_MEMBER_TAG", null, member, tag);
			// writeValue drops a null, so a refused lookup shows only the failure line that callDg
			// wrote.
			writeValue(tag, val);
			return;
		}
		try {
			// With no tag, every tag is listed from the view instead. A null member selects the
			// rows whose member is null, which are the configuration's own tags.
			List<String[]> rows = member == null
					? DgUtils.query(conn, "select name, value from v$dg_broker_tag where member is null", 2)
					: DgUtils.query(conn, "select name, value from v$dg_broker_tag where member = ?", 2, member);
			for (String[] row : rows) {
				writeValue(row[0], row[1]);
			}
		}
		catch (SQLException e) {
			ctx.write(e.getMessage() + "\n");
		}
	}

	public void runShowConfigProp(String prop) {
		writeValue(prop, DgUtils.callDg(ctx, conn, Types.VARCHAR, "GET_CONFIGURATION_PROPERTY", prop));
	}

	public void runShowMemberProp(String member, String prop) {
		// Member properties come back as a CLOB, which callDg reads with getString.
		writeValue(prop, DgUtils.callDg(ctx, conn, Types.CLOB, "GET_PROPERTY", member, prop));
	}

	public void runShowConfig(boolean verbose) {
		try {
			List<String[]> members = DgUtils.query(conn, "select database, dataguard_role, enabled from v$dg_broker_config", 3);
			if (members.isEmpty()) {
				// The view has no rows when there is no configuration.
				ctx.write(Messages.format("DGCmd.FAILED", "16532"));
				return;
			}
			List<String[]> props = DgUtils.query(conn,
					"select member, property, value from v$dg_broker_property where dataguard_role = ?", 3, "CONFIGURATION");
			List<String[]> fsfo = DgUtils.query(conn, "select status from v$fast_start_failover_config", 1);
			// The configuration name is the MEMBER column of the first configuration-level
			// property row, and is blank when there is none. With no failover row, the status
			// shows as DISABLED.
			ctx.write(Messages.format("DGCmd.CONFIG", props.isEmpty() ? "" : props.get(0)[0],
					fsfo.isEmpty() ? "DISABLED" : fsfo.get(0)[0]));
			for (String[] m : members) {
				// The cast passes the three columns as the three format arguments. The first two
				// are padded to 20 characters, so chicago is followed by 13 spaces.
				ctx.write(String.format("  %-20s %-20s enabled: %s%n", (Object[]) m));
			}
			if (verbose) {
				for (String[] p : props) {
					writeValue(p[1], p[2]);
				}
			}
		}
		catch (SQLException e) {
			ctx.write(e.getMessage() + "\n");
		}
	}

	public void runShowMember(String name, boolean verbose) {
		try {
			List<String[]> rows = DgUtils.query(conn, "select database, dataguard_role, connect_identifier, enabled,"
					+ " current_state, status_message from v$dg_broker_config where database = ?", 6, name);
			if (rows.isEmpty()) {
				ctx.write(Messages.format("DGCmd.NOMEMBER", name));
				return;
			}
			// The six selected columns fill the message placeholders {0} to {5} in select order.
			ctx.write(Messages.format("DGCmd.MEMBER", (Object[]) rows.get(0)));
			if (verbose) {
				for (String[] p : DgUtils.query(conn, "select property, value from v$dg_broker_property where member = ?", 2, name)) {
					writeValue(p[0], p[1]);
				}
			}
		}
		catch (SQLException e) {
			ctx.write(e.getMessage() + "\n");
		}
	}

	private void writeValue(String name, String val) {
		if (val != null) {
			ctx.write(String.format("  %s = %s%n", name, val));
		}
	}
}
