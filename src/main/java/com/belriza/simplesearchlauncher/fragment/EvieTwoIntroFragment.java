/*
 * Shows a four-page intro in a swipeable pager with a page indicator, fading the whole view in
 * after its first layout and out before asking the host to close it. Each page's title, icon, two
 * text lines and button label are resolved from resources into IntroResource objects when the view
 * is created. The pager adapter reads that array both for the page count and to fill each page. A
 * page's button moves to the next page, or runs the exit animation on the last one, and the close
 * icon always runs the exit animation. The stack and focus callbacks do nothing, and instance
 * state saving is declined.
 */
package com.belriza.simplesearchlauncher.fragment;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belriza.simplesearchlauncher.view.EvieTwoIntroCirclePageIndicator;
import com.belriza.simplesearchlauncher.view.EvieTwoIntroPageIndicator;
import com.belriza.simplesearchlauncher.view.LetterSpacingTextView;
import com.miletix.smartlauncher.LauncherViewPropertyAnimator;
import com.zenui.theme.launcher.asus.R;

public class EvieTwoIntroFragment extends LauncherStackableFragment {
    /**
     * Filled in onCreateView; the adapter indexes it by page position, so its length is the page
     * count.
     */
    private IntroResource[] mResources;
    private ViewPager mViewPager;
    private EvieTwoIntroPageIndicator mIndicator;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.evie_two_intro_slide, container, false);

        // IntroResource calls getResources(), which needs the fragment attached, and onCreateView
        // runs after attachment.
        mResources = new IntroResource[]{
            new IntroResource(R.string.evie_two_intro_title1, R.drawable.evie_two_intro_logo, R.string.evie_two_intro_line1_1, R.string.evie_two_intro_line2_1, R.string.evie_two_intro_buttonText_1),
            new IntroResource(R.string.evie_two_intro_title2, R.drawable.evie_two_intro_up, R.string.evie_two_intro_line1_2, R.string.evie_two_intro_line2_2, R.string.evie_two_intro_buttonText_2),
            new IntroResource(R.string.evie_two_intro_title3, R.drawable.evie_two_intro_tap, R.string.evie_two_intro_line1_3, R.string.evie_two_intro_line2_3, R.string.evie_two_intro_buttonText_3),
            new IntroResource(R.string.evie_two_intro_title4, R.drawable.evie_two_intro_customization, R.string.evie_two_intro_line1_4, R.string.evie_two_intro_line2_4, R.string.evie_two_intro_buttonText_4),
        };

        mViewPager = (ViewPager) view.findViewById(R.id.evie_two_intro_pager);
        // For example, 25dp at a density of 2.0 becomes 50.0, cast to 50 px.
        mViewPager.setPageMargin((int) dipToPixels(getActivity(), 25)); // 25dp gap between pages
        // Keeps two pages on each side of the current one instantiated, so with four pages at most
        // one page is torn down at a time.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(new IntroPagerAdapter(getActivity()));

        mIndicator = (EvieTwoIntroCirclePageIndicator)view.findViewById(R.id.evie_two_intro_indicator);
        mIndicator.setViewPager(mViewPager);

        // Starts fully transparent; onViewCreated fades it in.
        view.setAlpha(0);

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself at once, so the fade runs for the first layout pass
                // only and not on every later one.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Fades to full opacity after a 150 ms delay.
                Animator animator = new LauncherViewPropertyAnimator(view).alpha(1).withLayer();
                animator.setStartDelay(150);
                animator.start();
            }
        });
    }

    /**
     * Scales a dp value by the display density; for example, 25 at density 3.0 returns 75.0.
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    class IntroPagerAdapter extends PagerAdapter {
        Context mContext;
        LayoutInflater mLayoutInflater;

        public IntroPagerAdapter(Context context) {

            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mResources.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View evieIntroPagerItemView = mLayoutInflater.inflate(R.layout.evie_two_intro_pager_item, container, false);

            LetterSpacingTextView evieTwoIntroTitle = (LetterSpacingTextView) evieIntroPagerItemView.findViewById(R.id.evie_two_intro_title);
            evieTwoIntroTitle.setSpacing(7);
            evieTwoIntroTitle.setText(mResources[position].getTitleIntro());

            ImageView evieTwoIntroIconTop = (ImageView) evieIntroPagerItemView.findViewById(R.id.evie_two_intro_icon_top);
            evieTwoIntroIconTop.setImageResource(mResources[position].getIconResourceIntro());

            TextView evieTwoIntroLine1 = (TextView) evieIntroPagerItemView.findViewById(R.id.evie_two_intro_line1);
            evieTwoIntroLine1.setText(mResources[position].getLine1Intro());

            TextView evieTwoIntroLine2 = (TextView) evieIntroPagerItemView.findViewById(R.id.evie_two_intro_line2);
            // LinkMovementMethod makes links in this line clickable; the string resource is parsed
            // as HTML so it can carry markup.
            evieTwoIntroLine2.setMovementMethod(LinkMovementMethod.getInstance());
            evieTwoIntroLine2.setText(Html.fromHtml(mResources[position].getLine2Intro()));

            Button evieTwoIntroButton = (Button) evieIntroPagerItemView.findViewById(R.id.evie_two_intro_button);
            // Clearing the transformation method stops the button's default text transformation,
            // such as all caps, so the label shows as written.
            evieTwoIntroButton.setTransformationMethod(null);
            evieTwoIntroButton.setText(mResources[position].getButtonTextIntro());
            evieTwoIntroButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getItem(0) is the pager's current page, not this page's position; with four
                    // pages, pages 0 to 2 smooth-scroll to the next page and page 3 runs the exit
                    // animation.
                    if (getItem(0) != mResources.length - 1) {
                        mViewPager.setCurrentItem(getItem(1), true);
                    } else {
                        runExitAnimation();
                    }
                }
            });

            ImageView evieTwoIntroXClose = (ImageView) evieIntroPagerItemView.findViewById(R.id.evie_two_intro_x);
            evieTwoIntroXClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    runExitAnimation();
                }
            });

            container.addView(evieIntroPagerItemView);
            return evieIntroPagerItemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Casts to FrameLayout, so it relies on the page layout's root being one.
            container.removeView((FrameLayout) object);
        }

        /**
         * Offsets from the pager's current item, not from the position of the page that was
         * clicked.
         */
        private int getItem(int i) {
            return mViewPager.getCurrentItem() + i;
        }
    }

    /**
     * An inner class so its constructor can reach the fragment's getResources(); it holds resolved
     * strings plus one drawable resource id.
     */
    public class IntroResource
    {
        private String title;
        private int iconResource;
        private String line1;
        private String line2;
        private String buttonText;

        // Constructor
        public IntroResource(int tempTitleResource, int tempIconResource, int tempLine1Resource, int tempLine2Resource, int tempButtonTextResource)
        {
            // Strings are resolved here once; the icon stays a resource id because the page later
            // passes it to setImageResource.
            setTitleIntro(getResources().getString(tempTitleResource));
            setIconResourceIntro(tempIconResource);
            setLine1Intro(getResources().getString(tempLine1Resource));
            setLine2Intro(getResources().getString(tempLine2Resource));
            setButtonTextIntro(getResources().getString(tempButtonTextResource));
        }

        // Accessors
        public String getTitleIntro()
        {
            return title;
        }
        public int getIconResourceIntro()
        {
            return iconResource;
        }
        public String getLine1Intro()
        {
            return line1;
        }
        public String getLine2Intro()
        {
            return line2;
        }
        public String getButtonTextIntro()
        {
            return buttonText;
        }

        // Mutators
        public void setTitleIntro(String tempTitle)
        {
            title = tempTitle;
        }
        public void setIconResourceIntro(int tempIconResource)
        {
            iconResource = tempIconResource;
        }

        public void setLine1Intro(String tempLine1)
        {
            line1 = tempLine1;
        }
        public void setLine2Intro(String tempLine2)
        {
            line2 = tempLine2;
        }
        public void setButtonTextIntro(String tempButtonText)
        {
            buttonText = tempButtonText;
        }
    }

    /**
     * The stack appearance and focus callbacks are intentionally empty for this intro.
     */
    @Override
    public void onPushLauncherStackedAppearance(OnFragmentInteractionListener launcher) {

    }

    @Override
    public void onPopLauncherStackedAppearance(FragmentActivity launcher, boolean isForwardPop) {

    }

    @Override
    public void focusFragment(boolean allowAnimation) {

    }

    @Override
    public void unfocusFragment(boolean allowAnimation) {

    }

    @Override
    public void runExitAnimation() {
        // The host is told of the coming close first; the close request itself is sent only from
        // the fade's end action. getView() must be non-null, meaning the view has been created.
        notifyFragmentWillRequestClose();
        getView().animate().alpha(0).withLayer().withEndAction(new Runnable() {
            @Override
            public void run() {
                notifyFragmentRequestClose();
            }
        });
    }

    @Override
    public boolean canSaveInstanceState() {
        // Opts out of saving instance state, overriding the base default of true.
        return false;
    }
}
