// Stand-in for the shell's parsed command: one line of input.
package oracle.dbtools.raptor.newscriptrunner;

public interface ISQLCommand {
	String getSql();

	default String getLoweredTrimmedSQL() {
		return getSql().trim().toLowerCase();
	}
}
