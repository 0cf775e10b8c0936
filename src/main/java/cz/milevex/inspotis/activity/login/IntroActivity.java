/*
 * Runs the onboarding slides: three fixed intro slides, plus a fourth slide explaining why
 * permissions are needed when READ_PHONE_STATE or RECEIVE_SMS is not yet granted. onCreate
 * collects the missing permissions into mPermissionsToRequestArray, and both the skip and done
 * handlers read it afterwards. If it holds entries, those handlers request the permissions and the
 * activity finishes from onRequestPermissionsResult. Otherwise they finish at once. Either way the
 * caller receives RESULT_OK.
 */
package cz.milevex.inspotis.activity.login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.github.paolorotolo.appintro.AppIntro;

import cz.milevex.inspotis.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that instructs the user in the application run.
 *
 */
public class IntroActivity extends AppIntro {

    /**
     * Tag for logging.
     */
    protected static final String TAG = "IntroA";

    /**
     * Code to use in requestPermission().
     */
    private static final int PERMISSIONS_REQUEST_READ_PHONE_STATE_RECEIVE_SMS = 1;

    /**
     * String array contained the permissions to request.
     */
    String[] mPermissionsToRequestArray;


    /**
     * Helper get start intent method to show this Activity.
     *
     * @param context activity's context
     * @return intent for this activity
     */
    public static Intent getStartIntent(Context context) {
        return new Intent(context, IntroActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setColorTransitionsEnabled(true);
        showStatusBar(false);
        addSlide(CustomAppIntroFragment.newInstance(getString(R.string.slide_1_title),
                getString(R.string.slide_1_description),
                R.drawable.slide_1,
                ContextCompat.getColor(this, R.color.colorPrimaryLight)));
        addSlide(CustomAppIntroFragment.newInstance(getString(R.string.slide_2_title),
                getString(R.string.slide_2_description),
                R.drawable.slide_2,
                ContextCompat.getColor(this, R.color.colorPrimaryLight)));
        addSlide(CustomAppIntroFragment.newInstance(getString(R.string.slide_3_title),
                getString(R.string.slide_3_description),
                R.drawable.slide_3,
                ContextCompat.getColor(this, R.color.colorPrimaryLight)));
        // The phone-state and SMS permissions not granted yet are requested after a rationale
        // slide.
        List<String> permissionsToRequest = new ArrayList<>();
        // Each permission is checked separately, so the list holds zero, one or two entries. For
        // example, if phone state is granted but SMS is not, only RECEIVE_SMS is requested and the
        // rationale slide still appears.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.RECEIVE_SMS);
        }
        // if there are permissions to request, show rationale slide
        if (!permissionsToRequest.isEmpty()) {
            mPermissionsToRequestArray = new String[permissionsToRequest.size()];
            // toArray fills the pre-sized array of matching length and returns it. The field
            // therefore ends up with exactly the missing permissions, in the order checked.
            mPermissionsToRequestArray = permissionsToRequest.toArray(mPermissionsToRequestArray);
            addSlide(CustomAppIntroFragment.newInstance(getString(R.string.dialog_permission_read_phone_state_receive_sms_title),
                    getString(R.string.dialog_permission_read_phone_state_receive_sms_message),
                    R.drawable.ic_phone_inverse_24dp,
                    ContextCompat.getColor(this, R.color.colorPrimaryLight)));
        } else {
            // An empty array rather than null lets onSkipPressed and onDonePressed test length
            // directly. Their else branch then finishes without a permission request.
            mPermissionsToRequestArray = new String[0];
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Only this request code is handled. Any other code falls through without setting a
            // result or finishing.
            case PERMISSIONS_REQUEST_READ_PHONE_STATE_RECEIVE_SMS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "permission " + permissions[0] + " granted");

                    } else {
                        Log.d(TAG, "permission " + permissions[0] + " denied");
                    }
                    // A second entry exists only when both permissions were missing at onCreate.
                    if (grantResults.length > 1) {// second permission check
                        if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                            Log.d(TAG, "permission " + permissions[1] + " granted");

                        } else {
                            Log.d(TAG, "permission " + permissions[1] + " denied");
                        }
                    }
                } else {
                    Log.d(TAG, "both permission was denied");
                }
                // RESULT_OK is returned whatever the user granted or denied. The calling activity
                // treats the intro as completed even when every permission is refused.
                setResult(RESULT_OK, null);
                finish();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing. This activity is
        // therefore never closed by back and returns no cancelled result.
        moveTaskToBack(true);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Skipping still goes through the permission request, so the caller gets its result only
        // after the permission dialog is answered.
        if (mPermissionsToRequestArray.length > 0) {
            ActivityCompat.requestPermissions(this, mPermissionsToRequestArray, PERMISSIONS_REQUEST_READ_PHONE_STATE_RECEIVE_SMS);
        } else {
            setResult(RESULT_OK, null);
            finish();
        }
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        // Done follows the same branch as skip. It does not call the base handler first.
        if (mPermissionsToRequestArray.length > 0) {
            ActivityCompat.requestPermissions(this, mPermissionsToRequestArray, PERMISSIONS_REQUEST_READ_PHONE_STATE_RECEIVE_SMS);
        } else {
            setResult(RESULT_OK, null);
            finish();
        }
    }

    @Override
    protected int getLayoutId() {
        // The returned layout must contain intro_coordinator_layout, because setLayoutColor looks
        // that view up by id.
        return R.layout.activity_intro;
    }


    public void setLayoutColor(@ColorInt int backgroundColor) {
        // The cast assumes the view with this id is a CoordinatorLayout. If the id is missing from
        // the layout, findViewById returns null and setBackgroundColor throws.
        CoordinatorLayout layout = (CoordinatorLayout) findViewById(R.id.intro_coordinator_layout);
        layout.setBackgroundColor(backgroundColor);
    }
}
