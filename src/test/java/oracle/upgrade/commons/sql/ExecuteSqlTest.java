/*
 * Runs SQL through ExecuteSql.execFromSource on a StandIn source home, where each uc() call builds
 * a new StandIn in the test's temp dir. It checks that rows come back in order and an ORA error
 * becomes a SQLException with its number. It also checks that simpleQueryNoError gives null on an
 * unknown table and that a statement runs in a named PDB once the config is a CDB.
 */
package oracle.upgrade.commons.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * SQL*Plus sessions on the stand-in source home, each test with its own database files.
 */
class ExecuteSqlTest {

    @TempDir
    Path dir;

    /**
     * Each call makes a new StandIn, so a test that needs two sessions on the same database keeps
     * one config, as statementRunsInTheNamedPdb does.
     */
    private UpgradeConfig uc() {
        return new StandIn(dir).source();
    }

    private ExecuteSql sql(UpgradeConfig uc) {
        return ExecuteSql.execFromSource(new UpgLoggerBuilder(dir.toString()).newAppender("sql.log").create(), uc);
    }

    @Test
    void queryGivesItsRows() throws SQLException {
        // Each row becomes one string, in the order set by dest_id.
        assertEquals(List.of("LOG_ARCHIVE_DEST_1", "LOG_ARCHIVE_DEST_2"),
                sql(uc()).quickSQL("select dest_name from v$archive_dest where dest_id < 3 order by dest_id;"));
    }

    @Test
    void oraErrorIsSqlExceptionWithItsCode() {
        SQLException e = assertThrows(SQLException.class, () -> sql(uc()).quickSQL("select * from no_such_table;"));
        // ORA-00942 becomes error code 942, with the leading zeros dropped.
        assertEquals(942, e.getErrorCode());
    }

    @Test
    void simpleQueryNoErrorGivesNullOnUnknownTable() {
        assertNull(sql(uc()).simpleQueryNoError(null, "select 1 from no_such_table;"));
    }

    @Test
    void statementRunsInTheNamedPdb() throws SQLException {
        UpgradeConfig uc = uc();
        // Makes the database a CDB and adds PDB1 as READ WRITE, so there is a PDB to switch to.
        sql(uc).quickSQL("update v$database set cdb = 'YES';\n"
                + "insert into v$pdbs(con_id, name, open_mode) values (3, 'PDB1', 'READ WRITE');");
        // The config is marked CDB to match the database changed above.
        uc.setCdb(true);
        // CON_NAME names the container of the session, so PDB1 shows the statement ran inside that
        // PDB.
        assertEquals(List.of("PDB1"), sql(uc).quickSQL("PDB1", "select sys_context('USERENV', 'CON_NAME') from dual;"));
    }
}
