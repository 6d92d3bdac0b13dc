/*
 * Drives DgCommand end to end against a Broker connection for boston whose broker state is kept in
 * memory. Each test feeds command lines through run, which gives handleEvent a fresh context
 * writing to a buffer and returns what was written. Most tests first call configure, so boston is
 * the enabled primary and chicago an enabled physical standby. They then check both the written
 * text and the state read back through SHOW commands. Expected texts mirror the Messages bundle,
 * so changing a message text changes these assertions.
 */
package oracle.dbtools.sqlcl.commands.dg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import standin.Broker;

/**
 * Each DG job through DgCommand.handleEvent, on the broker stand-in connected to "boston".
 */
class DgCommandTest {

	/**
	 * JUnit 5 makes a new instance for each test method by default, so every test starts from a
	 * broker with no configuration.
	 */
	private final Connection conn = new Broker("boston").connection();
	private final DgCommand dg = new DgCommand();
	/**
	 * Shared with every run call under cli.conn.props; DG TEST prints these.
	 */
	private final Properties props = new Properties();

	private String run(String line) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		ScriptRunnerContext ctx = new ScriptRunnerContext(new PrintStream(buf));
		ctx.putProperty("cli.conn.props", props);
		// The lambda is the ISQLCommand, whose only abstract method is getSql. Every DG line must
		// be claimed, so a false return fails the test here.
		assertTrue(dg.handleEvent(conn, ctx, () -> line));
		return buf.toString();
	}

	private void configure() {
		run("DG CREATE CONFIGURATION cfg AS PRIMARY DATABASE IS boston CONNECT IDENTIFIER IS boston_ci");
		run("DG ADD DATABASE chicago AS CONNECT IDENTIFIER IS chicago_ci");
		run("DG ENABLE CONFIGURATION");
	}

	@Test
	void shellFindsTheExtension() {
		SQLCLService ext = ServiceLoader.load(SQLCLService.class).findFirst().get();
		assertEquals(DgCommand.class, ext.getCommandListener());
	}

	@Test
	void usageForBareOrMalformedFormsAndOtherInputIsLeft() {
		String usage = Messages.getString("DGCmd.SYNTAX");
		assertEquals(usage, run("DG"));
		assertEquals(usage, run("DG SHOW nothing at all here"));
		// A line that is not DG is left unhandled, so the shell can offer it to other listeners.
		assertFalse(dg.handleEvent(conn, new ScriptRunnerContext(System.out), () -> "select 1 from dual"));
	}

	@Test
	void anyWhitespaceAfterDgRoutesTheSubcommand() {
		assertTrue(run("DG  \tHELP").contains("DG SWITCHOVER TO <name>"));
	}

	@Test
	void createNamesThePrimaryAndASecondIsRefused() {
		// Before CREATE the config view has no rows, which runShowConfig reports as 16532.
		assertEquals("Failed: ORA-16532\n", run("DG SHOW CONFIGURATION"));
		assertEquals("Configuration \"cfg\" created with primary database \"boston\".\n",
				run("DG CREATE CONFIGURATION cfg AS PRIMARY DATABASE IS boston CONNECT IDENTIFIER IS 'boston_ci'"));
		// A second CREATE is refused with 16504 while a configuration exists.
		assertEquals("Failed: ORA-16504\n",
				run("DG CREATE CONFIGURATION c2 AS PRIMARY DATABASE IS boston CONNECT IDENTIFIER IS x INCLUDE CURRENT DESTINATIONS"));
	}

	@Test
	void addEachTypeOnceAndShowTheConfiguration() {
		configure();
		run("DG ADD FAR_SYNC fs1 AS CONNECT IDENTIFIER IS fs1_ci");
		assertEquals("Succeeded.\n", run("DG ADD RECOVERY_APPLIANCE ra1 AS CONNECT IDENTIFIER IS ra1_ci"));
		// Adding a name already present is refused with 16540.
		assertEquals("Failed: ORA-16540\n", run("DG ADD DATABASE chicago AS CONNECT IDENTIFIER IS x"));
		String out = run("DG SHOW CONFIGURATION");
		assertTrue(out.startsWith("Configuration - cfg\n  Fast-Start Failover: DISABLED\n"), out);
		assertTrue(out.contains("chicago              PHYSICAL STANDBY     enabled: TRUE"), out);
		// fs1 shows FALSE because ENABLE CONFIGURATION only enabled the members present when
		// configure ran.
		assertTrue(out.contains("fs1                  FAR SYNC             enabled: FALSE"), out);
		assertTrue(out.contains("ra1                  RECOVERY APPLIANCE"), out);
	}

	@Test
	void enableAndDisableMembersAndConfiguration() {
		configure();
		run("DG DISABLE DATABASE chicago");
		assertTrue(run("DG SHOW DATABASE chicago").contains("Enabled: FALSE"));
		run("DG ENABLE MEMBER chicago");
		assertTrue(run("DG SHOW DATABASE chicago").contains("Enabled: TRUE"));
		run("DG DISABLE CONFIGURATION");
		// Disabling the configuration disables every member, the primary included.
		assertTrue(run("DG SHOW DATABASE boston").contains("Enabled: FALSE"));
		assertEquals("Failed: ORA-16540\n", run("DG ENABLE DATABASE nowhere"));
	}

	@Test
	void fastStartFailoverOnAndOff() {
		configure();
		run("DG ENABLE FAST_START FAILOVER");
		assertTrue(run("DG SHOW CONFIGURATION").contains("Fast-Start Failover: ENABLED"));
		run("DG DISABLE FAST_START FAILOVER");
		assertTrue(run("DG SHOW CONFIGURATION").contains("Fast-Start Failover: DISABLED"));
	}

	@Test
	void editAndShowProperties() {
		configure();
		assertEquals("Succeeded.\n", run("DG EDIT CONFIGURATION SET PROPERTY OperationTimeout = 60"));
		assertEquals("  OperationTimeout = 60\n", run("DG SHOW CONFIGURATION OperationTimeout"));
		assertTrue(run("DG SHOW CONFIGURATION VERBOSE").contains("  OperationTimeout = 60\n"));
		run("DG EDIT DATABASE chicago SET PROPERTY LogXptMode='SYNC'");
		assertEquals("  LogXptMode = SYNC\n", run("DG SHOW DATABASE chicago LogXptMode"));
		// The verbose form writes the member block and then its properties; LogXptMode is
		// chicago's only property, so it ends the output.
		assertTrue(run("DG SHOW DATABASE VERBOSE chicago").endsWith("Status: SUCCESS\n  LogXptMode = SYNC\n"));
		// GET_PROPERTY of a property never set yields 16540.
		assertEquals("Failed: ORA-16540\n", run("DG SHOW DATABASE chicago NeverSet"));
		assertEquals("Member \"nowhere\" not found.\n", run("DG SHOW DATABASE nowhere"));
	}

	@Test
	void editStateFitsTheRole() {
		configure();
		assertEquals("Succeeded.\n", run("DG EDIT DATABASE chicago SET STATE = 'APPLY-OFF'"));
		assertTrue(run("DG SHOW DATABASE chicago").contains("State: APPLY-OFF"));
		// Transport states are allowed only on the primary, and chicago is a standby, so this is
		// refused with 16501.
		assertEquals("Failed: ORA-16501\n", run("DG EDIT DATABASE chicago SET STATE=TRANSPORT-OFF"));
		assertTrue(run("DG EDIT DATABASE chicago SET STATE=ONLINE").startsWith("Unknown state \"ONLINE\""));
	}

	@Test
	void setShowAndResetTags() {
		configure();
		run("DG EDIT CONFIGURATION SET TAG site = \"east\"");
		run("DG EDIT DATABASE chicago SET TAG t1=v1");
		run("DG EDIT DATABASE chicago SET TAG t2=v2");
		assertEquals("  site = east\n", run("DG SHOW CONFIGURATION TAG"));
		// Tags come back in case-insensitive name order, so t1 is listed before t2.
		assertEquals("  t1 = v1\n  t2 = v2\n", run("DG SHOW DATABASE chicago TAG"));
		run("DG EDIT DATABASE chicago RESET TAG t1");
		assertEquals("Failed: ORA-16540\n", run("DG SHOW DATABASE chicago TAG t1"));
		run("DG EDIT DATABASE chicago RESET TAG");
		// After RESET TAG with no name, no tag row is left, so nothing is written.
		assertEquals("", run("DG SHOW DATABASE chicago TAG"));
		run("DG EDIT CONFIGURATION RESET TAG site");
		assertEquals("Failed: ORA-16540\n", run("DG SHOW CONFIGURATION TAG site"));
	}

	@Test
	void switchoverWaitSetsDrainTimeoutAndSwapsRoles() {
		configure();
		assertEquals("Succeeded.\n", run("DG SWITCHOVER TO chicago WAIT 30"));
		// WAIT 30 is stored as DrainTimeout before the switchover itself is called.
		assertEquals("  DrainTimeout = 30\n", run("DG SHOW CONFIGURATION DrainTimeout"));
		assertTrue(run("DG SHOW DATABASE chicago").contains("Role: PRIMARY"));
		// chicago is already primary after the first switchover, so a second one to it is refused.
		assertEquals("Failed: ORA-16501\n", run("DG SWITCHOVER TO chicago"));
	}

	@Test
	void failoverLeavesTheOldPrimaryToReinstate() {
		configure();
		assertEquals("Succeeded.\n", run("DG FAILOVER TO chicago IMMEDIATE"));
		// Failover gives boston chicago's old standby role with state APPLY-ON, disables it and
		// flags it for reinstatement, which shows as ORA-16661.
		assertTrue(run("DG SHOW DATABASE boston").contains("Enabled: FALSE\n  State: APPLY-ON\n  Status: ORA-16661"));
		assertEquals("Succeeded.\n", run("DG REINSTATE DATABASE boston"));
		assertTrue(run("DG SHOW DATABASE boston").contains("Enabled: TRUE"));
		// The reinstate flag was cleared by the first call, so a second REINSTATE is refused.
		assertEquals("Failed: ORA-16501\n", run("DG REINSTATE DATABASE boston"));
	}

	@Test
	void removeMemberThenConfiguration() {
		configure();
		// The primary cannot be removed; only standbys and other members can.
		assertEquals("Failed: ORA-16501\n", run("DG REMOVE DATABASE boston"));
		assertEquals("Succeeded.\n", run("DG REMOVE DATABASE chicago PRESERVE DESTINATIONS"));
		assertTrue(run("DG SHOW DATABASE chicago").contains("not found"));
		assertEquals("Succeeded.\n", run("DG REMOVE CONFIGURATION PRESERVE DESTINATION"));
		assertEquals("Failed: ORA-16532\n", run("DG SHOW CONFIGURATION"));
	}

	@Test
	void setDebugTurnsTheLoggerOnAndOff() {
		// Turned off first so that the ON assertion sees a change. LOGGER is static, so its level
		// outlasts this test.
		run("DG SET DEBUG OFF");
		assertEquals(Level.OFF, DgCommand.LOGGER.getLevel());
		assertEquals("DG Debug mode is turned on\n", run("DG SET DEBUG ON"));
		assertEquals(Level.ALL, DgCommand.LOGGER.getLevel());
	}

	@Test
	void testPrintsTheConnectionProperties() {
		props.setProperty("user", "sys");
		// The property name is padded to 20 characters before the colon.
		assertTrue(run("DG TEST").endsWith("user                : sys\n"));
	}
}
