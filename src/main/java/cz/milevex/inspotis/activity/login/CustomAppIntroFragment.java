package cz.milevex.inspotis.activity.login;

import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;

import cz.milevex.inspotis.R;

/**
 * One slide of IntroActivity: a title, a picture and a description on a background colour that
 * takes part in the intro's colour transitions.
 */
public class CustomAppIntroFragment extends Fragment implements ISlideBackgroundColorHolder {

    /**
     * Tag for logging.
     */
    protected static final String TAG = "CustomAppIntroF";

    // fragment argument names
    private static final String ARGUMENT_TITLE = "ARGUMENT_TITLE";
    private static final String ARGUMENT_DESCRIPTION = "ARGUMENT_DESCRIPTION";
    private static final String ARGUMENT_DRAWABLE = "ARGUMENT_DRAWABLE";
    private static final String ARGUMENT_BACKGROUND_COLOR = "ARGUMENT_BACKGROUND_COLOR";

    /**
     * Root layout of the slide.
     */
    private View mMainLayout;


    public CustomAppIntroFragment() {
    }

    /**
     * Use this factory so the slide content is kept in the arguments and survives when the
     * fragment is recreated.
     */
    public static CustomAppIntroFragment newInstance(CharSequence title, CharSequence description,
                                                     @DrawableRes int drawable,
                                                     @ColorInt int backgroundColor) {
        CustomAppIntroFragment fragment = new CustomAppIntroFragment();
        Bundle args = new Bundle();
        args.putCharSequence(ARGUMENT_TITLE, title);
        args.putCharSequence(ARGUMENT_DESCRIPTION, description);
        args.putInt(ARGUMENT_DRAWABLE, drawable);
        args.putInt(ARGUMENT_BACKGROUND_COLOR, backgroundColor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainLayout = inflater.inflate(R.layout.fragment_custom_app_intro, container, false);
        Bundle args = getArguments();
        ((TextView) mMainLayout.findViewById(R.id.intro_slide_title))
                .setText(args.getCharSequence(ARGUMENT_TITLE));
        ((TextView) mMainLayout.findViewById(R.id.intro_slide_description))
                .setText(args.getCharSequence(ARGUMENT_DESCRIPTION));
        ((ImageView) mMainLayout.findViewById(R.id.intro_slide_image))
                .setImageResource(args.getInt(ARGUMENT_DRAWABLE));
        mMainLayout.setBackgroundColor(getDefaultBackgroundColor());
        return mMainLayout;
    }

    @Override
    public int getDefaultBackgroundColor() {
        return getArguments().getInt(ARGUMENT_BACKGROUND_COLOR);
    }

    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        // AppIntro calls this while the slides are swiped; the whole intro follows the colour
        if (mMainLayout != null) {
            mMainLayout.setBackgroundColor(backgroundColor);
        }
        if (getActivity() instanceof IntroActivity) {
            ((IntroActivity) getActivity()).setLayoutColor(backgroundColor);
        }
    }
}
