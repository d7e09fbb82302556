/*
 * Presents an onboarding slide where the user ticks location and contacts access, requests the
 * ticked permissions not yet held, and then moves to the next slide or finishes the activity. Each
 * permission row is a PermissionItem whose checkbox listener calls updateButtons. updateButtons
 * keeps the grant button unless every visible row is unticked, and shows the skip layout when
 * nothing is ticked or after two rounds with a denial. The slide registers itself with the
 * activity as the permission result callback. onRequestPermissionsResult hides rows that were
 * granted or can't be asked again, shows a tip on denials that can still be explained, and
 * otherwise advances. The failures counter is the state shared between the result handler and
 * updateButtons.
 */
package com.belriza.simplesearchlauncher.activity.onboarding;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belriza.simplesearchlauncher.activity.OnboardingActivity;
import com.belriza.simplesearchlauncher.view.Slide;
import com.belriza.simplesearchlauncher.view.SlideLayout;
import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Onboarding slide that handles requesting the needed app runtime permissions.
 */
public class PermissionsSlide extends Slide implements ActivityCompat.OnRequestPermissionsResultCallback {
    private OnboardingActivity mActivity;
    private SlideLayout mSlideLayout;
    private PermissionItem mLocationItem;
    private PermissionItem mContactsItem;
    private HashMap<String, PermissionItem> mPermissionItemsMap;
    private final Button mPositiveButton;
    private final Button mNegativeButton;
    private final View mNegativeButtonLayout;

    /**
     * Counts result rounds in which at least one permission was denied while a rationale could
     * still be shown. Once it reaches 2, updateButtons keeps the skip layout visible even while
     * the grant button shows.
     */
    private int failures = 0;

