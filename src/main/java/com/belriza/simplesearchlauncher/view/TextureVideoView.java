/*
 * Plays video through a MediaPlayer whose output goes into this view's surface texture, with a
 * transform matrix to scale the frame. setDataSource replaces any earlier player and prepares the
 * new one asynchronously. play() may come before or after preparation, because the request is
 * remembered until onPrepared. The surface may arrive before or after the player, so whichever
 * appears second attaches the two. Completion, playback errors and setup failures all go through
 * onEnd, which releases the player and notifies the listener once per data source.
 */
package com.belriza.simplesearchlauncher.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

/**
 * Plays one video into a TextureView, scaled to the view as its scale type says. The listener
 * hears when the video is prepared and when it has ended; a video that cannot be played counts
 * as ended, so whatever waits for the end goes on.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = TextureVideoView.class.getSimpleName();

    /**
     * TOP and BOTTOM keep that edge of the video in place and crop the other edge, while
     * CENTER_CROP crops both edges evenly.
     */
    public enum ScaleType {
        CENTER_CROP, TOP, BOTTOM
    }

    public interface MediaPlayerListener {
        void onVideoPrepared();

        void onVideoEnd();
    }

    private MediaPlayer mMediaPlayer;
    private MediaPlayerListener mListener;
    private ScaleType mScaleType = ScaleType.CENTER_CROP;
    private boolean mPrepared;
    private boolean mPlayRequested;
    /**
     * Set by onEnd and cleared only by setDataSource, so each data source reports its end once.
     */
    private boolean mEnded;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Kept across players, so a new player can draw straight into a surface that already exists.
     */
    private Surface mSurface;

    public TextureVideoView(Context context) {
        this(context, null);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextureVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(this);
    }

    public void setListener(MediaPlayerListener listener) {
        mListener = listener;
    }

    public void setScaleType(ScaleType scaleType) {
        mScaleType = scaleType;
        updateTextureViewSize();
    }

    public void setDataSource(Context context, Uri uri) {
        // Releases any earlier player. mEnded is reset only here, so the new source can report its
        // own end.
        release();
        mMediaPlayer = new MediaPlayer();
        mPrepared = false;
        mPlayRequested = false;
        mEnded = false;
        try {
            mMediaPlayer.setDataSource(context, uri);
        } catch (Exception e) {
            Log.w(TAG, "Cannot play " + uri, e);
            onEnd();
            return;
        }
        if (mSurface != null) {
            mMediaPlayer.setSurface(mSurface);
        }
        mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                mVideoWidth = width;
                mVideoHeight = height;
                updateTextureViewSize();
            }
        });
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                if (mListener != null) {
                    mListener.onVideoPrepared();
                }
                // A play() call made while the player was preparing takes effect here.
                if (mPlayRequested) {
                    mp.start();
                }
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onEnd();
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.w(TAG, "Video error " + what + "/" + extra);
                onEnd();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "Cannot prepare " + uri, e);
            onEnd();
        }
    }

    /**
     * Starts the video, at once if it is prepared, else as soon as it is.
     */
    public void play() {
        if (mMediaPlayer == null) {
            return;
        }
        mPlayRequested = true;
        // Before preparation only the request is stored, and a repeated play() while playing does
        // nothing.
        if (mPrepared && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
    }

    public void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // The flags are cleared even when there is no player. mEnded is left as it is, so a
        // released view does not report its end again.
        mPrepared = false;
        mPlayRequested = false;
    }

    /** Ends the video once: the player is let go and the listener told, after the caller returns. */
    private void onEnd() {
        if (mEnded) {
            return;
        }
        mEnded = true;
        release();
        // The listener is read when the posted task runs, so the listener that is set at that
        // moment is the one told.
        post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onVideoEnd();
                }
            }
        });
    }

    private void updateTextureViewSize() {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        // Nothing is done until both the video size and the view size are known. The callers retry
        // when the video size arrives, when the view or surface is resized, and when the scale
        // type changes.
        if (mVideoWidth == 0 || mVideoHeight == 0 || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        // Scale the video up until it covers the view on both axes, keeping its aspect ratio.
        float scale = Math.max(viewWidth / mVideoWidth, viewHeight / mVideoHeight);
        // TextureView stretches the frame to fill the view, so these factors undo that stretch and
        // apply the cover scale. A 1920x1080 video in a 1080x1920 view gives scale 1.778, scaleX
        // about 3.16 and scaleY 1.0, so the video fills the height and is cropped at the sides.
        float scaleX = mVideoWidth * scale / viewWidth;
        float scaleY = mVideoHeight * scale / viewHeight;
        float pivotY;
        // The horizontal pivot is always the centre, and the vertical pivot sets which edge stays
        // fixed when the height is cropped.
        switch (mScaleType) {
            case TOP:
                pivotY = 0;
                break;
            case BOTTOM:
                pivotY = viewHeight;
                break;
            default:
                pivotY = viewHeight / 2;
                break;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, viewWidth / 2, pivotY);
        setTransform(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateTextureViewSize();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A player created before the surface existed is attached here.
        mSurface = new Surface(surfaceTexture);
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(mSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        updateTextureViewSize();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mMediaPlayer != null) {
            // The player is detached before its surface is released. Returning true lets the
            // TextureView release the SurfaceTexture itself.
            mMediaPlayer.setSurface(null);
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
