// Stand-in for the shell's help text reader: the key's text from the named resource bundle.
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.util.ResourceBundle;

public class HelpMessages {
	public static String getString(String key, String bundleName) {
		return ResourceBundle.getBundle(bundleName).getString(key);
	}
}
