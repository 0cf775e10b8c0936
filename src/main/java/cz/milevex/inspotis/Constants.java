package cz.milevex.inspotis;

import java.util.Locale;

public class Constants {

    // Geofencing

    /** All geofences belonging to certain place must contain it's ID at beginning of their requestId, following requestId pattern (outer and inner geofences) is used:
     * {Place ID}-{Place radius}-{Place latitude}-{Place longitude}-outer-geofence and {Place ID}-{Place radius}-{Place latitude}-{Place longitude}-inner-geofence */
    private static final String GEOFENCE_OUTER_KEY = "%1$s-%2$d-%3$f-%4$f-outer-geofence";
    /**
     * Both patterns format the radius as a whole number and both coordinates with %f, so with
     * Locale.ENGLISH an Id looks like "p1-75-50.087500--14.421300-inner-geofence". Using any other
     * locale could put a comma in the numbers and break parsing.
     */
    private static final String GEOFENCE_INNER_KEY = "%1$s-%2$d-%3$f-%4$f-inner-geofence";

    /** Splits geofence request Id on dashes, keeping the minus sign of negative coordinates. */
    private static final String GEOFENCE_KEY_SEPARATOR = "(?<!-)-";

    public static final String GEOFENCE_TYPE_INNER = "inner";
    public static final String GEOFENCE_TYPE_OUTER = "outer";

    /** Returns geofence request Id composed from basic setting (placeId, placeRadius, placeLatitude, placeLongitude and geofence type) */
    public static String getGeofenceRequestId(String type, String idPlace, int placeRadius, double placeLatitude, double placeLongitude) {
        // Any type other than GEOFENCE_TYPE_INNER gets the outer pattern. This includes unknown
        // values, and a null type throws.
        return type.equals(GEOFENCE_TYPE_INNER)
                ? String.format(Locale.ENGLISH, Constants.GEOFENCE_INNER_KEY, idPlace, placeRadius, placeLatitude, placeLongitude)
                : String.format(Locale.ENGLISH, Constants.GEOFENCE_OUTER_KEY, idPlace, placeRadius, placeLatitude, placeLongitude);
    }

    /** Returns place Id parsed from geofence request Id */
    public static String getGeofencePlaceId(String geofenceRequestId) {
        // This splits on every dash, so index 0 is the place Id only when the Id itself has no
        // dash in it.
        return geofenceRequestId.split("-")[0];
    }

    /** Returns place radius (in meters) parsed from geofence request Id */
    public static int getGeofencePlaceRadius(String geofenceRequestId) {
        // A plain dash split is enough here because the radius sits before any coordinate that
        // could carry a minus sign. The place Id still must not contain a dash.
        return Integer.valueOf(geofenceRequestId.split("-")[1]);
    }

    /** Returns place latitude parsed from geofence request Id */
    public static double getGeofencePlaceLatitude(String geofenceRequestId) {
        // This needs the lookbehind separator: a negative latitude follows a separator dash, so a
        // plain split would yield an empty string instead.
        String latitudeString = geofenceRequestId.split(GEOFENCE_KEY_SEPARATOR)[2];
        return Double.valueOf(latitudeString);
    }

    /** Returns place longitude parsed from geofence request Id */
    public static double getGeofencePlaceLongitude(String geofenceRequestId) {
        // The longitude is index 3 only when the place Id contains no dash; otherwise every later
        // index shifts.
        String longitudeString = geofenceRequestId.split(GEOFENCE_KEY_SEPARATOR)[3];
        return Double.valueOf(longitudeString);
    }

    /** Returns geofence type ("inner" or "outer") parsed from geofence request Id */
    public static String getGeofenceType(String geofenceRequestId) {
        // Index 4 holds "inner" or "outer"; the trailing "geofence" lands at index 5 and is
        // ignored.
        return geofenceRequestId.split(GEOFENCE_KEY_SEPARATOR)[4];
    }

    // Geofence request parameters
    public static final int GEOFENCE_LOITERING_DELAY = 60000;        // milliseconds
    /**
     * Zero asks the location service to deliver transitions as soon as it can.
     */
    public static final int GEOFENCE_NOTIFICATION_RESPONSIVENESS = 0;   // milliseconds
    /**
     * The outer radius addend below reuses this value, so changing it also widens or narrows every
     * outer geofence.
     */
    public static final int GEOFENCE_ACCURACY_MIN = 75;                 // meters

