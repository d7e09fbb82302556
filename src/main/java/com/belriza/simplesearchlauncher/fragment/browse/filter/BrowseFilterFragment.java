/*
 * Base for a filter overlay drawn over the current screen: a dimmed backdrop, a white card with an
 * arrow placed under the search bar, and a filter button. Subclasses supply the card's inner
 * content and build the filter to apply; the starting filter arrives through fragment arguments.
 * The overlay fades in on first creation. A tap outside the card or on the filter button fades it
 * out and then asks for it to be closed; the filter button first records the chosen filter as an
 * OK result. The isTransitioning flag keeps button taps and repeated exit requests from
 * overlapping a running fade.
 */
package com.belriza.simplesearchlauncher.fragment.browse.filter;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.alronia.jigsaw.R;
import com.belriza.simplesearchlauncher.fragment.LauncherStackableFragment;
import com.belriza.simplesearchlauncher.model.itemdata.filters.BaseFilter;
import com.belriza.simplesearchlauncher.utils.AlphaUtil;

/**
 * This class is a subclass of LauncherStackableFragment. It is not truly "stackable"; it is a filter overlay
 * shown over the existing fragment.
 */
public abstract class BrowseFilterFragment extends LauncherStackableFragment {

    /**
     * Theme wrapper so the overlay's views inflate with the AppCompat light theme, whatever the
     * host activity's theme is.
     */
    private ContextWrapper mWrappedContext;

    private Drawable mBackgroundWashDrawable;
    private ShapeDrawable mArrowDrawable;

    private View mContainer;
    private View mBackgroundWash;
    private ImageView mArrow;
    private CardView mCardView;
    private ViewGroup mChildContentContainer;
    private View mFilterButton;

    private OnFragmentInteractionListener mFragmentInteractionListener;

    private BaseFilter mStartFilter;

    /**
     * True while a fade runs. Only the fade-in end action sets it back to false, so once an exit
     * starts it stays true.
     */
    private boolean isTransitioning = false;

