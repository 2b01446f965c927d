/*
 * Reads a semicolon-separated text stream one section at a time and writes each row into a named
 * table. Each section gets one compiled INSERT OR REPLACE statement. insertCsv wraps every write
 * in one transaction, so any thrown IOException rolls back the whole file. The instance keeps a
 * running count of rows stored over all successful calls.
 */
package fi.dallatra.ape.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;

/**
 * Imports the master-data CSV that the server sends into the database.
 *
 * Format (UTF-8 text, one record a line):
 * <pre>
 * # a comment; comment lines and empty lines are skipped
 * &#64;customers                              a table section begins: '@' and the table name
 * AsiakasNro;AsiakkaanNimi;LaskutusOs1        the section's first line names its columns
 * 1001;Rakennus Oy;Tehtaankatu 1              then one row a line, fields separated by ';'
 * </pre>
 * A row replaces an earlier one with the same primary key (INSERT OR REPLACE). Fields are
 * taken as they stand: no quoting, and a field cannot hold ';' or a line break. Only the
 * master-data tables below can be written. A row before any header, a row whose field count
 * differs from its header, an unknown table or a column that the table lacks makes the whole
 * import fail, and then nothing of the file is stored.
 */
public class Csv2Sql {

	/**
	 * The allowed section names, checked for each '@' line; the table name is concatenated into
	 * the SQL text, so only these names ever reach compileStatement.
	 */
	public static final List<String> TABLES = Arrays.asList("customers", "montut", "products", "worksites",
			"rape_companies", "kpn_omatAsiakkaat", "kpn_tyonumerot", "kpn_omatTuotteet", "kpn_product_tprice",
			"western_montut");

	/**
	 * Grows only after a call's transaction was marked successful, so a failed import adds nothing
	 * to it.
	 */
	private int totalRowsInserted = 0;

	public void insertCsv(Reader reader, SQLiteDatabase db) throws IOException {
		BufferedReader in = new BufferedReader(reader);
		db.beginTransaction();
		try {
			String table = null;
			int columns = 0;
			SQLiteStatement insert = null;
			int inserted = 0;
			String line;
			int lineNo = 0;
			while ((line = in.readLine()) != null) {
				lineNo++;
				// A blank line is one of only whitespace; '#' must be the very first character, so
				// an indented '#' line is read as data.
				if (line.trim().length() == 0 || line.startsWith("#")) continue;
				if (line.startsWith("@")) {
					table = line.substring(1).trim();
					if (!TABLES.contains(table)) {
						throw new IOException("Line " + lineNo + ": unknown table " + table);
					}
					// Dropping the statement makes the next non-comment line be read as this
					// section's header.
					insert = null;
					continue;
				}
				if (table == null) {
					throw new IOException("Line " + lineNo + ": row before a table section");
				}
				// The -1 limit keeps trailing empty fields: "a;b;" gives three fields, not two, so
				// a row ending in an empty value still matches its header's count.
				String[] fields = line.split(";", -1);
				if (insert == null) {
					StringBuilder names = new StringBuilder();
					StringBuilder marks = new StringBuilder();
					for (String name : fields) {
						// Trimmed column names must be letters, digits or underscores; they are
						// wrapped in brackets, which SQLite accepts as identifier quoting.
						if (!name.trim().matches("[A-Za-z0-9_]+")) {
							throw new IOException("Line " + lineNo + ": bad column name " + name);
						}
						names.append(names.length() == 0 ? "" : ",").append('[').append(name.trim()).append(']');
						marks.append(marks.length() == 0 ? "?" : ",?");
					}
					columns = fields.length;
					// Example: header "A;B" in section products compiles INSERT OR REPLACE INTO
					// products ([A],[B]) VALUES (?,?).
					insert = db.compileStatement("INSERT OR REPLACE INTO " + table + " (" + names + ") VALUES (" + marks + ")");
					continue;
				}
				if (fields.length != columns) {
					throw new IOException("Line " + lineNo + ": " + fields.length + " fields, header has " + columns);
				}
				// Every field is bound as text; SQLite bind indices start at 1, hence i + 1.
				insert.clearBindings();
				for (int i = 0; i < fields.length; i++) {
					insert.bindString(i + 1, fields[i]);
				}
				insert.executeInsert();
				inserted++;
			}
			db.setTransactionSuccessful();
			// Reached only when every line passed its checks.
			totalRowsInserted += inserted;
		} finally {
			// endTransaction commits only if setTransactionSuccessful ran; after a thrown
			// exception it rolls back every row of this call.
			db.endTransaction();
		}
	}

	public int getTotalRowsInserted() {
		return totalRowsInserted;
	}
}
