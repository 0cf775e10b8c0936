package cz.milevex.inspotis.service;

import static cz.milevex.inspotis.service.ServiceTestHelper.await;
import static cz.milevex.inspotis.service.ServiceTestHelper.create;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cz.milevex.inspotis.TestServer;
import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.InspotisStatus;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;

import java.io.IOException;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The actions of InspotisIntentService against the API server replacement, each one cancelling
 * the notification it was started from once the server accepts it.
 */
@RunWith(RobolectricTestRunner.class)
public class InspotisIntentServiceTest {

    private Context mContext;
    private InspotisRemoteDataSource mModel;
    private NotificationManager mNotificationManager;
    private InspotisUser mBob;
    private InspotisUser mAnn;
    private String mIdPlace;

    @Before
    public void setUp() throws IOException {
        TestServer.start();
        mContext = RuntimeEnvironment.getApplication();
        mModel = InspotisRemoteDataSource.getInstance();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Bob shares his place with Ann, who is the app's user
        mBob = ServiceTestHelper.signIn("Bob");
        mAnn = ServiceTestHelper.signIn("Ann");
        mIdPlace = ServiceTestHelper.createPlace(mBob, "Home", mAnn).getIdPlace();
    }

    @After
    public void tearDown() {
        InspotisUser.removeInstance(mContext);
    }

    @Test
    public void addAndRemoveMember() throws Exception {
        Intent add = InspotisIntentService.getStartIntentAddMember(mContext, mIdPlace, mBob.getIdUser());
        add.putExtra(InspotisIntentService.EXTRA_NOTIFICATION_ID, 7);
        mNotificationManager.notify(7, new Notification());
        create(InspotisIntentService.class, add).onHandleIntent(add);
        await(() -> "Member added".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(mBob.getIdUser(), mModel.getPlaceUserMembers(mAnn.getToken(), mIdPlace).execute().body().get(0).getIdUser());
        assertNull(shadowOf(mNotificationManager).getNotification(7));

        Intent remove = InspotisIntentService.getStartIntentRemoveMember(mContext, mIdPlace, mBob.getIdUser());
        create(InspotisIntentService.class, remove).onHandleIntent(remove);
        await(() -> "Member removed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, mModel.getPlaceUserMembers(mAnn.getToken(), mIdPlace).execute().body().size());
    }

    @Test
    public void setStatusAndSendMessage() throws Exception {
        Intent setStatus = InspotisIntentService.getStartIntentSetStatus(mContext, mIdPlace,
                new InspotisStatus(null, InspotisStatus.TypeEnum.IN_MANUAL));
        create(InspotisIntentService.class, setStatus).onHandleIntent(setStatus);
        await(() -> "Your status is set to in".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(InspotisStatus.TypeEnum.IN_MANUAL, mModel.getPlaceStatus(mAnn.getToken(), mIdPlace).execute().body().getType());

        InspotisMember bob = new InspotisMember(mBob.getIdUser(), "Bob", null, null, null, null);
        Intent send = InspotisIntentService.getStartIntentSendMessage(mContext, "Hi", Collections.singletonList(bob));
        create(InspotisIntentService.class, send).onHandleIntent(send);
        await(() -> "Message sent".equals(ShadowToast.getTextOfLatestToast()));

        // The server refuses a target who is no member; the notification stays for a retry
        InspotisMember stranger = new InspotisMember(ServiceTestHelper.signIn("Cyril").getIdUser(), "Cyril", null, null, null, null);
        InspotisUser.setInstance(mContext, mAnn);
        send = InspotisIntentService.getStartIntentSendMessage(mContext, "Hi", Collections.singletonList(stranger));
        send.putExtra(InspotisIntentService.EXTRA_NOTIFICATION_ID, 8);
        mNotificationManager.notify(8, new Notification());
        create(InspotisIntentService.class, send).onHandleIntent(send);
        await(() -> "Server error 400".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(shadowOf(mNotificationManager).getNotification(8));
    }
}
