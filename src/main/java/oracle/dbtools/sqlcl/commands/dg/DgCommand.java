/*
 * Claims statements that begin with DG, takes the second whitespace-separated word as the
 * subcommand, and matches the whole trimmed text against case-insensitive whole-line regexes to
 * extract names, properties, tags and options. Captured groups go through DgUtils.trimQuotes and
 * are passed to a new DgCmdConfig or DgCmdRole object built on the current context and connection.
 * The compiled patterns and the logger are static and shared by every instance, and SET DEBUG
 * changes that shared logger's level. A subcommand whose pattern does not match ends with the
 * syntax message, while HELP, SET and TEST write their own output.
 */
package oracle.dbtools.sqlcl.commands.dg;

import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.HelpMessages;

public class DgCommand extends CommandListener implements IHelp, SQLCLService {

	/**
	 * Not final, but it is read only while the static regex strings and patterns below are
	 * initialised, so reassigning it later leaves the compiled patterns unchanged.
	 */
	public static String COMMAND = "DG";
	/**
	 * Shared by all instances; runSet raises or silences its level for every later DG statement.
	 */
	protected static final Logger LOGGER = Logger.getLogger(DgCommand.class.getName());

	/**
	 * Switch labels in handleEvent; they work as case labels only because they are static final
	 * String constants compared against the uppercased second token.
	 */
	protected static final String SHOW = "SHOW";
	protected static final String ADD = "ADD";
	protected static final String ENABLE = "ENABLE";
	protected static final String DISABLE = "DISABLE";
	protected static final String REMOVE = "REMOVE";
	protected static final String EDIT = "EDIT";
	protected static final String CREATE = "CREATE";
	protected static final String FAILOVER = "FAILOVER";
	protected static final String REINSTATE = "REINSTATE";
	protected static final String SWITCHOVER = "SWITCHOVER";
	protected static final String SET = "SET";
	protected static final String HELP = "HELP";