    /** Parameter for calculating actual inner geofence radius (BASIC_RADIUS * MULTIPLIER + ADDEND). Must be greater than 0.0 */
    public static final float GEOFENCE_INNER_RADIUS_MULTIPLIER = 1.0f;

    /** Parameter for calculating actual inner geofence radius (BASIC_RADIUS * MULTIPLIER + ADDEND). Preferably higher than 0.0 */
    public static final float GEOFENCE_INNER_RADIUS_ADDEND = 0.0f;

    /** Parameter for calculating actual outer geofence radius (BASIC_RADIUS * MULTIPLIER + ADDEND). Must be greater than 0.0 */
    public static final float GEOFENCE_OUTER_RADIUS_MULTIPLIER = 1.0f;

    /** Parameter for calculating actual outer geofence radius (BASIC_RADIUS * MULTIPLIER + ADDEND). Preferably higher than 0.0 */
    public static final float GEOFENCE_OUTER_RADIUS_ADDEND = GEOFENCE_ACCURACY_MIN;

    // Shared preferences files
    public static final String APP_SHARED_PREFERENCES = "app";
    /**
     * Name of the file that keeps the last transition of each geofence under its request Id.
     */
    public static final String GEOFENCES_SHARED_PREFERENCES_KEY = "geofences";

    /** Key of the stored app version code. */
    public static final String APP_VERSION_CODE_KEY = "app-version-code";

    public static final String USER_SHARED_PREFERENCES = "user";
    public static final String USER_AUTHENTICATION_TOKEN_KEY = "user-authentication-token";
    public static final String USER_ID_KEY = "user-id";
    public static final String USER_FIREBASE_USER_ID_KEY = "user-firebase_user-id";
    public static final String USER_NAME_KEY = "user-name";
    public static final String USER_PHONE_NUMBER_KEY = "user-phone-number";

    public static final String USER_IMAGE_URL_KEY = "user-image-url";
    public static final String USER_FCM_TOKEN_KEY = "user-fcm-token";

    public static final String LOCATION_SHARED_PREFERENCES = "location";

    /** Indicates if app should update location and send coordinates to server */
    public static final String LOCATION_UPDATES_KEY= "location-updates-key";

    /** Indicates if app should check when user enters or leaves places */
    public static final String LOCATION_AUTO_DETECTION_KEY= "location-geofences-key";
    public static final String PLACES_SHARED_PREFERENCES = "places";
    public static final String MEMBERS_SHARED_PREFERENCES = "members";

    /**
     * This is a format pattern; %1$s is filled with an Id to make one key per place.
     */
    public static final String PLACES_SHARED_MEMBERS_NOTIFICATIONS_KEY = "places-%1$s-shared-members-notifications-key";
    /**
     * This is a format pattern; %1$s is filled with an Id to make one key per member.
     */
    public static final String MEMBERS_STATUS_AND_MESSAGES_MANUAL_NOTIFICATIONS_KEY = "members-%1$s-status-and-messages-manual-notifications-key";

    public static final int USER_NAME_LENGTH_MAX = 255;
    public static final int MESSAGE_MAX_LENGTH = 255;
    public static final int PLACE_NAME_LENGTH_MAX = 255;
    public static final int PLACE_LATITUDE_MIN = -90;
    public static final int PLACE_LATITUDE_MAX = 90;
    public static final int PLACE_LONGITUDE_MIN = -180;
    public static final int PLACE_LONGITUDE_MAX = 180;
    /**
     * The default radius of 75 must stay within this 50 to 300 range.
     */
    public static final int PLACE_RADIUS_MIN = 50;
    public static final int PLACE_RADIUS_MAX = 300;
    public static final int PLACE_RADIUS_DEFAULT = 75;
    public static final int USER_IMAGE_MIN_WIDTH = 200;
    public static final int USER_IMAGE_MIN_HEIGHT = 200;
    public static final int USER_IMAGE_MAX_WIDTH = 400;
    public static final int USER_IMAGE_MAX_HEIGHT = 400;
    public static final int PLACE_IMAGE_MIN_WIDTH = 320;
    public static final int PLACE_IMAGE_MIN_HEIGHT = 160;
    public static final int PLACE_IMAGE_MAX_WIDTH = 640;
    public static final int PLACE_IMAGE_MAX_HEIGHT = 320;
    public static final int USER_IMAGE_URL_LENGTH_MAX = 2048;
    public static final int PLACE_IMAGE_URL_LENGTH_MAX = 2048;
}
