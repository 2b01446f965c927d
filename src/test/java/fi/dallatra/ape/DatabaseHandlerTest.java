/*
 * Robolectric tests for DatabaseHandler, the SQLite wrapper over the database file named "ape".
 * They cover a fresh install reaching schema version 5 and the upgrade of a version-4 file. They
 * also cover sectioned CSV import of master data, rejection of malformed CSV with nothing stored,
 * the last-update timestamp surviving a close and reopen, backup leaving the shared connection
 * open, and deleting the file. getDatabase() is the shared entry point. finalCloseDatabase()
 * closes the handle so that a second handler has to reopen the file.
 */
package fi.dallatra.ape;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileReader;
import java.io.StringReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
	}

	/**
	 * The table name is concatenated into the SQL, so only fixed names from these tests go here.
	 * The cursor is closed before the count is returned.
	 */
	static long count(SQLiteDatabase db, String table) {
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
		c.moveToFirst();
		long n = c.getLong(0);
		c.close();
		return n;
	}

	@Test
	public void newInstallCreatesSchemaV5WithTheFormsTables() {
		SQLiteDatabase db = new DatabaseHandler(ctx).getDatabase();
		assertEquals(5, db.getVersion());
		// The forms' own statements fit the v5 tables.
		db.execSQL("REPLACE INTO kpn_tyonumerot VALUES (?, 0, 0, ?, ?, '', '','','','','','','','','',?,'','',?)",
				new Object[]{"-1", "-1", "Oma työmaa", "I", "-1"});
		db.execSQL("REPLACE INTO kpn_omatAsiakkaat VALUES (?, ?, '', '', '', '', ?)", new Object[]{"-1", "Oma", "I"});
		db.execSQL("REPLACE INTO kpn_product_tprice VALUES (?, ?, ?, ?, '')", new Object[]{"1", "-1", "-1", "I"});
		db.execSQL("REPLACE INTO kpn_omatTuotteet VALUES (?, ?, ?)", new Object[]{"-1", "Sora", "I"});
		Cursor c = db.rawQuery("SELECT nimi FROM kpn_tyonumerot WHERE id=?", new String[]{"-1"});
		assertTrue(c.moveToFirst());
		assertEquals("Oma työmaa", c.getString(0));
		c.close();
		// Both western tables exist on a new install but start empty.
		assertEquals(0, count(db, "western_montut") + count(db, "western_orders"));
	}

	@Test
	public void upgradeFromV4AddsTheV5Tables() {
		// A version-4 file is built by hand at the path DatabaseHandler opens, using only the V1
		// update script. Opening it through the handler therefore has to run the upgrade steps.
		File path = ctx.getDatabasePath("ape");
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL(DatabaseHandler.V1_DB_UPDATE);
		old.setVersion(4);
		old.close();

		SQLiteDatabase db = new DatabaseHandler(ctx).getDatabase();
		assertEquals(5, db.getVersion());
		// Both tables come from the upgrade to version 5 and are empty afterwards.
		assertEquals(0, count(db, "kpn_omatAsiakkaat") + count(db, "western_orders"));
	}

	@Test
	public void csvImportFillsTheMasterDataAndCountsRows() throws Exception {
		DatabaseHandler handler = new DatabaseHandler(ctx);
		// The path is relative to the directory the tests run from.
		handler.importCSV(new FileReader("stubs/data/masterdata.csv"));
		SQLiteDatabase db = handler.getDatabase();
		assertEquals(3, count(db, "customers"));
		assertEquals(2, count(db, "worksites"));
		assertEquals(3, count(db, "products"));
		assertEquals(2, count(db, "montut"));
		assertEquals(2, count(db, "kpn_tyonumerot"));
		// Import also fills western_montut, which can be looked up by monttu_id.
		Cursor c = db.rawQuery("SELECT monttu_nimi FROM western_montut WHERE monttu_id=?", new String[]{"102"});
		assertTrue(c.moveToFirst());
		assertEquals("Kalliolouhos", c.getString(0));
		c.close();

		// deleteKPNData empties the master-data tables checked below but keeps kpn_tyonumerot,
		// whose two imported rows remain.
		handler.deleteKPNData();
		assertEquals(0, count(db, "customers") + count(db, "worksites") + count(db, "products")
				+ count(db, "montut") + count(db, "rape_companies"));
		assertEquals(2, count(db, "kpn_tyonumerot"));
	}

	@Test
	public void malformedCsvThrowsAndStoresNothing() {
		DatabaseHandler handler = new DatabaseHandler(ctx);
		// Each string breaks a different import rule. Every one must throw, and the final count
		// shows that no customer row stays behind from the inputs that got partway.
		String[] bad = {
			"1001;Rakennus Oy\n",                                          // row before a section
			"@customers\nAsiakasNro;AsiakkaanNimi\n1001;A\n1002;B;extra\n", // wrong field count
			"@orderRow\nrowOrderId\n1\n",                                  // not master data
			"@customers\nAsiakasNro;EiSarake\n1001;A\n",                   // unknown column
		};
		for (String csv : bad) {
			try {
				handler.importCSV(new StringReader(csv));
				fail("accepted: " + csv);
			} catch (Exception expected) {
			}
		}
		assertEquals(0, count(handler.getDatabase(), "customers"));
	}

	@Test
	public void lastUpdateTimestampRoundTrips() {
		DatabaseHandler handler = new DatabaseHandler(ctx);
		handler.init();
		// With no update recorded yet, the handler reports a fixed default timestamp.
		assertEquals("2000-01-01 00:00:00", handler.getLastUpdateTimestamp());
		handler.setLastUpdateTimestamp();
		String stamp = handler.getLastUpdateTimestamp();
		// Closing the first handler makes the second read the stamp back from the file rather than
		// from memory.
		handler.finalCloseDatabase();

		DatabaseHandler again = new DatabaseHandler(ctx);
		again.init();
		assertEquals(stamp, again.getLastUpdateTimestamp());
	}

	@Test
	public void backupLeavesTheSharedConnectionOpen() {
		DatabaseHandler handler = new DatabaseHandler(ctx);
		SQLiteDatabase db = handler.getDatabase();
		// copyDatabase must not close the handle that getDatabase returned. The count afterwards
		// proves the handle still answers queries.
		handler.copyDatabase();
		assertTrue(db.isOpen());
		assertEquals(0, count(handler.getDatabase(), "customers"));
	}

	@Test
	public void emptyDatabaseDeletesTheFileInAFreshProcess() {
		DatabaseHandler first = new DatabaseHandler(ctx);
		first.getDatabase();
		first.finalCloseDatabase();
		assertTrue(ctx.getDatabasePath("ape").exists());

		// The file exists once the first handler has closed. A new handler with no open connection
		// then deletes it.
		new DatabaseHandler(ctx).emptyDatabase();
		assertFalse(ctx.getDatabasePath("ape").exists());
	}
}
