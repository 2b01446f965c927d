/*
 * Owns the app's SQLite database through Android's SQLiteOpenHelper. On a fresh install onCreate
 * runs every versioned schema script in order, and onUpgrade runs only the stages after the stored
 * version. One connection is cached in instance: getDatabase opens it on first use, and the
 * timestamp, import and delete methods reuse it until finalCloseDatabase clears it. init and
 * copyDatabase open and close their own handle through the helper. A last-update timestamp is kept
 * in memory and mirrored as the single row of db_update. The class can also copy the database file
 * to external storage or delete it.
 */
package fi.dallatra.ape;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import fi.dallatra.ape.db.Csv2Sql;
import fi.dallatra.ape.util.ApeFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Because this extends SQLiteOpenHelper, the helper compares the file's stored version with
 * DATABASE_VERSION when a connection is first opened, and calls onCreate or onUpgrade before
 * handing the database out.
 */
public class DatabaseHandler extends SQLiteOpenHelper{

    /**
     * Starts false and is set only by init(). Any exception inside init() sets it back to false,
     * so true means the check ran and passed.
     */
    private boolean integrityOk = false;
	/**
	 * Holds this 1970 value until init() reads db_update or setLastUpdateTimestamp() runs. On a
	 * new database init() replaces it with the 2000-01-01 row that onCreate seeds.
	 */
	private String lastUpdateTimestamp = "1970-01-01 00:00:00";
	/**
	 * Empty until getDatabase() first opens the connection. emptyDatabase() uses it to find the
	 * file to delete.
	 */
	private String databaseFilePath = "";
    
    private static final String DATABASE_NAME = "ape";
    /**
     * Raising this number makes the helper call onUpgrade(old, new) on existing installs. Each new
     * number needs a matching case in onUpgrade and the same scripts appended to onCreate.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String TAG = "SQLite";
    
    /**
     * The shared connection. It is null until getDatabase() runs and again after
     * finalCloseDatabase().
     */
    private SQLiteDatabase instance = null;
    private Logger log = Logger.getLogger(TAG);
    /**
     * Formats the timestamp that setLastUpdateTimestamp() stores, so it follows whatever pattern
     * ApeFormat.sqlDateTimeFormat() returns.
     */
    private SimpleDateFormat sdf;
    
    public DatabaseHandler(Context context) {
        // No CursorFactory is given, so default cursors are used. No file is opened or created
        // until a getter is called.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        log.debug("DatabaseHandler construct");
        sdf = ApeFormat.sqlDateTimeFormat();
    }

    /**
     * Creates or returns existing database connection.
     */
    public SQLiteDatabase getDatabase(){
    	// The first call opens through the helper, which runs onCreate or onUpgrade if needed.
    	// getReadableDatabase normally returns a writable database, and the write methods that use
    	// this connection depend on that.
    	if (instance == null){
    		instance = super.getReadableDatabase();
    		databaseFilePath = instance.getPath();
    		log.debug("Created: " + databaseFilePath);
    	}else{
    		log.debug("Reused: " + instance + " @ " + databaseFilePath);
    	}
    	return instance;
    }

    /**
     * Runs an integrity check and reads the last update timestamp.
     */
    public void init(){
    	// Declared outside the try so the catch can close a cursor that was opened before a
    	// failure.
    	Cursor cursor = null;
    	try{
			// Opens through the helper rather than through the cached instance, and closes it at
			// the end of the try.
			SQLiteDatabase db = super.getReadableDatabase();
			log.info("SQLite db version: " + db.getVersion());
			// Runs SQLite's integrity check on the opened database and keeps the result in the
			// field.
			integrityOk = db.isDatabaseIntegrityOk();
			log.info("Integrity check: " + integrityOk);
			cursor = db.rawQuery("SELECT * FROM db_update", null);
			// If db_update has several rows, the last one read wins. If it is empty, the previous
			// value stays. Column 0 is last_update_timestamp, the table's only column.
			while(cursor.moveToNext()){
				lastUpdateTimestamp = cursor.getString(0);
				log.debug("Last update timestamp: " + lastUpdateTimestamp);
			}
			cursor.close();
			db.close();
		
		}catch(Exception e){
			if (cursor != null){
				cursor.close();
			}
			// Any failure, such as a missing db_update table or an open error, marks integrity as
			// failed and leaves lastUpdateTimestamp unchanged.
			integrityOk = false;
			log.error("SQLITE INTEGRITY TESTS FAILED", e);
		}
    }
    
    /**
     * Copies the database to external storage.
     */
    public void copyDatabase(){
		// Only the path is needed from this connection. It is closed before the file is copied
		// byte for byte, unless getDatabase() shares it.
		SQLiteDatabase db = super.getReadableDatabase();
		// The path is read before the close, because it is still needed for the copy.
		String internalDbPath = db.getPath();
		// Compares by identity. When the helper hands back the same object that getDatabase()
		// cached, closing it would break later calls that reuse instance.
		if (db != instance) db.close();
		
        try {
            File sd = Environment.getExternalStorageDirectory();
            // If storage is not writable, nothing is copied and only an error is logged.
            if (sd.canWrite()) {
                File currentDB = new File(internalDbPath);
				File backupDB = new File(sd, "ape.db3");
		        log.info("Trying to backup: " + currentDB.toString() + " -> " + backupDB.toString());
                // An earlier ape.db3 in the same place is removed before the new copy is written.
                if(backupDB.exists()){
                	backupDB.delete();
                }
                // The source channel is opened outside the inner try. If creating the output
                // stream throws, the finally still closes src, and the null check skips dst.
                FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = null;
                try {
                    dst = new FileOutputStream(backupDB).getChannel();
                    // Copies src.size() bytes into the destination starting at its position 0. For
                    // example, a 40960-byte database gives a 40960-byte ape.db3.
                    dst.transferFrom(src, 0, src.size());
                } finally {
                    src.close();
                    if (dst != null) dst.close();
                }
                log.info("ape.db3 backuped successfully to: " + backupDB.toString());
            } else{
            	log.error("ape.db3 backup: " + sd.toString() + " not writable!");
            }
        } catch (Exception e) {
        	// Every failure is only logged, and the caller is not told whether a backup exists.
        	log.error("copyDatabase", e);
        }
    }
   
