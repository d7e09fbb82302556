/*
 * Maps one number, the factor, onto the look and focus state of a search bar. At 1 the bar is at
 * rest and unfocused, and at 0 it takes focus and may show the keyboard. While a finger drags, the
 * caller forwards touch events to sendMotionEvent, which moves the factor directly. On release, a
 * spring carries the factor to 0 or 1, picked by fling speed or by which side of crossOverFactor
 * it lies on. Each step goes through applyFactor, which sets margins, alpha, grey levels and focus
 * and notifies OnFactorChangeListener. refreshSubtleBackgroundDrawable builds a blurred, tinted
 * crop of the wallpaper to sit behind the bar.
 */
package com.belriza.simplesearchlauncher.view;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.VelocityTracker;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alronia.jigsaw.R;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.belriza.simplesearchlauncher.analytics.AnalyticsHandler;
import com.belriza.simplesearchlauncher.utils.AlphaUtil;
import com.belriza.simplesearchlauncher.utils.Blur;
import com.belriza.simplesearchlauncher.utils.ColorUtil;
import com.miletix.smartlauncher.FastBitmapDrawable;
import com.miletix.smartlauncher.Launcher;

import java.util.ArrayList;
import java.util.List;

public class SpringySearchView extends SearchView {

    /**
     * Drives the factor after release. It starts at 1 with tension 360 and friction 40, and its
     * listener is swapped between the reactive and forced listeners depending on how the end value
     * was chosen.
     */
    private Spring spring;
    /**
     * Null until a show or hide call for the alternate hint. Its 0..1 value blends the normal hint
     * into the alternate hint text inside applyFactor.
     */
    private Spring springAlternativeHintAlpha;
    private SpringSystem springSystem;
    private ImageView searchButton;
    private ImageView voiceButton;

    /**
     * Pixels of drag that, scaled by motionFactor, move the factor by one unit: 100dp divided by
     * 0.6667 gives 150dp of finger travel from 0 to 1.
     */
    private int factorDistance;
    private float crossOverFactor;
    private SpringListener reactiveEndValueSpringListener;
    private SpringListener forcedEndValueSpringListener;
    private VelocityTracker velocityTracker;
    /**
     * Zero means no earlier sample. The next move event only seeds it, and a real sample at y 0 is
     * handled the same way.
     */
    private float previousY = 0;
    private float motionFactor;
    /**
     * When true, dragging down lowers the factor toward 0, because distanceY is negative for a
     * downward move; when false, every offset and release velocity is negated.
     */
    private boolean isDragDown;
    private MaskRoundedFrameLayout mRounder;

    /**
     * Margin at factor 0 (20dp). The max is the margin at factor 1 (0), and factors in between
     * interpolate linearly.
     */
    private int textPaddingDistanceMin;
    private int textPaddingDistanceMax;
    /**
     * Padding is left unclamped by default, so overshoot past 0..1 extrapolates the margin, while
     * opacity is clamped.
     */
    private boolean limitTextPaddingBounds = false;
    private boolean limitOpacityBounds = true;
    private float opacityMin;
    private float opacityMax;
    private float backgroundOpacityMin;
    private float backgroundOpacityMax;
    /**
     * Replaces backgroundOpacityMax when the subtle background is in use, so at factor 1 the bar's
     * own background fades out entirely.
     */
    private float mBackgroundOpacityMaxSubtle;
    /**
     * Last factor passed to applyFactor. It can sit outside 0..1 while a drag or spring
     * overshoots.
     */
    private float currentFactor;
    private OnFactorChangeListener mOnFactorChangeListener;
    private EditText editText;
    private TextView alternateHintText;
    /**
     * True from the first non-release event of a gesture until ACTION_UP or ACTION_CANCEL.
     */
    private boolean mIsTouching;

    /**
     * Built on the first size change, so it is null before layout and background alpha updates are
     * skipped until then.
     */
    protected LayerDrawable mBackgroundDrawable;
    public CenterCropOffsetImageView mSubtleBackground;
    protected Drawable mSubtleBackgroundDrawable;
    protected float mDensity;
    /**
     * Fling speed in px/s beyond which a release jumps straight to 0 or 1, whatever the factor.
     */
    protected int mFlingThresholdVelocity;
    protected int mMinFlingVelocity;
    protected int mMinSnapVelocity;
    private boolean mUseSubtleBackground;
    private boolean mUseInverseColors;
    /**
     * Grey levels used only with inverse colours: text runs from black at factor 0 to white at 1,
     * the hint from 0x52 to 0xFF, and hint opacity from 255 to 153.
     */
    private int mInverseHintColorMin;
    private int mInverseHintColorMax;
    private int mInverseHintOpacityMin;
    private int mInverseHintOpacityMax;
    private int mInverseTextColorMin;
    private int mInverseTextColorMax;

