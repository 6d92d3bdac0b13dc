// Stand-in for the database shell that loads the DG command: it finds extensions with ServiceLoader
// and hands each line of standard input to their listeners, over the broker stand-in's connection.
// Arguments key=value are the connection properties; db_unique_name names the connected database.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;

import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class Shell {

	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		for (String arg : args) {
			String[] kv = arg.split("=", 2);
			props.setProperty(kv[0], kv.length > 1 ? kv[1] : "");
		}
		ScriptRunnerContext ctx = new ScriptRunnerContext(System.out);
		ctx.putProperty("cli.conn.props", props);
		Connection conn = new Broker(props.getProperty("db_unique_name", "orcl")).connection();
		List<CommandListener> listeners = new ArrayList<>();
		for (SQLCLService ext : ServiceLoader.load(SQLCLService.class)) {
			ctx.write(ext.getExtensionName() + " " + ext.getExtensionVersion() + ": " + ext.getExtensionDescription() + "\n");
			listeners.add(ext.getCommandListener().getDeclaredConstructor().newInstance());
		}
		listeners.forEach(l -> l.beginScript(conn, ctx));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		while (true) {
			ctx.write("SQL> ");
			String line = in.readLine();
			if (line == null || line.trim().equalsIgnoreCase("exit")) {
				break;
			}
			ISQLCommand cmd = () -> line;
			boolean handled = line.isBlank();
			for (CommandListener l : listeners) {
				l.beginEvent(conn, ctx, cmd);
				handled = handled || l.handleEvent(conn, ctx, cmd);
				l.endEvent(conn, ctx, cmd);
			}
			if (!handled) {
				ctx.write("Unknown command: " + line.trim() + "\n");
			}
		}
		listeners.forEach(l -> l.endScript(conn, ctx));
	}
}
