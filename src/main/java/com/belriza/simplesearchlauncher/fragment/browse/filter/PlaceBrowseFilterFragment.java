/*
 * A place-specific filter overlay with four on/off switches and four price-tier toggles.
 * onViewCreated finds the controls and, when the starting filter is a PlaceFilter, copies its
 * flags and tiers onto them. getApplyFilter reads the controls back into a new PlaceFilter when
 * the filter button is tapped. Price tiers are numbered 1 to 4 and map to toggle indexes 0 to 3.
 */
package com.belriza.simplesearchlauncher.fragment.browse.filter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.ToggleButton;

import com.belriza.simplesearchlauncher.model.itemdata.filters.BaseFilter;
import com.belriza.simplesearchlauncher.model.itemdata.filters.PlaceFilter;
import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;
import java.util.List;

public class PlaceBrowseFilterFragment extends BrowseFilterFragment {

    private Switch mOpenNowSwitch;
    private Switch mDeliverySwitch;
    private Switch mFreeWifiSwitch;
    private Switch mReservationSwitch;

    private ToggleButton[] mPriceTierToggles;

    /**
     * The existing filter is stored in the arguments, where the base onCreate reads it back.
     */
    public static PlaceBrowseFilterFragment createInstance( BaseFilter existingFilter ) {
        PlaceBrowseFilterFragment fragment = new PlaceBrowseFilterFragment();
        fragment.setExistingFilterArgument( existingFilter );
        return fragment;
    }

    @Override
    public View onCreateChildContentView( LayoutInflater wrappedInflater, ViewGroup container, Bundle savedInstanceState ) {
        return wrappedInflater.inflate( R.layout.fragment_browse_filter_places, container, false );
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The child content inflated in onCreateView is part of view, so its controls can be found
        // here after the base setup.
        super.onViewCreated(view, savedInstanceState);

        mOpenNowSwitch = (Switch) view.findViewById( R.id.place_filter_open_switch );
        mDeliverySwitch  = (Switch) view.findViewById( R.id.place_filter_delivery_switch );
        mReservationSwitch = (Switch) view.findViewById( R.id.place_filter_reservations_switch );
        mFreeWifiSwitch = (Switch) view.findViewById( R.id.place_filter_wifi_switch );

        mPriceTierToggles = new ToggleButton[ 4 ];
        mPriceTierToggles[ 0 ] = (ToggleButton) view.findViewById( R.id.place_filter_price_tier_1 );
        mPriceTierToggles[ 1 ] = (ToggleButton) view.findViewById( R.id.place_filter_price_tier_2 );
        mPriceTierToggles[ 2 ] = (ToggleButton) view.findViewById( R.id.place_filter_price_tier_3 );
        mPriceTierToggles[ 3 ] = (ToggleButton) view.findViewById( R.id.place_filter_price_tier_4 );

        BaseFilter startFilter = getStartFilter();
        // A null start filter, or one of another type, leaves every control at its layout default.
        if( startFilter instanceof PlaceFilter) {
            PlaceFilter placeFilter = (PlaceFilter) startFilter;
            mOpenNowSwitch.setChecked( placeFilter.getIsOpenNow() );
            mDeliverySwitch.setChecked( placeFilter.getHasDelivery() );
            mReservationSwitch.setChecked( placeFilter.getTakesReservations() );
            mFreeWifiSwitch.setChecked( placeFilter.getHasFreeWiFi() );
            int[] priceTiers = placeFilter.getPriceTiers();
            if( priceTiers != null ) {
                for( int tier : priceTiers ) {
                    // Tier 1 maps to index 0. For example, tiers {2, 5} check only the second
                    // toggle, because 5 gives index 4, which is out of range and skipped.
                    int priceIndex = tier - 1;
                    if( priceIndex >= 0 && priceIndex < mPriceTierToggles.length ) {
                        mPriceTierToggles[ priceIndex ].setChecked( true );
                    }
                }
            }
        }
    }

    @Override
    protected BaseFilter getApplyFilter() {
        // Built fresh from the current controls, so the starting filter object is not modified.
        PlaceFilter result = new PlaceFilter();

        result.setHasDelivery( mDeliverySwitch.isChecked() );
        result.setHasFreeWiFi( mFreeWifiSwitch.isChecked() );
        result.setIsOpenNow( mOpenNowSwitch.isChecked() );
        result.setTakesReservations( mReservationSwitch.isChecked() );

        //Price tiers
        List<Integer> priceTierList = new ArrayList<Integer>( 4 );
        // Index i becomes tier i + 1, in ascending order. For example, checked toggles 0 and 2
        // give tiers {1, 3}.
        for( int priceIndex = 0;  priceIndex < mPriceTierToggles.length; priceIndex++ ) {
            ToggleButton toggle = mPriceTierToggles[ priceIndex ];
            if( toggle.isChecked() ) {
                priceTierList.add( priceIndex + 1 );
            }
        }

        // Unboxed into an int array. With no toggle checked, this is a zero-length array, not
        // null.
        int[] priceTiers = new int[ priceTierList.size() ];
        for( int listIndex = 0; listIndex < priceTierList.size(); listIndex++  ) {
            priceTiers[ listIndex ] = priceTierList.get( listIndex );
        }

        result.setPriceTiers( priceTiers );

        return result;
    }
}