	/**
	 * Each regex starts with COMMAND and ends with $ so that Matcher.matches() accepts only the
	 * full statement. Optional parts are wrapped as (\s+(\S+))?, so the inner group holds the
	 * value and the outer group is null when it is absent.
	 */
	static String addMemStr = COMMAND + "\\s+ADD\\s+(database|far_sync|recovery_appliance)\\s+(\\S+)\\s+as\\s+connect\\s+identifier\\s+is\\s+(\\S+)\\s*$";
	static String createCfgStr = COMMAND + "\\s+CREATE\\s+configuration\\s+(\\S+)\\s+as\\s+primary\\s+database\\s+is\\s+(\\S+)\\s+connect\\s+identifier\\s+is\\s+(\\S+)(\\s+include\\s+current\\s+destinations)?\\s*$";
	static String disableCfgStr = COMMAND + "\\s+DISABLE\\s+configuration\\s*$";
	static String disableMemberStr = COMMAND + "\\s+DISABLE\\s+(database|far_sync|recovery_appliance|member)\\s+(\\S+)\\s*$";
	static String disableFSFOStr = COMMAND + "\\s+DISABLE\\s+fast_start\\s+failover\\s*$";
	static String editCfgPropStr = COMMAND + "\\s+EDIT\\s+configuration\\s+set\\s+property\\s+(\\S+)\\s*=\\s*(.*)$";
	static String editMemPropStr = COMMAND + "\\s+EDIT\\s+(database|far_sync|recovery_appliance|member)\\s+(\\S+)\\s+set\\s+property\\s+(\\S+)\\s*=\\s*(.*)$";
	static String editMemStateStr = COMMAND + "\\s+EDIT\\s+(database|far_sync|recovery_appliance|member)\\s+(\\S+)\\s+set\\s+state\\s*=\\s*(.*)$";
	static String enableCfgStr = COMMAND + "\\s+ENABLE\\s+configuration\\s*$";
	static String enableFSFOStr = COMMAND + "\\s+ENABLE\\s+fast_start\\s+failover\\s*$";
	static String enableMemberStr = COMMAND + "\\s+ENABLE\\s+(database|far_sync|recovery_appliance|member)\\s+(\\S+)\\s*$";
	static String failoverStr = COMMAND + "\\s+FAILOVER\\s+to+\\s+(\\S+)\\s*(immediate|complete)?\\s*$";
	static String reinstateStr = COMMAND + "\\s+REINSTATE\\s+database\\s+(.+)\\s*$";
	static String removeCfgStr = COMMAND + "\\s+REMOVE\\s+configuration(\\s+preserve\\s+destination)?\\s*$";
	static String removeMemStr = COMMAND + "\\s+remove\\s+(database|far_sync|member)\\s+(\\S+)(\\s+preserve\\s+destinations)?\\s*$";
	static String resetCfgTagStr = COMMAND + "\\s+EDIT\\s+configuration\\s+reset\\s+tag(\\s+(\\S+))?\\s*$";
	static String resetMemTagStr = COMMAND + "\\s+EDIT\\s+(database|far_sync|recovery_appliance|member)\\s+(\\S+)\\s+reset\\s+tag(\\s+(\\S+))?\\s*$";
	static String setStr = COMMAND + "\\s+SET\\s+(\\S+)\\s+(\\S+)\\s*$";
	static String setCfgTagStr = COMMAND + "\\s+EDIT\\s+configuration\\s+set\\s+tag\\s+(\\S+)\\s*=\\s*(.*)$";
	static String setMemTagStr = COMMAND + "\\s+EDIT\\s+(database|far_sync|recovery_appliance|member)\\s+(\\S+)\\s+set\\s+tag\\s+(\\S+)?\\s*=\\s*(.*)$";
	static String showCfgStr = COMMAND + "\\s+show\\s+configuration(\\s+(\\S+))?\\s*$";
	static String showCfgTagStr = COMMAND + "\\s+show\\s+configuration\\s+tag(\\s+(\\S+))?\\s*$";
	static String showMemStr = COMMAND + "\\s+show\\s+(database|far_sync|member)\\s+(\\S+)(\\s+(\\S+))?\\s*$";
	static String showMemTagStr = COMMAND + "\\s+show\\s+(database|far_sync|member)\\s+(\\S+)\\s+tag(\\s+(\\S+))?\\s*$";
	static String switchoverStr = COMMAND + "\\s+SWITCHOVER\\s+to+\\s+(\\S+)(\\s+wait\\s*([0-9]+)?)?\\s*$";