    private KeyboardRulesHandler keyboardRulesHandler;

    /**
     * Begin is sent when the first of touch or spring activity starts, changed on every
     * applyFactor, and end once neither is active.
     */
    public interface OnFactorChangeListener {
        void onFactorBeginChanging();
        void onFactorChanged(float factor);
        void onFactorEndChanging();
    }

    /**
     * Consulted before focusing the edit text. When absent, the keyboard may always be shown.
     */
    public interface KeyboardRulesHandler {
        boolean canDisplayKeyboard();
    }
    
    public SpringySearchView(Context context) {
        super(context);
        initialize();
    }

    public SpringySearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SpringySearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public void setOnFactorChangeListener(OnFactorChangeListener factorChangeListener) {
        mOnFactorChangeListener = factorChangeListener;
    }

    public void setKeyboardRulesHandler(KeyboardRulesHandler handler){
        keyboardRulesHandler = handler;
    }
    
    /**
     * Runs from every constructor after SearchView has inflated its layout. The lookups below
     * depend on that layout holding these ids.
     */
    private void initialize(){
        mDensity = getContext().getResources().getDisplayMetrics().density;
        // Dp thresholds become pixels. At density 2, the fling threshold is 3000 px/s and
        // factorDistance is 200 px.
        mFlingThresholdVelocity = (int) (1500 * mDensity);
        mMinFlingVelocity = (int) (250 * mDensity);
        mMinSnapVelocity = (int) (1500 * mDensity);
        factorDistance = (int)(100 * mDensity);
        isDragDown = true;
        textPaddingDistanceMin = (int)(20 * mDensity);
        textPaddingDistanceMax = 0;
        opacityMin = 1.0f;
        opacityMax = 1.0f;
        backgroundOpacityMin = 1.0f;
        backgroundOpacityMax = 0.9f;
        mBackgroundOpacityMaxSubtle = 0.0f;
        mInverseHintColorMin = 0x52;
        mInverseHintColorMax = 0xFF;
        mInverseHintOpacityMin = 255;
        // 255 × 0.6 rounds to 153.
        mInverseHintOpacityMax = Math.round(255f * 0.6f);
        mInverseTextColorMin = 0x00;
        mInverseTextColorMax = 0xFF;


        crossOverFactor = 0.5f;
        editText = (EditText) findViewById(R.id.search_src_text);
        // Two thirds, so a 150dp drag moves the factor by a full unit.
        motionFactor = 0.6666667f;
        alternateHintText = (TextView) findViewById(com.zenui.theme.launcher.asus.R.id.search_src_alternate_hint);
        mRounder = (MaskRoundedFrameLayout)findViewById(com.zenui.theme.launcher.asus.R.id.rounder);
        mSubtleBackground = (CenterCropOffsetImageView)findViewById(com.zenui.theme.launcher.asus.R.id.background);

        // One tracker serves every gesture forwarded to sendMotionEvent.
        velocityTracker = VelocityTracker.obtain();
        springSystem = SpringSystem.create();
        spring = springSystem.createSpring();
        // Starts at 1 to match the applyFactor(1) call at the end of this method.
        spring.setCurrentValue(1);
        spring.setSpringConfig(new SpringConfig(360, 40));
        searchButton = (ImageView) findViewById(R.id.search_mag_icon);
        voiceButton = (ImageView) findViewById(R.id.search_voice_btn);

        // Defaults
        mRounder.setVisibility(View.INVISIBLE);

        // Used when the end value comes from the crossover rule. Each update picks the end again
        // from the current value, so the spring can switch between 0 and 1 mid-flight.
        reactiveEndValueSpringListener = new SimpleSpringListener() {

            @Override
            public void onSpringActivate(Spring spring) {
                // The same touch flag is passed twice, so begin fires only when no drag is in
                // progress; a drag has already reported its own begin.
                notifyListenerBeginIfNeeded(mIsTouching, mIsTouching, false, true);
            }

            @Override
            public void onSpringUpdate(Spring spring) {
                float currentValue = (float) spring.getCurrentValue();
                // True while the spring overshoots past either bound.
                final boolean isOutside = (currentValue > 1.0f || currentValue < 0.0f);
                updateSpringEndValue(spring.getCurrentValue());
                // True when the current value is on the end value's side of the crossover. With
                // crossover 0.5, end 1 and current 0.6, the distance 0.4 ≤ 0.5 gives true.
                final boolean isCrossover = spring.getEndValue() > crossOverFactor ? Math.abs(spring.getCurrentValue() - spring.getEndValue()) <= (1 - crossOverFactor) : Math.abs(spring.getCurrentValue() - spring.getEndValue()) <= crossOverFactor;
                applyFactor(currentValue, isOutside || isCrossover, (float) spring.getVelocity());
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                // The final value gets one more focus decision with zero velocity, so landing on
                // exactly 0 or 1 clears or requests focus.
                applyFactor((float) spring.getCurrentValue(), true, 0.0f);
                notifyListenerEndIfNeeded(mIsTouching, mIsTouching, true, false);
            }
        };
        // Used when the end value was set explicitly. The end stays fixed, and focus rules apply
        // once the value is within 0.5 of it.
        forcedEndValueSpringListener = new SimpleSpringListener() {

            @Override
            public void onSpringActivate(Spring spring) {
                notifyListenerBeginIfNeeded(mIsTouching, mIsTouching, false, true);
            }

            @Override
            public void onSpringUpdate(Spring spring) {
                float currentValue = (float) spring.getCurrentValue();
                applyFactor(currentValue, (Math.abs(spring.getCurrentValue() - spring.getEndValue()) <= 0.5), (float)spring.getVelocity());
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                applyFactor((float) spring.getCurrentValue(), true, 0.0f);
                notifyListenerEndIfNeeded(mIsTouching, mIsTouching, true, false);
            }
        };
        // Initial state is factor 1, with no change to focus.
        applyFactor(1.0f, false, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if(w != oldw || h != oldh) {
            // Built once: a 12% black layer pushed down 1dp under a white layer pulled up 1dp,
            // which leaves a 1dp shadow line along the bottom. The floor of 255 × 0.12 is alpha
            // 30.
            if (mBackgroundDrawable == null) {
                GradientDrawable shadow = new GradientDrawable();
                shadow.setColor(Color.argb((int) Math.floor(255.0f * 0.12f), 0, 0, 0));
                GradientDrawable dp = new GradientDrawable();
                dp.setColor(0xFFFFFFFF);


                Drawable [] layerArray = {shadow, dp};
                mBackgroundDrawable = new LayerDrawable(layerArray);
                mBackgroundDrawable.setLayerInset(1, 0, 0, 0, Math.round(1.0f * mDensity));
                mBackgroundDrawable.setLayerInset(0, 0, Math.round(1.0f * mDensity), 0, 0);
                findViewById(R.id.search_bar).setBackground(mBackgroundDrawable);

            }
            // Both layers were created above as GradientDrawable, so the cast holds. A radius of
            // half the height gives a pill shape.
            for(int i = 0; i < mBackgroundDrawable.getNumberOfLayers(); i++) {
                ((GradientDrawable)mBackgroundDrawable.getDrawable(i)).setCornerRadius(h / 2.0f);
            }
            mRounder.setCornerRadius(h / 2.0f);

            // Touches anywhere inside this view's bounds are routed to the edit text.
            setTouchDelegate(new TouchDelegate(new Rect(0, 0, w, h), editText));

            // Reapplied so the new drawable takes the current background alpha.
            applyFactor(currentFactor, false, 0.0f);
        }
    }

    public void refreshSubtleBackgroundDrawable() {

        WallpaperManager wm = WallpaperManager.getInstance(getContext());
        // A non-null wallpaper info marks a live wallpaper, which has no static image to crop.
        boolean isLiveWallpaper = wm.getWallpaperInfo() != null;

        // A failing getDrawable() is treated like a live wallpaper
        Drawable wallpaper = null;
        try {
          wallpaper = wm.getDrawable();
        }catch (RuntimeException e) {
            isLiveWallpaper = true;
        }

        // Fallback look: plain white, normal dark text, and the rounder at 62.5% alpha. View
        // changes are posted to run on the UI thread.
        if (wallpaper == null || isLiveWallpaper) {
            post(new Runnable() {
                @Override
                public void run() {
                    mSubtleBackground.setImageDrawable(new ColorDrawable(0xffffffff));
                    mUseInverseColors = false;
                    mRounder.setAlpha(0.625f);
                    applyFactor(currentFactor, false, 0.0f);
                }
            });
            return;
        }

        int[] tmpXY = new int[2];
        // The view's screen position picks which part of the wallpaper lies behind it.
        getLocationOnScreen(tmpXY);

        wallpaper.setBounds(0, 0, wallpaper.getIntrinsicWidth(), wallpaper.getIntrinsicHeight());

        // Work on a small, downscaled bitmap to keep the processing cheap
        float dim = 0.25f;
        // The width subtracts the left offset twice, treating the margins as equal on both sides,
        // then scales by 0.25. For example, a 1440 px wallpaper with x 48 gives ceil(1344 × 0.25)
        // = 336, and a height of 168 gives 42.
        int vwidth = (int)Math.ceil((float)(wallpaper.getIntrinsicWidth()  - tmpXY[0] * 2) * dim);
        int vheight = (int)Math.ceil((float)getHeight() * dim);

        // Before layout the height is 0, so vheight is 0 and nothing is built.
        if(vwidth <= 0 || vheight <= 0) {
            return; // Nothing sensible to draw yet
        }

        Bitmap bmap = Bitmap.createBitmap(vwidth, vheight, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(bmap);
        Matrix m = new Matrix();

        // Offset the wallpaper so the part behind this view is drawn
        float dy = -tmpXY[1] * dim;
        float dx = -tmpXY[0] * dim;

        // Scale first, then translate in scaled pixels, so the view's top-left lands at the bitmap
        // origin. For example, x 48 gives dx −12.
        m.setScale(dim, dim);
        m.postTranslate(dx, dy);
        c.save();
        c.concat(m);
        wallpaper.draw(c);
        c.restore();

        // The half-transparent tint is painted over the whole crop before blurring.
        int tint = getTint(bmap);
        Paint p = new Paint();
        p.setColor(tint);
        c.drawPaint(p);

        // Index 2 is lightness. Any tint below 0.9 lightness turns on inverse (light) text.
        boolean isLight = ColorUtil.rgbToHsl(Color.red(tint), Color.green(tint), Color.blue(tint))[2] < .9f;

        // A blurred copy of the tinted crop becomes the drawable shown behind the bar.
        Bitmap newBitmap = Blur.fastBlur(getContext(), bmap, 10, .7f);

        mSubtleBackgroundDrawable = new FastBitmapDrawable(newBitmap);
        final boolean shouldInvert = isLight;

        post(new Runnable() {
            @Override
            public void run() {
                mSubtleBackground.setImageDrawable(mSubtleBackgroundDrawable);
                mUseInverseColors = shouldInvert;
                mRounder.setAlpha(1.0f);
                applyFactor(currentFactor, false, 0.0f);
            }
        });
    }

    /**
     * Reduces the bitmap to at most four palette colours. It shifts the dominant one toward lower
     * saturation and higher lightness and returns it at alpha 128. If the builder rejects the
     * bitmap or finds no swatches, it returns half-transparent white.
     */
    private int getTint(Bitmap bitmap) {
        int tint = Color.argb(128, 255, 255, 255);
        Palette.Builder builder = null;
        try {
            builder = new Palette.Builder(bitmap);
        } catch (IllegalArgumentException e) {
            return tint;
        }
        builder.maximumColorCount(4);
        Palette palette = builder.generate();

        List<Palette.Swatch> swatches = new ArrayList<Palette.Swatch>(palette.getSwatches());
        if (swatches.size() != 0) {
            // Editing a clone leaves the swatch's own array untouched.
            float[] hsl = palette.getDominantSwatch().getHsl().clone();

            float sat = hsl[1];
            float sat_off = Math.max(0.07f, sat * 0.2f);
            float lum = hsl[2];
            float lum_off = Math.max(0.12f, lum * 0.35f);
            // Shift color saturation and lightness
            hsl[1] = Math.max(0f, Math.min(0.4f, sat - sat_off));
            hsl[2] = Math.max(0.25f, Math.min(1f, lum + lum_off));

            int overlayColor = ColorUtils.HSLToColor(hsl);
            tint = Color.argb(128, Color.red(overlayColor), Color.green(overlayColor), Color.blue(overlayColor));
        }
        return tint;
    }


    /**
     * Does nothing if either view is missing from the layout. The icon is made invisible rather
     * than gone, so it keeps its space.
     */
    public void showSearchProgressSpinner(){
        ImageView searchIconView = (ImageView)findViewById(R.id.search_mag_icon);
        ProgressBar searchSpinnerView = (ProgressBar)findViewById(com.zenui.theme.launcher.asus.R.id.search_progressbar);
        if (searchIconView != null && searchSpinnerView != null){
            searchIconView.setVisibility(View.INVISIBLE);
            searchSpinnerView.setVisibility(View.VISIBLE);
        }
    }

    public void hideSearchProgressSpinner(){
        ImageView searchIconView = (ImageView)findViewById(R.id.search_mag_icon);
        ProgressBar searchSpinnerView = (ProgressBar)findViewById(com.zenui.theme.launcher.asus.R.id.search_progressbar);
        if (searchIconView != null && searchSpinnerView != null){
            searchIconView.setVisibility(View.VISIBLE);
            searchSpinnerView.setVisibility(View.GONE);
        }
    }

    public int getFactorDistance() {
        return factorDistance;
    }

    public void setFactorDistance(int factorDistance) {
        this.factorDistance = factorDistance;
    }

    public float getCrossOverFactor() {
        return crossOverFactor;
    }

    public void setCrossOverFactor(float crossOverFactor) {
        this.crossOverFactor = crossOverFactor;
    }

    /**
     * The rounder is made visible whatever the flag's value.
     */
    public void setUseSubtleBackground(boolean useSubtleBackground) {
        mUseSubtleBackground = useSubtleBackground;
        mRounder.setVisibility(View.VISIBLE);
        applyFactor(currentFactor, false, 0.0f);
    }

    /**
     * Switches to the forced listener. Setting the current value to the displayed factor
     * afterwards makes the animation start from what is on screen, not from the spring's last
     * position.
     */
    public void setEndValue(float endValue) {
        spring.removeAllListeners();
        spring.addListener(forcedEndValueSpringListener);
        spring.setEndValue(endValue);
        spring.setCurrentValue(currentFactor, false);
    }

    /**
     * Null while the spring is at rest, so a non-null result means an animation is under way.
     */
    public Float getEndValueIfAvailable() {
        if(!spring.isAtRest()) {
            return (float) spring.getEndValue();
        }
        return null;
    }

    /**
     * Begin fires only when neither a touch nor the spring was active before, so a gesture that
     * hands over to the spring reports one begin.
     */
    private void notifyListenerBeginIfNeeded(boolean wasTouching, boolean isTouching, boolean wasSpringActive, boolean isSpringActive) {
        if(mOnFactorChangeListener != null) {
            if (!wasTouching && !wasSpringActive) {
                    mOnFactorChangeListener.onFactorBeginChanging();
            }
        }
    }

    /**
     * End fires only once neither a touch nor the spring is active.
     */
    private void notifyListenerEndIfNeeded(boolean wasTouching, boolean isTouching, boolean wasSpringActive, boolean isSpringActive) {
        if(mOnFactorChangeListener != null) {
            if (!isTouching && !isSpringActive) {
                mOnFactorChangeListener.onFactorEndChanging();
            }
        }
    }

    /**
     * For factor 0.5 at density 2 without the subtle background: margin 40 + (int)(−40 × 0.5) = 20
     * px, background opacity 1 − 0.05 = 0.95, and alpha 242. Opacity stays 1 because its min and
     * max are equal.
     */
    public void applyFactor(float factor, boolean shouldApplyFocus, float velocity){
        currentFactor = factor;

        int textPaddingDistanceDiff = textPaddingDistanceMax - textPaddingDistanceMin;
        float opacityDiff = opacityMax - opacityMin;
        float backgroundOpacityDiff = (mUseSubtleBackground ? mBackgroundOpacityMaxSubtle : backgroundOpacityMax) - backgroundOpacityMin;

        int newTextPaddingDistance = textPaddingDistanceMin + (int) (textPaddingDistanceDiff * factor);
        float newOpacity = opacityMin + (factor * opacityDiff);
        float newBackgroundOpacity = backgroundOpacityMin + (factor * backgroundOpacityDiff);
        // Default grey levels: black text, with the hint and icons at grey 0x52 and fully opaque.
        int newTextColor = 0xFF000000;
        int newHintColor = 0x52;
        int newHintOpacity = 0xFF;
        if(mUseSubtleBackground && mUseInverseColors) {
            // For example, factor 0.5 gives text grey 128, hint grey round(41 + 127.5) = 169, and
            // hint opacity round(127.5 + 76.5) = 204.
            newTextColor = Math.round(mInverseTextColorMin * (1 - factor) + mInverseTextColorMax * factor);
            newHintColor = Math.round(mInverseHintColorMin * (1 - factor) + mInverseHintColorMax * factor);
            newHintOpacity = Math.round(mInverseHintOpacityMin * (1 - factor) + mInverseHintOpacityMax * factor);
        }

        if(shouldApplyFocus){
            // Focus is cleared at or above 1, or at or above the crossover while moving up. Drag
            // updates pass velocity 0, so during a drag only the extremes change focus.
            if(factor >= 1 || (factor >= crossOverFactor && velocity > 0)){
                if(hasFocus() || editText.hasFocus()){
                    clearFocus();
                    editText.clearFocus();
                }
            }else if(factor <= 0 || (factor <= crossOverFactor && velocity < 0)){
                // With no handler, the keyboard is allowed.
                boolean shouldntShowKeyboard = false;
                if (keyboardRulesHandler != null)
                    shouldntShowKeyboard = !keyboardRulesHandler.canDisplayKeyboard();

                // The check for no existing focus stops this block, and its analytics event, from
                // repeating on every frame that stays at 0.
                if(!hasFocus() && !editText.hasFocus() && !shouldntShowKeyboard) {
                    requestFocus();
                    InputMethodManager imm = (InputMethodManager)
                            getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // viewClicked lets the input method treat the edit text as tapped before the
                    // keyboard is requested.
                    imm.viewClicked(editText);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

                    AnalyticsHandler.getInstance().logEvent("ev_search_activated",
                            new AnalyticsHandler.EventProp().add("activate_method",
                                    Launcher.SearchInteractionMethod.PULL_DOWN.toString()));
                }
            }
        }
        // Unclamped, factor −0.2 with 20dp and 0 gives a 24dp margin, and factor 1.1 gives −2dp.
        if(limitTextPaddingBounds){
            int min = Math.min(textPaddingDistanceMin, textPaddingDistanceMax);
            int max = Math.max(textPaddingDistanceMin, textPaddingDistanceMax);
            newTextPaddingDistance = Math.max(min, Math.min(newTextPaddingDistance, max));
        }
        if(limitOpacityBounds){
            float min = Math.min(opacityMin, opacityMax);
            float max = Math.max(opacityMin, opacityMax);
            newOpacity = Math.max(min, Math.min(newOpacity, max));
        }
        setTextPadding(newTextPaddingDistance);
        setAlpha(newOpacity);
        // Skipped before the first size change builds the drawable.
        if(mBackgroundDrawable != null){
            setBackgroundAlpha(Math.round(255f * newBackgroundOpacity));
        }

        editText.setTextColor(colorWithAlphaAndRgb(0xff, newTextColor));
        editText.setHintTextColor(colorWithAlphaAndRgb(newHintOpacity, newHintColor));
        alternateHintText.setTextColor(colorWithAlphaAndRgb(newHintOpacity, newHintColor));
        // Icons take the hint grey as a colour filter and fade with the hint opacity.
        searchButton.setColorFilter(colorWithAlphaAndRgb(0xff, newHintColor));
        searchButton.setImageAlpha(Math.max(0, Math.min(newHintOpacity, 255)));
        voiceButton.setColorFilter(colorWithAlphaAndRgb(0xff, newHintColor));
        voiceButton.setImageAlpha(Math.max(0, Math.min(newHintOpacity, 255)));

        // state2Factor is 1 when progress is 0, and 1 − factor when progress is 1. The alternate
        // hint fades in below 0.5 and the edit text above it, so both are hidden at exactly 0.5.
        // For example, progress 1 and factor 0.75 give 0.25, so the alternate alpha is 0.5 and the
        // edit text alpha is 0.
        if(springAlternativeHintAlpha != null){
            float progress = (float)springAlternativeHintAlpha.getCurrentValue();
            float state2Factor = 1 - progress + (1 - currentFactor) * progress;
            float alternativeFactor = AlphaUtil.limitAlpha(state2Factor < 0.5f ? (0.5f - state2Factor) / 0.5f : 0);
            float hintFactor = AlphaUtil.limitAlpha(state2Factor > 0.5f ? (state2Factor - 0.5f) / 0.5f : 0);
            alternateHintText.setAlpha(alternativeFactor);
            editText.setAlpha(hintFactor);
        }
        
        if(mOnFactorChangeListener != null){
            mOnFactorChangeListener.onFactorChanged(factor);
        }
    }

    /**
     * Both the edit text and the alternate hint must sit in parents whose layout params are
     * MarginLayoutParams, or the casts fail.
     */
    private void setTextPadding(int padding){
        MarginLayoutParams lp = (MarginLayoutParams)editText.getLayoutParams();
        lp.leftMargin = padding;
        editText.setLayoutParams(lp);
        MarginLayoutParams lp2 = (MarginLayoutParams)alternateHintText.getLayoutParams();
        lp2.leftMargin = padding;
        alternateHintText.setLayoutParams(lp2);
    }

    /**
     * Clamps overshoot values into the 0..255 range.
     */
    private void setBackgroundAlpha(int alpha){
        if(mBackgroundDrawable != null){
            mBackgroundDrawable.setAlpha(Math.max(0, Math.min(alpha,  255)));
        }
    }

    /**
     * The caller must forward every event of a gesture, including down, so the tracker and
     * previousY see it in order.
     */
    public void sendMotionEvent(MotionEvent event) {
        velocityTracker.addMovement(event);
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            previousY = 0;
            // A release at exactly 0 or 1 starts no spring; the end is reported right away.
            if (currentFactor == 0 || currentFactor == 1) {
                boolean lastIsTouching = mIsTouching;
                mIsTouching = false;
                notifyListenerEndIfNeeded(lastIsTouching, mIsTouching, false, false);

            } else {
                final float factor = getCurrentFactor();
                // The reactive listener replaces any forced one left from an earlier setEndValue.
                spring.removeAllListeners();
                spring.addListener(reactiveEndValueSpringListener);

                velocityTracker.computeCurrentVelocity(1000);
                // Converts px/s into factor units per second and damps it by the overshoot
                // resistance. For example, at density 2, 600 px/s down gives 600 × 0.6667 / 200 =
                // 2, then −2 after the flip. At factor 1.2 the result is divided by 6.
                float velocity = velocityTracker.getYVelocity() * motionFactor / factorDistance / calculateOvershootFactor(factor);

                if (isDragDown) {
                    velocity *= -1;
                }

                spring.setCurrentValue(factor);
                spring.setVelocity(velocity);


                float endPosition;
                // A fling faster than the threshold fixes the end and switches to the forced
                // listener. For example, at density 2, 3500 px/s downward gives 0.
                Float endValueWithVelocity = calculateEndValueWithVelocity(velocityTracker.getYVelocity());
                if (endValueWithVelocity != null)
                {
                    endPosition = endValueWithVelocity.floatValue();
                    setEndValue(endPosition);
                }
                else
                {
                    // Otherwise the end comes from the crossover side. The estimated stop point is
                    // used only to decide focus now, before the spring moves.
                    updateSpringEndValue(factor);
                    endPosition = (float)spring.getEndValue();
                    endPosition = estimateStopPosition(factor,
                                                        endPosition,
                                                        velocity,
                                                        (float)spring.getSpringConfig().tension,
                                                        (float)spring.getSpringConfig().friction);
                }

                // Focus follows the predicted end at release time, unlike drag updates, and logs
                // no analytics event.
                if (endPosition > crossOverFactor) {
                    if (hasFocus() || editText.hasFocus()) {
                        clearFocus();
                        editText.clearFocus();
                    }
                } else {
                    boolean shouldntShowKeyboard = false;
                    if (keyboardRulesHandler != null)
                        shouldntShowKeyboard = !keyboardRulesHandler.canDisplayKeyboard();

                    if (!hasFocus() && !editText.hasFocus() && !shouldntShowKeyboard) {
                        requestFocus();
                        InputMethodManager imm = (InputMethodManager)
                                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.viewClicked(editText);
                        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
                boolean wasSpringActive = !spring.wasAtRest();
                boolean isSpringActive = !spring.isAtRest();
                boolean lastIsTouching = mIsTouching;
                mIsTouching = false;
                notifyListenerEndIfNeeded(lastIsTouching, mIsTouching, wasSpringActive, isSpringActive);
            }
        } else {
            // Any non-release event halts the spring so the finger takes over the factor.
            boolean wasSpringActive = !spring.wasAtRest();
            spring.setAtRest();
            boolean isSpringActive = false;
            boolean lastIsTouching = mIsTouching;
            mIsTouching = true;
            notifyListenerBeginIfNeeded(lastIsTouching, mIsTouching, wasSpringActive, isSpringActive);
            // The first sample only seeds previousY; later samples move the factor by the distance
            // since the previous one.
            if (event.getAction() == MotionEvent.ACTION_DOWN || previousY == 0) {
                previousY = event.getY();
            } else {
                float distanceY = previousY - event.getY();
                previousY = event.getY();
                applyFactor(calculateNewFactor(distanceY), true, 0);
            }
        }
    }


    /**
     *  Estimate the end position of a UI spring with known end position and initial velocity,
     *  using a numeric approximation.
     */
    private float estimateStopPosition(float currentPos, float endPos, float velocity, float tension, float frictional)
    {
        // Averages the spring's acceleration at the start point and at the crossover, then applies
        // the stopping distance v²/(2a). For current 0.4, end 0, v −1, tension 360, friction 40
        // and crossover 0.5: startA −104, endA −140, average −122, stop 0.404.
        float startA = (endPos - currentPos) * tension - (frictional * velocity);
        float endA = (endPos - crossOverFactor) * tension - (frictional * velocity);
        float avergeA = (startA + endA) / 2;
        float stopPos = currentPos + (-(velocity * velocity) / (2 * avergeA));
        return stopPos;
    }


    public float getCurrentFactor() {
        return currentFactor;
    }

    /**
     * For example, at density 2, factor 0.5 and distanceY −30 give an offset of −0.1 and a result
     * of 0.4. From 0.05, the target −0.05 gives resistance 5.25, so the factor only reaches about
     * 0.031. Resistance applies to the whole step, including the part inside range.
     */
    private float calculateNewFactor(float distanceY) {
        float factor = getCurrentFactor();

        float factorOffset = (motionFactor * distanceY) / factorDistance;
        if (!isDragDown) {
            factorOffset *= -1;
        }


        float compForFactor = 1f;

        // if we will go over 1 then we should prepare overflowFactor
        if (factor + factorOffset > 1 && factorOffset > 0) {
            compForFactor = calculateOvershootFactor(factor + factorOffset);
        }
        // if we will go less than 0 then we should prepare overflowFactor
        else if (factor + factorOffset < 0 && factorOffset < 0) {
            compForFactor = calculateOvershootFactor(factor + factorOffset);
        }

        // calculate result factor with compForFactor overflowFactor value
        factor += factorOffset / compForFactor;
        return factor;
    }

    /**
     * Returns 1 inside 0..1. Beyond 1 it returns 5 × factor, so 1.1 gives 5.5; below 0 it returns
     * 5 × (|factor| + 1), so −0.1 also gives 5.5.
     */
    private float calculateOvershootFactor(float factor){
        float overshootFactor = 1;
        // if we want go over 1
        if (factor > 1) {
            overshootFactor = factor;
            overshootFactor *= 5;
        }
        // if we want to go less 0
        else if (factor < 0) {
            overshootFactor = Math.abs(factor) + 1;
            overshootFactor *= 5;
        }
        return overshootFactor;
    }

    /**
     * Zeroes the velocity and picks the end value again from the crossover side. The current
     * listener and the touch flag are left as they are.
     */
    public void cancelMotion() {
        float factor = getCurrentFactor();
        spring.setVelocity(0);
        updateSpringEndValue(factor);
    }

    private void updateSpringEndValue(double factor) {
        if (factor < crossOverFactor) {
            spring.setEndValue(0);
        } else {
            spring.setEndValue(1);
        }
    }

    /**
     * Positive y velocity is downward on screen. A fast downward fling returns 0 and a fast upward
     * one returns 1, without reference to isDragDown.
     */
    private Float calculateEndValueWithVelocity(float yVelocity)
    {
        if (yVelocity > mFlingThresholdVelocity)
        {
            return (float)0;
        }
        else if (-yVelocity > mFlingThresholdVelocity)
        {
            return 1.0f;
        }
        else
        {
            return null;
        }
    }

    // Creates the alternative hint spring lazily on first use
    private void initializeAlternativeHintSpringIfNeeded(){
        // Each update reapplies the current factor so the hint crossfade follows the spring.
        if(springAlternativeHintAlpha == null){
            springAlternativeHintAlpha = springSystem.createSpring();
            springAlternativeHintAlpha.setSpringConfig(new SpringConfig(100, 20));
            springAlternativeHintAlpha.addListener(new SimpleSpringListener(){
                @Override
                public void onSpringUpdate(Spring spring){
                    applyFactor(currentFactor, false, 0);
                }
            });
        }
    }
    
    /**
     * Animating moves only the end value, while the non-animated call jumps the current value to
     * 1.
     */
    public void showAlternateHintTextMode(boolean animate){
        initializeAlternativeHintSpringIfNeeded();
        
        if(animate){
            springAlternativeHintAlpha.setEndValue(1);
        } else {
            springAlternativeHintAlpha.setCurrentValue(1);
        }
    }
    
    public void hideAlternateHintTextMode(boolean animate){
        initializeAlternativeHintSpringIfNeeded();
        
        if(animate){
            springAlternativeHintAlpha.setEndValue(0);
        } else {
            // The end value is set first so the spring rests at 0 instead of animating back to an
            // old target.
            springAlternativeHintAlpha.setEndValue(0);
            springAlternativeHintAlpha.setCurrentValue(0, true);
        }
    }

    /**
     * Returns 0 when the spring was never created.
     */
    public float getAlternateHintTextModeTarget() {
        if (springAlternativeHintAlpha == null)
            return 0;

        return (float) springAlternativeHintAlpha.getEndValue();
    }

    public void setSubtleOffsets(float x, float y) {
        mSubtleBackground.setOffsets(x, y);
    }

    /**
     * Both inputs are clamped to 0..255, and the single grey level is used for red, green and
     * blue.
     */
    private int colorWithAlphaAndRgb(int a, int rgb) {
        a = Math.max(0, Math.min(a, 255));
        rgb = Math.max(0, Math.min(rgb, 255));
        return Color.argb(a, rgb, rgb, rgb);
    }
}
