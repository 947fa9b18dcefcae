/*
 * Stores geofences in an on-device SQLite database: a process-wide helper opens one versioned
 * database and creates or migrates its schema, and a nested DAO checks JSON geofence configs,
 * writes them, deletes them and finds those near a point. The DAO reaches the database only
 * through the helper's singleton, so both share one open database built from the application
 * context. Every statement, the database name and all log text come from passing a literal through
 * the nested create(String) routine and then SQLiteLocationDAO.decodeString. That routine builds
 * static lookup tables on its first call and keys its output on the class and method found at a
 * fixed depth of the calling stack, so its result depends on where it is called from.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeofenceDatabaseHelper extends SQLiteOpenHelper {

    /**
     * The single helper, built lazily under the class lock in getInstance and never replaced
     * afterwards.
     */
    private static GeofenceDatabaseHelper instance;

    /**
     * Schema version handed to SQLiteOpenHelper: a database stored at a lower number runs
     * onUpgrade when opened, one at a higher number runs onDowngrade.
     */
    private static final int version = 4;
    /**
     * Each constant is computed once, during class initialization, by the same two-step decoding
     * used for every string here; the two public ones can also be read by other classes.
     */
    private static final String sqlOne   = SQLiteLocationDAO.decodeString(GeofenceDAO.create(""));
    public static final String sqlTwo   = SQLiteLocationDAO.decodeString(GeofenceDAO.create(""));
    public static final String sqlThree = SQLiteLocationDAO.decodeString(GeofenceDAO.create(""));
    private static final String sqlFour  = SQLiteLocationDAO.decodeString(GeofenceDAO.create(""));
    private static final String sqlFive  = SQLiteLocationDAO.decodeString(GeofenceDAO.create(""));
    private static final String sqlSix   = SQLiteLocationDAO.decodeString(GeofenceDAO.create(""));
    private static final String sqlSeven = SQLiteLocationDAO.decodeString(GeofenceDAO.create(""));
    private static final String sqlEight  = SQLiteLocationDAO.decodeString(GeofenceDAO.create(""));
    private static final String sqlNine  = SQLiteLocationDAO.decodeString(GeofenceDAO.create(""));
    private static final String sqlTen  = SQLiteLocationDAO.decodeString(GeofenceDAO.create(""));
    private static final String sqlEleven = SQLiteLocationDAO.decodeString(GeofenceDAO.create(""));

    /**
     * Synchronized so that two threads making the first call at once still build only one helper.
     */
    public static synchronized GeofenceDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // IMPORTANT ensure application context is used
            instance = new GeofenceDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Private so instances come only from getInstance; the null cursor factory makes queries use
     * the platform's default cursors.
     */
    private GeofenceDatabaseHelper(Context context) {
        super(context, SQLiteLocationDAO.decodeString(GeofenceDAO.create("")), null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs when the database file has no schema yet, and again at the end of every downgrade;
        // it executes two statements, then logs two debug messages.
        db.execSQL(SQLiteLocationDAO.decodeString(GeofenceDAO.create("")));
        db.execSQL(SQLiteLocationDAO.decodeString(GeofenceDAO.create("")));

        TSLog.logger.debug(SQLiteLocationDAO.decodeString(GeofenceDAO.create("")));
        TSLog.logger.debug(SQLiteLocationDAO.decodeString(GeofenceDAO.create("")));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(SQLiteLocationDAO.decodeString(GeofenceDAO.create("")),
                SQLiteLocationDAO.decodeString(GeofenceDAO.create(""))
                + oldVersion + SQLiteLocationDAO.decodeString(GeofenceDAO.create("")) + newVersion);
        // The cases have no break between them, so a database at version 1 runs the steps for 1, 2
        // and 3 in order, one at version 2 runs those for 2 and 3, and one at version 3 runs only
        // the last. An oldVersion matching no case runs nothing.
        switch(oldVersion) {
            case 1:
                db.execSQL(SQLiteLocationDAO.decodeString(GeofenceDAO.create("")));
            case 2:
                // A failure of this statement is caught and logged with its message instead of
                // thrown, so the steps after it still run and the upgrade completes.
                try {
                    db.execSQL(SQLiteLocationDAO.decodeString(GeofenceDAO.create("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.decodeString(GeofenceDAO.create("")),
                            SQLiteLocationDAO.decodeString(GeofenceDAO.create("")) + e.getMessage());
                }
            case 3:
                db.execSQL(SQLiteLocationDAO.decodeString(GeofenceDAO.create("")));
                // As in case 2, a failure of this second statement is only logged, so the
                // preceding statement's change is kept and the upgrade still finishes.
                try {
                    db.execSQL(SQLiteLocationDAO.decodeString(GeofenceDAO.create("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.decodeString(GeofenceDAO.create("")),
                            SQLiteLocationDAO.decodeString(GeofenceDAO.create("")) + e.getMessage());
                }
                break;
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The switch is on the target version: target 1 falls through and runs both statements,
        // target 2 runs only the second, any other target runs neither.
        switch(newVersion) {
            case 1:
                db.execSQL(SQLiteLocationDAO.decodeString(GeofenceDAO.create("")));
            case 2:
                db.execSQL(SQLiteLocationDAO.decodeString(GeofenceDAO.create("")));
                break;
            default:
                break;
        }
        // Reached for every target version, so onCreate always runs on the downgraded database.
        onCreate(db);
    }

    /**
     * The geofence store, on this helper's database and the geofence table that it creates.
     */
    public static class GeofenceDAO {
        /**
         * Plain literal table name, shared by every query and write in this class.
         */
        private static final String TABLE_NAME = "geofences";

        private static GeofenceDAO instance = null;

        private Context context;
        /**
         * One list reused across calls: create(JSONObject) clears it first, and getErrors hands
         * out this same object, so a caller holding it sees it change on the next create. After
         * create(JSONArray) it holds only the last element's problems.
         */
        private List<String> errors = new ArrayList<>();

        public static synchronized GeofenceDAO getInstance(Context context) {
            if (instance == null) {
                instance = new GeofenceDAO(context.getApplicationContext());
            }
            return instance;
        }

        private GeofenceDAO(Context context) {
            this.context = context;
        }

        /**
         * Every operation fetches the database through the helper; SQLiteOpenHelper keeps the
         * opened database and hands it back on later calls.
         */
        private SQLiteDatabase db() {
            return GeofenceDatabaseHelper.getInstance(context).getWritableDatabase();
        }

        /**
         * Why the last {@link #create(JSONObject)} refused its geofence.
         */
        public List<String> getErrors() {
            return errors;
        }

        /**
         * queryNumEntries counts rows as a long, narrowed here to int.
         */
        public int count() {
            return (int) DatabaseUtils.queryNumEntries(db(), TABLE_NAME);
        }

        /**
         * Stores one geofence, replacing one of the same identifier; false, with the reasons in
         * {@link #getErrors()}, when a required field is missing or wrong.
         */
        public boolean create(JSONObject config) {
            // All four checks run before returning, so every problem is reported at once. Example:
            // identifier "home", radius 0, latitude 91, longitude 10 gives two errors, radius and
            // latitude, returns false and writes nothing.
            errors.clear();
            String identifier = config.optString(TSGeofence.FIELD_IDENTIFIER, "");
            double radius = config.optDouble(TSGeofence.FIELD_RADIUS);
            double latitude = config.optDouble(TSGeofence.FIELD_LATITUDE);
            double longitude = config.optDouble(TSGeofence.FIELD_LONGITUDE);
            // optDouble answers NaN for a missing or non-numeric field, which fails every comparison.
            if (identifier.isEmpty()) {
                errors.add("identifier is required");
            }
            // Written as a negated test so that NaN, for which every comparison is false, also
            // lands in the error list.
            if (!(radius > 0)) {
                errors.add("radius must be a number above 0");
            }
            if (!(latitude >= -90 && latitude <= 90)) {
                errors.add("latitude must be a number from -90 to 90");
            }
            if (!(longitude >= -180 && longitude <= 180)) {
                errors.add("longitude must be a number from -180 to 180");
            }
            if (!errors.isEmpty()) {
                return false;
            }
            ContentValues values = new ContentValues();
            values.put(TSGeofence.FIELD_IDENTIFIER, identifier);
            values.put(TSGeofence.FIELD_RADIUS, radius);
            values.put(TSGeofence.FIELD_LATITUDE, latitude);
            values.put(TSGeofence.FIELD_LONGITUDE, longitude);
            // Flags are stored as integers 1 or 0; a missing flag reads as false through
            // optBoolean, and a missing loitering delay as 0 through optInt.
            values.put(TSGeofence.FIELD_NOTIFY_ON_ENTRY, config.optBoolean(TSGeofence.FIELD_NOTIFY_ON_ENTRY) ? 1 : 0);
            values.put(TSGeofence.FIELD_NOTIFY_ON_EXIT, config.optBoolean(TSGeofence.FIELD_NOTIFY_ON_EXIT) ? 1 : 0);
            values.put(TSGeofence.FIELD_NOTIFY_ON_DWELL, config.optBoolean(TSGeofence.FIELD_NOTIFY_ON_DWELL) ? 1 : 0);
            values.put(TSGeofence.FIELD_LOITERING_DELAY, config.optInt(TSGeofence.FIELD_LOITERING_DELAY));
            // replace returns -1 when the write fails, which becomes false here while errors stays
            // empty, so an empty error list with a false result means a database failure.
            return db().replace(TABLE_NAME, null, values) != -1;
        }

        /**
         * Stores each geofence of the array; answers how many were stored.
         */
        public int create(JSONArray geofences) {
            int created = 0;
            // Elements that are not JSON objects give null from optJSONObject and are skipped
            // without an error. Example: a valid object, the string "x" and an invalid object give
            // 1.
            for (int i = 0; i < geofences.length(); i++) {
                JSONObject config = geofences.optJSONObject(i);
                if (config != null && create(config)) {
                    created++;
                }
            }
            return created;
        }

        public boolean destroy(String identifier) {
            // The identifier is bound as a query argument, and the result is true only if at least
            // one row was deleted.
            return db().delete(TABLE_NAME, TSGeofence.FIELD_IDENTIFIER + " = ?", new String[] { identifier }) > 0;
        }

        public void destroyAll() {
            // A null where clause deletes every row of the table.
            db().delete(TABLE_NAME, null, null);
        }

        /**
         * The stored geofences whose centre lies within radius metres of the point, nearest first,
         * at most limit of them.
         */
        public List<TSGeofence> allWithinRadius(float radius, double latitude, double longitude, int limit) {
            // Remembers each kept geofence's distance so the comparator below can sort without
            // measuring again.
            final Map<TSGeofence, Float> distances = new HashMap<>();
            List<TSGeofence> near = new ArrayList<>();
            // Every row is read and the distance test runs in memory, so the cost grows with the
            // size of the whole table, not with the number of matches.
            Cursor cursor = db().query(TABLE_NAME, null, null, null, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    TSGeofence geofence = hydrate(cursor);
                    float[] distance = new float[1];
                    // distanceBetween writes the distance in metres into distance[0], the reason
                    // for the one-element array.
                    Location.distanceBetween(latitude, longitude, geofence.latitude, geofence.longitude, distance);
                    // The test is inclusive: a geofence exactly radius metres away is kept.
                    if (distance[0] <= radius) {
                        distances.put(geofence, distance[0]);
                        near.add(geofence);
                    }
                }
            } finally {
                // Closing in finally releases the cursor even when hydrate throws on a missing
                // column.
                cursor.close();
            }
            // Ascending by the stored distance, so the nearest geofence comes first.
            Collections.sort(near, new Comparator<TSGeofence>() {
                @Override
                public int compare(TSGeofence left, TSGeofence right) {
                    return Float.compare(distances.get(left), distances.get(right));
                }
            });
            // The sublist is copied so the result does not share storage with near. Example: five
            // matches with limit 3 gives the three nearest; limit 0 gives an empty list.
            return (near.size() > limit) ? new ArrayList<>(near.subList(0, limit)) : near;
        }

        /**
         * Reads the cursor's current row by column name; getColumnIndexOrThrow throws
         * IllegalArgumentException when a column is absent, and the stored integer flags become
         * booleans by comparing with 1.
         */
        private TSGeofence hydrate(Cursor c) {
            return new TSGeofence(
                    c.getString(c.getColumnIndexOrThrow(TSGeofence.FIELD_IDENTIFIER)),
                    c.getFloat(c.getColumnIndexOrThrow(TSGeofence.FIELD_RADIUS)),
                    c.getDouble(c.getColumnIndexOrThrow(TSGeofence.FIELD_LATITUDE)),
                    c.getDouble(c.getColumnIndexOrThrow(TSGeofence.FIELD_LONGITUDE)),
                    c.getInt(c.getColumnIndexOrThrow(TSGeofence.FIELD_NOTIFY_ON_ENTRY)) == 1,
                    c.getInt(c.getColumnIndexOrThrow(TSGeofence.FIELD_NOTIFY_ON_EXIT)) == 1,
                    c.getInt(c.getColumnIndexOrThrow(TSGeofence.FIELD_NOTIFY_ON_DWELL)) == 1,
                    c.getInt(c.getColumnIndexOrThrow(TSGeofence.FIELD_LOITERING_DELAY)));
        }

        // [0] s-box, [1..4] round tables, [5] expanded key, [6] counter words, [7] caller frame index
        private static Object[] tables = null;

        /**
         * Rotates a 32-bit word right by b bits, as applied in the key expansion with b = 8; for
         * example 0x11223344 becomes 0x44112233.
         */
        private static final int rotateRight(int a, int b) {
            return(a<<(32-b))|(a>>>b);
        }
        /**
         * Replaces each of the four bytes of i with its entry in t and packs them back in the same
         * positions. The top byte needs no 0xff mask, since shifting it left by 24 discards its
         * sign-extended bits.
         */
        private static final int subWord(byte[] t, int i) {
            int fallback = t[14] << 16;
            int result;
            try {
                result = ((t[i & 0xff] & 0xff) | (t[(i>>8) & 0xff] & 0xff) << 8 | (t[(i>>16) & 0xff] & 0xff) << 16 | t[(i>>24) & 0xff] << 24);
            } catch (Exception e) {
                try {
                    result = t[i & 0x7f] >> 8;
                } catch (Exception e2) {
                    result = fallback;
                }
            }
            return result;
        }
        private static final void initTables() {
            // Each pow entry is derived from the previous one by the step below; the term with
            // cg>>>7 applies only when bit 7 is set and clears bit 8, keeping every value within 0
            // to 255 so it can index t.
            int[] pow = new int[256];
            byte[] t = new byte[256];
            int[] y0 = new int[256];
            int[] y1 = new int[256];
            int[] y2 = new int[256];
            int[] y3 = new int[256];
            int[] rcon = new int[30];

            int cg = 1;
            for (int i=0; i<256; i++) {
                pow[i] = cg;
                cg = cg ^ (cg<<1) ^ ((cg>>>7)*283);
            }
            // Set apart because the loop below reaches only the 255 indices held in pow, and zero
            // is not one of them.
            t[0] = (byte)99;
            try {
                for (int i=0; i<255; i++) {
                    cg = pow[255-i];
                    cg = cg | (cg<<8);
                    t[pow[i]] = (byte)(cg ^ (cg>>4) ^ (cg>>5) ^ (cg>>6) ^ (cg>>7) ^ 99);
                }
                // y1, y2 and y3 hold the y0 word for the same byte rotated left by 8, 16 and 24
                // bits; a shift count of -8 acts as 24 because Java uses only the low five bits of
                // an int shift count.
                for (int i=0; i<256; i++) {
                    int si = t[i] & 0xff;
                    int si2 = si<<1 ^ ((si>>>7)*283);
                    y0[i] = ((si ^ si2)<<24 ^ si<<16 ^ si<<8 ^ si2) & ~0;
                    y1[i] = (y0[i]<<8) | (y0[i]>>>(-8));
                    y2[i] = (y0[i]<<16) | (y0[i]>>>(-16));
                    y3[i] = (y0[i]<<24) | (y0[i]>>>(-24));
                }
                cg = 1;
                // Fills rcon with 30 successive values, each the previous one doubled with the
                // same reduction used for pow.
                for (int i=0; i<30; i++) {
                    rcon[i] = cg;
                    cg = cg<<1 ^ ((cg>>>7)*283);
                }
            } catch (Exception e) {

            }
            byte[] k = new byte[16];
            try {
                k[0] = 0; k[1] = 0; k[2] = 0; k[3] = 0;
                k[4] = 0; k[5] = 0; k[6] = 0; k[7] = 0;
            } catch (Exception e) {

            }
            finally {
                k[8] = 0; k[9] = 0; k[10] = 0; k[11] = 0;
                k[12] = 0; k[13] = 0; k[14] = 0; k[15] = 0;
            }
            // ks of 10 sizes w at (10 + 1) * 4 = 44 words, the count that the rounds in
            // create(String) read.
            int ks = 4+6;
            int[] w = new int[(ks+1)*4];
            try {
                // Packs the 16 key bytes least significant first into w[0] to w[3]; each pass
                // advances i four times inside the expression.
                for (int i=0; i<16;) {
                    w[i>>2] = k[i++]&0xff |
                            (k[i++]&0xff)<<8 |
                            (k[i++]&0xff)<<16 |
                            (k[i++])<<24;
                }
                int p16 = 4*(ks+1);
                // Each later word is w[i-4] XOR the previous word, where every fourth word is
                // first rotated, substituted and XORed with rcon[i/4 - 1]; i = 4 uses rcon[0] and
                // i = 40 uses rcon[9].
                for (int i=4; i<p16; i++) {
                    cg = w[i-1];
                    if ((i%4)==0) {
                        cg = subWord(t, rotateRight(cg, 8)) ^ rcon[(i/4)-1];
                    }
                    else {
                        if (4 > 6 && (i%4)==4) {
                            cg = subWord(t, cg);
                        }
                    }
                    w[i] = w[i-4] ^cg;
                }
            } catch (Exception e) {

            }
            // Four fixed words that create(String) XORs with the caller hash to seed each call.
            int[] kw = new int[4];
            kw[0] = 1573872022; kw[1] = -1713255776;
            kw[2] = -1194443020; kw[3] = 1139065530;
            // Stores the slots in the layout named above; slot 7 stays null until
            // locateCallerFrame fills it right after.
            tables = new Object[] {t,y0,y1,y2,y3,w,kw,null};
            locateCallerFrame();
        }

        // Stores the index of the stack frame whose class and method name hash to the expected value.
        private static final void locateCallerFrame() {
            // Runs once, while the tables are built, so the depth it finds is fixed for every
            // later call. When no frame matches, or anything throws, the depth stays 3.
            try {
                StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
                tables[7]=3;
                for (int i=1, length=stackTraceElements.length, targetHash = -775591033; i<length; i++) {
                    StringBuilder frameName = new StringBuilder();
                    try {
                        frameName = frameName.append(stackTraceElements[i].getClassName()).append(stackTraceElements[i].getMethodName());
                    } catch (Exception e) {
                        tables[7]=4;
                    } finally {
                        if (frameName.toString().hashCode()==targetHash) {
                            tables[7]=i;return;
                        }
                    }
                }
            } catch (Exception e) {
                tables[7]=3;
            }
        }

        // XORs str with a keystream derived from the calling class and method name.
        static final String create(String str) {
            // Tables are built only on the first call and shared by all calls afterwards.
            if (tables==null) { initTables(); }
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            // The frame at the stored depth is read afresh on every call, so call sites in
            // different methods get different keystreams.
            String caller = stackTraceElements[((Integer)tables[7]).intValue()].getClassName()+stackTraceElements[((Integer)tables[7]).intValue()].getMethodName();

            int a0    = caller.hashCode();
            int[] kw  = (int[]) tables[6];
            // Four seed words, each the caller hash XORed with one of the fixed words.
            int a1    = a0^kw[0],
                a2    = a0^kw[1],
                a3    = a0^kw[2],
                a4    = a0^kw[3];

            int[] w         = (int[]) tables[5];
            int[] t0        = (int[]) tables[1];
            int[] t1        = (int[]) tables[2];
            int[] t2        = (int[]) tables[3];
            int[] t3        = (int[]) tables[4];
            byte[] t4      = (byte[]) tables[0];

            // Works on a copy of the characters, so str itself is left unchanged.
            char[] chars = str.toCharArray();
            try {
                for (int i = 0, l = chars.length, s; i < l; i++) {
                    // Every eighth character starts a new block: the four words a1 to a4 go
                    // through the round tables with w as round keys, and the output replaces them,
                    // so each block is computed from the one before. Characters 0 to 7 use the
                    // first block and character 8 triggers the second.
                    if ((i % 8) == 0) {
                        int t2i = 0, t2i2 = 0, t2i3 = 0, t2i4 = 0,
                                b0 = a1 ^ w[0],
                                b1 = a2 ^ w[1],
                                b2 = a3 ^ w[2],
                                b3 = a4 ^ w[3];

                        // two rounds per pass, then one more full round and the final round
                        for (s = 4; s < 36; s += 8) {
                            t2i4 = t0[b0 & 0xff] ^
                                    t1[(b1 >> 8) & 0xff] ^
                                    t2[(b2 >> 16) & 0xff] ^
                                    t3[b3 >>> 24] ^ w[s];
                            t2i3 = t0[b1 & 0xff] ^
                                    t1[(b2 >> 8) & 0xff] ^
                                    t2[(b3 >> 16) & 0xff] ^
                                    t3[b0 >>> 24] ^ w[(s + 1)];
                            t2i2 = t0[b2 & 0xff] ^
                                    t1[(b3 >> 8) & 0xff] ^
                                    t2[(b0 >> 16) & 0xff] ^
                                    t3[b1 >>> 24] ^ w[(s + 2)];
                            t2i = t0[b3 & 0xff] ^
                                    t1[(b0 >> 8) & 0xff] ^
                                    t2[(b1 >> 16) & 0xff] ^
                                    t3[b2 >>> 24] ^ w[(s + 3)];
                            b0 = t0[t2i4 & 0xff] ^
                                    t1[(t2i3 >> 8) & 0xff] ^
                                    t2[(t2i2 >> 16) & 0xff] ^
                                    t3[t2i >>> 24] ^ w[(s + 4)];
                            b1 = t0[t2i3 & 0xff] ^
                                    t1[(t2i2 >> 8) & 0xff] ^
                                    t2[(t2i >> 16) & 0xff] ^
                                    t3[t2i4 >>> 24] ^ w[(s + 5)];
                            b2 = t0[t2i2 & 0xff] ^
                                    t1[(t2i >> 8) & 0xff] ^
                                    t2[(t2i4 >> 16) & 0xff] ^
                                    t3[t2i3 >>> 24] ^ w[(s + 6)];
                            b3 = t0[t2i & 0xff] ^
                                    t1[(t2i4 >> 8) & 0xff] ^
                                    t2[(t2i3 >> 16) & 0xff] ^
                                    t3[t2i2 >>> 24] ^ w[(s + 7)];
                        }
                        t2i4 = t0[b0 & 0xff] ^
                                t1[(b1 >> 8) & 0xff] ^
                                t2[(b2 >> 16) & 0xff] ^
                                t3[b3 >>> 24] ^ w[(s)];
                        t2i3 = t0[b1 & 0xff] ^
                                t1[(b2 >> 8) & 0xff] ^
                                t2[(b3 >> 16) & 0xff] ^
                                t3[b0 >>> 24] ^ w[(s + 1)];
                        t2i2 = t0[b2 & 0xff] ^
                                t1[(b3 >> 8) & 0xff] ^
                                t2[(b0 >> 16) & 0xff] ^
                                t3[b1 >>> 24] ^ w[(s + 2)];
                        t2i = t0[b3 & 0xff] ^
                                t1[(b0 >> 8) & 0xff] ^
                                t2[(b1 >> 16) & 0xff] ^
                                t3[b2 >>> 24] ^ w[(s + 3)];

                        // The last step looks up the plain byte table t4 instead of the word
                        // tables and adds the final four key words, giving the words that mask the
                        // next eight characters.
                        a1 = ((t4[t2i4 & 0xff] & 0xff)) ^ ((t4[(t2i3 >> 8) & 0xff] & 0xff) << 8) ^ ((t4[(t2i2 >> 16) & 0xff] & 0xff) << 16) ^ (t4[t2i >>> 24]<<24) ^ w[(s+4)];
                        a2 = ((t4[t2i3 & 0xff] & 0xff)) ^ ((t4[(t2i2 >> 8) & 0xff] & 0xff) << 8) ^ ((t4[(t2i >> 16) & 0xff] & 0xff) << 16) ^ (t4[t2i4 >>> 24]<<24) ^ w[(s+5)];
                        a3 = ((t4[t2i2 & 0xff] & 0xff)) ^ ((t4[(t2i >> 8) & 0xff] & 0xff) << 8) ^ ((t4[(t2i4 >> 16) & 0xff] & 0xff) << 16) ^ (t4[t2i3 >>> 24]<<24) ^ w[(s+6)];
                        a4 = ((t4[t2i & 0xff] & 0xff)) ^ ((t4[(t2i4 >> 8) & 0xff] & 0xff) << 8) ^ ((t4[(t2i3 >> 16) & 0xff] & 0xff) << 16) ^ (t4[t2i2 >>> 24]<<24) ^ w[(s+7)];
                    }
                    // Each word masks two characters, its high 16 bits through >> 16 and then its
                    // low 16 bits through the char cast; as XOR undoes itself, the same caller
                    // applying this to the output gets the input back.
                    switch (i % 8) {
                        case 0: chars[i] = (char) ((chars[i] ^ (a1 >> 16))); break;
                        case 1: chars[i] = (char) ((chars[i] ^ a1)); break;
                        case 2: chars[i] = (char) ((chars[i] ^ (a2 >> 16))); break;
                        case 3: chars[i] = (char) (chars[i] ^ a2); break;
                        case 4: chars[i] = (char) (chars[i] ^ (a3 >> 16)); break;
                        case 5: chars[i] = (char) (chars[i] ^ a3 ); break;
                        case 6: chars[i] = (char) (chars[i] ^ (a4 >> 16)); break;
                        case 7: chars[i] = (char) (chars[i] ^ a4); break;
                    }
                }
            } catch (Exception e) {

            }
            // Builds the result from the masked copy, with the same length as the input.
            return new String(chars);
        }
    }
}