	/**
	 * Compiled once at class initialisation with CASE_INSENSITIVE, so keywords such as
	 * configuration or preserve match in any case even where the regex spells them in lowercase.
	 */
	static Pattern pnAddMem = Pattern.compile(addMemStr, Pattern.CASE_INSENSITIVE);
	static Pattern pnCreateCfg = Pattern.compile(createCfgStr, Pattern.CASE_INSENSITIVE);
	static Pattern pnDisableCfg = Pattern.compile(disableCfgStr, Pattern.CASE_INSENSITIVE);
	static Pattern pnDisableMem = Pattern.compile(disableMemberStr, Pattern.CASE_INSENSITIVE);
	static Pattern pnDisableFSFO = Pattern.compile(disableFSFOStr, Pattern.CASE_INSENSITIVE);
	static Pattern pnEditCfgProp = Pattern.compile(editCfgPropStr, Pattern.CASE_INSENSITIVE);
	static Pattern pnEditMemProp = Pattern.compile(editMemPropStr, Pattern.CASE_INSENSITIVE);
	static Pattern pnEditMemState = Pattern.compile(editMemStateStr, Pattern.CASE_INSENSITIVE);
	static Pattern pnEnableCfg = Pattern.compile(enableCfgStr, Pattern.CASE_INSENSITIVE);
	static Pattern pnEnableFSFO = Pattern.compile(enableFSFOStr, Pattern.CASE_INSENSITIVE);
	static Pattern pnEnableMem = Pattern.compile(enableMemberStr, Pattern.CASE_INSENSITIVE);
	static Pattern pnFailover = Pattern.compile(failoverStr, Pattern.CASE_INSENSITIVE);
	static Pattern pnReinstate = Pattern.compile(reinstateStr, Pattern.CASE_INSENSITIVE);
	static Pattern pnRemoveCfg = Pattern.compile(removeCfgStr, Pattern.CASE_INSENSITIVE);
	static Pattern pnRemoveMem = Pattern.compile(removeMemStr, Pattern.CASE_INSENSITIVE);
	static Pattern pnResetCfgTag = Pattern.compile(resetCfgTagStr, Pattern.CASE_INSENSITIVE);
	static Pattern pnResetMemTag = Pattern.compile(resetMemTagStr, Pattern.CASE_INSENSITIVE);
	static Pattern pnSet = Pattern.compile(setStr, Pattern.CASE_INSENSITIVE);
	static Pattern pnSetCfgTag = Pattern.compile(setCfgTagStr, Pattern.CASE_INSENSITIVE);
	static Pattern pnSetMemTag = Pattern.compile(setMemTagStr, Pattern.CASE_INSENSITIVE);
	static Pattern pnShowCfg = Pattern.compile(showCfgStr, Pattern.CASE_INSENSITIVE);
	static Pattern pnShowCfgTag = Pattern.compile(showCfgTagStr, Pattern.CASE_INSENSITIVE);
	static Pattern pnShowMem = Pattern.compile(showMemStr, Pattern.CASE_INSENSITIVE);
	static Pattern pnShowMemTag = Pattern.compile(showMemTagStr, Pattern.CASE_INSENSITIVE);
	static Pattern pnSwitchover = Pattern.compile(switchoverStr, Pattern.CASE_INSENSITIVE);

		
    /**
     * Per-statement hooks do nothing; only the script-level hooks log.
     */
    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    /**
     * Logged at info, so it is shown or hidden by the level runSet sets on LOGGER.
     */
    @Override
    public void beginScript(Connection conn, ScriptRunnerContext ctx) {
        LOGGER.info("dgcommand - begin");
    }

    @Override
    public void endScript(Connection conn, ScriptRunnerContext ctx) {
        LOGGER.info("dgcommand - end");
    }

	/**
	 * The keyword the extension answers to; handleEvent also uses it for its prefix test.
	 */
	@Override
	public String getCommand() {
		return COMMAND;
	}

	/**
	 * Looks up the help text under the DG key in the named bundle; the HELP subcommand writes this
	 * same text.
	 */
	@Override
	public String getHelp() {
		final String BUNDLE_NAME = "oracle.dbtools.sqlcl.commands.dg.HelpMessages";
        return HelpMessages.getString(getCommand(), BUNDLE_NAME);
	}

	/**
	 * Returning false marks DG as a command outside the SQL*Plus command set.
	 */
	@Override
	public boolean isSqlPlus() {
		return false;
	}

	/**
	 * Returns the runtime class, so a subclass registers itself rather than DgCommand.
	 */
	@Override
	public Class<? extends CommandListener> getCommandListener() {
		return getClass();
	}

	@Override
	public String getExtensionDescription() {
		return Messages.getString("DGCmd.EXTENSIONDESCRIPTION");
	}

	@Override
	public String getExtensionName() {
		return "Data Guard Command";
	}

	@Override
	public String getExtensionVersion() {
		return Messages.getString("DGCmd.VERSION");
	}