	/**
     * Creates schema database tables.
     * Incremental upgrading done between versions exists.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
		// The helper calls this only when the database has no stored version yet. Replaying v1 and
		// then each later stage gives a new install the same schema that onUpgrade produces for an
		// old one.
		log.info("onCreate SQLite schema v" + DATABASE_VERSION);
		// If any statement throws, setTransactionSuccessful is skipped and endTransaction rolls
		// back everything created here.
		db.beginTransaction();
		try{
		    // db_update is created and seeded first, so init() always finds one row on a new
		    // database.
		    db.execSQL(V1_DB_UPDATE);
		    db.execSQL(V1_DB_UPDATE_INSERT);
		    db.execSQL(V1_CUSTOMERS);
		    db.execSQL(V1_MONTUT);
		    db.execSQL(V1_PRODUCTS);
		    db.execSQL(V1_WORKSITES);
		    db.execSQL(V1_WESTERN_COMPANIES);
		    db.execSQL(V1_KPN_SAVED_CARGOBOOKS);
		    db.execSQL(V1_KPN_SAVED_TRAVELS);
		    db.execSQL(V1_WESTERN_ORDERS);
		    db.execSQL(V1_WESTERN_ORDER_ROW);
		    // The orders table created a few lines above is dropped again here. This is safe only
		    // because the creation runs first in the same sequence.
		    db.execSQL(V2_DROP_ORDERS);
		    db.execSQL(V2_WESTERN_ORDER_PRODUCTS);
		    db.execSQL(V2_WESTERN_ORDER_ROW);
		    db.execSQL(V2_WESTERN_ORDER_ROW2);
		    // The v2 orderProducts table is replaced by the v3 definition, whose primary key is
		    // (orderId, orderRowId) instead of orderId alone.
		    db.execSQL(V3_ORDER_PRODUCTS_DROP); // drop
		    db.execSQL(V3_ORDER_PRODUCTS);
		    // v3 run to build database
		    db.execSQL(V3_SAVED_TRAVELS);
		    db.execSQL(V3_SAVED_TRAVELS2);
		    db.execSQL(V3_SAVED_TRAVELS3);
		    db.execSQL(V3_SAVED_TRAVELS4);
		    db.execSQL(V3_SAVED_TRAVELS5);
		    db.execSQL(V3_SAVED_TRAVELS6);
		    // v4 run to build database
		    db.execSQL(V4_MONTUT_DROP);
		    db.execSQL(V4_MONTUT);
		    db.execSQL(V4_ORDER_PRODUCTS_DROP);
		    db.execSQL(V4_ORDER_PRODUCTS);
		    db.execSQL(V4_CARGOBOOKS_DROP);
		    db.execSQL(V4_CARGOBOOKS);
		    db.execSQL(V4_TRAVELS_DROP);
		    db.execSQL(V4_TRAVELS);
		    // v5 run to build database
		    for (String sql : V5_TABLES) db.execSQL(sql);
		    db.setTransactionSuccessful();
		    log.info("SQLite schema creation succeeded");
		}finally{
			db.endTransaction();
		}
    }
    
    /**
     * Original v1 table schemas
     */
    final static String V1_CUSTOMERS = "CREATE TABLE `customers`("
    	+ "AsiakasNro INTEGER NOT NULL,"
    	+ "AsiakkaanNimi VARCHAR(255) DEFAULT '',"
    	+ "LaskutusOs1 VARCHAR(255) DEFAULT '',"
    	+ "LaskutusOs2 VARCHAR(255) DEFAULT '',"
    	+ "AsNayttoNimi VARCHAR(255),"
    	+ "Luotto INTEGER DEFAULT 0,"
    	+ "PRIMARY KEY(AsiakasNro)" +
    			");";
    
    /**
     * This v1 definition types TuotteenNro as INTEGER. V4_MONTUT recreates the table with it as
     * VARCHAR(255).
     */
    final static String V1_MONTUT = "CREATE TABLE `montut`("
    	+ "KasaTunnus VARCHAR(255) NOT NULL,"
    	+ "Maanomistaja VARCHAR(255) DEFAULT '',"
    	+ "KasaNimi VARCHAR(255),"
    	+ "KasaLat REAL,"
    	+ "KasaLon REAL,"
    	+ "TuotteenNro INTEGER,"
    	+ "Header VARCHAR(255),"
    	+ "KasaTunnus2 VARCHAR(255),"
    	+ "PRIMARY KEY(KasaTunnus)" +
    			");";
    
