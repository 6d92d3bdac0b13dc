// Stand-in for the shell's extension interface: the members that the DG command implements.
package oracle.dbtools.extension;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;

public interface SQLCLService {
	Class<? extends CommandListener> getCommandListener();

	String getExtensionName();

	String getExtensionDescription();

	String getExtensionVersion();
}
