/*
 * Looks up the DG texts by key in one resource bundle and fills their {0}-style placeholders with
 * MessageFormat.
 */
package oracle.dbtools.sqlcl.commands.dg;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The DG command's messages, from Messages.properties in this package.
 */
public class Messages {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("oracle.dbtools.sqlcl.commands.dg.Messages");

	public static String getString(String key) {
		// A key missing from the bundle throws MissingResourceException.
		return BUNDLE.getString(key);
	}

	public static String format(String key, Object... args) {
		return MessageFormat.format(getString(key), args);
	}
}