    /**
     * The key TuotteenNro is text, so two ids that differ only in formatting (for example "7" and
     * "07") are separate rows.
     */
    final static String V1_PRODUCTS = "CREATE TABLE `products`("
		+ "TuotteenNro VARCHAR(255) NOT NULL,"
		+ "TuotteenNimi VARCHAR(255) DEFAULT '',"
		+ "Yksikko VARCHAR(50),"
		+ "Ajotuote TINYINT(1),"
		+ "KasaTunnus VARCHAR(255),"
		+ "Header VARCHAR(255),"
		+ "TuotteenNro2 VARCHAR(255),"
		+ "Hinta REAL,"
		+ "PRIMARY KEY(TuotteenNro)" +
				");";
    
    /**
     * Keyed by TyomaaNumero. AsiakasNro matches the customers key by name, but no foreign key is
     * declared.
     */
    final static String V1_WORKSITES = "CREATE TABLE worksites (" +
			"TyomaaNumero INTEGER NOT NULL," +
			"TyomaaNimi VARCHAR(255)," +
			"AsiakasNro INTEGER," +
			"ToimitusOs1 VARCHAR(255)," +
			"ToimitusOs2 VARCHAR(255)," +
			"TyomaaLat REAL," +
			"TyomaaLon REAL," +
			"TyomaaNumero2 INTEGER," +
			"PRIMARY KEY (TyomaaNumero)" +
					");";
    
    /**
     * Created once in v1 and never changed afterwards. Both delete methods at the end of the class
     * empty it.
     */
    final static String V1_WESTERN_COMPANIES = "create table `rape_companies` ("
			+ "`companies_id` int (10) PRIMARY KEY NOT NULL,"
			+ "`companies_name` varchar (45) DEFAULT '',"
			+ "`companies_address` varchar (45) DEFAULT '',"
			+ "`companies_phone_number` varchar (45) DEFAULT '',"
			+ "`companies_street_address` varchar (45) DEFAULT '',"
			+ "`companies_zipcode` varchar (45) DEFAULT '',"
			+ "`companies_city` varchar (45) DEFAULT '',"
			+ "`companies_email` varchar (255) DEFAULT '',"
			+ "`companies_biller_company_id` int (11),"
			+ "`companies_paaosasto_nakyvyys` tinyint (2),"
			+ "`companies_billing_id` int (11) DEFAULT 0" +
					");";
    
    /**
     * The timestamp is the primary key, so inserting the same value twice fails. The writers
     * therefore delete before they insert.
     */
    final static String V1_DB_UPDATE = "CREATE TABLE `db_update` ("
			+ "last_update_timestamp DATETIME DEFAULT NULL,"
			+ "PRIMARY KEY (`last_update_timestamp`) "
			+ ");";
    
    /**
     * Seeds the single row that init() reads on a new database.
     */
    final static String V1_DB_UPDATE_INSERT = "INSERT INTO db_update("
			+ "last_update_timestamp"
			+ ") VALUES ('2000-01-01 00:00:00');";
    
    /**
     * The AUTOINCREMENT id is never reused after deletes. Version 4 replaces this table with one
     * whose mass_id is text.
     */
    final static String V1_KPN_SAVED_CARGOBOOKS = "CREATE TABLE kpn_saved_cargobooks (" +
			"[id] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
			"[cargobook_id] VARCHAR(50) NOT NULL," +	// cargobook-number
			"[order_id] INTEGER NOT NULL," +			// order-number
			"[customer_id] INTEGER NOT NULL," +
			"[customer_name] VARCHAR(50) NULL," +
			"[worksite_id] INTEGER NOT NULL," +
			"[worksite_name] VARCHAR(50) NULL," +
			"[mass_id] INTEGER NOT NULL," +
			"[mass_name] VARCHAR(50) NULL," +
			"[mass_unit] VARCHAR(10) NULL," +
			"[comment] VARCHAR(255) NOT NULL," +
			"[monttu_id] VARCHAR(255)," +
			"[car_reg] VARCHAR(45) DEFAULT ''," +
			"[comment_driver] VARCHAR(255) DEFAULT ''," +
			"[state] INTEGER DEFAULT 0" +
					");";
    
    /**
     * The '0' defaults are text literals, but the INTEGER affinity of the column stores them as
     * integer 0.
     */
    final static String V1_KPN_SAVED_TRAVELS = "CREATE TABLE kpn_saved_travels (" +
			"[id] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
			"[cargobook_id] VARCHAR(50) NOT NULL," +
			"[start_time] DATETIME," +
			"[end_time] DATETIME," +
			"[duration] INTEGER," +
			"[distance] REAL," +
			"[amount_front] REAL," +
			"[amount_rear] REAL," +
			"[car_id] INTEGER," +
			"[car_reg] VARCHAR(10)," +
			"[drivers_id] INTEGER," +
			"[drivers_name] VARCHAR(50)," +
			"[car_type] INTEGER," +
			"[row_id] VARCHAR(50)," +
			"[travels_mass_type] VARCHAR(10)," +
			"[wait_start] INTEGER DEFAULT '0'," +
			"[wait_end] INTEGER DEFAULT '0'" +
					");";

