package com.jalbebex.loop.util;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.jalbebex.loop.plugininterface.R;

/**
 * Shows a Spinner from the fragment_list layout. It swaps a progress container and the spinner
 * container until an adapter arrives.
 */
public class LoopSpinnerFragment extends Fragment {
    /**
     * Bound to the looper of the thread that constructs the fragment. It only posts the focus
     * request.
     */
    final private Handler mHandler = new Handler();

    /**
     * Posted from ensureSpinner and removed in onDestroyView, so it never runs after mSpinner is
     * cleared.
     */
    final private Runnable mRequestFocus = new Runnable() {
        public void run() {
            mSpinner.focusableViewAvailable(mSpinner);
        }
    };

    SpinnerAdapter mAdapter;
    Spinner mSpinner;
    View mEmptyView;
    View mProgressContainer;
    View mSpinnerContainer;
    /**
     * True while the spinner container, rather than the progress container, is visible.
     */
    boolean mSpinnerShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ensureSpinner();
    }

    /**
     * Detach from Spinner view once the view is destroyed.
     */
    @Override
    public void onDestroyView() {
        // The pending focus request reads mSpinner, so it is removed before the field is nulled.
        mHandler.removeCallbacks(mRequestFocus);
        mSpinner = null;
        mSpinnerShown = false;
        mSpinnerContainer = null;
        mProgressContainer = null;
        mEmptyView = null;
        super.onDestroyView();
    }

    /**
     * Throws IllegalStateException before the view is created or after it is destroyed.
     */
    public int getSelectedItemPosition() {
        ensureSpinner();
        return mSpinner.getSelectedItemPosition();
    }

    public void setSpinnerShownNoAnimation(boolean shown) {
        setSpinnerShown(shown, false);
    }

    /**
     * Control whether the spinner is being displayed.  You can make it not
     * displayed if you are waiting for the initial data to show in it.  During
     * this time an indeterminant progress indicator will be shown instead.
     *
     * @param shown If true, the spinner will be shown, if false, the progress
     * indicator will be shown.
     * @param animate If true, the change is animated with a fade.
     */
    private void setSpinnerShown(boolean shown, boolean animate) {
        ensureSpinner();
        // The layout needs a progress_container. When the root is itself a Spinner, no containers
        // exist and this throws.
        if (mProgressContainer == null) {
            throw new IllegalStateException("Can't be used with a custom content view");
        }
        // Does nothing when the state already matches, so running animations are not restarted.
        if (mSpinnerShown == shown) {
            return;
        }
        mSpinnerShown = shown;
        if (shown) {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
                mSpinnerContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
            } else {
                mProgressContainer.clearAnimation();
                mSpinnerContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.GONE);
            mSpinnerContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
                mSpinnerContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
            } else {
                mProgressContainer.clearAnimation();
                mSpinnerContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.VISIBLE);
            mSpinnerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Provide the adapter for the spinner view.
     */
    public void setSpinnerAdapter(SpinnerAdapter adapter) {
        // Only the first adapter reveals a hidden spinner; later adapters keep the current
        // visibility.
        boolean hadAdapter = mAdapter != null;
        mAdapter = adapter;
        if (mSpinner != null) {
            mSpinner.setAdapter(adapter);
            // The change is animated only while the view is attached to a window.
            if (!mSpinnerShown && !hadAdapter) {
                // The spinner was hidden, and previously didn't have an
                // adapter.  It is now time to show it.
                setSpinnerShown(true, getView().getWindowToken() != null);
            }
        }
    }

    /**
     * Binds the view fields once per created view, then derives the initial visibility from
     * whether an adapter is already set.
     */
    private void ensureSpinner() {
        if (mSpinner != null) {
            return;
        }
        View root = getView();
        if (root == null) {
            throw new IllegalStateException("Content view not yet created");
        }
        // A bare Spinner root has no progress or empty containers, so setSpinnerShown cannot be
        // used with it.
        if (root instanceof Spinner) {
            mSpinner = (Spinner)root;
        } else {
            mEmptyView = root.findViewById(R.id.empty_container);
            if (mEmptyView != null) {
                mEmptyView.setVisibility(View.GONE);
            }
            mProgressContainer = root.findViewById(R.id.progress_container);
            mSpinnerContainer = root.findViewById(R.id.list_container);

            View rawSpinner = root.findViewById(R.id.list_content);
            if (!(rawSpinner instanceof Spinner)) {
                throw new RuntimeException(
                        "Content has view with id attribute 'android.R.id.list' "
                        + "that is not a Spinner class");
            }
            mSpinner = (Spinner)rawSpinner;
            if (mSpinner == null) {
                throw new RuntimeException(
                        "Your content must have a Spinner whose id attribute is " +
                        "'android.R.id.list'");
            }
            if (mEmptyView != null) {
                mSpinner.setEmptyView(mEmptyView);
            }
        }
        // Marked shown first so that the hide below actually runs, and so that reapplying a stored
        // adapter does not reveal the spinner a second time.
        mSpinnerShown = true;
        if (mAdapter != null) {
            // An adapter set before the view existed is cleared and reapplied so that it reaches
            // the new Spinner.
            SpinnerAdapter adapter = mAdapter;
            mAdapter = null;
            setSpinnerAdapter(adapter);
        } else {
            // We are starting without an adapter, so assume we won't
            // have our data right away and start with the progress indicator.
            if (mProgressContainer != null) {
                setSpinnerShown(false, false);
            }
        }
        // The focus request is deferred to a later message on the handler's looper.
        mHandler.post(mRequestFocus);
    }
}
