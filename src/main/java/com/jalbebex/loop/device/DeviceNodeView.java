/*
 * Builds the Android editing widget for one DeviceDataNode and writes the edited value back
 * through that node. The constructor runs constructView once. A leaf node gets the
 * device_data_edit layout with its field name and one editor chosen by the field's type: an
 * EditText, a Spinner or a CheckBox, filled with the field's current value. A node with children
 * gets a bordered container that shows only its title. saveValue later reads the same editor back,
 * parses it by field type and calls the node's saveData, or saveDataNull if the user tapped the
 * name to mark the field as null.
 */
package com.jalbebex.loop.device;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbebex.loop.device.DeviceDataTree.DeviceDataNode;
import com.jalbebex.loop.plugininterface.R;
import com.jalbebex.loop.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;

// Builds an editing view for a single DeviceDataNode
public class DeviceNodeView
{
    private static final String TAG = "LoopUI." + DeviceNodeView.class.getSimpleName();
    /**
     * Built once in the constructor; saveValue looks up its editors by id inside this view, so it
     * must stay the view that constructView returned.
     */
    private View mView;
    private Context mContext;
    private DeviceDataNode mDataNode;
    /**
     * Toggled by tapping the field name in a leaf view; while it is true, saveValue writes null
     * and ignores the editor.
     */
    private boolean mSaveNullData = false;

    /**
     * The view is built at once from the field's value at this moment and is never refreshed, so a
     * later change to the data is not shown until a new view is created.
     */
    public DeviceNodeView(Context c, DeviceDataNode node)
    {
        mDataNode = node;
        mContext = c;
        mView = constructView();
    }

    public View getView()
    {
        return mView;
    }

    /**
     * Reads the editor that constructView showed for this field type and stores its value through
     * the node. A field type outside the handled text, numeric, enum and boolean sets writes
     * nothing. A failed parse writes nothing either, so the old value stays.
     */
    public void saveValue()
    { // only used for editable fields, not subfields

        // getting widget data through field
        Field f = mDataNode.getField();
        // Checked before any parsing, so a field marked as null is cleared even when its text
        // would parse.
        if (mSaveNullData)
        {
        	mDataNode.saveDataNull();
        	return;
        }

        // Every text-entry type uses the one shared EditText; the branches below only choose the
        // parser.
        if (f.getType() == String.class || f.getType() == Long.class || f.getType() == long.class
                || f.getType() == Integer.class || f.getType() == int.class || f.getType() == Float.class
                || f.getType() == float.class || f.getType() == Short.class || f.getType() == short.class
                || f.getType() == Double.class || f.getType() == double.class)
        {

            EditText e = (EditText) mView.findViewById(R.id.field_edit_text);
            // Empty text is saved as "" for a String field but fails every numeric parse below.
            String result = e.getText().toString();

            if (f.getType() == String.class)
                mDataNode.saveData(result);

            else if (f.getType() == Long.class || f.getType() == long.class)
            {
                try
                {
                    // Long.parseLong does not trim, so "12 " or "12a" throws and the field keeps
                    // its old value; only a log line is written.
                    Long l = Long.parseLong(result);
                    mDataNode.saveData(l);
                }
                catch (NumberFormatException n)
                {
                	Log.d(TAG, "bad parse format for: " + f.getName());
                }
            }

            else if (f.getType() == Integer.class || f.getType() == int.class)
            {
                try
                {
                    // Text outside the int range, such as "3000000000", throws and takes the catch
                    // path.
                    Integer i = Integer.parseInt(result);
                    mDataNode.saveData(i);
                }
                catch (NumberFormatException n)
                {
                	Log.d(TAG, "bad parse format for: " + f.getName());
                	// saveData logs and returns on null, so a bad integer also leaves the field
                	// unchanged.
                	mDataNode.saveData(null);
                }
            }

            else if (f.getType() == Float.class || f.getType() == float.class)
            {
                try
                {
                    // Float.parseFloat trims surrounding spaces and accepts forms such as "1e3"
                    // and "NaN", which the integer parsers reject.
                    Float fl = Float.parseFloat(result);
                    mDataNode.saveData(fl);
                }
                catch (NumberFormatException n)
                {
                	Log.d(TAG, "bad parse format for: " + f.getName());
                }
            }

            else if (f.getType() == Short.class || f.getType() == short.class)
            {
                try
                {
                    // Anything outside -32768 to 32767, for example "40000", throws, so the field
                    // keeps its old value.
                    Short sh = Short.parseShort(result);
                    mDataNode.saveData(sh);
                }
                catch (NumberFormatException n)
                {
                	Log.d(TAG, "bad parse format for: " + f.getName());
                }
            }

            else if (f.getType() == Double.class || f.getType() == double.class)
            {
                try
                {
                    // Like the float case, this trims spaces and accepts exponent forms, so
                    // "2.5e-3" stores 0.0025.
                    Double db = Double.parseDouble(result);
                    mDataNode.saveData(db);
                }
                catch (NumberFormatException n)
                {
                	Log.d(TAG, "bad parse format for: " + f.getName());
                }
            }

        }
        else if (f.getType().isEnum())
        {

            Spinner spinnerEnum = (Spinner) mView.findViewById(R.id.field_spinner);
            // The spinner was filled from getEnumConstants in declaration order, so the selected
            // position is the constant's ordinal; position 2 on a ConnectionState field picks
            // CONNECTING. If the field was null, the spinner still shows the first constant, and
            // saving stores that constant.
            int index = spinnerEnum.getSelectedItemPosition();

            Enum[] values = (Enum[]) f.getType().getEnumConstants();
            Enum edit = values[index];

            mDataNode.saveData(edit);

        }
        else if (f.getType() == boolean.class || f.getType() == Boolean.class)
        {

            // An unchecked box saves false, so a Boolean field that was null becomes false unless
            // its name was tapped to mark it null.
            CheckBox b = (CheckBox) mView.findViewById(R.id.field_checkbox);
            boolean checked = b.isChecked();
            mDataNode.saveData(checked);
        }

    }