    /**
     * Keyed by orderId alone. Both onCreate and the v2 upgrade drop this table again.
     */
    final static String V1_WESTERN_ORDERS = "CREATE TABLE `orders` ("
			+ "`orderKey` varchar(255) NOT NULL,"
			+ "`orderId` int(11) DEFAULT NULL,"
			+ "`orderType` varchar(10) DEFAULT NULL,"
			+ "`orderDrivingProduct` tinyint(1) DEFAULT NULL,"
			+ "`orderProduct` int(11) DEFAULT NULL,"
			+ "`orderUnit` varchar(10) DEFAULT NULL,"
			+ "`orderAmount` decimal(11,2) DEFAULT NULL,"
			+ "`orderDeliveryAmount` decimal(11,2) DEFAULT NULL,"
			+ "`orderPileId` varchar(255) DEFAULT NULL,"
			+ "`orderStartTime` datetime DEFAULT NULL,"
			+ "`orderStartKm` decimal(11,2) DEFAULT NULL,"
			+ "`orderStartTimeCounter` varchar(20) DEFAULT NULL,"
			+ "`orderLoadingTime` datetime DEFAULT NULL,"
			+ "`orderLoadingKm` decimal(11,2) DEFAULT NULL,"
			+ "`orderLoadingTimeCounter` varchar(20) DEFAULT NULL,"
			+ "`orderEndTime` datetime DEFAULT NULL,"
			+ "`orderEndKm` decimal(11,2) DEFAULT NULL,"
			+ "`orderEndTimeCounter` varchar(20) DEFAULT NULL,"
			+ "`orderScreenKm` decimal(11,2) DEFAULT NULL,"
			+ "`orderStatus` varchar(20) DEFAULT NULL,"
			+ "`orderProductName` varchar(255) DEFAULT NULL,"
			+ "`orderTakingArea` varchar(255) DEFAULT NULL,"
			+ "`orderReceipt` varchar(255) DEFAULT NULL,"
			+ "`orderCar` varchar(45) DEFAULT NULL,"
			+ "`orderTrailer` varchar(45) DEFAULT NULL,"
			+ "`orderScaleDate` date DEFAULT NULL,"
			+ "`orderPrice` decimal(11,2) DEFAULT NULL,"
			+ "`orderPriceAmount` int(11) DEFAULT NULL,"
			+ "`orderUnitPrice` varchar(20) DEFAULT NULL,"
			+ "`orderDiscount` float DEFAULT NULL,"
			+ "orderClosed INTEGER DEFAULT '0',"
			+ "PRIMARY KEY (`orderId`)"
			+ ");";
	
	/**
	 * Keyed by rowOrderId. Version 2 appends the orderCar and orderClosed columns to it.
	 */
	final static String V1_WESTERN_ORDER_ROW = "CREATE TABLE `orderRow` ("
			+ "  `rowOrderKey` varchar(255) NOT NULL,"
			+ "  `rowOrderId` int(11) DEFAULT NULL,"
			+ "  `rowCustomer` int(11) DEFAULT NULL,"
			+ "  `rowCustomerName` varchar(255) DEFAULT NULL,"
			+ "  `rowOrderer` varchar(255) DEFAULT NULL,"
			+ "  `rowPhoneNumber` varchar(50) DEFAULT NULL,"
			+ "  `rowBillingAddress` varchar(255) DEFAULT NULL,"
			+ "  `rowBillingAddress2` varchar(255) DEFAULT NULL,"
			+ "  `rowStatus` varchar(20) DEFAULT NULL,"
			+ "  `rowDeliveryTime` datetime DEFAULT NULL,"
			+ "  `rowWorksiteId` int(11) DEFAULT NULL,"
			+ "  `rowWorksiteName` varchar(255) DEFAULT NULL,"
			+ "  `rowDeliveryAddress` varchar(255) DEFAULT NULL,"
			+ "  `rowDeliveryAddress2` varchar(255) DEFAULT NULL,"
			+ "  `rowDeliveryLat` float DEFAULT NULL,"
			+ "  `rowDeliveryLon` float DEFAULT NULL,"
			+ "  `rowReferenceNumber` varchar(255) DEFAULT NULL,"
			+ "  `rowDriverNumber` varchar(255) DEFAULT NULL,"
			+ "  `rowHourRounding` decimal(11,2) DEFAULT NULL,"
			+ "  `rowCustomerEdit` varchar(255) DEFAULT NULL,"
			+ "  `rowInfoEdit` varchar(255) DEFAULT NULL,"
			+ "  `rowInfo` varchar(255) DEFAULT NULL,"
			+ "  `rowNote` varchar(255) DEFAULT NULL,"
			+ "  `rowPickUpAddress` varchar(255) DEFAULT NULL,"
			+ "  `rowGoods` varchar(255) DEFAULT NULL,"
			+ "  PRIMARY KEY (`rowOrderId`)"
			+ ");";
	
	/**
	 * Has no IF EXISTS, so it throws when orders is missing, and that rolls back the whole
	 * surrounding transaction.
	 */
	final static String V2_DROP_ORDERS = "DROP TABLE orders";

