package cz.milevex.inspotis.service;

import static cz.milevex.inspotis.service.ServiceTestHelper.await;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import cz.milevex.inspotis.TestServer;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The token refresh: the new FCM token is kept in the user preferences and sent to the server
 * for a signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseInstanceIdServiceTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        InspotisUser.removeInstance(mContext);
    }

    @Test
    public void refreshedTokenIsStoredAndSentOnlyForASignedInUser() throws Exception {
        TestServer.start();
        String token = FirebaseInstanceId.getInstance().getToken();
        // No user yet: only stored
        ServiceTestHelper.create(MyFirebaseInstanceIdService.class, new Intent()).onTokenRefresh();
        assertEquals(token, mContext.getSharedPreferences("user", Context.MODE_PRIVATE).getString("user-fcm-token", null));

        InspotisUser ann = ServiceTestHelper.signIn("Ann");
        ServiceTestHelper.create(MyFirebaseInstanceIdService.class, new Intent()).onTokenRefresh();
        InspotisRemoteDataSource model = InspotisRemoteDataSource.getInstance();
        await(() -> {
            try {
                return token.equals(model.getMe(ann.getToken()).execute().body().getFcmToken());
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
    }
}