    public PermissionsSlide(final OnboardingActivity activity, SlideLayout parent) {
        super(activity.getLayoutInflater().inflate(R.layout.onboarding_permission_slide, parent, false));

        mActivity = activity;
        mSlideLayout = parent;
        
        // The CHANGING transition animates the container's resize when rows are set to GONE after
        // a result or when tips appear.
        ViewGroup permisssionItemLayout = (ViewGroup)mView.findViewById(R.id.onboarding_permission_item_layout);
        permisssionItemLayout.setLayoutTransition(new LayoutTransition());
        permisssionItemLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        mLocationItem = new PermissionItem(
            mView.findViewById(R.id.onboarding_permission_location_item),
            R.string.permission_location_title,
            R.string.permission_location_text,
            R.string.permission_location_name);
        mContactsItem = new PermissionItem(
            mView.findViewById(R.id.onboarding_permission_contacts_item),
            R.string.permission_contacts_title,
            R.string.permission_contacts_text,
            R.string.permission_contacts_name);

        // Keyed by manifest permission name. updateButtons reads only the values, so the map's
        // iteration order does not change its result.
        mPermissionItemsMap = new HashMap<>();
        mPermissionItemsMap.put(Manifest.permission.ACCESS_FINE_LOCATION, mLocationItem);
        mPermissionItemsMap.put(Manifest.permission.READ_CONTACTS, mContactsItem);

        mPositiveButton = (Button)mView.findViewById(R.id.onboarding_permission_positive_button);
        mNegativeButton = (Button)mView.findViewById(R.id.onboarding_permission_negative_button);
        mNegativeButtonLayout = mView.findViewById(R.id.onboarding_permission_negative_button_layout);

        mPositiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clicks are ignored while updateButtons has hidden the button.
                if (mPositiveButton.getVisibility() == View.VISIBLE) {
                    requestPermissions();
                }
            }
        });

        mNegativeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Checks the surrounding layout rather than the button itself, because
                // updateButtons toggles only the layout's visibility.
                if (mNegativeButtonLayout.getVisibility() == View.VISIBLE) {
                    nextSlide();
                    
                    // Drop the click listeners so the buttons can't trigger again.
                    mPositiveButton.setOnClickListener(null);
                    mNegativeButton.setOnClickListener(null);
                }
            }
        });

        // Permission results reach this slide only through the activity, so the activity must
        // forward them. The request code 1 used in requestPermissions is not checked when results
        // return.
        mActivity.setOnRequestPermissionsResultCallback(this);
    }

    /**
     * Only visible rows count, so rows hidden after a result are ignored. Example: location hidden
     * and contacts visible but unticked gives allChecked false and someChecked false, so the grant
     * button goes and the skip layout shows. If both rows are hidden, allChecked stays true and
     * the grant button shows with the full-access label.
     */
    private void updateButtons() {
        boolean allChecked = true;
        boolean someChecked = false;
        
        for (PermissionItem permissionItem : mPermissionItemsMap.values()) {
            if (permissionItem.itemView.getVisibility() == View.VISIBLE) {
                if (permissionItem.checkBox.isChecked()) {
                    someChecked = true;
                } else {
                    allChecked = false;
                }
            }
        }
        
        if (allChecked || someChecked) {
            mPositiveButton.setVisibility(View.VISIBLE);
            if(failures >= 2){
                mNegativeButtonLayout.setVisibility(View.VISIBLE);
            } else {
                mNegativeButtonLayout.setVisibility(View.GONE);
            }
        } else {
            mPositiveButton.setVisibility(View.GONE);
            mNegativeButtonLayout.setVisibility(View.VISIBLE);
        }
        
        // When nothing is ticked the label is left unchanged, since the button is hidden in that
        // case.
        if (allChecked) {
            mPositiveButton.setText(R.string.onboarding_permission_grant_access);
        } else if (someChecked) {
            mPositiveButton.setText(R.string.onboarding_permission_grant_limited_access);
        }
    }

    /**
     * Requests only ticked permissions that are not already granted.
     */
    private void requestPermissions() {
        boolean shouldRequestLocation = false;
        boolean shouldRequestContacts = false;

        if (mLocationItem.checkBox.isChecked()) {
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != 
                    PackageManager.PERMISSION_GRANTED) {
                shouldRequestLocation = true;
            }
        }

        if (mContactsItem.checkBox.isChecked()) {
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CONTACTS) != 
                    PackageManager.PERMISSION_GRANTED) {
                shouldRequestContacts = true;
            }
        }
        
        ArrayList<String> perms = new ArrayList<>();
        
        if (shouldRequestLocation) {
            perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (shouldRequestContacts) {
            perms.add(Manifest.permission.READ_CONTACTS);
        }
        
        // If nothing remains to ask for, no system dialog opens and no result callback arrives.
        // The buttons are just refreshed and the slide stays.
        if (perms.size() > 0) {
            ActivityCompat.requestPermissions(
                mActivity, 
                perms.toArray(new String[perms.size()]),
                1);
        } else {
            updateButtons();
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean hadFailure = false;
        
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];
            PermissionItem permissionItem;
            
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                permissionItem = mLocationItem;
            } else if (Manifest.permission.READ_CONTACTS.equals(permission)) {
                permissionItem = mContactsItem;
            } else {
                // We don't handle this permission.
                continue;
            }
            
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                permissionItem.itemView.setVisibility(View.GONE);
            } else {
                // When a rationale can be shown, the row stays with its tip. hasFailedGrant makes
                // the tip reappear whenever the box is re-ticked. When no rationale can be shown,
                // the row is hidden like a granted one.
                boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission);
                if (shouldShowRationale) {
                    permissionItem.tipView.setVisibility(View.VISIBLE);
                    permissionItem.hasFailedGrant = true;
                    hadFailure = true;
                } else {
                    permissionItem.itemView.setVisibility(View.GONE);
                }
            }
        }
        
        // Example: a first round with contacts denied (rationale available) sets failures to 1,
        // and the skip layout stays hidden while something is ticked. A second such round sets it
        // to 2, and skip shows beside the grant button.
        if (hadFailure) {
            failures++;
            updateButtons();
        } else {
            nextSlide();
        }
    }
    
    /**
     * Shows the following slide unless this one is the last child of the SlideLayout, in which
     * case it finishes the onboarding activity.
     */
    private void nextSlide() {
        if (mSlideLayout.indexOfSlide(this) < mSlideLayout.getChildCount() - 1) {
            mSlideLayout.showNext();
        } else {
            mActivity.finish();
        }
    }
    
    /**
     * Fades in over 750 ms. The exiting fade below sets no duration, so it uses the animator's
     * default.
     */
    public AnimatorSet getSlideEnteringAnimation(SlideLayout parent) {
        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(mView, View.ALPHA, 0.0f, 1.0f);
        alphaAnim.setDuration(750);

        animatorSet.play(alphaAnim);

        return animatorSet;
    }

    public AnimatorSet getSlideExitingAnimation(SlideLayout parent) {
        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(mView, View.ALPHA, 1.0f, 0.0f);

        animatorSet.play(alphaAnim);

        return animatorSet;
    }
    
    /**
     * Returns true if either location or contacts access is missing. It is static and needs only a
     * Context, so it can be checked without building the slide.
     */
    public static boolean needsPermissions(Context context) {
        boolean needsPermission = false;
        
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != 
                PackageManager.PERMISSION_GRANTED) {
            needsPermission = true;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != 
                PackageManager.PERMISSION_GRANTED) {
            needsPermission = true;
        }
        
        return needsPermission;
    }

    /**
     * Binds one permission row: its title, its description, its checkbox, and a tip whose text is
     * formatted with the permission's display name. hasFailedGrant is set only by
     * onRequestPermissionsResult.
     */
    private class PermissionItem {
        ViewGroup itemView;
        TextView title;
        TextView text;
        CheckBox checkBox;
        View tipView;
        TextView tipText;
        boolean hasFailedGrant = false;

        PermissionItem(View view, int titleResId, int textResId, int permResId) {
            itemView = (ViewGroup)view;
            title = (TextView)itemView.findViewById(R.id.onboarding_permission_title);
            text = (TextView)itemView.findViewById(R.id.onboarding_permission_text);
            checkBox = (CheckBox)itemView.findViewById(R.id.onboarding_permission_checkbox);
            tipView = itemView.findViewById(R.id.onboarding_permission_tip);
            tipText = (TextView)tipView.findViewById(R.id.onboarding_permission_tip_text);

            title.setText(titleResId);
            text.setText(textResId);
            
            Resources res = view.getResources();
            CharSequence permissionName = res.getString(permResId);
            String tip = res.getString(R.string.permission_tip, permissionName);
            tipText.setText(tip);
            
            // Each toggle refreshes this row's tip and then the outer slide's buttons.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateTipText(isChecked);
                    updateButtons();
                }
            });
        }

        /**
         * The tip shows only for a ticked row that has already been denied with rationale
         * available. Unticking hides it.
         */
        private void updateTipText(boolean isChecked) {
            if (isChecked && hasFailedGrant) {
                tipView.setVisibility(View.VISIBLE);
            } else {
                tipView.setVisibility(View.GONE);
            }
        }
    }
}