	/**
	 * The key is only orderId, so this version holds one product row per order. Version 3 replaces
	 * the table.
	 */
	final static String V2_WESTERN_ORDER_PRODUCTS = "CREATE TABLE `orderProducts` ("
			+ "`orderKey` varchar(255) NOT NULL,"
			+ "`orderId` int(11) DEFAULT NULL,"
			+ "`orderRowId` int(11) DEFAULT NULL,"
			+ "`orderType` varchar(10) DEFAULT NULL,"
			+ "`orderDrivingProduct` tinyint(1) DEFAULT NULL,"
			+ "`orderProduct` int(11) DEFAULT NULL,"
			+ "`orderUnit` varchar(10) DEFAULT NULL,"
			+ "`orderAmount` decimal(11,2) DEFAULT NULL,"
			+ "`orderDeliveryAmount` decimal(11,2) DEFAULT NULL,"
			+ "`orderPileId` varchar(255) DEFAULT NULL,"
			+ "`orderStartTime` datetime DEFAULT NULL,"
			+ "`orderStartKm` decimal(11,2) DEFAULT NULL,"
			+ "`orderStartTimeCounter` varchar(20) DEFAULT NULL,"
			+ "`orderLoadingTime` datetime DEFAULT NULL,"
			+ "`orderLoadingKm` decimal(11,2) DEFAULT NULL,"
			+ "`orderLoadingTimeCounter` varchar(20) DEFAULT NULL,"
			+ "`orderEndTime` datetime DEFAULT NULL,"
			+ "`orderEndKm` decimal(11,2) DEFAULT NULL,"
			+ "`orderEndTimeCounter` varchar(20) DEFAULT NULL,"
			+ "`orderScreenKm` decimal(11,2) DEFAULT NULL,"
			+ "`orderStatus` varchar(20) DEFAULT NULL,"
			+ "`orderProductName` varchar(255) DEFAULT NULL,"
			+ "`orderTakingArea` varchar(255) DEFAULT NULL,"
			+ "`orderReceipt` varchar(255) DEFAULT NULL,"
			// TODO get rid of orderTrailer!
			+ "`orderTrailer` varchar(45) DEFAULT NULL,"	// NO CAR
			+ "`orderScaleDate` date DEFAULT NULL,"
			+ "`orderPrice` decimal(11,2) DEFAULT NULL,"
			+ "`orderPriceAmount` int(11) DEFAULT NULL,"
			+ "`orderUnitPrice` varchar(20) DEFAULT NULL,"
			+ "`orderDiscount` float DEFAULT NULL,"
			+ "PRIMARY KEY (`orderId`)"
			+ ");";
	
	/**
	 * ADD COLUMN appends at the end of the table, after the v1 columns.
	 */
	final static String V2_WESTERN_ORDER_ROW = "ALTER TABLE orderRow ADD COLUMN orderCar VARCHAR(45) DEFAULT ''"; // have 'orderTrailer' in orderProducts
	final static String V2_WESTERN_ORDER_ROW2 = "ALTER TABLE orderRow ADD COLUMN orderClosed INTEGER DEFAULT '0'";
    
    /**
     * Dropping first is required because the CREATE below uses the same table name.
     */
    final static String V3_ORDER_PRODUCTS_DROP = "DROP TABLE orderProducts;";
    /**
     * The composite key (orderId, orderRowId) allows several product rows per order as long as
     * their row ids differ. orderRowId is NOT NULL here.
     */
    final static String V3_ORDER_PRODUCTS = "CREATE TABLE `orderProducts` ("
			+ "`orderKey` varchar(255) NOT NULL,"
			+ "`orderId` int(11) DEFAULT NULL,"
			+ "`orderRowId` int(11) NOT NULL,"
			+ "`orderType` varchar(10) DEFAULT NULL,"
			+ "`orderDrivingProduct` tinyint(1) DEFAULT NULL,"
			+ "`orderProduct` int(11) DEFAULT NULL,"
			+ "`orderUnit` varchar(10) DEFAULT NULL,"
			+ "`orderAmount` decimal(11,2) DEFAULT NULL,"
			+ "`orderDeliveryAmount` decimal(11,2) DEFAULT NULL,"
			+ "`orderPileId` varchar(255) DEFAULT NULL,"
			+ "`orderStartTime` datetime DEFAULT NULL,"
			+ "`orderStartKm` decimal(11,2) DEFAULT NULL,"
			+ "`orderStartTimeCounter` varchar(20) DEFAULT NULL,"
			+ "`orderLoadingTime` datetime DEFAULT NULL,"
			+ "`orderLoadingKm` decimal(11,2) DEFAULT NULL,"
			+ "`orderLoadingTimeCounter` varchar(20) DEFAULT NULL,"
			+ "`orderEndTime` datetime DEFAULT NULL,"
			+ "`orderEndKm` decimal(11,2) DEFAULT NULL,"
			+ "`orderEndTimeCounter` varchar(20) DEFAULT NULL,"
			+ "`orderScreenKm` decimal(11,2) DEFAULT NULL,"
			+ "`orderStatus` varchar(20) DEFAULT NULL,"
			+ "`orderProductName` varchar(255) DEFAULT NULL,"
			+ "`orderTakingArea` varchar(255) DEFAULT NULL,"
			+ "`orderReceipt` varchar(255) DEFAULT NULL,"
			+ "`orderTrailer` varchar(45) DEFAULT NULL,"
			+ "`orderScaleDate` date DEFAULT NULL,"
			+ "`orderPrice` decimal(11,2) DEFAULT NULL,"
			+ "`orderPriceAmount` int(11) DEFAULT NULL,"
			+ "`orderUnitPrice` varchar(20) DEFAULT NULL,"
			+ "`orderDiscount` float DEFAULT NULL,"
			+ "PRIMARY KEY (`orderId`,`orderRowId`)"
			+ ");";
	
