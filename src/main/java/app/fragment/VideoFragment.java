/*
 * Plays a video in an overlay once a request resolves its file path, showing a spinner until
 * playback starts. addFragment records an optional start position, and onCreateView passes it with
 * this fragment to the request before binding the video view's listeners. When the video is
 * prepared, playback starts and the spinner hides. Touching the video pauses it and reveals a
 * resume button, which also appears at completion. Playback errors and request errors both show
 * the play-error toast and close the fragment. Back stops playback and restores the status bar.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.EduProgressBar;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Plays a video whose outcome arrives through Pipe: handleInput carries the file path and
 * handleOutput an error message.
 */
public class VideoFragment extends BaseFragment implements Pipe<String, String> {

    private VideoView videoView;
    private EduProgressBar progressBar;
    private int startPosition = -1;
    private final AtomicBoolean pathSet = new AtomicBoolean(false);

    public VideoFragment() {
    }

    @Override
    public void handleInput(String path) {
        playVideo(path);
    }

    @Override
    public void handleOutput(String message) {
        showError(message);
    }

    @Override
    public void addFragment(FragmentManager fragmentManager, Object... args) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(android.R.id.content, this, getClass().getName());
        transaction.commitAllowingStateLoss();
        // Defaults to -1 when no argument is given. Its only use is being passed on to the
        // request.
        if (0 < args.length) startPosition = (int) args[0];
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideStatusBar();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        CheckTVIpRequest.request(this, startPosition);
        bindViews(view);
        showProgress();
        return view;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindViews(View view) {
        videoView = view.findViewById(R.id.video);
        progressBar = view.findViewById(R.id.progress_bar);
        ImageView pauseView = view.findViewById(R.id.pause);
        // Touch is always consumed. It pauses only while playing, and resuming happens only
        // through the pause button.
        videoView.setOnTouchListener((v, event) -> onTouchPause(pauseView, v, event));
        videoView.setOnPreparedListener(this::startPlayback);
        videoView.setOnCompletionListener(mp -> showPauseButton(pauseView, mp));
        videoView.setOnErrorListener((mp, what, extra) -> onPlaybackError(pauseView, mp, what, extra));
        pauseView.setOnClickListener(v -> onPauseClick(pauseView, v));
    }

    private boolean onTouchPause(ImageView pauseView, View v, MotionEvent event) {
        if (videoView.isPlaying()) {
            videoView.pause();
            pauseView.setVisibility(View.VISIBLE);
        }
        return true;
    }

    private void startPlayback(MediaPlayer mp) {
        videoView.start();
        videoView.setVisibility(View.VISIBLE);
        finishActivity();
    }

    private static void showPauseButton(ImageView pauseView, MediaPlayer mp) {
        pauseView.setVisibility(View.VISIBLE);
    }

    /**
     * Returning true marks the error as handled, so VideoView shows no error dialog of its own and
     * does not call the completion listener.
     */
    private boolean onPlaybackError(ImageView pauseView, MediaPlayer mp, int what, int extra) {
        pauseView.setVisibility(View.VISIBLE);
        // Playback is stopped and the spinner hidden before the toast and removal, so no media
        // keeps running once the fragment is gone.
        videoView.stopPlayback();
        finishActivity();
        ToastUtils.showToastRes(DeviceInfo.getContext(), R.string.play_error);
        removeFragment(getFragmentManager());
        return true;
    }

    private void onPauseClick(ImageView pauseView, View v) {
        videoView.start();
        pauseView.setVisibility(View.GONE);
    }

    private void finishActivity() {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
    }

    private void showProgress() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean handleBackPressed() {
        // Stops playback before the fragment is removed, then shows the status bar that onCreate
        // hid.
        videoView.stopPlayback();
        removeFragment(getFragmentManager());
        showStatusBar();
        return true;
    }

    public void playVideo(String video) {
        // Setting the path starts preparation; the prepared listener then starts playback.
        pathSet.set(true);
        videoView.setVideoPath(video);
    }

    public void showError(String message) {
        finishActivity();
        ToastUtils.showToastRes(DeviceInfo.getContext(), R.string.play_error);
        // Closing goes through handleBackPressed, so it also stops playback and restores the
        // status bar.
        handleBackPressed();
    }

    public interface Callback {
        void onFinished();
    }
}
