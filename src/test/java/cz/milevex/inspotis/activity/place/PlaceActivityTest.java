/*
 * Runs the place screen under Robolectric against the test API server, in native graphics mode,
 * where bitmaps are real and can be compressed. setUp has Alice create "Home" with Bob as a user
 * member, and Bob add Alice back, so both member lists show Bob. Most tests open the screen
 * through start(), which waits until the place name is filled. They then drive clicks, dialogs and
 * activity results, and check the views as well as the server state read back through the data
 * source or the place helper. Waits go through the helper's await with a condition, because
 * answers arrive asynchronously.
 */
package cz.milevex.inspotis.activity.place;

import static cz.milevex.inspotis.activity.PlaceTestHelper.await;
import static cz.milevex.inspotis.activity.PlaceTestHelper.createPlace;
import static cz.milevex.inspotis.activity.PlaceTestHelper.dialog;
import static cz.milevex.inspotis.activity.PlaceTestHelper.place;
import static cz.milevex.inspotis.activity.PlaceTestHelper.signIn;
import static cz.milevex.inspotis.activity.PlaceTestHelper.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import cz.milevex.inspotis.R;
import cz.milevex.inspotis.TestServer;
import cz.milevex.inspotis.activity.AddMemberDialog;
import cz.milevex.inspotis.activity.MembersAdapter;
import cz.milevex.inspotis.activity.personpicker.PersonPickerActivity;
import cz.milevex.inspotis.model.InspotisPerson;
import cz.milevex.inspotis.model.InspotisStatus;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The place screen against the API server replacement: Alice created the place and shares it
 * with Bob, who shares it back with her.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaceActivityTest {

    private Context mContext;
    private InspotisUser mAlice;
    private InspotisUser mBob;
    /**
     * The place Alice created in setUp; every test except the Office one works on it.
     */
    private String mIdPlace;

    @Before
    public void setUp() throws Exception {
        // Started first so the sign-ins below have a server to reach.
        TestServer.start();
        mContext = RuntimeEnvironment.getApplication();
        mBob = signIn("Bob");
        mAlice = signIn("Alice");
        // Bob becomes a user member of Alice's place.
        mIdPlace = createPlace(mAlice, "Home", mBob);
        // Bob adds Alice to the place, which the screen shows as Bob in the shared members list.
        InspotisRemoteDataSource.getInstance().createPlaceUserMember(mBob.getToken(), mIdPlace, mAlice).execute();
    }

    @After
    public void tearDown() {
        InspotisUser.removeInstance(mContext);
    }

    @Test
    public void showsPlaceWithMembersAndOwnStatus() throws Exception {
        // Sets Alice's status for the place to in on the server before the screen opens, so the
        // screen must show her as in.
        InspotisRemoteDataSource.getInstance().setPlaceStatus(mAlice.getToken(), mIdPlace,
                new InspotisStatus(null, InspotisStatus.TypeEnum.IN_MANUAL)).execute();
        final PlaceActivity activity = start();

        assertEquals("Home", text(activity, R.id.place_name));
        assertEquals("120", text(activity, R.id.place_radius));
        // The location line is filled later, so it is awaited; with the default geocoder it shows
        // the coordinates, latitude first, joined by a comma.
        await(() -> "50.0875, 14.4213".equals(text(activity, R.id.place_latitude_longitude)));
        assertEquals("Bob", memberName(activity, R.id.place_user_members_layout));
        assertEquals("Bob", memberName(activity, R.id.place_shared_members_layout));
        // A non-empty user list hides its placeholder, and the notify button and the FAB are
        // enabled.
        assertEquals(View.GONE, activity.findViewById(R.id.place_user_members_placeholder).getVisibility());
        assertTrue(activity.findViewById(R.id.place_user_members_notify_button).isEnabled());
        assertTrue(activity.findViewById(R.id.fab).isEnabled());
        assertTrue(activity.mStatusIn);
    }

    @Test
    @Config(shadows = TwoLineGeocoder.class)
    public void showsAddressLinesSeparatedByComma() throws Exception {
        final PlaceActivity activity = start();
        // The shadow geocoder's two lines are joined with ", " and shown in place of the
        // coordinates.
        await(() -> "Main Street 1, Prague".equals(text(activity, R.id.place_latitude_longitude)));
    }

    /** A geocoder that finds a two-line address for any location. */
    @Implements(Geocoder.class)
    public static class TwoLineGeocoder {
        /**
         * Replaces Geocoder.getFromLocation only in the test whose Config names this shadow; the
         * arguments are ignored.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "Main Street 1");
            address.setAddressLine(1, "Prague");
            return Collections.singletonList(address);
        }
    }

    @Test
    public void fabSwitchesOwnStatusInAndOut() throws Exception {
        final PlaceActivity activity = start();
        // Alice's status was never set in this test, so the screen starts with her out.
        assertFalse(activity.mStatusIn);

        activity.findViewById(R.id.fab).performClick();
        await(() -> activity.mStatusIn);
        // Each switch is checked both on the screen and on the server.
        assertEquals(InspotisStatus.TypeEnum.IN_MANUAL, status(mAlice));
        assertEquals(mContext.getString(R.string.dialog_status_is_set_to_in), snackbar(activity));

        activity.findViewById(R.id.fab).performClick();
        await(() -> !activity.mStatusIn);
        assertEquals(InspotisStatus.TypeEnum.OUT_MANUAL, status(mAlice));
    }

    @Test
    public void messageToUserMembers_emptyAndOver255Refused_255Sent() throws Exception {
        final PlaceActivity activity = start();
        activity.findViewById(R.id.place_user_members_notify_button).performClick();
        AlertDialog dialog = dialog();
        // The EditText is the first child of the first child of the dialog's custom view
        // container.
        EditText message = (EditText) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).getChildAt(0);
        // The prefilled text names the place and Alice's out status.
        assertEquals("I am out at Home", message.getText().toString());

        message.setText("");
        // An empty message is refused with an error on the field.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(mContext.getString(R.string.cannot_be_empty), message.getError().toString());
        // new String(new char[256]) is 256 NUL characters, each turned into 'a', giving a message
        // one character over the limit.
        message.setText(new String(new char[256]).replace('\0', 'a'));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(mContext.getString(R.string.not_valid_message), message.getError().toString());
        // Refused messages keep the dialog open.
        assertTrue(dialog.isShowing());

        // Exactly 255 characters is accepted: the dialog closes and the sent snackbar appears.
        message.setText(new String(new char[255]).replace('\0', 'a'));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        await(() -> mContext.getString(R.string.dialog_message_manual_sent).equals(snackbar(activity)));
    }

    @Test
    public void sharedMembersNotificationsSwitchIsKeptPerPlace() throws Exception {
        PlaceActivity activity = start();
        Button button = activity.findViewById(R.id.place_shared_members_notifications_button);
        // The switch is stored in the "places" preferences under a key built from the place id;
        // place id p1 would give "places-p1-shared-members-notifications-key".
        SharedPreferences preferences = mContext.getSharedPreferences("places", Context.MODE_PRIVATE);
        String key = "places-" + mIdPlace + "-shared-members-notifications-key";
        assertEquals(mContext.getString(R.string.off), button.getText().toString());

        button.performClick();
        assertEquals(mContext.getString(R.string.on), button.getText().toString());
        assertTrue(preferences.getBoolean(key, false));
        // A second screen on the same place reads the stored value and shows On.
        assertEquals(mContext.getString(R.string.on), ((Button) start().findViewById(R.id.place_shared_members_notifications_button)).getText().toString());

        button.performClick();
        assertEquals(mContext.getString(R.string.off), button.getText().toString());
        assertFalse(preferences.getBoolean(key, true));
    }

    @Test
    public void addsUserMemberPickedInPersonPicker() throws Exception {
        InspotisUser carol = signIn("Carol");
        // Sets Alice as the current user, so the screen runs as her after Carol's sign-in.
        InspotisUser.setInstance(mContext, mAlice);
        final PlaceActivity activity = start();
        activity.findViewById(R.id.place_add_user_member_button).performClick();
        // The add button stays disabled while the picker is open.
        assertFalse(activity.findViewById(R.id.place_add_user_member_button).isEnabled());
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PersonPickerActivity.class.getName(), picker.getComponent().getClassName());
        // The picker is told to leave out the place's current user members, here only Bob.
        assertEquals(Collections.singletonList(mBob.getIdUser()), picker.getStringArrayListExtra("cz.milevex.inspotis.extra.EXCLUDED_USERS_IDS"));

        InspotisPerson person = new InspotisPerson(carol.getIdUser(), "Carol", carol.getPhoneNumber(), null, null);
        // Feeds back the picker's result: the picked person as JSON under the picked-person extra.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("cz.milevex.inspotis.extra.PERSON_PICKED", new Gson().toJson(person)));
        final RecyclerView list = activity.findViewById(R.id.place_user_members_layout);
        // The list grows to two once the server accepts Carol; then the button is enabled again
        // and the server lists Carol second.
        await(() -> list.getAdapter().getItemCount() == 2);
        assertTrue(activity.findViewById(R.id.place_add_user_member_button).isEnabled());
        assertEquals("Carol", place(mAlice, mIdPlace).getUserMembers().get(1).getName());
    }

    @Test
    public void removesUserMemberAndSharedMember() throws Exception {
        final PlaceActivity activity = start();
        // Removes Bob from the user members after confirming; the shared list is separate, so his
        // share to Alice stays.
        memberRow(activity, R.id.place_user_members_layout).findViewById(R.id.member_action).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> activity.findViewById(R.id.place_user_members_placeholder).getVisibility() == View.VISIBLE);
        assertTrue(place(mAlice, mIdPlace).getUserMembers().isEmpty());
        assertEquals(1, place(mAlice, mIdPlace).getSharedMembers().size());

        // Then removes Bob's share, which empties the shared list as well.
        memberRow(activity, R.id.place_shared_members_layout).findViewById(R.id.member_action).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> activity.findViewById(R.id.place_shared_members_placeholder).getVisibility() == View.VISIBLE);
        assertTrue(place(mAlice, mIdPlace).getSharedMembers().isEmpty());
    }

    @Test
    public void notCreator_editAndChangeImageShowNotAllowed() throws Exception {
        // Bob opens the place that Alice created.
        InspotisUser.setInstance(mContext, mBob);
        PlaceActivity activity = start();
        String notAllowed = mContext.getString(R.string.dialog_place_edit_not_allowed_message);

        shadowOf(activity).clickMenuItem(R.id.action_edit_place);
        // Editing shows the not-allowed message.
        assertEquals(notAllowed, ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        dialog().dismiss();
        shadowOf(activity).clickMenuItem(R.id.action_change_image);
        // Changing the image also shows a dialog, and no picker is started.
        assertTrue(dialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void creatorChangesImage_pickCropUpload() throws Exception {
        final PlaceActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_change_image);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The first step is a content pick for the image.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        File file = new File(mContext.getCacheDir(), "picked.png");
        FileOutputStream stream = new FileOutputStream(file);
        // Writes a 1280×640 PNG to the cache and returns it as the picked file.
        Bitmap.createBitmap(1280, 640, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        // The picked file leads to the crop screen, which runs here for real; its result is fed
        // back to the place screen.
        Intent cropIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ShadowActivity crop = shadowOf(Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get());
        crop.clickMenuItem(1);
        shadowOf(activity).receiveResult(cropIntent, crop.getResultCode(), crop.getResultIntent());

        // A successful upload shows the snackbar, and the server then holds an image URL.
        await(() -> mContext.getString(R.string.dialog_place_image_successfully_changed).equals(snackbar(activity)));
        assertNotNull(place(mAlice, mIdPlace).getImageUrl());
    }

    @Test
    public void memberAddedNotification_dialogAddsTheSharingUser() throws Exception {
        InspotisUser carol = signIn("Carol");
        // Carol creates "Office" with Alice as a user member, so Alice can add Carol back.
        String idOffice = createPlace(carol, "Office", mAlice);
        InspotisUser.setInstance(mContext, mAlice);
        // Starts the screen with the place and the user who shared it, as a member-added
        // notification would.
        PlaceActivity activity = Robolectric.buildActivity(PlaceActivity.class,
                PlaceActivity.getStartIntentAddUserMember(mContext, idOffice, carol.getIdUser())).setup().get();
        final Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("add_user_member_dialog")).getDialog();
        // Waits until OK is enabled and the place name shows before checking the question.
        await(() -> dialog.findViewById(R.id.dialog_button_ok).isEnabled()
                && "Office".equals(((TextView) dialog.findViewById(R.id.dialog_place_name)).getText().toString()));
        assertEquals("Share this place with Carol?", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());

        // Confirming closes the dialog and adds Carol to Alice's copy of Office.
        dialog.findViewById(R.id.dialog_button_ok).performClick();
        assertFalse(dialog.isShowing());
        await(() -> mContext.getString(R.string.dialog_place_member_successfully_added).equals(snackbar(activity)));
        assertEquals("Carol", place(mAlice, idOffice).getUserMembers().get(0).getName());
    }

    @Test
    public void addMemberDialogClosedBeforeItsAnswers_theScreenCarriesOn() throws Exception {
        InspotisUser carol = signIn("Carol");
        InspotisUser.setInstance(mContext, mAlice);
        PlaceActivity activity = start();
        // shown as a member-added notification shows it, and closed at once
        AddMemberDialog dialog = AddMemberDialog.newInstance(mIdPlace, carol.getIdUser());
        // Shown and then dismissed, with pending fragment transactions run at once each time, so
        // the dialog is gone before its requests can answer.
        dialog.show(activity.getFragmentManager(), "add_user_member_dialog");
        activity.getFragmentManager().executePendingTransactions();
        dialog.dismiss();
        activity.getFragmentManager().executePendingTransactions();

        // its two answers arrive by the time the answer of a later request does
        final AtomicBoolean answered = new AtomicBoolean();
        // A later request for Carol's user; either outcome sets the flag, and waiting for it gives
        // the dialog's earlier answers time to be handled.
        InspotisRemoteDataSource.getInstance().getUser(mAlice.getToken(), carol.getIdUser()).enqueue(new Callback<InspotisPerson>() {
            public void onResponse(Call<InspotisPerson> call, Response<InspotisPerson> response) {
                answered.set(true);
            }

            public void onFailure(Call<InspotisPerson> call, Throwable t) {
                answered.set(true);
            }
        });
        await(answered::get);
        // The screen is still running after the closed dialog's answers were handled.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recycledMemberRows_showOnlyTheMemberTheyHoldNow() throws Exception {
        InspotisRemoteDataSource model = InspotisRemoteDataSource.getInstance();
        InspotisUser carol = signIn("Carol");
        // Carol joins as a user member and shares the place back, so each list holds Bob and
        // Carol.
        model.createPlaceUserMember(mAlice.getToken(), mIdPlace, carol).execute();
        model.createPlaceUserMember(carol.getToken(), mIdPlace, mAlice).execute();
        // Offline members are shown too, so both rows exist while nobody is online.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("pref-ui-members-show-offline", true).commit();
        InspotisUser.setInstance(mContext, mAlice);
        PlaceActivity activity = start();
        // Bob gets a picture, and the edit screen hands the place back with it
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Bob's image is set on the server after the screen has loaded, so the screen learns of it
        // only through the result below.
        model.setMeImage(mBob.getToken(), png).execute();
        // The edit screen's result is fed in directly, with the place as the server now returns
        // it, so both lists rebind with Bob's picture.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("cz.milevex.inspotis.extra.PLACE_RESULT", 2)
                .putExtra("cz.milevex.inspotis.extra.PLACE_RESULT_DATA", new Gson().toJson(place(mAlice, mIdPlace))));

        // in both lists Bob's row, his picture still loading, is recycled for Carol (no picture)
        int[] lists = {R.id.place_user_members_layout, R.id.place_shared_members_layout};
        final ImageView[] images = new ImageView[2];
        Drawable[] defaults = new Drawable[2];
        for (int i = 0; i < 2; i++) {
            // Lays the list out so its rows exist.
            memberRow(activity, lists[i]);
            RecyclerView list = activity.findViewById(lists[i]);
            // Finds Bob's position and binds his row to the other one: with Bob at 0, the row is
            // bound to item 1. This gives Carol a row whose picture load for Bob may still be
            // running.
            int bob = "Bob".equals(((MembersAdapter) list.getAdapter()).getItems().get(0).getName()) ? 0 : 1;
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(bob);
            ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(row, 1 - bob);
            images[i] = row.itemView.findViewById(R.id.member_image);
            // The drawable set by Carol's binding, which must survive.
            defaults[i] = images[i].getDrawable();
        }
        // until no load is left on the rows; then Bob comes online
        await(() -> !loading(images[0]) && !loading(images[1]));
        // Marks Bob online in Firebase; a row that once held Bob must not react.
        FirebaseDatabase.getInstance().getReference("/users/" + mBob.getIdUser() + "/online").setValue(true);
        shadowOf(Looper.getMainLooper()).idle();

        // Each row keeps Carol's drawable and the alpha 128 it had, so neither Bob's picture nor
        // his coming online reached it.
        for (int i = 0; i < 2; i++) {
            assertSame(defaults[i], images[i].getDrawable());
            assertEquals(128, images[i].getImageAlpha());
        }
    }

    /** Whether Glide still has a load running for the view. */
    private static boolean loading(ImageView image) {
        // Glide keeps its request as the view's tag; any other tag, or none, counts as not
        // loading.
        return image.getTag() instanceof Request && ((Request) image.getTag()).isRunning();
    }

    /**
     * Opens the place screen as the program does and waits for the place to load.
     */
    private PlaceActivity start() throws Exception {
        final PlaceActivity activity = Robolectric.buildActivity(PlaceActivity.class,
                PlaceActivity.getStartIntent(mContext, mIdPlace)).setup().get();
        // The place name stays empty until the place has loaded.
        await(() -> !text(activity, R.id.place_name).isEmpty());
        return activity;
    }

    private static String text(PlaceActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private InspotisStatus.TypeEnum status(InspotisUser user) throws Exception {
        // Reads the user's status for this place from the server.
        return InspotisRemoteDataSource.getInstance().getPlaceStatus(user.getToken(), mIdPlace).execute().body().getType();
    }

    private static String memberName(PlaceActivity activity, int listId) {
        return ((TextView) memberRow(activity, listId).findViewById(R.id.member_name)).getText().toString();
    }

    /** The first row of a member list, laid out. */
    private static View memberRow(PlaceActivity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        // Measuring and laying out over 1000×1000 make the list create its row views; without
        // this, getChildAt(0) would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list.getChildAt(0);
    }
}