	/**
	 * These six ALTERs give an existing v2 travels table the product columns that V4_TRAVELS later
	 * defines directly.
	 */
	final static String V3_SAVED_TRAVELS = "ALTER TABLE kpn_saved_travels ADD COLUMN product_front INT DEFAULT 0";
	final static String V3_SAVED_TRAVELS2 = "ALTER TABLE kpn_saved_travels ADD COLUMN product_rear INT DEFAULT 0";
	final static String V3_SAVED_TRAVELS3 = "ALTER TABLE kpn_saved_travels ADD COLUMN product_name_front VARCHAR(255) DEFAULT ''";
	final static String V3_SAVED_TRAVELS4 = "ALTER TABLE kpn_saved_travels ADD COLUMN product_name_rear VARCHAR(255) DEFAULT ''";
	final static String V3_SAVED_TRAVELS5 = "ALTER TABLE kpn_saved_travels ADD COLUMN product_monttu_id VARCHAR(255) DEFAULT ''";
	final static String V3_SAVED_TRAVELS6 = "ALTER TABLE kpn_saved_travels ADD COLUMN product_monttu_name VARCHAR(255) DEFAULT ''";

	/**
	 * Like every DROP in this class, it has no IF EXISTS, so it needs the table to exist.
	 */
	final static String V4_MONTUT_DROP = "DROP TABLE montut";
	final static String V4_MONTUT = "CREATE TABLE `montut`("
	    	+ "KasaTunnus VARCHAR(255) NOT NULL,"
	    	+ "Maanomistaja VARCHAR(255) DEFAULT '',"
	    	+ "KasaNimi VARCHAR(255),"
	    	+ "KasaLat REAL,"
	    	+ "KasaLon REAL,"
	    	+ "TuotteenNro VARCHAR(255),"	// SHOULD BE EXTERNAL ID
	    	+ "Header VARCHAR(255),"
	    	+ "KasaTunnus2 VARCHAR(255),"
	    	+ "PRIMARY KEY(KasaTunnus)" + ");";
	
	/**
	 * Drops the v3 table so the v4 definition, which has a text orderProduct column, can replace
	 * it.
	 */
	final static String V4_ORDER_PRODUCTS_DROP = "DROP TABLE orderProducts";
	final static String V4_ORDER_PRODUCTS = "CREATE TABLE `orderProducts` ("
			+ "`orderKey` varchar(255) NOT NULL,"
			+ "`orderId` int(11) DEFAULT NULL,"
			+ "`orderRowId` int(11) NOT NULL,"
			+ "`orderType` varchar(10) DEFAULT NULL,"
			+ "`orderDrivingProduct` tinyint(1) DEFAULT NULL,"
			// WAS int(11)
			+ "`orderProduct` varchar(255) DEFAULT NULL,"	// TODO EXTERNAL ID
			+ "`orderUnit` varchar(10) DEFAULT NULL,"
			+ "`orderAmount` decimal(11,2) DEFAULT NULL,"
			+ "`orderDeliveryAmount` decimal(11,2) DEFAULT NULL,"
			+ "`orderPileId` varchar(255) DEFAULT NULL,"
			+ "`orderStartTime` datetime DEFAULT NULL,"
			+ "`orderStartKm` decimal(11,2) DEFAULT NULL,"
			+ "`orderStartTimeCounter` varchar(20) DEFAULT NULL,"
			+ "`orderLoadingTime` datetime DEFAULT NULL,"
			+ "`orderLoadingKm` decimal(11,2) DEFAULT NULL,"
			+ "`orderLoadingTimeCounter` varchar(20) DEFAULT NULL,"
			+ "`orderEndTime` datetime DEFAULT NULL,"
			+ "`orderEndKm` decimal(11,2) DEFAULT NULL,"
			+ "`orderEndTimeCounter` varchar(20) DEFAULT NULL,"
			+ "`orderScreenKm` decimal(11,2) DEFAULT NULL,"
			+ "`orderStatus` varchar(20) DEFAULT NULL,"
			+ "`orderProductName` varchar(255) DEFAULT NULL,"
			+ "`orderTakingArea` varchar(255) DEFAULT NULL,"
			+ "`orderReceipt` varchar(255) DEFAULT NULL,"
			+ "`orderTrailer` varchar(45) DEFAULT NULL,"
			+ "`orderScaleDate` date DEFAULT NULL,"
			+ "`orderPrice` decimal(11,2) DEFAULT NULL,"
			+ "`orderPriceAmount` int(11) DEFAULT NULL,"
			+ "`orderUnitPrice` varchar(20) DEFAULT NULL,"
			+ "`orderDiscount` float DEFAULT NULL,"
			+ "PRIMARY KEY (`orderId`,`orderRowId`)"
			+ ");";
	
	/**
	 * Any saved cargobook rows are lost here when upgrading to v4.
	 */
	final static String V4_CARGOBOOKS_DROP = "DROP TABLE kpn_saved_cargobooks";
	final static String V4_CARGOBOOKS = "CREATE TABLE kpn_saved_cargobooks (" +
			"[id] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
			"[cargobook_id] VARCHAR(50) NOT NULL," +	// cargobook-number
			"[order_id] INTEGER NOT NULL," +			// order-number
			"[customer_id] INTEGER NOT NULL," +
			"[customer_name] VARCHAR(50) DEFAULT ''," +
			"[worksite_id] INTEGER NOT NULL," +
			"[worksite_name] VARCHAR(50) DEFAULT ''," +
	    	"[mass_id] VARCHAR(255) NOT NULL," +	// WAS int
			"[mass_name] VARCHAR(50) DEFAULT ''," +
			"[mass_unit] VARCHAR(10) DEFAULT ''," +
			"[comment] VARCHAR(255) NOT NULL," +
			"[monttu_id] VARCHAR(255)," +
			"[car_reg] VARCHAR(45) DEFAULT ''," +
			"[comment_driver] VARCHAR(255) DEFAULT ''," +
			"[state] INTEGER DEFAULT 0" + ");";
    	
