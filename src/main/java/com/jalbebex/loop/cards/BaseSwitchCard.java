package com.jalbebex.loop.cards;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.jalbebex.loop.device.EnableState;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugininterface.R;

/**
 * Base class for a card that represents an on/off parameter with a title,
 * description
 *
 */
public abstract class BaseSwitchCard extends BaseDeviceDetailCard {

    private static final String TAG = BaseSwitchCard.class.getSimpleName();

    private View mCardView;
    private SwitchCompat mSwitch;
    /**
     * The handler binds to the looper of the thread that constructs the card, and the timer
     * runnable runs there.
     */
    private Handler mTimer = new Handler();
    private boolean mTimerIsRunning = false;

    /**
     * Constructor for card with title and description.
     */
    public BaseSwitchCard(Context context, Device<?> device, String title,
                          String desc) {
        super(context);
        setDevice(device);
        setType(CardType.INFO);
        setTitle(title);
        setDesc(desc);
    }

    /**
     * Constructor for card with resource IDs for title and description.
     */
    public BaseSwitchCard(Context context, Device<?> device, int titleResId,
                          int descResId) {
        this(context, device, context.getString(titleResId), context
                .getString(descResId));
    }

    /**
     * Constructor for card without a description.
     */
    public BaseSwitchCard(Context context, Device<?> device, int titleResId) {
        this(context, device, context.getString(titleResId), null);
    }

    /**
     * Inflate the card, add title and desc, and hook up switch listener.
     */
    @Override
    public final View getCardContentsView(LayoutInflater inflater) {
        mCardView = getViewForLayout(inflater, R.layout.card_base_switch);
        mSwitch = (SwitchCompat) mCardView.findViewById(android.R.id.toggle);
        ((TextView) mCardView.findViewById(android.R.id.title))
                .setText(getTitle());
        ((TextView) mCardView.findViewById(android.R.id.text1))
                .setText(getDesc());
        // A click listener rather than a checked-change listener. By the time onClick runs,
        // isChecked already holds the new position.
        mSwitch.setOnClickListener(mTouchListener);
        updateContentView(getDevice());
        return mCardView;
    }

    /**
     * Update the state of the switch.
     */
    public final void updateContentView(Device<?> device) {
        super.updateContentView(device);

        // A disabled card leaves the switch position and any pending timer untouched.
        boolean enabled = isEnabled(device);

        mCardView.setEnabled(enabled);
        mCardView.findViewById(android.R.id.title).setEnabled(enabled);
        mCardView.findViewById(android.R.id.text1).setEnabled(enabled);
        mSwitch.setEnabled(enabled);

        if (enabled) {
            EnableState switchState = getState(device);

            // A transitional state arms one 5-second timer. Further updates during the same
            // transition do not restart it, and a settled state cancels it.
            if (switchState != EnableState.ENABLED
                    && switchState != EnableState.DISABLED) {
                if (!mTimerIsRunning) {
                    mTimerIsRunning = true;
                    mTimer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mTimerIsRunning = false;
                            // Uses the device from the most recent update at the moment the timer
                            // fires, not the one seen when it was armed.
                            resetState(getDevice());
                        }
                    }, 5000); // Hardcoded 5 sec.
                }
            } else {
                cancelSwitchTimer();
            }

            setSwitchState(switchState);
        }
    }

    public void cancelSwitchTimer() {
        mTimerIsRunning = false;
        // Passing null clears every pending runnable and message on this handler.
        mTimer.removeCallbacksAndMessages(null);
    }

    /**
     * Update the view for the current state via the switch widget.
     */
    private void setSwitchState(EnableState state) {
        // There is no default branch, so unlisted states leave the switch as it is. A null state
        // throws.
        switch (state) {
            case ENABLED:
                mSwitch.setChecked(true);
                mSwitch.setEnabled(true);
                break;
            case DISABLED:
                mSwitch.setChecked(false);
                mSwitch.setEnabled(true);
                break;
            case ENABLING:
                mSwitch.setChecked(true);
                mSwitch.setEnabled(false);
                break;
            case DISABLING:
                mSwitch.setChecked(false);
                mSwitch.setEnabled(false);
                break;
        }
    }

    /**
     * Simple call to {@code setState} after a timeout. Important for error
     * conditions to place the transport in a known/good state.
     */
    private void resetState(Device<?> device) {
        // On timeout, a stuck DISABLING reverts to ENABLED and any other state goes to DISABLED,
        // without notification.
        EnableState state = EnableState.DISABLED;
        if (getState(device) == EnableState.DISABLING) {
            state = EnableState.ENABLED;
        }

        setState(device, state, false);
    }

    private View.OnClickListener mTouchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A switch just turned off gives DISABLING and one just turned on gives ENABLING.
            boolean enabling = !mSwitch.isChecked();

            // Further clicks are blocked until an update reports a settled state.
            mSwitch.setEnabled(false);
            EnableState processingState = enabling ? EnableState.DISABLING
                    : EnableState.ENABLING;
            EnableState setState = setState(getDevice(), processingState, true);
            setSwitchState(setState);
        }
    };

    /**
     * Determines whether the card is enabled.
     */
    protected abstract boolean isEnabled(Device<?> device);

    /**
     * Gets the current state of the switch.
     */
    protected abstract EnableState getState(Device<?> device);

    /**
     * Sets the current state of the switch.
     *
     * @return The state being processed.
     */
    protected abstract EnableState setState(Device<?> device,
                                            EnableState enableState, boolean notify);
}
