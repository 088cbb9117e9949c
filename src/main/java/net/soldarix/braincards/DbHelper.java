/*
 * Stores flash cards in one SQLite table, where each row holds an id and a version and text
 * payload for each of the two sides, flip and flop. On first open the table is created and seeded
 * from a bundled XML card set. Any change of schema version, up or down, drops the table and
 * reseeds it, which discards every stored card. The read and write methods map rows to and from
 * SerializedCard objects and write the generated row id back into inserted cards. Most operations
 * also send an analytics event through the app-wide tracker.
 */
package net.soldarix.braincards;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.google.android.gms.analytics.HitBuilders;

import net.soldarix.braincards.CardRepo.SerializedCard;
import net.soldarix.braincards.CardRepo.SerializedCardSide;

import java.util.ArrayList;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper{
	/* Inner class that defines the table contents */
    public static abstract class CardEntry implements BaseColumns {
        /**
         * _ID is inherited from BaseColumns and is the key every lookup, update and delete filters
         * on.
         */
        public static final String TABLE_NAME = "card";
        public static final String COLUMN_NAME_FLIP_VERSION = "flip_version";
        public static final String COLUMN_NAME_FLIP_DATA = "flip_data";
        public static final String COLUMN_NAME_FLOP_VERSION = "flop_version";
        public static final String COLUMN_NAME_FLOP_DATA = "flop_data";
    }

    /**
     * Changing this value makes the next open run onUpgrade or onDowngrade, both of which wipe all
     * cards and reseed.
     */
    public static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "braincards.db";

    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";
    /**
     * _ID is declared INTEGER PRIMARY KEY, so SQLite assigns it on insert and insert() returns it
     * as the new row id.
     */
    private static final String SQL_CREATE = "CREATE TABLE " + CardEntry.TABLE_NAME + " (" + 
            CardEntry._ID + " INTEGER PRIMARY KEY," +
            CardEntry.COLUMN_NAME_FLIP_VERSION + INTEGER_TYPE + COMMA_SEP +
            CardEntry.COLUMN_NAME_FLIP_DATA + TEXT_TYPE + COMMA_SEP +
            CardEntry.COLUMN_NAME_FLOP_VERSION + INTEGER_TYPE + COMMA_SEP +
            CardEntry.COLUMN_NAME_FLOP_DATA + TEXT_TYPE +
            " )";

    private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + CardEntry.TABLE_NAME;
    /**
     * Needed only in onCreate, to read the seed XML resource.
     */
    private final Context context_;
    
	/**
	 * Called after every insert inside the transaction with the running count, so 3 cards give 1,
	 * 2, 3.
	 */
	public interface InsertCardsUpdateListener {		
		void onProgressUpdate(int numberInserted);
	}
	
    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        context_ = context;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs when the database file does not exist yet, on the first getReadableDatabase or
        // getWritableDatabase call.
        db.execSQL(SQL_CREATE);
        BraincardsApp.tracker.send(new HitBuilders.EventBuilder().setCategory("DB").setAction("create db").build());
        
        CardXmlParser parser = new CardXmlParser();
        
        // Any exception from parsing or inserting is printed and not rethrown.
        try {
            List<SerializedCard> cards = parser.parse(context_.getResources().getXml(R.xml.initial_card_set));
            // Uses the db handed to onCreate; calling getWritableDatabase here would reopen the
            // database recursively, which SQLiteOpenHelper rejects.
            insertCards(db,  cards, null);
        } catch (Exception e) {
             e.printStackTrace();
         }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table with every user card; onCreate then recreates it and reloads only the
        // seed set.
        db.execSQL(SQL_DELETE_ENTRIES);
        BraincardsApp.tracker.send(new HitBuilders.EventBuilder().setCategory("DB").setAction("delete db").build());
        onCreate(db);
        BraincardsApp.tracker.send(new HitBuilders.EventBuilder().setCategory("DB").setAction("upgrade db").build());
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Reuses the upgrade path, because SQLiteOpenHelper's default onDowngrade throws instead
        // of opening.
        onUpgrade(db, oldVersion, newVersion);
        BraincardsApp.tracker.send(new HitBuilders.EventBuilder().setCategory("DB").setAction("downgrade db").build());
    }
    
    /**
     * Stores the new row id in card.id and returns it; SQLiteDatabase.insert gives -1 when the row
     * cannot be inserted.
     */
    public long insertCard(SerializedCard card) {
    	SQLiteDatabase db = getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.put(CardEntry.COLUMN_NAME_FLIP_VERSION, card.flip.version);
    	values.put(CardEntry.COLUMN_NAME_FLIP_DATA, card.flip.data);
    	values.put(CardEntry.COLUMN_NAME_FLOP_VERSION, card.flop.version);
    	values.put(CardEntry.COLUMN_NAME_FLOP_DATA, card.flop.data);
    	// The "null" column hack only matters for an empty ContentValues, and here all four
    	// columns are always set.
    	card.id = db.insert(CardEntry.TABLE_NAME, "null", values);
        BraincardsApp.tracker.send(new HitBuilders.EventBuilder().setCategory("DB").setAction("insert card").setValue(1).build());
    	return card.id;
    }
    
    /**
     * Public entry that opens the writable database; the private overload also serves onCreate,
     * which already holds one.
     */
    public int insertCards(List<SerializedCard> cards, InsertCardsUpdateListener updateListener) {
    	SQLiteDatabase db = getWritableDatabase();
    	return insertCards(db, cards, updateListener);
    }
    /**
     * Inserts every card in one transaction, so there is a single commit, and an exception rolls
     * back all of them. The return value counts insert calls, including any that returned -1.
     */
    private int insertCards(SQLiteDatabase db, List<SerializedCard> cards, InsertCardsUpdateListener updateListener) {
    	int result = 0;
    	ContentValues values = new ContentValues();
		db.beginTransaction();
		try {
			for ( SerializedCard card : cards ) {
			   // The one ContentValues is reused across cards, so it is cleared before each card's
			   // columns are set.
			   values.clear();
		       values.put(CardEntry.COLUMN_NAME_FLIP_VERSION, card.flip.version);
		       values.put(CardEntry.COLUMN_NAME_FLIP_DATA, card.flip.data);
		       values.put(CardEntry.COLUMN_NAME_FLOP_VERSION, card.flop.version);
		       values.put(CardEntry.COLUMN_NAME_FLOP_DATA, card.flop.data);
		       card.id = db.insert(CardEntry.TABLE_NAME, "null", values);
		       result++;
		       if (updateListener != null) {
		           updateListener.onProgressUpdate(result);
		       }
			}
			// Only this call makes endTransaction commit. If the loop throws, endTransaction rolls
			// back and the exception propagates, skipping the event and the return.
			db.setTransactionSuccessful();
		} finally {
			// Ended even when a card throws, so the database is not left in the transaction.
			db.endTransaction();
		}
		
        BraincardsApp.tracker.send(new HitBuilders.EventBuilder().setCategory("DB").setAction("insert card").setValue(result).build());
    	
		return result;
    }

    /**
     * Returns null when no row has this id; otherwise a fully populated card.
     */
    public SerializedCard getCard(long id) {
    	SerializedCard result = null;
    	SQLiteDatabase db = getReadableDatabase();
   	 	
    	// Define a projection that specifies which columns from the database
    	// you will actually use after this query.
    	String[] projection = {
    	    CardEntry._ID,
    	    CardEntry.COLUMN_NAME_FLIP_VERSION,
    	    CardEntry.COLUMN_NAME_FLIP_DATA,
    	    CardEntry.COLUMN_NAME_FLOP_VERSION,
    	    CardEntry.COLUMN_NAME_FLOP_DATA
    	    };

    	// Filter results by card id
    	String selection = CardEntry._ID + " = ?";
    	// The id is bound as a parameter, not concatenated into the SQL.
    	String[] selectionArgs = { String.valueOf(id) };

    	Cursor c = db.query(
    	    CardEntry.TABLE_NAME,  // The table to query
    	    projection,            // The columns to return
    	    selection,             // The columns for the WHERE clause
    	    selectionArgs,         // The values for the WHERE clause
    	    null,                  // don't group the rows
    	    null,                  // don't filter by row groups
    	    null                   // The sort order
    	    );
    	   	
    	// moveToFirst is false on an empty result; since _ID is the primary key, at most one row
    	// matches.
    	if (c.moveToFirst()) {
    		result = new SerializedCard();
    		result.id = c.getLong(c.getColumnIndexOrThrow(CardEntry._ID));
    		result.flip = new SerializedCardSide();
    		result.flip.version = c.getInt(c.getColumnIndexOrThrow(CardEntry.COLUMN_NAME_FLIP_VERSION));
    		result.flip.data = c.getString(c.getColumnIndexOrThrow(CardEntry.COLUMN_NAME_FLIP_DATA));
    		result.flop = new SerializedCardSide();
    		result.flop.version = c.getInt(c.getColumnIndexOrThrow(CardEntry.COLUMN_NAME_FLOP_VERSION));
    		result.flop.data = c.getString(c.getColumnIndexOrThrow(CardEntry.COLUMN_NAME_FLOP_DATA));
            BraincardsApp.tracker.send(new HitBuilders.EventBuilder().setCategory("DB").setAction("get card").build());
    	}
    	// The cursor is closed on both the found and not-found paths.
    	c.close();
        
        return result;
    }
    
    /**
     * Deleting an absent id removes nothing and reports no error; the event is sent either way.
     */
    public void deleteCard(long id) {
    	SQLiteDatabase db = getWritableDatabase();

    	// Define 'where' part of query.
    	String selection = CardEntry._ID + " = ?";
    	// Specify arguments in placeholder order.
    	String[] selectionArgs = { String.valueOf(id) };
    	// Issue SQL statement.
    	db.delete(CardEntry.TABLE_NAME, selection, selectionArgs);
        BraincardsApp.tracker.send(new HitBuilders.EventBuilder().setCategory("DB").setAction("delete card").build());
    }
    
    public int numberOfRows() {  
    	SQLiteDatabase db = getReadableDatabase();
    	// queryNumEntries returns a long, narrowed here to int.
    	return (int)DatabaseUtils.queryNumEntries(db, CardEntry.TABLE_NAME); 
    }
    
    /**
     * Overwrites all four side columns of the row whose _ID equals card.id. Returns the rows
     * changed: 1, or 0 when no such id exists, with the event sent regardless.
     */
    public int updateCard(SerializedCard card) {
    	SQLiteDatabase db = getWritableDatabase();

    	ContentValues values = new ContentValues();
    	values.put(CardEntry.COLUMN_NAME_FLIP_VERSION, card.flip.version);
    	values.put(CardEntry.COLUMN_NAME_FLIP_DATA, card.flip.data);
    	values.put(CardEntry.COLUMN_NAME_FLOP_VERSION, card.flop.version);
    	values.put(CardEntry.COLUMN_NAME_FLOP_DATA, card.flop.data);

    	// Which row to update, based on the ID
    	String selection = CardEntry._ID + " = ?";
    	String[] selectionArgs = { String.valueOf(card.id) };

    	int count = db.update(
    	    CardEntry.TABLE_NAME,
    	    values,
    	    selection,
    	    selectionArgs);
        BraincardsApp.tracker.send(new HitBuilders.EventBuilder().setCategory("DB").setAction("update card").build());
    	return count;    	
    }
    
    /**
     * Loads every row into a new list; with no sort order, the order is whatever SQLite returns.
     */
    public ArrayList<SerializedCard> getAllCards() {
    	ArrayList<SerializedCard> result = new ArrayList<SerializedCard>();
    	
    	SQLiteDatabase db = getReadableDatabase();
      
    	String[] projection = {
        	    CardEntry._ID,
        	    CardEntry.COLUMN_NAME_FLIP_VERSION,
        	    CardEntry.COLUMN_NAME_FLIP_DATA,
        	    CardEntry.COLUMN_NAME_FLOP_VERSION,
        	    CardEntry.COLUMN_NAME_FLOP_DATA
        	    };
    	Cursor c = db.query(
    		    CardEntry.TABLE_NAME,   // The table to query
    		    projection,             // The columns to return
    		    null,                   // The columns for the WHERE clause
    		    null,                   // The values for the WHERE clause
    		    null,                   // don't group the rows
    		    null,                   // don't filter by row groups
    		    null  // The sort order
    		    );
    	// On an empty table isAfterLast is already true, so the loop is skipped and an empty list
    	// is returned.
    	c.moveToFirst();
    	while (!c.isAfterLast()) {
    		SerializedCard card = new SerializedCard();
    		card.id = c.getLong(c.getColumnIndexOrThrow(CardEntry._ID));
    		card.flip = new SerializedCardSide();
    		card.flip.version = c.getInt(c.getColumnIndexOrThrow(CardEntry.COLUMN_NAME_FLIP_VERSION));
    		card.flip.data = c.getString(c.getColumnIndexOrThrow(CardEntry.COLUMN_NAME_FLIP_DATA));
    		card.flop = new SerializedCardSide();
    		card.flop.version = c.getInt(c.getColumnIndexOrThrow(CardEntry.COLUMN_NAME_FLOP_VERSION));
    		card.flop.data = c.getString(c.getColumnIndexOrThrow(CardEntry.COLUMN_NAME_FLOP_DATA));
    		result.add(card);
    		c.moveToNext();
    	}
    	c.close();
        BraincardsApp.tracker.send(new HitBuilders.EventBuilder().setCategory("DB").setAction("get all cards").build());
    	return result;    	
    }
}