	/**
	 * Saved travels are discarded here as well, including the columns added in v3.
	 */
	final static String V4_TRAVELS_DROP = "DROP TABLE kpn_saved_travels";
	/**
	 * Defines product_front and product_rear as VARCHAR, where the v3 ALTERs added them as INT.
	 */
	final static String V4_TRAVELS = "CREATE TABLE kpn_saved_travels (" +
			"[id] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
			"[cargobook_id] VARCHAR(50) NOT NULL," +
			"[start_time] DATETIME," +
			"[end_time] DATETIME," +
			"[duration] INTEGER," +
			"[distance] REAL," +
			"[amount_front] REAL," +
			"[amount_rear] REAL," +
			"[car_id] INTEGER," +
			"[car_reg] VARCHAR(10)," +
			"[drivers_id] INTEGER," +
			"[drivers_name] VARCHAR(50)," +
			"[car_type] INTEGER," +
			"[row_id] VARCHAR(50)," +
			"[product_front] VARCHAR(255)," +
			"[product_rear] VARCHAR(255)," +
			"[product_name_front] VARCHAR(255)," +
			"[product_name_rear] VARCHAR(255)," +
			"[product_monttu_id] VARCHAR(255)," +
			"[product_monttu_name] VARCHAR(255)," +
			"[travels_mass_type] VARCHAR(10)," +
			"[wait_start] INTEGER DEFAULT '0'," +
			"[wait_end] INTEGER DEFAULT '0'" +
					");";

	/**
	 * v5: the master-data tables of the cargo-drive and order forms. The column order is the one
	 * that their REPLACE INTO ... VALUES statements give.
	 */
	final static String[] V5_TABLES = {
		"CREATE TABLE kpn_omatAsiakkaat ([id] VARCHAR(50) PRIMARY KEY NOT NULL, [nimi] VARCHAR(255),"
			+ " [osoite1] VARCHAR(255), [osoite2] VARCHAR(255), [puhelin] VARCHAR(50), [email] VARCHAR(255), [tila] VARCHAR(10));",
		"CREATE TABLE kpn_tyonumerot ([id] VARCHAR(50) PRIMARY KEY NOT NULL, [piiri_id] INTEGER, [tyonjohtaja_id] INTEGER,"
			+ " [tyonumero] VARCHAR(50), [nimi] VARCHAR(255), [lisatieto1], [lisatieto2], [lisatieto3], [lisatieto4],"
			+ " [lisatieto5], [lisatieto6], [lisatieto7], [lisatieto8], [lisatieto9], [lisatieto10], [tila] VARCHAR(10),"
			+ " [lisatieto11], [lisatieto12], [asiakas_id] VARCHAR(50));",
		"CREATE TABLE kpn_omatTuotteet ([id] VARCHAR(50) PRIMARY KEY NOT NULL, [nimi] VARCHAR(255), [tila] VARCHAR(10));",
		"CREATE TABLE kpn_product_tprice ([id] VARCHAR(50), [tyonumero_id] VARCHAR(50), [product_id] VARCHAR(50),"
			+ " [tila] VARCHAR(10), [hinta] VARCHAR(20), PRIMARY KEY([tyonumero_id], [product_id]));",
		"CREATE TABLE western_montut ([monttu_id] VARCHAR(50) PRIMARY KEY NOT NULL, [monttu_nimi] VARCHAR(255));",
		"CREATE TABLE western_orders ([order_id] INTEGER PRIMARY KEY NOT NULL, [western_id] INTEGER DEFAULT 0);"
	};

    /**
     * Upgrades ([oldVersion + 1] -> newVersion) need schema upgrades.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  		// The helper passes the version stored in the file as oldVersion and DATABASE_VERSION as
  		// newVersion.
  		log.warn("onUpgrade SQLite update needed up to " + newVersion);
		db.beginTransaction();
		try{
			// onUpgrade(db, 1, 2) if oldVersion = 1 and newVersion = 2
	    	for(int scriptId = oldVersion + 1; scriptId <= newVersion; scriptId++){
	  			log.info("schema upgrade stage: " + scriptId + "/" + newVersion);
	    		// All stages share one transaction, so a failure in a later stage also rolls back
	    		// the earlier ones before the exception leaves this method.
	    		switch (scriptId) {
				case 2:
					db.execSQL(V2_DROP_ORDERS);
					db.execSQL(V2_WESTERN_ORDER_PRODUCTS);
					db.execSQL(V2_WESTERN_ORDER_ROW);
					db.execSQL(V2_WESTERN_ORDER_ROW2);
					break;
				case 3:
					db.execSQL(V3_ORDER_PRODUCTS_DROP);
					db.execSQL(V3_ORDER_PRODUCTS);
		    		db.execSQL(V3_SAVED_TRAVELS);
		    		db.execSQL(V3_SAVED_TRAVELS2);
		    		db.execSQL(V3_SAVED_TRAVELS3);
		    		db.execSQL(V3_SAVED_TRAVELS4);
		    		db.execSQL(V3_SAVED_TRAVELS5);
		    		db.execSQL(V3_SAVED_TRAVELS6);
					break;
				case 4:
					db.execSQL(V4_MONTUT_DROP);
					db.execSQL(V4_MONTUT);
					db.execSQL(V4_ORDER_PRODUCTS_DROP);
					db.execSQL(V4_ORDER_PRODUCTS);
					db.execSQL(V4_CARGOBOOKS_DROP);
					db.execSQL(V4_CARGOBOOKS);
					db.execSQL(V4_TRAVELS_DROP);
					db.execSQL(V4_TRAVELS);
					break;
				case 5:
					for (String sql : V5_TABLES) db.execSQL(sql);
					break;
	
				// A stage number with no case does nothing. Raising DATABASE_VERSION without
				// adding a case therefore upgrades nothing.
				default:
					break;
				}
	    	}
		    db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	    log.info("Updates succeeded");
    }
    
    /**
     * Import CSV data to database.
     */
    public void importCSV(Reader readerCSV) throws Exception{
    	// Uses the cached connection, so the import goes into the same handle that the other data
    	// methods share.
    	SQLiteDatabase db = getDatabase();
    	Csv2Sql csv2sql = new Csv2Sql();
    	// Any exception from the CSV insert propagates to the caller, who is declared to handle
    	// Exception.
    	csv2sql.insertCsv(readerCSV, db);
        log.debug("Total rows processed: " + csv2sql.getTotalRowsInserted());
    }
    
