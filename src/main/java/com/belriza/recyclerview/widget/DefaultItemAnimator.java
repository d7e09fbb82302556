/*
 * Queues each requested animation with its kind in parallel pending lists. runPendingAnimations
 * moves them to parallel running lists and starts a ViewPropertyAnimator for each. Every animation
 * ends in finish, either from the animator's end action or from an endAnimation call. finish
 * removes the holder from whichever list holds it, puts the view back to rest and reports the
 * matching dispatch. Each animate call first ends any earlier animation of the same holder.
 */
package com.belriza.recyclerview.widget;

import android.view.View;

import java.util.ArrayList;

/**
 * The RecyclerView's own item animator: added items fade in, removed ones fade out, moved ones
 * slide from their old place, and a changed item's old view fades out over the new one.
 */
public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
    /**
     * The kinds stored next to each holder. The two CHANGE kinds tell apart the outgoing and
     * incoming views of one change.
     */
    private static final int ADD = 0, REMOVE = 1, MOVE = 2, CHANGE_OLD = 3, CHANGE_NEW = 4;

    /**
     * mPending and mPendingKinds are parallel lists: index i of one belongs to index i of the
     * other, so every add and remove must touch both.
     */
    private final ArrayList<RecyclerView.ViewHolder> mPending = new ArrayList<>();
    private final ArrayList<Integer> mPendingKinds = new ArrayList<>();
    /**
     * The same parallel rule holds for mRunning and mRunningKinds.
     */
    private final ArrayList<RecyclerView.ViewHolder> mRunning = new ArrayList<>();
    private final ArrayList<Integer> mRunningKinds = new ArrayList<>();

    /** Queues an animation for a holder whose earlier one was ended first. */
    private boolean queue(RecyclerView.ViewHolder holder, int kind) {
        mPending.add(holder);
        mPendingKinds.add(kind);
        return true;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        // Snaps any earlier animation of this holder to rest and reports it before the new one is
        // queued.
        endAnimation(holder);
        // Hidden now so the item stays invisible until runPendingAnimations fades it in.
        holder.itemView.setAlpha(0f);
        return queue(holder, ADD);
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        return queue(holder, REMOVE);
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        endAnimation(holder);
        // Example: fromX 0 and toX 200 give translationX -200, so the view first appears at its
        // old place and slides to 0.
        holder.itemView.setTranslationX(fromX - toX);
        holder.itemView.setTranslationY(fromY - toY);
        return queue(holder, MOVE);
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
            int fromLeft, int fromTop, int toLeft, int toTop) {
        endAnimation(oldHolder);
        endAnimation(newHolder);
        // The first queue always returns true, so dropping its result loses nothing.
        queue(oldHolder, CHANGE_OLD);
        newHolder.itemView.setTranslationX(fromLeft - toLeft);
        newHolder.itemView.setTranslationY(fromTop - toTop);
        return queue(newHolder, CHANGE_NEW);
    }

    @Override
    public void runPendingAnimations() {
        for (int i = 0; i < mPending.size(); i++) {
            final RecyclerView.ViewHolder holder = mPending.get(i);
            final int kind = mPendingKinds.get(i);
            mRunning.add(holder);
            mRunningKinds.add(kind);
            final View view = holder.itemView;
            // Clears any animator still attached to the view before a new one starts.
            view.animate().cancel();
            // Both CHANGE kinds use the change duration.
            long duration = kind == ADD ? getAddDuration() : kind == REMOVE ? getRemoveDuration()
                    : kind == MOVE ? getMoveDuration() : getChangeDuration();
            view.animate().setDuration(duration)
                    .alpha(kind == REMOVE || kind == CHANGE_OLD ? 0f : 1f)
                    .translationX(0f).translationY(0f)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            finish(holder);
                        }
                    }).start();
        }
        // Cleared only after the loop; every entry is now in the running lists.
        mPending.clear();
        mPendingKinds.clear();
    }

    /** Puts the view back to rest and tells the RecyclerView, once per animation. */
    private void finish(RecyclerView.ViewHolder holder) {
        // Searches running first, then pending. A holder in neither list returns quietly, so a
        // second finish for the same animation does nothing.
        int index = mRunning.indexOf(holder);
        if (index < 0) {
            index = mPending.indexOf(holder);
            if (index < 0) {
                return;
            }
            mPending.remove(index);
            // remove(int) removes by index and returns the stored kind. A pending holder whose
            // animation never started is still reported as finished.
            finish(holder, mPendingKinds.remove(index));
            return;
        }
        mRunning.remove(index);
        finish(holder, mRunningKinds.remove(index));
    }

    private void finish(RecyclerView.ViewHolder holder, int kind) {
        View view = holder.itemView;
        // Cancelling here does not fire the animator's end action, which runs only when an
        // animation ends normally, so finish is not entered again.
        view.animate().cancel();
        view.setAlpha(1f);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
        switch (kind) {
            case ADD:
                dispatchAddFinished(holder);
                break;
            case REMOVE:
                dispatchRemoveFinished(holder);
                break;
            case MOVE:
                dispatchMoveFinished(holder);
                break;
            default:
                // CHANGE_OLD reports the old view of the change (true); CHANGE_NEW reports the new
                // one (false).
                dispatchChangeFinished(holder, kind == CHANGE_OLD);
                break;
        }
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        finish(holder);
    }

    @Override
    public void endAnimations() {
        // Always takes index 0, since each finish removes one entry; pending holders are finished
        // before running ones.
        while (!mPending.isEmpty()) {
            finish(mPending.get(0));
        }
        while (!mRunning.isEmpty()) {
            finish(mRunning.get(0));
        }
    }

    @Override
    public boolean isRunning() {
        // Stays true while anything is queued but not yet started.
        return !mPending.isEmpty() || !mRunning.isEmpty();
    }
}