    /**
     * Returns false only when the statement does not start with DG; every other path returns true,
     * including syntax errors, so a malformed DG line is never passed on.
     */
    @Override
    public boolean handleEvent(Connection sqlConn, ScriptRunnerContext ctx, ISQLCommand cmd) {

        // A prefix test on the lowered, trimmed text, so any statement whose first two letters are
        // dg is claimed here.
        if (!cmd.getLoweredTrimmedSQL().startsWith(DgCommand.COMMAND.toLowerCase())) {
            return false;
        }

        // Tokens come from splitting on any whitespace, as the regexes below accept, so tokens[1]
        // is the subcommand.
        String sql = cmd.getSql().trim();
        String[] tokens = sql.split("\\s+");
        // A bare DG has no subcommand token, so the syntax message is written and tokens[1] is
        // never read.
        if (tokens.length == 1) {
            ctx.write(Messages.getString("DGCmd.SYNTAX"));
            return(true);
        }

        // Uppercasing lets the switch match the uppercase constants whatever case the user typed.
        String dg_cmd = tokens[1].trim().toUpperCase();
        switch(dg_cmd) {
            case HELP: {
                ctx.write(getHelp());
                return(true);
            }
            case SHOW: {
                // Creating the matchers does no matching; only the matches() calls below decide
                // the branch.
                Matcher mShowCfg = pnShowCfg.matcher(sql);
                Matcher mShowMem = pnShowMem.matcher(sql);
                Matcher mShowCfgTag = pnShowCfgTag.matcher(sql);
                Matcher mShowMemTag = pnShowMemTag.matcher(sql);

                // Tag patterns are tested before the plain show patterns because "show
                // configuration tag" also matches pnShowCfg with prop "tag", and "show database sb
                // tag" also matches pnShowMem with arg2 "tag".
                if (mShowCfgTag.matches()) {
                    String tag = DgUtils.trimQuotes(mShowCfgTag.group(2));
                    new DgCmdConfig(ctx, sqlConn).runShowTag(null, tag);
                    return(true);
                }
                else if (mShowCfg.matches()) {
                    // Group 2 is the optional word after configuration; "DG SHOW CONFIGURATION
                    // VERBOSE" selects the verbose listing, and any other word is treated as a
                    // property name.
                    String prop = DgUtils.trimQuotes(mShowCfg.group(2));
                    if (prop != null) {
                        if (!prop.equalsIgnoreCase("verbose")) {
                            new DgCmdConfig(ctx, sqlConn).runShowConfigProp(prop);
                        }
                        else {
                            new DgCmdConfig(ctx, sqlConn).runShowConfig(true);
                        }
                    }
                    else {
                        new DgCmdConfig(ctx, sqlConn).runShowConfig(false);
                    }
                    return(true);
                }
                else if (mShowMemTag.matches()) {
                    String member = DgUtils.trimQuotes(mShowMemTag.group(2));
                    String tag = DgUtils.trimQuotes(mShowMemTag.group(4));
                    new DgCmdConfig(ctx, sqlConn).runShowTag(member, tag);
                    return(true);
                }
                else if (mShowMem.matches()) {
                    // For "DG SHOW DATABASE sb LogXptMode" group 2 is sb and group 4 is
                    // LogXptMode, which leads to runShowMemberProp(sb, LogXptMode).
                    String arg1 = DgUtils.trimQuotes(mShowMem.group(2));
                    String arg2 = DgUtils.trimQuotes(mShowMem.group(4));
                    LOGGER.info("show database");

                    // "DG SHOW DATABASE VERBOSE sb" shows member sb in verbose form; VERBOSE with
                    // no following name reaches no return here and falls through to the syntax
                    // message.
                    if ("verbose".equalsIgnoreCase(arg1)) {
                        if (arg2 != null) {
                            new DgCmdConfig(ctx, sqlConn).runShowMember(arg2, true);
                            return(true);
                        }
                    }
                    else if (arg1 != null) {
                        if (arg2 != null) {
                            new DgCmdConfig(ctx, sqlConn).runShowMemberProp(arg1, arg2);
                        }
                        else {
                            new DgCmdConfig(ctx, sqlConn).runShowMember(arg1, false);
                        }
                        return(true);
                    }
                }
                // Reached when no show pattern matched or the verbose form lacked a member name;
                // the break leads to the syntax message after the switch.
                LOGGER.info("show no matches");
                break;
            }
            case ADD: {
                Matcher m = pnAddMem.matcher(sql);
                if (m.matches()) {
                    // Group 1 is a required alternative (database, far_sync or recovery_appliance)
                    // and is passed last, as the member type.
                    String mtype = DgUtils.trimQuotes(m.group(1));
                    String mname = DgUtils.trimQuotes(m.group(2));
                    String ci = DgUtils.trimQuotes(m.group(3));
                    if (mtype != null) {
                        new DgCmdConfig(ctx, sqlConn).runAddMember(mname, ci, mtype);
                        return(true);
                    }
                }
                break;
            }
            case ENABLE: {
                Matcher mCfg = pnEnableCfg.matcher(sql);
                Matcher mMem = pnEnableMem.matcher(sql);
                Matcher mFSFO = pnEnableFSFO.matcher(sql);

                // Each pattern ends right after its keywords, so at most one of configuration,
                // member or fast_start failover can match a given line.
                if (mCfg.matches()) {
                    new DgCmdConfig(ctx, sqlConn).runEnableConfig();
                    return(true);
                }
                else if (mMem.matches()) {
                    String mname = DgUtils.trimQuotes(mMem.group(2));
                    new DgCmdConfig(ctx, sqlConn).runEnableMember(mname);
                    return(true);
                }
                else if (mFSFO.matches()) {
                    new DgCmdConfig(ctx, sqlConn).runEnableFSFO();
                    return(true);
                }
                break;
            }
            case DISABLE: {
                Matcher mCfg = pnDisableCfg.matcher(sql);
                Matcher mMem = pnDisableMem.matcher(sql);
                Matcher mFSFO = pnDisableFSFO.matcher(sql);
LOGGER.info("sql: " + sql);
                if (mCfg.matches()) {
                    new DgCmdConfig(ctx, sqlConn).runDisableConfig();
                    return(true);
                }
                else if (mMem.matches()) {
                    String mname = DgUtils.trimQuotes(mMem.group(2));
                    new DgCmdConfig(ctx, sqlConn).runDisableMember(mname);
                    return(true);
                }
                else if (mFSFO.matches()) {
                    new DgCmdConfig(ctx, sqlConn).runDisableFSFO();
                    return(true);
                }
                break;
            }
            case REMOVE: {
                Matcher mCfg = pnRemoveCfg.matcher(sql);
                Matcher mMem = pnRemoveMem.matcher(sql);

                // "preserve destination" must be spelled singular here, while the member form
                // below expects "destinations".
                if (mCfg.matches()) {
                    // The optional group alone decides the flag: present gives true, absent gives
                    // false.
                    boolean pdest = (mCfg.group(1) != null);
                    new DgCmdConfig(ctx, sqlConn).runRemoveConfig(pdest);
                    return(true);
                }
                else if (mMem.matches()) {
                    String mname = DgUtils.trimQuotes(mMem.group(2));
                    // The same preserve option is passed to runRemoveMember as an int, 1 when the
                    // clause is present and 0 when absent.
                    int p_dest = mMem.group(3) == null ? 0 : 1;
                    new DgCmdConfig(ctx, sqlConn).runRemoveMember(mname, p_dest);
                    return(true);
                }
                break;
            }
            case EDIT: {
                Matcher mEditCfgProp = pnEditCfgProp.matcher(sql);
                Matcher mEditMemProp = pnEditMemProp.matcher(sql);
                Matcher mEditMemState = pnEditMemState.matcher(sql);
                Matcher mSetCfgTag = pnSetCfgTag.matcher(sql);
                Matcher mSetMemTag = pnSetMemTag.matcher(sql);
                Matcher mResetCfgTag = pnResetCfgTag.matcher(sql);
                Matcher mResetMemTag = pnResetMemTag.matcher(sql);

                LOGGER.info(String.format("edit command: '%s'", sql));
                // The seven edit forms differ in the words after the target (set property, set
                // state, set tag, reset tag), so at most one of them matches a given line.
                if (mEditCfgProp.matches()) {
                    String prop = DgUtils.trimQuotes(mEditCfgProp.group(1));
                    // Group 2 takes everything after the equals sign to the end of the line,
                    // spaces included, so a value may contain several words.
                    String val = DgUtils.trimQuotes(mEditCfgProp.group(2));
                    new DgCmdConfig(ctx, sqlConn).runEditConfigProp(prop, val);
                    return(true);
                }
                else if (mEditMemProp.matches()) {
                    String mname = DgUtils.trimQuotes(mEditMemProp.group(2));
                    String prop = DgUtils.trimQuotes(mEditMemProp.group(3));
                    String val = DgUtils.trimQuotes(mEditMemProp.group(4));

                    LOGGER.info(String.format("edit member property: '%s', '%s', '%s'", mname, prop, val));

                    new DgCmdConfig(ctx, sqlConn).runEditMemberProp(mname, prop, val);
                    return(true);
                }
                else if (mEditMemState.matches()) {
                    String mname = DgUtils.trimQuotes(mEditMemState.group(2));
                    String val = DgUtils.trimQuotes(mEditMemState.group(3));

                    LOGGER.info(String.format("edit member state: '%s', '%s'", mname, val));

                    new DgCmdConfig(ctx, sqlConn).runEditMemberState(mname, val);
                    return(true);
                }
                else if (mSetCfgTag.matches()) {
                    String tag = DgUtils.trimQuotes(mSetCfgTag.group(1));
                    String val = DgUtils.trimQuotes(mSetCfgTag.group(2));

                    new DgCmdConfig(ctx, sqlConn).runEditTag(null, tag, val);
                    return(true);
                }
                else if (mSetMemTag.matches()) {
                    String mem = DgUtils.trimQuotes(mSetMemTag.group(2));
                    String tag = DgUtils.trimQuotes(mSetMemTag.group(3));
                    String val = DgUtils.trimQuotes(mSetMemTag.group(4));

                    new DgCmdConfig(ctx, sqlConn).runEditTag(mem, tag, val);
                    return(true);
                }
                else if (mResetCfgTag.matches()) {
                    String tag = DgUtils.trimQuotes(mResetCfgTag.group(2));

                    new DgCmdConfig(ctx, sqlConn).runEditTag(null, tag, null);
                    return(true);
                }
                else if (mResetMemTag.matches()) {
                    String mem = DgUtils.trimQuotes(mResetMemTag.group(2));
                    String tag = DgUtils.trimQuotes(mResetMemTag.group(4));

                    new DgCmdConfig(ctx, sqlConn).runEditTag(mem, tag, null);
                    return(true);
                }
                break;
            }
            case CREATE: {
                Matcher m = pnCreateCfg.matcher(sql);
                if (m.matches()) {
                    String cfgname = DgUtils.trimQuotes(m.group(1));
                    String pdbun = DgUtils.trimQuotes(m.group(2));
                    String pdgci = DgUtils.trimQuotes(m.group(3));
                    // True only when the trailing "include current destinations" clause was typed.
                    boolean incl_dest = m.group(4) != null;
                    new DgCmdConfig(ctx, sqlConn).runCreateConfig(cfgname, pdbun, pdgci, incl_dest);
                    return(true);
                }
                break;
            }
            case FAILOVER: {
                Matcher m = pnFailover.matcher(sql);
                if (m.matches()) {
                    String dbun = DgUtils.trimQuotes(m.group(1));
                    // Group 2 is null when neither IMMEDIATE nor COMPLETE follows the target name.
                    String fo_type = DgUtils.trimQuotes(m.group(2));
                    new DgCmdRole(ctx, sqlConn).runFailover(dbun, fo_type);
                    return(true);
                }
                break;
            }
            case REINSTATE: {
                Matcher m = pnReinstate.matcher(sql);
                if (m.matches()) {
                    String dbun = DgUtils.trimQuotes(m.group(1));
                    new DgCmdRole(ctx, sqlConn).runReinstate(dbun);
                    return(true);
                }
                break;
            }
            case SWITCHOVER: {
                Matcher m = pnSwitchover.matcher(sql);
                if (m.matches()) {
                    String dbun = DgUtils.trimQuotes(m.group(1));
                    // wait is 1 when a WAIT clause is present and wait_time stays -1 unless digits
                    // follow. "DG SWITCHOVER TO sb WAIT 30" gives wait 1 and wait_time 30; "...
                    // WAIT" alone gives 1 and -1; no clause gives 0 and -1.
                    int wait = m.group(2) != null ? 1 : 0;
                    int wait_time = -1;
                    if (wait > 0) {
                        if (m.group(3) != null) {
                            // Digits that exceed the int range make parseInt throw
                            // NumberFormatException instead of returning a value.
                            wait_time = Integer.parseInt(m.group(3));
                        }
                    }
                    new DgCmdRole(ctx, sqlConn).runSwitchover(dbun, wait, wait_time);
                    return(true);
                }
                break;
            }
            case SET: {
                // Returns true whether or not runSet recognised the arguments, so a malformed SET
                // writes neither output nor the syntax message.
                runSet(ctx, sql);
                return(true);
            }
            case "TEST": {
                runTest(ctx, sql);

                // Reads the connection properties the context stores under cli.conn.props and
                // writes each key with its name padded to 20 columns.
                Properties props = (Properties) ctx.getProperty("cli.conn.props");
                ctx.write("CLI_CONN_PROPS\n");
ctx.write("ScriptRunnerContext.SqlplusVariable._PRIVILEGE.toString(): " + ScriptRunnerContext.SqlplusVariable._PRIVILEGE.toString() + "\n");
                for (Object key : props.keySet()) {
                    String name = key.toString();
                    ctx.write( String.format("%-20s: %s\n", name, props.getProperty(name)) );
                }

                return(true);
            }
            // With assertions disabled, an unknown subcommand breaks out and falls through to the
            // syntax message.
            default: {
                assert(false);
                break;
            }
        }
        // Shared ending for every case that breaks out of the switch without a matching pattern.
        ctx.write(Messages.getString("DGCmd.SYNTAX"));
        return(true);
    }

    
    /**
     * Does nothing but log; the TEST case writes its own output after this call.
     */
    private void runTest(ScriptRunnerContext ctx, String sql) {
		LOGGER.info("runTest()");
    }

    
    /**
     * Expects exactly two arguments after SET; any other shape fails the pattern and is ignored
     * without output.
     */
    private void runSet(ScriptRunnerContext ctx, String sql) {
		Matcher m = pnSet.matcher(sql);
		if (m.matches()) {
			String arg1 = DgUtils.trimQuotes(m.group(1));
			String arg2 = DgUtils.trimQuotes(m.group(2));
			// Only "SET DEBUG" is recognised. Any value other than ON, in any case, turns debug
			// off: ON lets this command's LOGGER trace through, off silences it.
			if ("DEBUG".equalsIgnoreCase(arg1)) {
				if ("ON".equalsIgnoreCase(arg2)) {
					LOGGER.setLevel(Level.ALL);
					ctx.write("DG Debug mode is turned on\n");
				}
				else {
					LOGGER.setLevel(Level.OFF);
					ctx.write("DG Debug mode is turned off\n");
				}
			}
		}
    }
}
