package com.miletec.Utils;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

/**
 * A TextureView that plays one video, a local path or an http url, through its own MediaPlayer.
 * play() prepares asynchronously (PREPARING) and starts on its own once prepared (PLAYING);
 * pause()/start() toggle PAUSE and PLAYING; stop() releases the player in any state and leaves
 * INIT. While playing, the listener gets onSeek(duration, position) every SEEK_INTERVAL ms. The
 * player may prepare before the surface exists; the surface is attached once it is available.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "TextureVideoView";
    /**
     * Progress callback period, in ms.
     */
    private static final int SEEK_INTERVAL = 500;

    public enum MediaState {
        INIT, PREPARING, PLAYING, PAUSE, RELEASE
    }

    /**
     * Callbacks of the player, all on the main thread. onTextureViewAvaliable: the surface is
     * ready; onPrepare: the source is prepared, playback starts next; onPlaying: playback started
     * or resumed; onBuffering: waiting for data; onPause: paused; onSeek: playback progress;
     * playFinish: played to the end (the view is back to INIT); onStop: stopped by stop() or by an
     * error (back to INIT); onSurfaceTextureDestroyed: the surface is gone, e.g. the row scrolled
     * off.
     */
    public interface OnStateChangeListener {
        void onSurfaceTextureDestroyed(SurfaceTexture surface);

        void onBuffering();

        void onPlaying();

        void onSeek(int max, int progress);

        void onStop();

        void onPause();

        void onTextureViewAvaliable();

        void playFinish();

        void onPrepare();
    }

    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    private MediaState mState = MediaState.INIT;
    private OnStateChangeListener mOnStateChangeListener;
    /**
     * Main-looper handler, so onSeek and the deferred onStop run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mSeekRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMediaPlayer != null && mState == MediaState.PLAYING) {
                if (mOnStateChangeListener != null) {
                    mOnStateChangeListener.onSeek(mMediaPlayer.getDuration(), mMediaPlayer.getCurrentPosition());
                }
                // Reposts itself only while PLAYING. pause() and releasePlayer() also remove it.
                mHandler.postDelayed(this, SEEK_INTERVAL);
            }
        }
    };

    public TextureVideoView(Context context) {
        super(context);
        init();
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextureVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setSurfaceTextureListener(this);
    }

    public MediaState getState() {
        return mState;
    }

    /**
     * The last listener set wins; null is allowed.
     */
    public void setOnStateChangeListener(OnStateChangeListener listener) {
        mOnStateChangeListener = listener;
    }

    /**
     * Starts loading the video at path (a local file or an url). A player already running is
     * released first, without onStop. A source that cannot be opened leaves INIT and reports
     * onStop once the caller has returned.
     */
    public void play(String path) {
        // releasePlayer sets mMediaPlayer to null, so late callbacks of the old player fail the mp
        // != mMediaPlayer checks.
        releasePlayer();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Ignores an old player, and a prepare that completes after stop() or a newer
                // play().
                if (mp != mMediaPlayer || mState != MediaState.PREPARING) {
                    return;
                }
                if (mOnStateChangeListener != null) {
                    mOnStateChangeListener.onPrepare();
                }
                // State becomes PLAYING before onPlaying, so a listener may call pause() from
                // there.
                mp.start();
                mState = MediaState.PLAYING;
                if (mOnStateChangeListener != null) {
                    mOnStateChangeListener.onPlaying();
                }
                startSeek();
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp != mMediaPlayer) {
                    return;
                }
                // Released before playFinish, so the listener sees INIT and may call play() again.
                releasePlayer();
                if (mOnStateChangeListener != null) {
                    mOnStateChangeListener.playFinish();
                }
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d(TAG, "onError " + what + " " + extra);
                if (mp == mMediaPlayer) {
                    stop();
                }
                // Returning true marks the error handled, so MediaPlayer does not also call
                // onCompletion.
                return true;
            }
        });
        mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (mOnStateChangeListener != null) {
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        mOnStateChangeListener.onBuffering();
                    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && mState == MediaState.PLAYING) {
                        mOnStateChangeListener.onPlaying();
                    }
                }
                return false;
            }
        });
        try {
            mMediaPlayer.setDataSource(path);
            // Without a surface yet, onSurfaceTextureAvailable attaches it later.
            if (mSurface != null) {
                mMediaPlayer.setSurface(mSurface);
            }
            // Set before prepareAsync, because onPrepared ignores any state other than PREPARING.
            mState = MediaState.PREPARING;
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.d(TAG, "play " + path + " : " + e);
            releasePlayer();
            // Posted so onStop comes after play() returns. It is skipped if a newer play() has
            // left INIT in the meantime.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mState == MediaState.INIT && mOnStateChangeListener != null) {
                        mOnStateChangeListener.onStop();
                    }
                }
            });
        }
    }

    /**
     * Resumes a paused video; does nothing in any other state.
     */
    public void start() {
        if (mMediaPlayer != null && mState == MediaState.PAUSE) {
            mMediaPlayer.start();
            mState = MediaState.PLAYING;
            if (mOnStateChangeListener != null) {
                mOnStateChangeListener.onPlaying();
            }
            startSeek();
        }
    }

    /**
     * Pauses a playing video; does nothing in any other state.
     */
    public void pause() {
        if (mMediaPlayer != null && mState == MediaState.PLAYING) {
            // Progress ticks stop before the player pauses.
            mHandler.removeCallbacks(mSeekRunnable);
            mMediaPlayer.pause();
            mState = MediaState.PAUSE;
            if (mOnStateChangeListener != null) {
                mOnStateChangeListener.onPause();
            }
        }
    }

    /**
     * Safe in any state, also from inside a callback. Releases the player and leaves INIT;
     * onStop is reported only when a player was there to stop.
     */
    public void stop() {
        // Read before releasePlayer clears the field.
        boolean hadPlayer = mMediaPlayer != null;
        releasePlayer();
        if (hadPlayer && mOnStateChangeListener != null) {
            mOnStateChangeListener.onStop();
        }
    }

    private void startSeek() {
        // Removing first keeps a single tick loop after repeated starts.
        mHandler.removeCallbacks(mSeekRunnable);
        mHandler.post(mSeekRunnable);
    }

    private void releasePlayer() {
        mHandler.removeCallbacks(mSeekRunnable);
        MediaPlayer mp = mMediaPlayer;
        // Field and state are cleared first, so callbacks that compare with mMediaPlayer treat
        // this player as gone.
        mMediaPlayer = null;
        mState = MediaState.INIT;
        if (mp != null) {
            try {
                // reset can throw in some player states. release still runs.
                mp.reset();
            } catch (Exception e) {
            }
            mp.release();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A new Surface for each texture. A player that is already preparing or playing is moved
        // onto it.
        mSurface = new Surface(surface);
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(mSurface);
        }
        if (mOnStateChangeListener != null) {
            mOnStateChangeListener.onTextureViewAvaliable();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * The listener is told first (it usually calls stop()); a player still left is released and
     * the state becomes RELEASE.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mOnStateChangeListener != null) {
            mOnStateChangeListener.onSurfaceTextureDestroyed(surface);
        }
        if (mMediaPlayer != null) {
            releasePlayer();
            // RELEASE marks that the surface went away with a player still there. If the listener
            // stopped it, the state stays INIT.
            mState = MediaState.RELEASE;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        // true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
