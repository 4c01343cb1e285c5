package com.jalbebex.framework.service.configuration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * Generic implementation of version comparison.
 */
public class ComparableVersion implements Comparable<ComparableVersion>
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
     * A numeric part, type 0. A missing part counts as 0, so "1.0" equals "1".
     */
    private static class IntegerItem
            implements Item
    {
        private final java.math.BigInteger value;

        IntegerItem( String digits )
        {
            value = new java.math.BigInteger( digits );
        }

        public int getType()
        {
            return 0;
        }

        public boolean isNull()
        {
            return value.signum() == 0;
        }

        public int compareTo( Item item )
        {
            if ( item == null )
            {
                return isNull() ? 0 : 1;
            }
            if ( item.getType() == 0 )
            {
                return value.compareTo( ( (IntegerItem) item ).value );
            }
            // a number ranks above a qualifier and a sub-list
            return 1;
        }

        public String toString()
        {
            return value.toString();
        }
    }

    /**
     * A textual qualifier, type 1. A qualifier marks a pre-release, so it ranks below the plain
     * version and below any number or sub-list; qualifiers compare case-insensitively, as
     * parseVersion lowers the case of the whole version first.
     */
    private static class StringItem
            implements Item
    {
        private final String value;

        StringItem( String text )
        {
            value = text;
        }

        public int getType()
        {
            return 1;
        }

        public boolean isNull()
        {
            return value.isEmpty();
        }

        public int compareTo( Item item )
        {
            if ( item == null )
            {
                return isNull() ? 0 : -1;
            }
            if ( item.getType() == 1 )
            {
                return value.compareTo( ( (StringItem) item ).value );
            }
            return -1;
        }

        public String toString()
        {
            return value;
        }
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
                // that does not compare equal to nothing decides the result.
                for ( Item child : this )
                {
                    int result = child.compareTo( item );
                    if ( result != 0 )
                    {
                        return result;
                    }
                }
                return 0;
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

    public ComparableVersion( String version )
    {
        parseVersion( version );
    }

    /**
     * Splits at '.', at '-' (which opens a sub-list) and where digits meet letters, so
     * "1.2-rc1" gives (1,2,(rc,1)).
     */
    public final void parseVersion( String version )
    {
        this.value = version;
        items = new ListItem();
        ListItem list = items;
        String text = version.toLowerCase( java.util.Locale.ENGLISH );
        int start = 0;
        for ( int i = 0; i <= text.length(); i++ )
        {
            char c = i < text.length() ? text.charAt( i ) : '.';
            boolean boundary = c == '.' || c == '-';
            if ( !boundary && i > start
                    && Character.isDigit( c ) != Character.isDigit( text.charAt( i - 1 ) ) )
            {
                list.add( parseItem( text.substring( start, i ) ) );
                start = i;
            }
            if ( boundary )
            {
                if ( i > start )
                {
                    list.add( parseItem( text.substring( start, i ) ) );
                }
                start = i + 1;
                if ( c == '-' )
                {
                    ListItem sub = new ListItem();
                    list.add( sub );
                    list = sub;
                }
            }
        }
        normalize( items );
        canonical = items.toString();
    }

    private static void normalize( ListItem list )
    {
        for ( Item item : list )
        {
            if ( item instanceof ListItem )
            {
                normalize( (ListItem) item );
            }
        }
        list.normalize();
    }

    private static Item parseItem( String part )
    {
        return Character.isDigit( part.charAt( 0 ) ) ? new IntegerItem( part ) : new StringItem( part );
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
