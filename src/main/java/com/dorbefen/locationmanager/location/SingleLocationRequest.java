/*
 * Requests a short burst of high-accuracy fused location updates, delivered through a
 * PendingIntent to LocationService, and keeps the fixes that arrive so the most accurate one can
 * be chosen. The factory methods build an instance and call start, which reads optional attempt,
 * timeout and accuracy overrides from the arguments, registers the updates and schedules a timeout
 * on the main thread. addLocation appends each fix and can end collection early once a fix is
 * accurate enough; isComplete compares the count of fixes to maxAttempts, and finish cancels the
 * timer and the updates and, on timeout, posts an outcome on the EventBus. Every JSON key, bundle
 * key, intent action prefix and log text comes from decryptString, which builds its AES tables
 * once into the shared static cipherState.
 */
package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.event.SecurityExceptionEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleLocationRequest {
    public static final int ACTION_MOTION_CHANGE = 1;
    public static final int ACTION_GET_CURRENT_POSITION = 2;
    public static final int ACTION_PROVIDER_CHANGE = 3;
    public static final int ACTION_GET_CURRENT_STATE = 4;

    public static final Float GOOD_ACCURACY_THRESHOLD = 10.0f;

    private static final Integer DEFAULT_LOCATION_ACQUISITION_ATTEMPTS = 3;
    /**
     * Shared counter for request ids; init pre-increments it, so the first instance gets 1001 and
     * each later one gets the next number.
     */
    private static int nextId = 1000;
    /**
     * Used as the PendingIntent request code and as the suffix of the intent action, so each
     * request registers its own intent.
     */
    public int id                                                = 0;
    /**
     * Number of fixes needed before isComplete turns true; addLocation sets it to 0 after an
     * accurate enough fix, and finish sets it to the count already collected when the timer fires.
     */
    public  int maxAttempts                                       = DEFAULT_LOCATION_ACQUISITION_ATTEMPTS;
    public int action                                            = 0;
    public JSONObject arguments;
    /**
     * Set by the timeout runnable before it calls finish, which reads it to decide what to post.
     */
    public Boolean timedOut                                      = false;
    public TSCallback callback;

    /**
     * Guards finish so that the timer firing after an earlier finish call, or the reverse, does
     * nothing the second time.
     */
    private boolean finished                                             = false;
    private int timeout;
    private Integer desiredAccuracy;
    private Context context;
    private PendingIntent pendingIntent;
    private GoogleApiClient googleApiClient;
    private Handler timerHandler;
    private Runnable timeoutRunnable;

    private ArrayList<Location> locations = new ArrayList<>();

    /**
     * Builds a request with the given callback and starts it at once with no arguments, so the
     * timeout comes from Settings and three fixes are asked for.
     */
    public static SingleLocationRequest getMotionChangePosition(Context context, GoogleApiClient googleApiClient, @Nullable TSCallback callback) {
        SingleLocationRequest request = new SingleLocationRequest(context, googleApiClient, callback);
        request.start(ACTION_MOTION_CHANGE, null);
        return request;
    }
    public static SingleLocationRequest getCurrentPosition(Context context, GoogleApiClient googleApiClient, JSONObject args, @Nullable TSCallback callback) {
        SingleLocationRequest request = new SingleLocationRequest(context, googleApiClient, callback);
        request.start(ACTION_GET_CURRENT_POSITION, args);
        return request;
    }

    /**
     * Same as the first factory but with a caller-chosen action code and no arguments.
     */
    public static SingleLocationRequest getCurrentPosition(Context context, GoogleApiClient googleApiClient, int action, @Nullable TSCallback callback) {
        SingleLocationRequest request = new SingleLocationRequest(context, googleApiClient, callback);
        request.start(action, null);
        return request;
    }

    /**
     * Leaves callback null; start must still be called before any updates are requested.
     */
    public SingleLocationRequest(Context context, GoogleApiClient googleApiClient) {
        init();
        timerHandler = new Handler(Looper.getMainLooper());
        this.googleApiClient = googleApiClient;
        this.context = context;
        this.maxAttempts = DEFAULT_LOCATION_ACQUISITION_ATTEMPTS;
    }
    public SingleLocationRequest(Context context, GoogleApiClient googleApiClient, @Nullable TSCallback callback) {
        init();
        timerHandler = new Handler(Looper.getMainLooper());
        this.googleApiClient = googleApiClient;
        this.context = context;
        this.callback = callback;
        this.maxAttempts = DEFAULT_LOCATION_ACQUISITION_ATTEMPTS;
    }

    // Wraps an already acquired location in a completed request.
    public SingleLocationRequest(Location location) {
        // No handler, client or context is set and start is never called, so finish has no timer
        // or registration to cancel; maxAttempts of 0 makes isComplete true with any number of
        // fixes.
        init();
        this.maxAttempts = 0;
        this.action = ACTION_GET_CURRENT_POSITION;
        Bundle bundle = location.getExtras();
        if (bundle != null) {
            // The id is written into the location's extras only when it already has a bundle; a
            // location without extras is left untagged here.
            bundle.putInt(SingleLocationResult.decrypt(decryptString("")), this.id);
        }
        this.addLocation(location);
    }
    private void init() {
        id = ++nextId;
    }

    public void start(int action, @Nullable JSONObject args) {
        arguments = args;
        this.action = action;

        // Timeout is in seconds; it is multiplied by 1000 below for both the expiration and the
        // timer.
        timeout = Settings.getLocationTimeout();

        // The three overrides are read in order; if one key holds a value getInt cannot read, the
        // JSONException ends the block, so overrides already applied stay and later ones are
        // skipped.
        if (args != null) {
            try {
                if (args.has(SingleLocationResult.decrypt(decryptString("")))) {
                    maxAttempts = args.getInt(SingleLocationResult.decrypt(decryptString("")));
                }
                if (args.has(SingleLocationResult.decrypt(decryptString("")))) {
                    timeout = args.getInt(SingleLocationResult.decrypt(decryptString("")));
                }
                if (args.has(SingleLocationResult.decrypt(decryptString("")))) {
                    desiredAccuracy = args.getInt(SingleLocationResult.decrypt(decryptString("")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The number of updates is capped at maxAttempts and the registration expires after the
        // timeout, with zero interval and displacement so fixes come as fast as the provider
        // produces them; for example a 30 second timeout gives 30000 ms.
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setNumUpdates(maxAttempts)
                .setExpirationDuration(timeout * 1000)
                .setInterval(0)
                .setFastestInterval(0)
                .setSmallestDisplacement(0);

        // Both the action suffix and the request code use id, and FLAG_CANCEL_CURRENT replaces any
        // existing matching PendingIntent, so two live requests never share one.
        Intent locationService = new Intent(context, LocationService.class);
        locationService.setAction(SingleLocationResult.decrypt(decryptString("")) + Integer.toString(id));
        pendingIntent = PendingIntent.getService(context, id, locationService, PendingIntent.FLAG_CANCEL_CURRENT);

        try {
            // A SecurityException is logged and reported as an event carrying the action, but
            // execution goes on and the timer is still scheduled, so finish will run on timeout.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, pendingIntent);
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error(SingleLocationResult.decrypt(decryptString("")) + e.getMessage()));
            EventBus.getDefault().post(new SecurityExceptionEvent(e, this.action));
        }
        timeoutRunnable = createTimeoutHandler();
        // The handler runs on the main looper, so the timeout fires on the main thread however
        // start was called.
        timerHandler.postDelayed(timeoutRunnable, timeout * 1000);
    }

    /**
     * The runnable marks the request as timed out before finish runs, which makes finish post a
     * result or the request itself.
     */
    private Runnable createTimeoutHandler() {
        return new Runnable() {
            @Override
            public void run() {
                timedOut = true;
                finish();
            }
        };
    }

    /**
     * Fixes are kept in arrival order; this method never calls finish, so the caller must check
     * isComplete and finish the request.
     */
    public void addLocation(Location location) {
        locations.add(location);
        // An explicit desiredAccuracy takes priority over the stationary radius from Settings; for
        // example with desiredAccuracy 20 a fix with accuracy 15 sets maxAttempts to 0, making
        // isComplete true at once.
        if (desiredAccuracy != null) {
            if (location.getAccuracy() <= desiredAccuracy) {
                maxAttempts = 0;
            }
        } else if (location.getAccuracy() <= Settings.getStationaryRadius()) {
            maxAttempts = 0;
        }
        Bundle bundle = location.getExtras();
        if (bundle == null) {
            // setExtras stores a copy, so read the stored bundle back
            location.setExtras(new Bundle());
            bundle = location.getExtras();
        }
        // The request's arguments are copied into every fix as a JSON string.
        if (arguments != null) {
            bundle.putString(SingleLocationResult.decrypt(decryptString("")), arguments.toString());
        }
        // The boolean flag is written only while more fixes are still expected, so the fix that
        // completes the request does not carry it.
        if (!isComplete()) {
            bundle.putBoolean(SingleLocationResult.decrypt(decryptString("")), true);
        }
    }

    /**
     * Picks the fix with the smallest accuracy value; on a tie the earlier fix is kept, and with
     * no fixes the result is null and no extras are touched.
     */
    public Location getBestLocation() {
        Location bestLocation = null;
        for (Location l: locations) {
            if (bestLocation == null) {
                bestLocation = l;
            }
            if (l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        if (bestLocation != null) {
            // The chosen location's extras are changed in place: one key is removed and, if the
            // arguments hold a matching boolean, it is copied in.
            Bundle bundle = bestLocation.getExtras();
            if (bundle == null) {
                bundle = new Bundle();
                bestLocation.setExtras(bundle);
            }
            bundle.remove(SingleLocationResult.decrypt(decryptString("")));
            if (this.arguments != null) {
                try {
                    if (this.arguments.has(SingleLocationResult.decrypt(decryptString("")))) {
                        bundle.putBoolean(SingleLocationResult.decrypt(decryptString("")), this.arguments.getBoolean(SingleLocationResult.decrypt(decryptString(""))));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return bestLocation;
    }

    public void finish() {
        // Only the first call does any work.
        if (finished) { return; }
        finished = true;

        // Only a timeout posts from here; a finish called without a timeout posts nothing.
        if (timedOut) {
            TSLog.logger.warn(TSLog.warn(SingleLocationResult.decrypt(decryptString("")) + id));
            // With partial data, maxAttempts is cut to the count received so isComplete holds, and
            // the best fix is posted as a result; for example two fixes of three requested set
            // maxAttempts to 2. With no fixes the request itself is posted with timedOut still
            // true.
            if (!locations.isEmpty()) {
                TSLog.logger.info(TSLog.notice(SingleLocationResult.decrypt(decryptString(""))));
                maxAttempts = locations.size();
                timedOut = false;
                SingleLocationResult result = new SingleLocationResult(id, getBestLocation());
                EventBus.getDefault().post(result);
            } else {
                EventBus.getDefault().post(this);
            }
        }
        // Stops a timer that has not fired yet; the finished flag would also stop a later run from
        // doing any work.
        if (timeoutRunnable != null) {
            timerHandler.removeCallbacks(timeoutRunnable);
        }
        // Updates are removed only when the client is present and connected; otherwise this step
        // is skipped.
        if (pendingIntent != null) {
            if (googleApiClient != null && googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, pendingIntent);
            }
        }
    }

    /**
     * With maxAttempts of 0 this holds for any list size, including an empty one.
     */
    public boolean isComplete() {
        return (locations.size() >= maxAttempts);
    }

    // String decryption tables and state
    static private Object[] cipherState;

    /**
     * Rotates a 32-bit word right, e.g. rotateRight(0x12345678, 8) gives 0x78123456.
     */
    private static final int rotateRight(int x, int shift) {
        int tmp = (x << (32 - shift) | x >>> shift);
        return tmp;
    }

    /**
     * Passes each byte of the word through the S-box; the top byte is not masked because shifting
     * it left by 24 discards its sign-extended bits.
     */
    private static final int substituteWord(byte[] subBytes, int word) {
        int tmp = subBytes[word >> 24 & 0xff]  << 24 |
                ((subBytes[word >> 16 & 0xff] & 0xff) << 16 |
                        (subBytes[word >> 8 & 0xff] & 0xff) << 8 |
                        (subBytes[word & 0xff] & 0xff));
        return tmp;
    }

    private static final void initializeCipherTables() {
        int i=0;

        int[] aLogTable = new int[0x100];
        byte[] subBytes = new byte[0x100];
        int[] t0 = new int[0x100];
        int[] t1 = new int[0x100];
        int[] t2 = new int[0x100];
        int[] t3 = new int[0x100];
        int[] rcon = new int[30];

        // Fills the table with successive powers of 3 in the AES field, reduced by the polynomial
        // 283 (0x11B): 1, 3, 5, 15 and so on.
        int d = 1;
        for (i=0; i<256; ++i) {
            aLogTable[i] = d;

            d ^= (d << 1) ^ (283 * (d >>> 7));
        }

        // Zero has no inverse in the field, so its S-box entry is set directly.
        subBytes[0] = 0x63;
        // The inverse of the i-th power is the (255 - i)-th power; doubling the value into 16 bits
        // makes each right shift act as an 8-bit rotation once masked with 0xFF, which gives the
        // AES affine transform.
        for(i=0; i<0xFF; i++) {
            int s = 0;
            s = aLogTable[(255 - i)];

            int b = s | s << 8;
            b = b ^ b >> 4 ^ b >> 5 ^ b >> 6 ^ b >> 7 ^ 0x63;
            subBytes[aLogTable[i]] = (byte) (b & 0xFF);
        }

        // Each entry combines the S-box with the column mix: b is the S-box value doubled in the
        // field, and the word holds 3s, s, s and 2s from high byte to low; t1 to t3 are the same
        // word rotated by 8, 16 and 24 bits.
        for (i=0; i<0x100; i++) {
            int s = subBytes[i];
            s = s & 0xFF;

            int b = s << 1;
            b = ((s >>> 7) * 0x11B) ^ b;

            int word = (s ^ b) << 24 ^ s << 16 ^ s << 8 ^ b;

            t0[i] = word;
            t1[i] = word << 8 | word >>> 24;
            t2[i] = word << 16 | word >>> 16;
            t3[i] = word << 24 | word >>> 8;
        }

        // Round constants are successive doublings: 1, 2, 4 up to 0x80, then 0x1B; only the first
        // ten are read for a four-word key.
        int xtime = 1;
        for (i=0; i<0x1e; i++) {
            rcon[i] = xtime;
            xtime = (xtime << 1) ^ 283 * (xtime >>> 7);
        }

        byte[] key = null;

        key = new byte[16];
        try {
            key[0] = 0;
            key[1] = 0;
            key[2] = 0;
            key[3] = 0;
            key[4] = 0;
            key[5] = 0;
            key[6] = 0;
            key[7] = 0;
        } finally {
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        // A four-word key takes ten rounds, so kw holds 4 * 11 = 44 words.
        int Nr = 0;           // in rounds
        int Nk = 4;           // in words
        Nr = Nk + 6;

        int[] kw = new int[4 * (Nr + 1)];

        // Key bytes are packed little-endian, so key[0] is the low byte of kw[0].
        for (i=0; i<Nk; i++) {
            kw[i] = (key[i * 4] & 0xff)
                    | (key[i * 4 + 1] & 0xff) << 8
                    | (key[i * 4 + 2] & 0xff) << 16
                    | (key[i * 4 + 3] & 0xff) << 24;
        }
        for (i=Nk; i<(4 * (Nr + 1)); i++) {
            int tmp = kw[i - 1];

            // At each multiple of Nk the previous word is rotated, run through the S-box and mixed
            // with a round constant; in this little-endian layout a right rotation by 8 is the AES
            // word rotation.
            if (i % Nk == 0) {
                tmp = rcon[(i / Nk) - 1] ^ substituteWord(subBytes, rotateRight(tmp, 8));
            }
            else if (Nk > 6 && i % Nk == 4) {
                tmp = substituteWord(subBytes, tmp);
            }

            kw[i] = tmp ^ kw[i - Nk];
        }

        // These four fixed words are XORed with the caller's name hash in decryptString to form
        // the starting state.
        int[] ipad = new int[]{ -1429845515, -1411497656, -362129345, 94164505 };
        // Layout read by decryptString: index 0 is the S-box, 1 to 4 the round tables, 5 the round
        // keys, 6 the starting words and 7 the stack depth.
        cipherState = new Object[] { subBytes, t0, t1, t2, t3, kw, ipad, null };

        // Must run after cipherState is assigned, because it writes slot 7.
        findCallerIndex();
    }

    // Stores the stack depth of the frame whose class and method name hash to the expected value.
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            int expectedHash = 1738196509;
            // Depth 3 is the fallback when no frame matches; a frame whose names cannot be read
            // sets 4, but the finally block still tests that frame.
            cipherState[7] = 3;
            for (int i=1; i < stack.length; i++) {
                StringBuilder frame = new StringBuilder();
                try {
                    frame = frame.append(stack[i].getClassName()).append(stack[i].getMethodName());
                } catch (Exception e) {
                    cipherState[7] = 4;
                } finally {
                    if (frame.toString().hashCode() == expectedHash) {
                        cipherState[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            cipherState[7] = 3;
        }
    }

    // Decodes a string with a keystream seeded by the class and method name of a stack frame.
    static final String decryptString(String jwe) {
        // The tables are built on the first call only and then reused by every later call.
        if (cipherState == null) {
            initializeCipherTables();
        }

        // The frame at the stored depth supplies the seed, so the output depends on which method
        // calls decryptString and from what depth.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        int uid = (stackTraceElements[(int)cipherState[7]].getClassName()
                + stackTraceElements[(int)cipherState[7]].getMethodName()).hashCode();

        int s0 = uid ^ ((int[])cipherState[6])[0],
                s1 = uid ^ ((int[])cipherState[6])[1],
                s2 = uid ^ ((int[])cipherState[6])[2],
                s3 = uid ^ ((int[])cipherState[6])[3];

        int[] kw = (int[])cipherState[5];

        int[] t0 = (int[])cipherState[1],
                t1 = (int[])cipherState[2],
                t2 = (int[])cipherState[3],
                t3 = (int[])cipherState[4];

        byte[] subBytes = (byte[])cipherState[0];

        char[] jweBuff = jwe.toCharArray();

        // Every eight characters consume one 128-bit block: the running state is encrypted and
        // replaced by its output, and each 32-bit word of it then masks two characters.
        for (int i = 0; i < jweBuff.length; i++) {
            if (i % 8 == 0) {
                // encrypt the running state to get the next eight keystream chars
                int t00 = s0 ^ kw[0],
                        t10 = s1 ^ kw[1],
                        t20 = s2 ^ kw[2],
                        t30 = s3 ^ kw[3];
                int kwOffset;
                // Four passes of two rounds each use round keys 4 to 35; one more full round
                // follows with keys 36 to 39, and the last round with keys 40 to 43, ten rounds in
                // all.
                for (kwOffset = 4; kwOffset < 36; kwOffset += 8) {
                    int r0 = t0[t00 & 0xff] ^ t1[(t10 >> 8) & 0xff] ^ t2[(t20 >> 16) & 0xff] ^ t3[t30 >>> 24] ^ kw[kwOffset];
                    int r1 = t0[t10 & 0xff] ^ t1[(t20 >> 8) & 0xff] ^ t2[(t30 >> 16) & 0xff] ^ t3[t00 >>> 24] ^ kw[kwOffset + 1];
                    int r2 = t0[t20 & 0xff] ^ t1[(t30 >> 8) & 0xff] ^ t2[(t00 >> 16) & 0xff] ^ t3[t10 >>> 24] ^ kw[kwOffset + 2];
                    int r3 = t0[t30 & 0xff] ^ t1[(t00 >> 8) & 0xff] ^ t2[(t10 >> 16) & 0xff] ^ t3[t20 >>> 24] ^ kw[kwOffset + 3];
                    t00 = t0[r0 & 0xff] ^ t1[(r1 >> 8) & 0xff] ^ t2[(r2 >> 16) & 0xff] ^ t3[r3 >>> 24] ^ kw[kwOffset + 4];
                    t10 = t0[r1 & 0xff] ^ t1[(r2 >> 8) & 0xff] ^ t2[(r3 >> 16) & 0xff] ^ t3[r0 >>> 24] ^ kw[kwOffset + 5];
                    t20 = t0[r2 & 0xff] ^ t1[(r3 >> 8) & 0xff] ^ t2[(r0 >> 16) & 0xff] ^ t3[r1 >>> 24] ^ kw[kwOffset + 6];
                    t30 = t0[r3 & 0xff] ^ t1[(r0 >> 8) & 0xff] ^ t2[(r1 >> 16) & 0xff] ^ t3[r2 >>> 24] ^ kw[kwOffset + 7];
                }
                int r0 = t0[t00 & 0xff] ^ t1[(t10 >> 8) & 0xff] ^ t2[(t20 >> 16) & 0xff] ^ t3[t30 >>> 24] ^ kw[kwOffset];
                int r1 = t0[t10 & 0xff] ^ t1[(t20 >> 8) & 0xff] ^ t2[(t30 >> 16) & 0xff] ^ t3[t00 >>> 24] ^ kw[kwOffset + 1];
                int r2 = t0[t20 & 0xff] ^ t1[(t30 >> 8) & 0xff] ^ t2[(t00 >> 16) & 0xff] ^ t3[t10 >>> 24] ^ kw[kwOffset + 2];
                int r3 = t0[t30 & 0xff] ^ t1[(t00 >> 8) & 0xff] ^ t2[(t10 >> 16) & 0xff] ^ t3[t20 >>> 24] ^ kw[kwOffset + 3];

                kwOffset += 4;

                // The last round has no column mix, so it uses the plain S-box; the top byte is
                // shifted left by 24 without masking, as in substituteWord.
                s0 = (subBytes[(r0 & 0xff)] & 0xff) ^ (subBytes[(r1 >> 8) & 0xff] & 0xff) << 8 ^ (subBytes[(r2 >> 16) & 0xff] & 0xff) << 16 ^ subBytes[(r3 >>> 24)] << 24 ^ kw[kwOffset + 0];
                s1 = (subBytes[(r1 & 0xff)] & 0xff) ^ (subBytes[(r2 >> 8) & 0xff] & 0xff) << 8 ^ (subBytes[(r3 >> 16) & 0xff] & 0xff) << 16 ^ subBytes[(r0 >>> 24)] << 24 ^ kw[kwOffset + 1];
                s2 = (subBytes[(r2 & 0xff)] & 0xff) ^ (subBytes[(r3 >> 8) & 0xff] & 0xff) << 8 ^ (subBytes[(r0 >> 16) & 0xff] & 0xff) << 16 ^ subBytes[(r1 >>> 24)] << 24 ^ kw[kwOffset + 2];
                s3 = (subBytes[(r3 & 0xff)] & 0xff) ^ (subBytes[(r0 >> 8) & 0xff] & 0xff) << 8 ^ (subBytes[(r1 >> 16) & 0xff] & 0xff) << 16 ^ subBytes[(r2 >>> 24)] << 24 ^ kw[kwOffset + 3];
            }

            // The high 16 bits of a state word mask the even position and the low 16 bits the odd
            // one, e.g. index 5 uses the low half of s2; applying the same call from the same
            // caller a second time restores the input.
            switch (i % 8) {
                case 0:
                    jweBuff[i] ^= (char)(s0 >> 16);
                    break;
                case 1:
                    jweBuff[i] ^= (char)s0;
                    break;
                case 2:
                    jweBuff[i] ^= (char)(s1 >> 16);
                    break;
                case 3:
                    jweBuff[i] ^= (char)s1;
                    break;
                case 4:
                    jweBuff[i] ^= (char)(s2 >> 16);
                    break;
                case 5:
                    jweBuff[i] ^= (char)s2;
                    break;
                case 6:
                    jweBuff[i] ^= (char)(s3 >> 16);
                    break;
                case 7:
                    jweBuff[i] ^= (char)s3;
                    break;
            }
        }

        return new String(jweBuff);
    }

}
