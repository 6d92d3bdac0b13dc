// Stand-in for the shell's command listener: the shell offers each line to handleEvent.
package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;

public abstract class CommandListener {
	public abstract boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

	public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	public void beginScript(Connection conn, ScriptRunnerContext ctx) {
	}

	public void endScript(Connection conn, ScriptRunnerContext ctx) {
	}
}
