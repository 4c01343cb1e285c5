package com.jalbebex.loop.device;

import com.jalbebex.loop.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

// This is a data tree, backed by a basic DFS search for printing
// the contents of the DeviceVibertyData node. It can be further 
// generalized if needed, though not sure where else it would get used.
public class DeviceDataTree
{
    private static final String TAG = "LoopUI." + DeviceDataTree.class.getSimpleName();
    DeviceDataNode mRootNode;
    Class mBundleClass; // supplies the child fields of "productBundle"

    public DeviceDataTree(Field rootField, Object rootData, Class bundleClass)
    {
        // Must be set before the root node is built, because node constructors read it while
        // building the whole tree recursively.
        mBundleClass = bundleClass;
        mRootNode = new DeviceDataNode(rootField, rootData);
    }

    public interface DeviceDataVisitor
    {
        public void visitNode(DeviceDataNode node);

        public void endLevel(); // for the flatten children into "folder"

    }

    /**
     * Pairs a field with the object that holds it; the node's value is read from that object
     * through the field.
     */
    public class DeviceDataNode
    {
        Field mField;
        Object mDataObject;
        ArrayList<DeviceDataNode> mChildren;

        public DeviceDataNode(Field f, Object o)
        {
            mField = f;
            mDataObject = o;
            // enums and static fields are leaves
            if (!f.getType().isEnum() && !Modifier.isStatic(f.getModifiers()))
            {
                // Types whose class name contains "com.jalbebex.loop" are expanded into their public
                // fields. A field named "productBundle" of another type is expanded with the
                // bundle class's public fields instead. All other fields are leaves with null
                // children.
                if (f.getType().toString().contains("com.jalbebex.loop"))
                    processSubfields(mField.getType().getFields());
                else if ("productBundle".equals(f.getName()))
                {
                    Log.d(TAG, "Bundle! We got bundle here! ...See, nobody cares");
                    processSubfields(mBundleClass.getFields());
                }
            }
        }

        public Object getDataObject()
        {
            return mDataObject;
        }

        public Field getField()
        {
            return mField;
        }

        public ArrayList<DeviceDataNode> getChildren()
        {
            return mChildren;
        }

        /**
         * Children hold this field's value as their data object. getFields gives only public
         * fields, and static ones are skipped.
         */
        void processSubfields(Field[] fields)
        {
            if (fields == null)
                return;
            // The list is created before the field is read, so a failed read leaves an empty or
            // partial list rather than null. DeviceNodeView then shows the node as a container,
            // not an editor.
            mChildren = new ArrayList<DeviceDataNode>();
            try
            {
                Object instance = mField.get(mDataObject);
                for (Field f : fields)
                {
                    if (!Modifier.isStatic(f.getModifiers()))
                        mChildren.add(new DeviceDataNode(f, instance));
                    // each node will now have it's own set of children...
                }
            }
            catch (IllegalAccessException e)
            {
                Log.e(TAG, "couldn't access field: " + mField.getName());
            }
            catch (NullPointerException e)
            {
                Log.e(TAG, "null object for " + mField.getName());
            } // in cases where the Bundle or other image is null, won't
              // crash
        }

        // only for editable basic fields.
        public void saveData(Object o)
        {
            // Null is rejected here; clearing a field goes through saveDataNull.
            if (o == null)
            {
            	Log.d(TAG, "null data on save for: " + mField.getName());
            	return;
            }
            try
            {
                mField.setAccessible(true); // allow writing non-public fields
                mField.set(mDataObject, o);
            }
            catch (IllegalAccessException e)
            {
            	Log.d(TAG, "illegal access exception setting enum");
            }
            catch (NullPointerException e)
            {
            	Log.d(TAG, "null pointer exception in saveData for " + mField.getName());
            }
        }
        
        /**
         * Only reference-typed fields can take null. Field.set rejects null for a primitive field
         * with IllegalArgumentException, which is not caught here.
         */
        public void saveDataNull()
        {
        	try
            {
                mField.setAccessible(true); // allow writing non-public fields
                mField.set(mDataObject, null);
            }
            catch (IllegalAccessException e)
            {
            	Log.d(TAG, "illegal access exception setting enum");
            }
            catch (NullPointerException e)
            {
            	Log.d(TAG, "null pointer exception in saveData for " + mField.getName());
            }
        }
    }

    public void depthFirstOperation(DeviceDataVisitor visitor)
    {
        Log.d(TAG, "DFS operation tree");
        depthFirstRecursive(visitor, mRootNode);
    }

    /**
     * Pre-order: a parent is visited before its children. endLevel follows every node whose child
     * list is non-null, even an empty one; leaves get no endLevel.
     */
    void depthFirstRecursive(DeviceDataVisitor visitor, DeviceDataNode root)
    {
        visitor.visitNode(root);
        if (root.getChildren() != null)
        {
            for (DeviceDataNode node : root.getChildren())
            {
                depthFirstRecursive(visitor, node); //depth first recursion
            }
            visitor.endLevel(); // denotes end of this sub-tree
        }

    }

}