    // Leaf nodes get an editor widget matching the field type;
    // nodes with children get a bordered container with a title.
    View constructView()
    {
        Field f = mDataNode.getField();
        ArrayList<DeviceDataTree.DeviceDataNode> children = mDataNode.getChildren();
        Object rootObject = mDataNode.getDataObject();
        View view;

        LayoutInflater li = LayoutInflater.from(mContext);

        // A null child list marks a leaf. A node whose subfields failed to load still holds an
        // empty list, so it gets a container rather than an editor.
        if (children == null)
        {

            // Inflated with no parent, so the layout root's layout_ attributes are ignored until
            // some caller attaches the view.
            view = li.inflate(R.layout.device_data_edit, null);

            TextView tv = (TextView) view.findViewById(R.id.field_name);
            tv.setText(f.getName());
            tv.setClickable(true);
            // tapping the name toggles saving null for this field
            tv.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Red marks the field to be written as null on the next save; a second tap
                    // turns the mark off and restores white.
                    if (mSaveNullData)
                    {
                        mSaveNullData = false;
                        v.setBackgroundColor(Color.WHITE);
                    }
                    else
                    {
                        mSaveNullData = true;
                        v.setBackgroundColor(Color.RED);
                    }
                }
            });

            if (f.getType() == String.class)
            {

                EditText et = (EditText) view.findViewById(R.id.field_edit_text);
                et.setVisibility(View.VISIBLE);
                // Plain single-line text input for String fields.
                et.setInputType(InputType.TYPE_CLASS_TEXT);
                et.setMaxLines(1);
                // Opens non-public fields to the reflective read below; the node sets the same
                // flag before it writes.
                f.setAccessible(true); // permission denied w/o this
                try
                {
                    // rootObject is the instance that owns this field; when it is null, reading an
                    // instance field throws NullPointerException, the catch below logs it and the
                    // box stays empty.
                    Object item = f.get(rootObject);
                    if (item == null)
                    {
                    	Log.d(TAG, "null item value: " + f.getName());
                    }
                    else
                    {
                        et.setText(item.toString());
                    }
                }
                catch (IllegalAccessException e)
                {
                	Log.d(TAG, "couldn't access field: " + f.getName());
                }
                catch (NullPointerException e)
                {
                	Log.d(TAG, "null data object for: " + f.getName());
                }
            }
            else if (f.getType() == Long.class || f.getType() == long.class || f.getType() == Integer.class
                    || f.getType() == int.class || f.getType() == Short.class || f.getType() == short.class)
            {

                EditText et = (EditText) view.findViewById(R.id.field_edit_text);
                et.setVisibility(View.VISIBLE);
                // Signed whole numbers only: a minus sign is allowed but no decimal point, which
                // matches Long, Integer and Short parsing in saveValue.
                et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                et.setMaxLines(1);
                f.setAccessible(true); // permission denied w/o this
                try
                {
                    Object item = f.get(rootObject);
                    if (item == null)
                    {
                    	Log.d(TAG, "null item value: " + f.getName());
                    }
                    else
                    {
                        et.setText(item.toString());
                    }
                }
                catch (IllegalAccessException e)
                {
                	Log.d(TAG, "couldn't access field: " + f.getName());
                }
                catch (NullPointerException e)
                {
                	Log.d(TAG, "null data object for: " + f.getName());
                } // prevents null defaults from crashing
            }
            else if (f.getType() == Float.class || f.getType() == float.class || f.getType() == Double.class
                    || f.getType() == double.class)
            {

                EditText et = (EditText) view.findViewById(R.id.field_edit_text);
                et.setVisibility(View.VISIBLE);
                // Adds the decimal flag so values such as -1.5 can be typed for float and double
                // fields.
                et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                et.setMaxLines(1);
                f.setAccessible(true); // permission denied w/o this
                try
                {
                    Object item = f.get(rootObject);
                    if (item == null)
                    {
                    	Log.d(TAG, "null item value: " + f.getName());
                    }
                    else
                    {
                        et.setText(item.toString());
                    }
                }
                catch (IllegalAccessException e)
                {
                	Log.d(TAG, "couldn't access field: " + f.getName());
                }
                catch (NullPointerException e)
                {
                	Log.d(TAG, "null data object for: " + f.getName());
                } // same as above
            }
            else if (f.getType().isEnum())
            {

                Spinner spinnerEnum = (Spinner) view.findViewById(R.id.field_spinner);
                // The items are the enum constants in declaration order, each shown through its
                // toString, so a spinner position equals the constant's ordinal, which saveValue
                // relies on.
                ArrayAdapter adapter = new ArrayAdapter<Object>(mContext, R.layout.spinner_device_edit,
                        f.getType().getEnumConstants());
                spinnerEnum.setAdapter(adapter);
                spinnerEnum.setVisibility(View.VISIBLE);
                // ENUM values
                f.setAccessible(true); // permission denied w/o this
                try
                {
                    Enum item = (Enum) f.get(rootObject);
                    if (item == null)
                    {
                    	Log.d(TAG, "null item value: " + f.getName());
                    }
                    else
                    {
                        // A null value leaves the default selection, position 0, in place.
                        spinnerEnum.setSelection(item.ordinal());
                    }
                }
                catch (IllegalAccessException e)
                {
                	Log.d(TAG, "couldn't access field: " + f.getName());
                }
                catch (NullPointerException e)
                {
                	Log.d(TAG, "null data object for: " + f.getName());
                }

            }
            else if (f.getType() == boolean.class || f.getType() == Boolean.class)
            {

                CheckBox c = (CheckBox) view.findViewById(R.id.field_checkbox);
                c.setVisibility(View.VISIBLE);
                f.setAccessible(true); // permission denied w/o this
                try
                {
                    Object item = f.get(rootObject);
                    if (item == null)
                    {
                    	Log.d(TAG, "null item value: " + f.getName());
                    }
                    else
                    {
                        // The cast unboxes the Boolean returned by get, so it serves both boolean
                        // and Boolean fields.
                        c.setChecked((boolean) item);
                    }

                }
                catch (IllegalAccessException e)
                {
                	Log.d(TAG, "couldn't access field: " + f.getName());
                }
                catch (NullPointerException e)
                {
                	Log.d(TAG, "null object for " + f.getName());
                } // selection "unchanged"/default leads to null
            }

        }
        else
        { // now we have the subfields

            // Container for a node with children: this class adds only its title, not views for
            // the child nodes.
            LinearLayout layout = new LinearLayout(mContext);
            view = layout;

            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.setOrientation(LinearLayout.VERTICAL);
            // Padding keeps the title clear of the 5-pixel black border drawn by the stroke below.
            layout.setPadding(5, 5, 5, 5);

            GradientDrawable grad = new GradientDrawable();
            grad.setColor(Color.WHITE);
            grad.setStroke(5, Color.BLACK);

            layout.setBackground(grad);

            TextView tv = new TextView(mContext);
            tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            tv.setText(f.getName());
            tv.setPadding(10, 10, 0, 0);
            // Size is in scaled pixels; large bold text sets the group title apart from leaf field
            // names.
            tv.setTextSize(18);
            tv.setTypeface(null, Typeface.BOLD);
            layout.addView(tv);

        }

        return view;

    }

}
