package com.jalbebex.framework.service.configuration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * Generic implementation of version comparison.
 */
class ComparableVersion implements Comparable<ComparableVersion>
{
    private String value;

    /**
     * equals and hashCode use only this string, while compareTo uses items. Keep both derived from
     * the same input.
     */
    private String canonical;

    private ListItem items;

    /**
     * The type codes 0, 1 and 2 decide how mixed items are ordered. ListItem is type 2.
     */
    private interface Item
    {
        int compareTo( Item item );

        int getType();

        boolean isNull();
    }

    /**
     * Represents a version list item. This class is used both for the global item list and for sub-lists (which start
     * with '-(number)' in the version specification).
     */
    private static class ListItem
            extends ArrayList<Item>
            implements Item
    {
        public boolean isNull()
        {
            return ( size() == 0 );
        }

        /**
         * Walks backwards and stops at the first non-null item, so only a trailing run goes. For
         * example, (1,(),2,()) becomes (1,(),2).
         */
        void normalize()
        {
            for ( ListIterator<Item> iterator = listIterator( size() ); iterator.hasPrevious(); )
            {
                Item item = iterator.previous();
                if ( item.isNull() )
                {
                    iterator.remove();
                    // remove null trailing items: 0, "", empty list
                }
                else
                {
                    break;
                }
            }
        }

        public int compareTo( Item item )
        {
            if ( item == null )
            {
                // Compared with nothing, an empty list counts as equal. Otherwise its first item
                // decides the result.
                return ( size() == 0 ) ? 0 : get( 0 ).compareTo( item );
                // 1-0 = 1- (normalize) = 1
            }
            switch ( item.getType() )
            {

                // A list always ranks above a type 1 item.
                case 1:
                    return 1;
                // A list always ranks below a type 0 item.
                case 0:
                    return -1;
                case 2:
                    // normal handling
                    break;
                default:
                    // Only types 0, 1 and 2 are understood, so any new Item type must be handled
                    // here.
                    throw new RuntimeException( "invalid item: " + item.getClass() );
            }
            Iterator<Item> left = iterator();
            Iterator<Item> right = ( (ListItem) item ).iterator();

            while ( left.hasNext() || right.hasNext() )
            {
                // Missing positions on the shorter side are compared as null. So (1) against (1,2)
                // ends with 2 compared with null.
                Item l = left.hasNext() ? left.next() : null;
                Item r = right.hasNext() ? right.next() : null;

                // if this is shorter, then invert the compare and mul with -1
                int result = ( l == null ) ? ( r == null ? 0 : -1 * r.compareTo( l ) ) : l.compareTo( r );

                if ( result != 0 )
                {
                    return result;
                }
            }

            return 0;
        }


        public String toString()
        {
            StringBuilder buffer = new StringBuilder( "(" );
            for ( Iterator<Item> iter = iterator(); iter.hasNext(); )
            {
                buffer.append( iter.next() );
                if ( iter.hasNext() )
                {
                    buffer.append( ',' );
                }
            }
            buffer.append( ')' );
            return buffer.toString();
        }

        public int getType()
        {
            return ( 2 );
        }
    }

    public int compareTo( ComparableVersion o )
    {
        // Whole versions are ordered by their item lists alone.
        return items.compareTo( o.items );
    }


    public String toString()
    {
        return value;
    }

    public boolean equals( Object o )
    {
        // Versions written differently but with equal canonical strings are treated as equal.
        return ( o instanceof ComparableVersion ) && canonical.equals( ( (ComparableVersion) o ).canonical );
    }

    public int hashCode()
    {
        return canonical.hashCode();
    }
}