    //---------- LAST UPDATE TIMESTAMP ----------
    
    public String getLastUpdateTimestamp(){
    	// Returns the in-memory copy. It reflects the database only after init() or
    	// setLastUpdateTimestamp(), and resetLastUpdateTimestampForFullUpdate() leaves it
    	// unchanged.
    	return lastUpdateTimestamp;
    }
    
    public void setLastUpdateTimestamp(){
		// The field is updated before the database writes, so it keeps the new time even if the
		// statements below throw.
		lastUpdateTimestamp = sdf.format(new Date());	// refresh new timestamp in ram
		SQLiteDatabase db = getDatabase();
		// Emptying the table first keeps exactly one row and avoids a duplicate-key failure on the
		// insert.
		db.execSQL("DELETE FROM db_update");
		// The timestamp is passed as a bound argument rather than joined into the SQL text.
		db.execSQL("INSERT INTO db_update(last_update_timestamp) VALUES (?)", new Object[]{lastUpdateTimestamp});		
    }

    public void resetLastUpdateTimestampForFullUpdate(){
		SQLiteDatabase db = getDatabase();
		db.execSQL("DELETE FROM db_update");
		// Writes the same value that onCreate seeds into the stored row only. The in-memory field
		// changes at the next init().
		db.execSQL("INSERT INTO db_update(last_update_timestamp) VALUES ('2000-01-01 00:00:00')");
    }
    
    /**
     * Closes the database.
     */
    public void finalCloseDatabase(){
       	// Guards the case where getDatabase() was never called or the connection is already
       	// closed.
       	if (instance != null){
       		instance.close();
       	}
   		log.info("Database closed");
   		// Clearing the field makes the next getDatabase() open a fresh connection through the
   		// helper.
   		instance = null;
    }

    public void emptyDatabase(){
       	// Closes and clears the cached connection before the file goes, so the next getDatabase()
       	// opens through the helper again instead of returning the old handle. getDatabase() first
       	// fills databaseFilePath, also when nothing in this process has opened the database yet.
       	databaseFilePath = getDatabase().getPath();
       	this.finalCloseDatabase();
       	log.debug("deleting database @ " + databaseFilePath);
       	// Only the main database file at that path is deleted.
       	File dbFile = new File(databaseFilePath);
       	if (dbFile.exists()){
       		// The result of delete() is only logged, so a failed delete is not reported to the
       		// caller.
       		boolean ok = dbFile.delete();
	       	log.debug("Database deleted: " + ok);
       	}else{
	       	log.warn("Doesnt exist");
       	}
    }

	/**
	 * Delete all KPN related data from the SQLite database
	 */
	public void deleteKPNData(){
		// Each getDatabase() call returns the same cached connection. Each DELETE commits on its
		// own, so a failure partway leaves the earlier tables already emptied.
		getDatabase().execSQL("DELETE FROM customers");
		getDatabase().execSQL("DELETE FROM montut");
		getDatabase().execSQL("DELETE FROM products");
		getDatabase().execSQL("DELETE FROM worksites");

		getDatabase().execSQL("DELETE FROM rape_companies");
	}
	
	/**
	 * Empties the same five tables as deleteKPNData(), then the saved cargobook, travel,
	 * orderProducts and orderRow tables. It does not touch db_update or the v5 tables.
	 */
	public void deleteAllKPNData(){
		getDatabase().execSQL("DELETE FROM customers");
		getDatabase().execSQL("DELETE FROM montut");
		getDatabase().execSQL("DELETE FROM products");
		getDatabase().execSQL("DELETE FROM worksites");

		getDatabase().execSQL("DELETE FROM rape_companies");

		// Also western stuff
		getDatabase().execSQL("DELETE FROM kpn_saved_cargobooks");
		// These rows are cleared one table at a time, with no surrounding transaction.
		getDatabase().execSQL("DELETE FROM kpn_saved_travels");
		getDatabase().execSQL("DELETE FROM orderProducts");
		getDatabase().execSQL("DELETE FROM orderRow");
	}

	public static final String KPN_MANUAL_ID = "-1";
	public static final int KPN_DATABASE_UPDATE_INTERVAL = 300;
    
}
