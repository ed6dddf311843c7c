/*
 * Commons Collections predicate that accepts Numbers whose long value lies within an inclusive
 * range.
 */
package com.syroto.tm.hlservices.flashobject;

import org.apache.commons.collections.Predicate;

public class RangeSelector implements Predicate {

    private long rangeStart;
    private long rangeStop;

    public RangeSelector( long rangeStart, long rangeStop ) {
        super();
        this.rangeStart = rangeStart;
        this.rangeStop = rangeStop;
    }

    public boolean evaluate( Object object ) {

        // Objects that are not Numbers throw ClassCastException here.
        Number number = (Number) object;
        long longNumber = number.longValue();
        // Both ends are inclusive: with start 10 and stop 20, the values 10 and 20 pass and 21
        // fails.
        if ( longNumber >= rangeStart && longNumber <= rangeStop ) {
            return true;
        }
        return false;
    }
}
