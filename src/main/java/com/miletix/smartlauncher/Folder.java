/*
 * Shows an open folder's items as icon views laid out in pages of the folder grid, under an
 * editable name field. bind attaches the view to a FolderInfo as its listener and builds one view
 * per item through rebind, and onItemsChanged rebuilds them all on the same page. Focus on the
 * name field starts editing; losing focus or the keyboard's done action ends it in
 * dismissEditingName, which stores a changed, non-empty name in the info and in its favourites
 * content provider row. onCloseComplete ends any editing, detaches the listener and takes the view
 * out of its parent.
 */
package com.miletix.smartlauncher;

import android.content.ContentValues;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenui.theme.launcher.asus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * An open folder: its items on pages of the folder grid, and its name, which a tap makes
 * editable.
 */
public class Folder extends LinearLayout implements FolderInfo.FolderListener {

    private FolderInfo mInfo;
    private IconCache mIconCache;
    private DeviceProfile mDeviceProfile;
    private View.OnClickListener mItemClickListener;
    private View.OnLongClickListener mItemLongClickListener;
    private FolderPagedView mContent;
    private EditText mFolderName;
    private boolean mIsEditingName;

    public Folder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static Folder fromXml(Context context) {
        // Inflated with no parent, so the caller must add it to a view group before it shows; the
        // layout's root must be a Folder or the cast fails.
        return (Folder) LayoutInflater.from(context).inflate(R.layout.user_folder, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContent = (FolderPagedView) findViewById(R.id.folder_content);
        mFolderName = (EditText) findViewById(R.id.folder_name);
        // Gaining focus marks the name as being edited; losing it ends the edit only if one is
        // under way, so the clearFocus inside dismissEditingName does not end it a second time.
        mFolderName.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mIsEditingName = true;
                } else if (mIsEditingName) {
                    dismissEditingName();
                }
            }
        });
        mFolderName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    dismissEditingName();
                    return true;
                }
                return false;
            }
        });
    }

    /** Shows the folder's items; taps and long presses on them go to the listeners. */
    public void bind(FolderInfo info, IconCache iconCache, DeviceProfile grid,
                     View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        // Detaching from the previous folder first keeps a rebound view from getting updates from
        // both folders.
        if (mInfo != null) {
            mInfo.removeListener(this);
        }
        mInfo = info;
        mIconCache = iconCache;
        mDeviceProfile = grid;
        mItemClickListener = clickListener;
        mItemLongClickListener = longClickListener;
        mFolderName.setText(info.title);
        setTag(info);
        info.addListener(this);
        rebind();
    }

    private void rebind() {
        CellParams params = mDeviceProfile.getCellParamsForType(DeviceProfile.ParamType.FOLDER);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        List<View> views = new ArrayList<>();
        for (ShortcutInfo item : mInfo.contents) {
            // Each item gets a new view with the folder's cell params; no views are kept from one
            // rebind to the next.
            BubbleTextView v = (BubbleTextView) inflater.inflate(R.layout.folder_application, mContent, false);
            v.setCellParams(params);
            v.applyFromShortcutInfo(item, mIconCache, false, false);
            v.setOnClickListener(mItemClickListener);
            v.setOnLongClickListener(mItemLongClickListener);
            views.add(v);
        }
        // The page is read before arrange and set back after it, so a change to the items does not
        // move the user to another page.
        int page = mContent.getCurrentPage();
        mContent.arrange(mDeviceProfile, views);
        mContent.setCurrentPage(page);
    }

    public FolderInfo getInfo() {
        return mInfo;
    }

    public FolderPagedView getContent() {
        return mContent;
    }

    /** The item views of every page, in reading order. */
    public List<View> getItemsInReadingOrder() {
        List<View> result = new ArrayList<>();
        for (int i = 0; i < mContent.getPageCount(); i++) {
            result.addAll(mContent.getItemsForPage(i));
        }
        return result;
    }

    public View getEditTextRegion() {
        return mFolderName;
    }

    public boolean isEditingName() {
        return mIsEditingName;
    }

    /** Ends editing the name and keeps the new one (an empty name keeps the old one). */
    public void dismissEditingName() {
        CharSequence text = mFolderName.getText();
        // An empty name, or one equal to the current title, is not written; the field is reset to
        // the title instead, which also undoes a cleared field.
        if (text.length() > 0 && !text.toString().equals(String.valueOf(mInfo.title))) {
            mInfo.setTitle(text.toString());
            ContentValues values = new ContentValues();
            values.put(LauncherSettings.Favorites.TITLE, text.toString());
            // The new title is written to the favourites row with this folder's id, besides being
            // set on the info.
            getContext().getContentResolver().update(LauncherSettings.Favorites.getContentUri(mInfo.id),
                    values, null, null);
        } else {
            mFolderName.setText(mInfo.title);
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mFolderName.getWindowToken(), 0);
        // The flag is cleared before clearFocus, so the focus listener that clearFocus may fire
        // sees no edit under way and does not call back into this method.
        mIsEditingName = false;
        mFolderName.clearFocus();
    }

    /** The height of the folder's grid page and name. */
    public int getContentAreaHeight() {
        // Measured with no limits, the name gives its natural height, to which the page height and
        // this view's padding are added.
        mFolderName.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return mContent.getPageHeight() + mFolderName.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
    }

    /** The folder has closed: it is no longer open or shown. */
    public void onCloseComplete() {
        // A name still being edited is saved before the folder closes.
        if (mIsEditingName) {
            dismissEditingName();
        }
        mInfo.opened = false;
        mInfo.removeListener(this);
        if (getParent() instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public void onAdd(ShortcutInfo item) {
    }

    @Override
    public void onRemove(ShortcutInfo item) {
    }

    @Override
    public void onTitleChanged(CharSequence title) {
        // While the user is typing, an outside title change does not overwrite the field.
        if (!mIsEditingName) {
            mFolderName.setText(title);
        }
    }

    @Override
    public void onItemsChanged() {
        rebind();
    }
}
