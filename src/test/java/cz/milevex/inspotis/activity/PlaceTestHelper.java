package cz.milevex.inspotis.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import cz.milevex.inspotis.TestServer;
import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.InspotisUserPlace;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper of the place screens: users and places made on the API server replacement, waiting
 * for what the app does on other threads, and reading its snackbars and dialogs.
 */
public class PlaceTestHelper {

    // Fresh phone numbers, the server keeping its users for the whole JVM
    private static int sNextNumber = 0;

    /** Signs a new user in (the last one signed in is the app's user). */
    public static InspotisUser signIn(String name) throws IOException {
        // The counter is static, so numbers do not repeat within the class loader. The first call
        // gives "+420731810000", and the number stays five digits while the counter is below
        // 90000.
        return TestServer.signIn(RuntimeEnvironment.getApplication(), name, "+4207318" + (10000 + sNextNumber++));
    }

    /** The creator makes a place (50.0875, 14.4213, radius 120) shared with the user members. */
    public static String createPlace(InspotisUser creator, String name, InspotisUser... userMembers) throws IOException {
        InspotisRemoteDataSource model = InspotisRemoteDataSource.getInstance();
        InspotisUserPlace place = new InspotisUserPlace();
        place.setName(name);
        place.setLatitude(50.0875);
        place.setLongitude(14.4213);
        place.setRadius(120);
        for (InspotisUser member : userMembers) {
            // Only the id, name and phone number are filled in; the other member fields stay null.
            place.getUserMembers().add(new InspotisMember(member.getIdUser(), member.getName(), member.getPhoneNumber(), null, null, null));
        }
        assertTrue(model.createPlace(creator.getToken(), place).execute().isSuccessful());
        List<InspotisUserPlace> places = model.getPlaces(creator.getToken()).execute().body();
        // Takes the last place in the creator's list as the new one, which relies on the server
        // listing places in creation order.
        return places.get(places.size() - 1).getIdPlace();
    }

    /** The place as the user sees it on the server. */
    public static InspotisUserPlace place(InspotisUser user, String idPlace) throws IOException {
        return InspotisRemoteDataSource.getInstance().getPlace(user.getToken(), idPlace).execute().body();
    }

    /** Runs the main looper until the condition holds (requests and loads run on other threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 500 × 10 ms, about 5 s. Each round idles the main looper so callbacks
        // posted by other threads run, and the assert fails if the condition never holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The text of the snackbar shown on the screen, null when there is none. */
    public static String snackbar(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        // findViewById gives null when no snackbar is shown.
        return text == null ? null : text.getText().toString();
    }

    /** The last dialog the app opened (the support AlertDialog). */
    public static AlertDialog dialog() {
        // Null when no dialog has been opened. The cast fails for a dialog that is not the support
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
