package com.dorbefen.locationmanager.data.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dorbefen.locationmanager.data.sqlite.GeofenceDatabaseHelper.GeofenceDAO;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeofenceDAOTest {
    @Test
    public void aBadGeofenceIsRefusedWithItsErrors() throws Exception {
        GeofenceDAO dao = GeofenceDAO.getInstance(RuntimeEnvironment.getApplication());

        // Every field fails here, and create collects all the errors in this order rather than
        // stopping at the first. A longitude given as a string counts as not a number.
        assertFalse(dao.create(new JSONObject("{\"radius\":0,\"latitude\":91,\"longitude\":\"east\"}")));
        assertEquals(Arrays.asList(
                "identifier is required",
                "radius must be a number above 0",
                "latitude must be a number from -90 to 90",
                "longitude must be a number from -180 to 180"), dao.getErrors());
    }
}
