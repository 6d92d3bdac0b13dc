// Stand-in for the shell's run context: writes to one stream and holds named properties.
package oracle.dbtools.raptor.newscriptrunner;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

public class ScriptRunnerContext {
	public enum SqlplusVariable {
		_PRIVILEGE
	}

	private final PrintStream out;
	private final Map<String, Object> properties = new HashMap<>();

	public ScriptRunnerContext(PrintStream out) {
		this.out = out;
	}

	public void write(String s) {
		out.print(s);
		out.flush();
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void putProperty(String name, Object value) {
		properties.put(name, value);
	}
}
