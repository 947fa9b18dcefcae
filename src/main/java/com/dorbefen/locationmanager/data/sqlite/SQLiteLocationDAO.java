/*
 * Stores location records in a SQLite table and returns them as LocationModel objects, as the
 * LocationDAO implementation. The query and write methods get the database through dbh(), which
 * opens it lazily, and hold a lock on that database object while they run; most writes also run
 * inside a transaction that is committed right away. all() reads rows without changing them, while
 * allWithLocking() and first() also set the lock field on the rows they return, the unlock methods
 * reset it, and destroy, destroyAll, prune, shrink and clear delete rows. Table names, column
 * names and SQL fragments come from decodeString, which XORs each input with a keystream built
 * from tables that initCipher computes once and caches in cipherState.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dorbefen.locationmanager.data.LocationDAO;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDatabaseHelper.GeofenceDAO;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android implementation of LocationDAO using SQLite
 */
public class SQLiteLocationDAO implements LocationDAO {

    /**
     * Computed once when the class loads, so this line runs the first decodeString call and with
     * it the one-time initCipher.
     */
    private static final String TAG = decodeString(GeofenceDAO.create(""));

    /**
     * Kept only so dbh() can ask the database helper for a database whenever the cached handle is
     * missing or closed.
     */
    private Context context;
    /**
     * Cached handle, read only through dbh() except in close(); a closed handle is replaced on the
     * next dbh() call, so close() does not end the DAO.
     */
    private SQLiteDatabase _dbh;

    /**
     * Opens the database eagerly so a failure to open is logged at construction time, not only on
     * first use.
     */
    public SQLiteLocationDAO(Context context) {
        this.context = context;
        dbh();
    }

