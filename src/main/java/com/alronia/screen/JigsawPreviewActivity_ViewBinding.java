/*
 * Binds and unbinds the three preview views of JigsawPreviewActivity. The constructor looks up
 * each id in the given root view and assigns it to the activity's field, failing if a view is
 * missing or of another type. unbind clears those fields and the target.
 */
package com.alronia.screen;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenui.theme.launcher.asus.R;

public class JigsawPreviewActivity_ViewBinding <T extends JigsawPreviewActivity> implements Unbinder {
    protected T target;

    public JigsawPreviewActivity_ViewBinding(final T pTarget, final View pSource) {
        target = pTarget;

        pTarget.mBucket = Utils.findRequiredViewAsType(pSource, R.id.bucket, "field 'mBucket'", EditText.class);
        pTarget.mLayout = Utils.findRequiredViewAsType(pSource, R.id.layout, "field 'mLayout'", EditText.class);
        pTarget.mLaunch = Utils.findRequiredViewAsType(pSource, R.id.launch, "field 'mLaunch'", Button.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind call throws, since target is nulled by the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.mBucket = null;
        target.mLayout = null;
        target.mLaunch = null;
        this.target = null;
    }
}
