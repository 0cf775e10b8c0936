/*
 * Checks that the geofence request ids built by Constants parse back into their place id, radius,
 * coordinates and type, including negative coordinates and an unknown type.
 */
package cz.milevex.inspotis;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConstantsTest {

    @Test
    public void geofenceRequestIdIsParsedBack() {
        String id = Constants.getGeofenceRequestId(Constants.GEOFENCE_TYPE_INNER, "p1", 75, 50.0875, -14.4213);
        // Coordinates are written with six decimals, so the negative longitude leaves a double
        // dash ("50.087500--14.421300") that the getters still split correctly.
        assertEquals("p1-75-50.087500--14.421300-inner-geofence", id);
        assertEquals("p1", Constants.getGeofencePlaceId(id));
        assertEquals(75, Constants.getGeofencePlaceRadius(id));
        assertEquals(50.0875, Constants.getGeofencePlaceLatitude(id), 1e-6);
        assertEquals(-14.4213, Constants.getGeofencePlaceLongitude(id), 1e-6);
        assertEquals(Constants.GEOFENCE_TYPE_INNER, Constants.getGeofenceType(id));
    }

    @Test
    public void anyTypeButInnerGetsTheOuterPattern() {
        // "other" is not the inner type, so the id reads back as outer.
        String id = Constants.getGeofenceRequestId("other", "p2", 100, -33.5, 151.25);
        assertEquals(Constants.GEOFENCE_TYPE_OUTER, Constants.getGeofenceType(id));
        assertEquals(-33.5, Constants.getGeofencePlaceLatitude(id), 1e-6);
    }
}