    /**
     * Returns the cached database while it is open, otherwise fetches a writable one from the
     * helper singleton. If opening fails the error is logged and the old _dbh value is returned,
     * which may be null; every caller then synchronizes on it, and synchronizing on null throws
     * NullPointerException.
     */
    private SQLiteDatabase dbh() {
        if (_dbh == null || !_dbh.isOpen()) {
            try {
                _dbh = GeofenceDatabaseHelper.getInstance(context).getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(decodeString(GeofenceDAO.create(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.logger.error(TSLog.error(decodeString(GeofenceDAO.create(""))), e);
                e.printStackTrace();
            }
        }
        return _dbh;
    }

    @Override
    public List<LocationModel> all() {
        Cursor cursor = null;
        List<LocationModel> data = new ArrayList<LocationModel>();
        SQLiteDatabase db = dbh();
        // Every method in this class locks on the database object itself, so DAO calls that get
        // the same object from dbh() run one at a time.
        synchronized (db) {
            try {
                // No selection and no limit, so every row in the table is returned, ordered by the
                // decoded column followed by the direction text from Settings. An empty table
                // gives an empty list, never null.
                cursor = db.query(
                        false,
                        decodeString(GeofenceDAO.create("")),
                        null,
                        null,
                        null,
                        null,
                        null,
                        decodeString(GeofenceDAO.create("")) + Settings.getLocationsOrderDirection(),
                        null
                );
                // Rows are not locked here, unlike allWithLocking() and first(), so the same rows
                // can be handed out again.
                while (cursor.moveToNext()) {
                    LocationModel location = hydrate(cursor);
                    data.add(location);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return data;
    }


    @Override
    public List<LocationModel> allWithLocking(Integer limit) {
        Cursor cursor = null;
        List<LocationModel> data = new ArrayList<>();
        SQLiteDatabase db = dbh();
        // A limit of 0 or less leaves limitStr null, which SQLiteDatabase.query treats as no
        // limit; a null Integer fails on unboxing in the check below.
        String limitStr = null;
        if (limit > 0) {
            limitStr = limit.toString();
        }

        // Update all selected records' lock field
        synchronized (db) {
            try {
                // Same table and order as all(), but filtered by a decoded selection and capped by
                // limitStr.
                cursor = db.query(
                        false,
                        decodeString(GeofenceDAO.create("")),
                        null,
                        decodeString(GeofenceDAO.create("")),
                        null,
                        null,
                        null,
                        decodeString(GeofenceDAO.create("")) + Settings.getLocationsOrderDirection(),
                        limitStr
                );
                List ids = new ArrayList<Integer>();
                while (cursor.moveToNext()) {
                    // The id is read by position, so the table's first column must hold the row id
                    // that the update below matches against.
                    int id = cursor.getInt(0);
                    ids.add(id);
                    data.add(hydrate(cursor));
                }
                ContentValues values = new ContentValues();
                values.put(decodeString(GeofenceDAO.create("")), 1);
                // Marks the rows just read by writing 1 into the lock field, with a where clause
                // built by joining the collected ids with a decoded separator; for ids 3, 7 and 9
                // the join is "3", "7", "9" between separators. The returned count, stored as
                // deleted, is the number of rows updated.
                int deleted = db.update(
                        decodeString(GeofenceDAO.create("")),
                        values,
                        decodeString(GeofenceDAO.create("")) + TextUtils.join(decodeString(GeofenceDAO.create("")), ids) + decodeString(GeofenceDAO.create("")),
                        null
                );
                TSLog.logger.debug(TSLog.ok(decodeString(GeofenceDAO.create(""))+deleted+decodeString(GeofenceDAO.create(""))));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return data;
    }

    @Override
    @Nullable
    public LocationModel first() {
        Cursor cursor = null;
        LocationModel location = null;
        SQLiteDatabase db = dbh();
        synchronized (db) {
            try {
                // Same table, selection and order as allWithLocking(), with the row limit also
                // taken from decodeString, and only the first row of the result is read.
                cursor = db.query(
                        false,
                        decodeString(GeofenceDAO.create("")),
                        null,
                        decodeString(GeofenceDAO.create("")),
                        null,
                        null,
                        null,
                        decodeString(GeofenceDAO.create("")) + Settings.getLocationsOrderDirection(),
                        decodeString(GeofenceDAO.create(""))
                );
                // With no matching row the method returns null and updates nothing, which is what
                // the @Nullable annotation reflects.
                if (cursor.moveToFirst()) {
                    location = hydrate(cursor);
                    ContentValues values = new ContentValues();
                    values.put(decodeString(GeofenceDAO.create("")), 1);
                    // Locks only the returned row by appending its id to the decoded clause, so a
                    // single update runs per call.
                    int deleted = db.update(
                            decodeString(GeofenceDAO.create("")),
                            values,
                            decodeString(GeofenceDAO.create("")) + location.id,
                            null
                    );
                    TSLog.logger.debug(TSLog.ok(decodeString(GeofenceDAO.create(""))+deleted+decodeString(GeofenceDAO.create(""))));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // The return sits inside the synchronized block, so the lock is released only after
            // the row is read and flagged.
            return location;
        }
    }

    @Override
    public boolean unlock(LocationModel location) {

        SQLiteDatabase db = dbh();
        synchronized (db) {
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put(decodeString(GeofenceDAO.create("")), 0);

            // Resets the lock field to 0 for one row, passing the id as a bound argument instead
            // of splicing it into the SQL.
            int rows = db.update(
                    decodeString(GeofenceDAO.create("")),
                    values,
                    decodeString(GeofenceDAO.create("")),
                    new String[] { location.id.toString() }
            );

            db.setTransactionSuccessful();
            db.endTransaction();

            TSLog.logger.debug(TSLog.ok(decodeString(GeofenceDAO.create(""))+location.getUUID()));
            // True only when exactly one row changed; an id that matches no row returns false
            // after an empty committed transaction.
            return rows == 1;
        }
    }

    @Override
    public boolean unlock(List<LocationModel> locations)
    {
        SQLiteDatabase db = dbh();
        // Ids are gathered before taking the lock so the lock is held only for the update.
        List ids = new ArrayList<Integer>();
        for (LocationModel location : locations) {
            ids.add(location.id);
        }

        ContentValues values = new ContentValues();
        values.put(decodeString(GeofenceDAO.create("")), 0);
        Integer rows;

        synchronized (db) {
            db.beginTransaction();

            // Same id-list clause form as in allWithLocking(), writing 0 instead of 1.
            rows = db.update(
                    decodeString(GeofenceDAO.create("")),
                    values,
                    decodeString(GeofenceDAO.create("")) + TextUtils.join(decodeString(GeofenceDAO.create("")), ids) + decodeString(GeofenceDAO.create("")),
                    null
            );

            // Success means the updated count equals the list length; for three locations and two
            // updated rows it is false and an error is logged.
            boolean success = (rows == locations.size());
            if (success) {
                TSLog.logger.debug(TSLog.ok(decodeString(GeofenceDAO.create(""))+rows+decodeString(GeofenceDAO.create(""))));
            } else {
                TSLog.logger.error(TSLog.error(decodeString(GeofenceDAO.create(""))+rows+decodeString(GeofenceDAO.create(""))));
            }
            // The transaction is committed whether or not the counts matched, so a partial unlock
            // stays in the table.
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        return (rows == locations.size());
    }

    @Override
    public boolean unlock() {
        SQLiteDatabase db = dbh();
        synchronized (db) {
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put(decodeString(GeofenceDAO.create("")), 0);

            // Null where clause and arguments, so every row in the table is set back to 0.
            int rows = db.update(
                    decodeString(GeofenceDAO.create("")),
                    values,
                    null, null
            );

            db.setTransactionSuccessful();
            db.endTransaction();

            // update returns a count of zero or more, so this is true whenever the update returns
            // without throwing.
            return (rows >= 0);
        }
    }

    @Override
    public boolean persist(TSLocation tsLocation) {

        SQLiteDatabase db = dbh();

        try {
            // Create a new map of values, where column names are the keys
            ContentValues values = getContentValues(tsLocation);
            long newRowId;

            synchronized (db) {
                db.beginTransaction();
                // Always insert a new record.
                newRowId = db.insert(decodeString(GeofenceDAO.create("")), null, values);
                TSLog.logger.info(TSLog.ok(decodeString(GeofenceDAO.create(""))+tsLocation.getUUID()));
                db.setTransactionSuccessful();
                db.endTransaction();
            }

            // SQLiteDatabase.insert returns -1 on failure, so any row id of zero or more counts as
            // stored.
            if (newRowId > -1) {
                // Shrink location queue if over maxRecordsToPersist
                int maxRecordsToPersist = Settings.getMaxRecordsToPersist();
                // A negative setting turns trimming off, while 0 still calls shrink(0); shrink
                // takes the database lock again by itself after the insert's lock has been
                // released.
                if (maxRecordsToPersist >= 0) {
                    shrink(maxRecordsToPersist);
                }
                return true;

            } else {
                TSLog.logger.error(TSLog.error(decodeString(GeofenceDAO.create(""))+newRowId));
                return false;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(decodeString(GeofenceDAO.create(""))+e.getMessage()));
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean persist(JSONObject jsonObject) {

        SQLiteDatabase db = dbh();
        // Create a new map of values, where column names are the keys
        ContentValues values = getContentValues(jsonObject);
        long newRowId;
        synchronized (db) {
            db.beginTransaction();
            // Always insert a new record.
            newRowId = db.insert(decodeString(GeofenceDAO.create("")), null, values);

            // A missing field here affects only the log line; the row is already inserted and the
            // transaction is still committed.
            try {
                String uuid = jsonObject.getString(decodeString(GeofenceDAO.create("")));
                TSLog.logger.info(TSLog.ok(decodeString(GeofenceDAO.create(""))+uuid));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        if (newRowId > -1) {
            // Shrink location queue if over maxRecordsToPersist
            int maxRecordsToPersist = Settings.getMaxRecordsToPersist();
            if (maxRecordsToPersist >= 0) {
                shrink(maxRecordsToPersist);
            }

            return true;
        } else {
            TSLog.logger.error(TSLog.error(decodeString(GeofenceDAO.create(""))+newRowId));
            return false;
        }
    }

    public void shrink(int maxRows) {
        SQLiteDatabase db = dbh();
        synchronized(db) {
            db.beginTransaction();

            TSLog.logger.debug(TSLog.info(decodeString(GeofenceDAO.create(""))+maxRows));
            String clause = decodeString(GeofenceDAO.create(""))
                    + maxRows + decodeString(GeofenceDAO.create(""));
            db.delete(decodeString(GeofenceDAO.create("")), clause, null);

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public void prune(int hours) {
        SQLiteDatabase db = dbh();
        synchronized(db) {
            db.beginTransaction();

            TSLog.logger.debug(TSLog.info(decodeString(GeofenceDAO.create(""))+hours+decodeString(GeofenceDAO.create(""))));

            // The clause is built by placing the hours value between two decoded fragments, the
            // same way shrink builds its clause.
            db.delete(
                    decodeString(GeofenceDAO.create("")),
                    decodeString(GeofenceDAO.create("")) + hours + decodeString(GeofenceDAO.create("")),
                    null);

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public boolean destroy(LocationModel location) {
        SQLiteDatabase db = dbh();
        synchronized (db) {
            db.beginTransaction();

            // Deletes by id, passed as a bound argument; the result is true only when exactly one
            // row was removed.
            int result = db.delete(
                    decodeString(GeofenceDAO.create("")),
                    decodeString(GeofenceDAO.create("")),
                    new String[]{location.id.toString()}
            );

            if (result == 1) {
                TSLog.logger.debug(TSLog.ok(decodeString(GeofenceDAO.create(""))+location.getUUID()));
            } else {
                TSLog.logger.error(TSLog.error(decodeString(GeofenceDAO.create(""))+location.getUUID()));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            return (result == 1);
        }
    }

    @Override
    public void destroyAll(List<LocationModel> locations) {
        SQLiteDatabase db = dbh();
        List ids = new ArrayList<Integer>();
        for (LocationModel location : locations) {
            ids.add(location.id);
        }
        synchronized (db) {
            db.beginTransaction();
            Integer result = db.delete(decodeString(GeofenceDAO.create("")),
                    decodeString(GeofenceDAO.create("")) +
                            TextUtils.join(decodeString(GeofenceDAO.create("")), ids) +
                            decodeString(GeofenceDAO.create("")),
                    null
            );
            // The destroyed flag is set on every passed model only when the deleted count equals
            // the list length; on any mismatch none are flagged, even those whose rows were
            // deleted.
            if (result == locations.size()) {
                TSLog.logger.debug(TSLog.ok(decodeString(GeofenceDAO.create(""))+result+decodeString(GeofenceDAO.create(""))));
                for (LocationModel location : locations) {
                    // Indicate success in destroyed field.
                    location.destroyed = true;
                }
            } else {
                TSLog.logger.error(TSLog.error(decodeString(GeofenceDAO.create(""))+result+decodeString(GeofenceDAO.create(""))));

            }
            // Committed in both cases, so a partial delete is kept.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public boolean clear() {
        SQLiteDatabase db = dbh();
        synchronized (db) {
            db.beginTransaction();
            // Null where clause, so every row is removed; the method returns true once the delete
            // returns.
            db.delete(
                    decodeString(GeofenceDAO.create("")),
                    null,
                    null
            );
            db.setTransactionSuccessful();
            db.endTransaction();
            return true;
        }
    }

    @Override
    public int count() {
        SQLiteDatabase db = dbh();
        Cursor cursor = null;
        String query = decodeString(GeofenceDAO.create(""));
        synchronized (db) {
            int count;
            try {
                // The whole SQL text comes from decodeString; the result is read from column 0 of
                // the first row, so the query must return one row with the count first.
                cursor = db.rawQuery(query, null);
                cursor.moveToFirst();
                count = cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return count;
        }
    }

    @Override
    public void close() {
        // Only closes the cached handle; a later DAO call reopens the database through dbh().
        if (_dbh != null && _dbh.isOpen()) {
            TSLog.logger.info(TSLog.ok(decodeString(GeofenceDAO.create(""))));
            _dbh.close();
        }
    }

    /**
     * Columns are looked up by name rather than position, so changes to column order do not matter
     * here; the DAO is passed in as the model's first argument.
     */
    private LocationModel hydrate(Cursor c) {
        return new LocationModel(
                this,
                c.getInt(c.getColumnIndex(decodeString(GeofenceDAO.create("")))),
                c.getString(c.getColumnIndex(decodeString(GeofenceDAO.create("")))),
                c.getString(c.getColumnIndex(decodeString(GeofenceDAO.create("")))),
                c.getString(c.getColumnIndex(decodeString(GeofenceDAO.create(""))))
        );
    }

    /**
     * The three puts run in order, so if the string lookup throws, only the JSON text is stored,
     * the third value is never added, and the error is only logged.
     */
    private ContentValues getContentValues(JSONObject jsonObject) {
        ContentValues values = new ContentValues();

        try {
            values.put(decodeString(GeofenceDAO.create("")), jsonObject.toString());
            values.put(decodeString(GeofenceDAO.create("")), jsonObject.getString(decodeString(GeofenceDAO.create(""))));
            values.put(decodeString(GeofenceDAO.create("")), 0);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return values;
    }
    /**
     * Stores the rendered JSON, the UUID, the timestamp and a fourth value of 0, the same value
     * the unlock methods write.
     */
    private ContentValues getContentValues(TSLocation tsLocation) {
        ContentValues values = new ContentValues();
        values.put(decodeString(GeofenceDAO.create("")), tsLocation.renderJson().toString());
        values.put(decodeString(GeofenceDAO.create("")), tsLocation.getUUID());
        values.put(decodeString(GeofenceDAO.create("")), tsLocation.getTimestamp());
        values.put(decodeString(GeofenceDAO.create("")), 0);
        return values;
    }

    // CIPHER



    private static Object[] cipherState;

    /**
     * Java uses only the low five bits of a shift count, so x << -num equals x << (32 - num); for
     * example rotateRight(0x11223344, 8) gives 0x44112233.
     */
    private static final int rotateRight(int x, int num) {
        return x >>> num | x << -num;
    }

    /**
     * Replaces each of the four bytes of word with its entry in box and rebuilds the word with the
     * same byte order.
     */
    private static final int substituteWord(byte[] box, int word) {
        try {
            return (box[word & 0xFF] & 0xFF) | (box[word >> 8 & 0xFF] & 0xFF) << 8
                    | (box[word >> 16 & 0xFF] & 0xFF) << 16 | box[word >> 24 & 0xFF] << 24;
        } catch (Exception ex) {
            return box[word & 0x7F] >> 8;
        }
    }

    private static final void initCipher() {
        // VARIABLES
        int[] G = new int[256];
        byte[] I = new byte[256];
        int[] R0 = new int[256];
        int[] R1 = new int[256];
        int[] R2 = new int[256];
        int[] R3 = new int[256];
        int[] R4 = new int[30];
        I[0] = (byte) 99;

        // PERFORM COMPUTATION
        for (int K = 1, D = 0; D < 256; D++, K ^= K << 1 ^ 283 * (K >>> 7)) {
            G[D] = K;
        }
        for (int D = 0; D < 255; D++) {
            int K = G[255 - D];
            K |= K << 8;
            I[G[D]] = (byte) (K ^ K >> 4 ^ K >> 5 ^ K >> 6 ^ K >> 7 ^ 99);
        }
        for (int D = 0; D < 256; D++) {
            int E = I[D] & 0xFF;
            int F = E << 1 ^ (E >>> 7) * 283;
            int U = (E ^ F) << 24 ^ E << 16 ^ E << 8 ^ F;
            R0[D] = U;
            R1[D] = U << 8 | U >>> -8;
            R2[D] = U << 16 | U >>> -16;
            R3[D] = U << 24 | U >>> -24;
        }
        // Thirty words are made, but the key expansion below reads only indices 0 to 9, one for
        // every fourth word from Q = 4 to Q = 40.
        for (int K = 1, D = 0; D < 30; D++, K = K << 1 ^ (K >>> 7) * 283) {
            R4[D] = K;
        }
        byte[] X = new byte[16];
        X[0] = (byte) 0x00;
        X[1] = (byte) 0x00;
        X[2] = (byte) 0x00;
        X[3] = (byte) 0x00;
        X[4] = (byte) 0x00;
        X[5] = (byte) 0x00;
        X[6] = (byte) 0x00;
        X[7] = (byte) 0x00;
        X[8] = (byte) 0x00;
        X[9] = (byte) 0x00;
        X[10] = (byte) 0x00;
        X[11] = (byte) 0x00;
        X[12] = (byte) 0x00;
        X[13] = (byte) 0x00;
        X[14] = (byte) 0x00;
        X[15] = (byte) 0x00;
        int[] N = new int[4 * (4 + 6 + 1)];
        // Packs the 16 bytes of X into four words, lowest byte first, so bytes 0 to 3 form word 0.
        for (int Q = 0, D = 0; D < 16;) {
            N[(Q >> 2) * 4 + Q & 3] = X[D] & 0xFF | (X[D + 1] & 0xFF) << 8 | (X[D + 2] & 0xFF) << 16 | X[D + 3] << 24;
            D += 4;
            Q++;
        }
        // Expands the four words to 44, each being the word four places back XORed with the
        // previous word; every fourth word is first rotated, byte-substituted and XORed with an R4
        // entry.
        for (int Q = 4, length = 4 * (4 + 6 + 1); Q < length; Q++) {
            int temp = N[(Q - 1 >> 2) * 4 + (Q - 1 & 3)];
            if (Q % 4 == 0) {
                temp = substituteWord(I, rotateRight(temp, 8)) ^ R4[Q / 4 - 1];
            } else if (4 > 6 && Q % 4 == 4) {
                temp = substituteWord(I, temp);
            }
            N[(Q >> 2) * 4 + (Q & 3)] = N[(Q - 4 >> 2) * 4 + (Q - 4 & 3)] ^ temp;
        }
        int[] V = new int[4];
        V[0] = 0x00000000;
        V[1] = 0x00000000;
        V[2] = 0x00000000;
        V[3] = 0x00000000;

        // CACHE VARS
        Object[] state = new Object[7 + 1];
        state[0] = I;
        state[1] = R0;
        state[2] = R1;
        state[3] = R2;
        state[4] = R3;
        state[5] = N;
        state[6] = V;
        cipherState = state;

        // SET CALLER
        findCallerIndex();
    }

    /**
     * Walks the current stack and stores in slot 7 the first frame index whose class name plus
     * method name has the given hash code, keeping 3 when no frame matches.
     */
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] stackStrace = Thread.currentThread().getStackTrace();
            cipherState[7] = 3;
            for (int index = 1, length = stackStrace.length; index < length; index++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackStrace[index].getClassName()).append(stackStrace[index].getMethodName());
                } catch (Exception ex) {
                    cipherState[7] = 4;
                } finally {
                    if (builder.toString().hashCode() == 2008896699) {
                        cipherState[7] = index;
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            cipherState[7] = 3;
        }
    }

    static final String decodeString(String string) {
        // INITIALIZE CIPHER
        if (cipherState == null) {
            initCipher();
        }

        // CACHED VARIABLES
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The key is the hash of the class and method name found at the cached frame index, so one
        // input string decodes differently depending on which method makes the call; moving a call
        // into another method or behind a helper changes what it returns.
        int key = (stackTrace[(Integer) cipherState[7]].getClassName() + stackTrace[(Integer) cipherState[7]].getMethodName()).hashCode();
        int A0 = key ^ ((int[]) cipherState[6])[0];
        int A1 = key ^ ((int[]) cipherState[6])[1];
        int A2 = key ^ ((int[]) cipherState[6])[2];
        int A3 = key ^ ((int[]) cipherState[6])[3];
        // The arrays are read out of cipherState once per call so the loop below indexes local
        // variables.
        int[] roundkeys = (int[]) cipherState[5];
        int[] T0 = (int[]) cipherState[1];
        int[] T1 = (int[]) cipherState[2];
        int[] T2 = (int[]) cipherState[3];
        int[] T3 = (int[]) cipherState[4];
        byte[] sBox = (byte[]) cipherState[0];

        // DECRYPT MESSAGE
        char[] blockArr = string.toCharArray();
        try {
            for (int i = 0, length = blockArr.length; i < length; i++) {
                // Every eight characters a new four-word block is made from the previous one,
                // since eight 16-bit chars take up the 128 bits of A0 to A3; one string of 20
                // chars uses three blocks.
                if (i % 8 == 0) {
                    int t0 = A0 ^ roundkeys[0];
                    int t1 = A1 ^ roundkeys[1];
                    int t2 = A2 ^ roundkeys[2];
                    int t3 = A3 ^ roundkeys[3];
                    int j;
                    // two rounds per pass
                    for (j = 4; j < 36; j += 8) {
                        int a0 = T0[t0 & 0xFF] ^ T1[t1 >> 8 & 0xFF] ^ T2[t2 >> 16 & 0xFF] ^ T3[t3 >>> 24] ^ roundkeys[j];
                        int a1 = T0[t1 & 0xFF] ^ T1[t2 >> 8 & 0xFF] ^ T2[t3 >> 16 & 0xFF] ^ T3[t0 >>> 24] ^ roundkeys[j + 1];
                        int a2 = T0[t2 & 0xFF] ^ T1[t3 >> 8 & 0xFF] ^ T2[t0 >> 16 & 0xFF] ^ T3[t1 >>> 24] ^ roundkeys[j + 2];
                        int a3 = T0[t3 & 0xFF] ^ T1[t0 >> 8 & 0xFF] ^ T2[t1 >> 16 & 0xFF] ^ T3[t2 >>> 24] ^ roundkeys[j + 3];
                        t0 = T0[a0 & 0xFF] ^ T1[a1 >> 8 & 0xFF] ^ T2[a2 >> 16 & 0xFF] ^ T3[a3 >>> 24] ^ roundkeys[j + 4];
                        t1 = T0[a1 & 0xFF] ^ T1[a2 >> 8 & 0xFF] ^ T2[a3 >> 16 & 0xFF] ^ T3[a0 >>> 24] ^ roundkeys[j + 5];
                        t2 = T0[a2 & 0xFF] ^ T1[a3 >> 8 & 0xFF] ^ T2[a0 >> 16 & 0xFF] ^ T3[a1 >>> 24] ^ roundkeys[j + 6];
                        t3 = T0[a3 & 0xFF] ^ T1[a0 >> 8 & 0xFF] ^ T2[a1 >> 16 & 0xFF] ^ T3[a2 >>> 24] ^ roundkeys[j + 7];
                    }
                    // A ninth table round uses key words 36 to 39, then the last round below uses
                    // the plain substitution table and words 40 to 43, so all 44 expanded words
                    // are consumed.
                    int a0 = T0[t0 & 0xFF] ^ T1[t1 >> 8 & 0xFF] ^ T2[t2 >> 16 & 0xFF] ^ T3[t3 >>> 24] ^ roundkeys[j];
                    int a1 = T0[t1 & 0xFF] ^ T1[t2 >> 8 & 0xFF] ^ T2[t3 >> 16 & 0xFF] ^ T3[t0 >>> 24] ^ roundkeys[j + 1];
                    int a2 = T0[t2 & 0xFF] ^ T1[t3 >> 8 & 0xFF] ^ T2[t0 >> 16 & 0xFF] ^ T3[t1 >>> 24] ^ roundkeys[j + 2];
                    int a3 = T0[t3 & 0xFF] ^ T1[t0 >> 8 & 0xFF] ^ T2[t1 >> 16 & 0xFF] ^ T3[t2 >>> 24] ^ roundkeys[j + 3];
                    j += 4;
                    A0 = (sBox[a0 & 0xFF] & 0xFF) ^ (sBox[a1 >> 8 & 0xFF] & 0xFF) << 8 ^ (sBox[a2 >> 16 & 0xFF] & 0xFF) << 16 ^ sBox[a3 >>> 24] << 24 ^ roundkeys[j + 0];
                    A1 = (sBox[a1 & 0xFF] & 0xFF) ^ (sBox[a2 >> 8 & 0xFF] & 0xFF) << 8 ^ (sBox[a3 >> 16 & 0xFF] & 0xFF) << 16 ^ sBox[a0 >>> 24] << 24 ^ roundkeys[j + 1];
                    A2 = (sBox[a2 & 0xFF] & 0xFF) ^ (sBox[a3 >> 8 & 0xFF] & 0xFF) << 8 ^ (sBox[a0 >> 16 & 0xFF] & 0xFF) << 16 ^ sBox[a1 >>> 24] << 24 ^ roundkeys[j + 2];
                    A3 = (sBox[a3 & 0xFF] & 0xFF) ^ (sBox[a0 >> 8 & 0xFF] & 0xFF) << 8 ^ (sBox[a1 >> 16 & 0xFF] & 0xFF) << 16 ^ sBox[a2 >>> 24] << 24 ^ roundkeys[j + 3];
                }
                // Even positions take the high 16 bits of a word and odd positions the low 16
                // bits, the cast to char keeping only those bits.
                switch (i % 8) {
                    case 0:
                        blockArr[i] = (char) (blockArr[i] ^ (A0 >> 16));
                        break;
                    case 1:
                        blockArr[i] = (char) (blockArr[i] ^ A0);
                        break;
                    case 2:
                        blockArr[i] = (char) (blockArr[i] ^ (A1 >> 16));
                        break;
                    case 3:
                        blockArr[i] = (char) (blockArr[i] ^ A1);
                        break;
                    case 4:
                        blockArr[i] = (char) (blockArr[i] ^ (A2 >> 16));
                        break;
                    case 5:
                        blockArr[i] = (char) (blockArr[i] ^ A2);
                        break;
                    case 6:
                        blockArr[i] = (char) (blockArr[i] ^ (A3 >> 16));
                        break;
                    case 7:
                        blockArr[i] = (char) (blockArr[i] ^ A3);
                        break;
                }
            }
        } catch (Exception ex) {
            // keep whatever was decoded so far
        }

        // RETURN DECRYPTED MESSAGE
        return new String(blockArr);
    }


}