    /**
     * Stores the filter under the key that onCreate reads back. A null filter leaves the arguments
     * unset.
     */
    protected final void setExistingFilterArgument( BaseFilter existingFilter ) {
        if( existingFilter != null ) {
            Bundle args = new Bundle( 1 );
            args.putSerializable( "existing_filter_key", existingFilter );
            setArguments( args );
        }
    }

    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );

        //A container for this fragment must implement our own fragment interaction listener
        try {
            // The host activity must implement OnFragmentInteractionListener; the rethrown
            // exception names the interface it lacks.
            mFragmentInteractionListener = (OnFragmentInteractionListener) activity;
        } catch ( ClassCastException e ) {
            throw new ClassCastException( activity.toString() + " must implement " + OnFragmentInteractionListener.class.getCanonicalName() );
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        final int themeId = R.style.Theme_AppCompat_Light;
        mWrappedContext = new ContextThemeWrapper( getActivity(), themeId );

        Bundle savedArgs = getArguments();
        // Read from the arguments, which Android keeps across fragment re-creation, so the
        // starting filter survives it.
        mStartFilter = (BaseFilter) savedArgs.getSerializable( "existing_filter_key" );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater wrappedInflater = LayoutInflater.from( mWrappedContext );
        // attachToRoot is false because the fragment manager attaches the returned view.
        View rootView = wrappedInflater.inflate( com.zenui.theme.launcher.asus.R.layout.fragment_browse_filter, container, false );

        mChildContentContainer = (ViewGroup) rootView.findViewById( com.zenui.theme.launcher.asus.R.id.child_content );
        //Delegate specific filter view creation to the subclasses
        View childContentView = onCreateChildContentView( wrappedInflater, mChildContentContainer, savedInstanceState );
        // The subclass content goes inside child_content, within the card.
        mChildContentContainer.addView( childContentView );

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBackgroundWash = view.findViewById( com.zenui.theme.launcher.asus.R.id.background_wash );
        mContainer = view.findViewById( com.zenui.theme.launcher.asus.R.id.container );
        mArrow = (ImageView) view.findViewById( com.zenui.theme.launcher.asus.R.id.arrow );
        mCardView = (CardView) view.findViewById( com.zenui.theme.launcher.asus.R.id.card_view );
        mChildContentContainer = (ViewGroup) view.findViewById( com.zenui.theme.launcher.asus.R.id.child_content );
        mFilterButton = view.findViewById( com.zenui.theme.launcher.asus.R.id.filter_button );

        // Opaque black with alpha set from 0.5 through AlphaUtil, giving a half-transparent dim
        // behind the card.
        mBackgroundWashDrawable = new ColorDrawable( Color.argb( 0xFF, 0x00, 0x00, 0x00) );
        mBackgroundWashDrawable.setAlpha( AlphaUtil.floatToIntAlpha( 0.5f ) );
        mBackgroundWash.setBackground( mBackgroundWashDrawable );

        final int arrowWidth = 100;
        final int arrowHeight = 50;

        // A triangle in a 100 by 50 box, from the bottom-left (0,50) up to the apex (50,0) and
        // down to the bottom-right (100,50), pointing up at the search bar.
        final Path arrowPath = new Path();
        arrowPath.moveTo( 0, 50 );
        arrowPath.lineTo( 50, 0 );
        arrowPath.lineTo( 100, 50 );
        arrowPath.close();

        // PathShape scales the path from this 100 by 50 standard size to the drawable's bounds.
        final PathShape triangleShape = new PathShape( arrowPath, arrowWidth, arrowHeight );
        mArrowDrawable = new ShapeDrawable( triangleShape );
        mArrowDrawable.getPaint().setColor( Color.WHITE );
        mArrowDrawable.getPaint().setStyle( Paint.Style.FILL );
        mArrowDrawable.setIntrinsicWidth( arrowWidth );
        mArrowDrawable.setIntrinsicHeight( arrowHeight );

        mArrow.setBackground( mArrowDrawable );

        // Taps on the root outside the card dismiss the overlay without setting a result.
        view.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                runExitAnimation();
            }
        } );

        //Purposely set listener to do nothing so taps on container don't propagate to view and trigger the onClick handler
        mCardView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

            }
        } );

        mFilterButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Ignored during a fade, so no result is set while the overlay is still appearing
                // or already closing.
                if( isTransitioning ) {
                    return;
                }
                //Don't let users tap the button twice
                mFilterButton.setOnClickListener( null );
                // The result is set before runExitAnimation starts the fade that ends with the
                // close request.
                BaseFilter filterToApply = getApplyFilter();
                Intent result = new Intent();
                result.putExtra( "apply_filter_key", filterToApply );
                setResultCode( Activity.RESULT_OK );
                setResultIntent( result );
                runExitAnimation();
            }
        } );

        // Runs only once, since it removes itself, after the first layout pass.
        mContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                final int spacerSize = getResources().getDimensionPixelSize( com.zenui.theme.launcher.asus.R.dimen.spacer );

                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mContainer.getLayoutParams();
                final Rect searchBarBounds = mFragmentInteractionListener.getSearchBarBounds();
                // The left and right margins both use the search bar's left edge, and the top
                // starts spacerSize above the bar's bottom. For example, left 16, bottom 120 and a
                // spacer of 8 give margins 16, 112, 16, 0.
                lp.setMargins( searchBarBounds.left, searchBarBounds.bottom - spacerSize, searchBarBounds.left, 0 );
                mContainer.setLayoutParams( lp );

                // A second one-shot listener shows the container only after the layout that
                // applies the new margins, so it appears at its final position.
                mContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        mContainer.setVisibility( View.VISIBLE );
                    }
                } );
            }
        } );

        // Fades in only on first creation. A restored fragment appears at full alpha, and
        // isTransitioning stays false.
        if( savedInstanceState == null ) {
            //Animate in
            isTransitioning = true;
            getView().setAlpha( 0.0f );
            getView().animate().alpha( 1.0f ).withLayer().withEndAction( new Runnable() {
                @Override
                public void run() {
                    isTransitioning = false;
                }
            } );
        }
    }

    @Override
    public void runExitAnimation() {
        // During a fade-in the flag blocks this call, so the exit is ignored. Once an exit starts,
        // later calls do nothing.
        if( !isTransitioning ) {
            isTransitioning = true;
            notifyFragmentWillRequestClose();
            // Cancels any running view animation before starting the fade-out.
            getView().animate().cancel();
            getView().animate().alpha( 0.0f ).withLayer().withEndAction( new Runnable() {
                @Override
                public void run() {
                    // The close request is sent only after the fade reaches alpha 0;
                    // notifyFragmentWillRequestClose was already sent when the fade began.
                    notifyFragmentRequestClose();
                }
            } );
        }
    }

    //Intentionally blank. This fragment is not truly stackable.
    @Override
    public void focusFragment( boolean animate ) { }

    //Intentionally blank. This fragment is not truly stackable.
    @Override
    public void unfocusFragment( boolean animate ) { }

    //Intentionally blank. This fragment is not truly stackable.
    @Override
    public void onPushLauncherStackedAppearance( LauncherStackableFragment.OnFragmentInteractionListener listener ) {

    }

    //Intentionally blank. This fragment is not truly stackable.
    @Override
    public void onPopLauncherStackedAppearance( FragmentActivity activity, boolean animate ) {

    }

    /**
     * Null when the arguments held no filter; subclasses check its type before use.
     */
    protected BaseFilter getStartFilter() {
        return mStartFilter;
    }

    /**
     * Called when the filter button is tapped. The returned filter is put in the result intent
     * under apply_filter_key.
     */
    protected abstract BaseFilter getApplyFilter();

    public abstract View onCreateChildContentView( LayoutInflater wrappedInflater, ViewGroup container, Bundle savedInstanceState );

    /**
     * The host activity's search bar bounds position the card and its arrow.
     */
    public interface OnFragmentInteractionListener {
        Rect getSearchBarBounds();
    }

}
