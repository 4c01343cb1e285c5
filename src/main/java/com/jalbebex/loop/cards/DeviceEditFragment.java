/*
 * Builds an editing screen for a device by walking a DeviceDataTree depth-first and nesting one
 * DeviceNodeView per tree node inside the view of its parent node. The "device" and "bundle_class"
 * arguments must be set before onCreate runs, and onCreateView relies on the tree and the
 * mNodeViews list that onCreate creates. While the screen is shown, the action bar holds a custom
 * cancel/done bar, and onDestroyView puts back home, up and title. Pressing done asks every node
 * view to save its value and then saves the device; both buttons then leave through the activity's
 * back handling.
 */
package com.jalbebex.loop.cards;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.jalbebex.loop.device.DeviceDataTree;
import com.jalbebex.loop.device.DeviceNodeView;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugininterface.R;
import com.jalbebex.loop.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;

/**
 * This fragment will provide the dynamic UI edit components
 */
public class DeviceEditFragment extends Fragment {
    private static final String TAG = "LoopUI." + DeviceEditFragment.class.getSimpleName();

    /** Device Bundle class to be used to edit UI. */
    private Class mBundleClass;
    public Device<?> mDevice;

    DeviceDataTree mDeviceDataTree;
    ArrayList<DeviceNodeView> mNodeViews;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The keys "bundle_class" and "device" must match the ones
        // DeviceEditFragmentCard.getFragment puts into the arguments.
        mBundleClass = (Class) args.getSerializable("bundle_class");
        mDevice = (Device) args.getSerializable("device");

        // Verify type
        for (Field f : getClass().getDeclaredFields()) {
            // The tree and the list are only created when a declared field's type is exactly the
            // device's runtime class; onCreateView uses both of them.
            if (f.getType() == mDevice.getClass()) {
                mDeviceDataTree = new DeviceDataTree(f, this,mBundleClass);
                mNodeViews = new ArrayList<DeviceNodeView>();
            }
        }

        Log.d(TAG, "mBundleClass is: " + mBundleClass);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.device_data_fragment, null);
        final LinearLayout scrollViewContainerLayout = (LinearLayout) v
                .findViewById(R.id.device_data_list);
        Log.d(TAG, "Bundle class: " + mBundleClass.getName());
        // The stack holds the views of open parent nodes. For a root R with children A and B, R
        // finds the stack empty and goes into the scroll container, then is pushed. A and B are
        // added inside R's view, and endLevel pops R when that level ends.
        mDeviceDataTree.depthFirstOperation(new DeviceDataTree.DeviceDataVisitor() {
            Stack<DeviceNodeView> viewStack = new Stack<>();
            @Override
            public void visitNode(DeviceDataTree.DeviceDataNode node) {
                DeviceNodeView nodeView = new DeviceNodeView(getActivity(), node);
                ViewGroup parentView;
                try {
                    parentView = (ViewGroup) viewStack.peek().getView();
                } catch (EmptyStackException e) {
                    Log.d(TAG, "root view found for mDevice");
                    parentView = scrollViewContainerLayout;
                }
                parentView.addView(nodeView.getView());
                // Any node with a non-null child list is pushed, even an empty one, so the stack
                // only stays balanced if the tree calls endLevel once for each node pushed here.
                if (node.getChildren() != null) {
                    viewStack.push(nodeView);
                }
                // Every visited node is recorded so that getDataUpdateDevice can later ask each
                // one to save.
                mNodeViews.add(nodeView);
            }

            @Override
            public void endLevel() {
                viewStack.pop();
            }
        });

        View actionBar = inflater.inflate(R.layout.actionbar_custom_button, null,false);

        View btnActionCancel = actionBar.findViewById(R.id.action_cancel);
        // The cancel and done buttons share one listener, which tells them apart by view id.
        btnActionCancel.setOnClickListener(mActionBarOnClickListener);

        View btnActionDone = actionBar.findViewById(R.id.action_done);
        btnActionDone.setOnClickListener(mActionBarOnClickListener);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayOptions(
                ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                        | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);

        // The display options set just above show only the custom view and hide home, up and
        // title. These params make that custom bar fill the whole action bar.
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

       ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(actionBar, lp);

        return v;
    }

    /**
     * The single-argument setDisplayOptions replaces all options, so the custom bar is hidden
     * again and home, up and title come back.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayOptions(
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                        | ActionBar.DISPLAY_SHOW_TITLE);
    }

    /**
     * Done writes the edits before going back. Cancel goes straight back without calling
     * saveValue, so edits are not written to the device.
     */
    private View.OnClickListener mActionBarOnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.action_done){
                getDataUpdateDevice();
            }
            getActivity().onBackPressed();
        }
    };

    /**
     * The order matters: every node view writes its value into the device first, and only then is
     * the device saved with the activity as context.
     */
    void getDataUpdateDevice(){
        for (DeviceNodeView nv : mNodeViews){
            nv.saveValue();
        }

        mDevice.save(getActivity());
    }
}
