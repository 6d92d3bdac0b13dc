package oracle.dbtools.sqlcl.commands.dg;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * The role changes of DG: switchover, failover and reinstatement, through DBMS_DG.
 */
public class DgCmdRole {

	protected final ScriptRunnerContext ctx;
	protected final Connection conn;

	public DgCmdRole(ScriptRunnerContext ctx, Connection conn) {
		this.ctx = ctx;
		this.conn = conn;
	}

	public void runSwitchover(String dbun, int wait, int wait_time) {
		// DBMS_DG.SWITCHOVER has no wait: the broker's DrainTimeout property stands for WAIT n.
		if (wait_time >= 0
				&& DgUtils.callDg(ctx, conn, 0, "SET_CONFIGURATION_PROPERTY", "DrainTimeout", String.valueOf(wait_time)) == null) {
			return;
		}
		DgUtils.runDg(ctx, conn, "SWITCHOVER", dbun);
	}

	public void runFailover(String dbun, String fo_type) {
		// DBMS_DG.FAILOVER has no default type; with none given the failover is complete.
		DgUtils.runDg(ctx, conn, "FAILOVER", dbun, fo_type == null ? "COMPLETE" : fo_type.toUpperCase());
	}

	public void runReinstate(String dbun) {
		DgUtils.runDg(ctx, conn, "REINSTATE", dbun);
	}
}
