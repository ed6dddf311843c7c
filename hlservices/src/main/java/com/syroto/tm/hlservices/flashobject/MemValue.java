/*
 * Holds one memory object keyed by its address. The id starts equal to the address, value holds
 * its content as integers, and offset and total size describe fragmentation. Equality and hashing
 * use only the address, so two MemValues at the same address count as one entry in a set, whatever
 * their values.
 */
package com.syroto.tm.hlservices.flashobject;

import java.util.List;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class MemValue {
	
	private Number address;
	private Number id;
	
	private List<Integer> value;

	private long offset;
	private int totalSize;

	
	public MemValue(Number address) {
		
		this.address = address;
		id= address;
	}
	
	public boolean isFragment(){
		// Only sizes above 16 count as fragments: a total size of 16 is not a fragment, 17 is.
		if(totalSize>16)
		return true;
		else
		return false;
	}
	
	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}


	public Number getAddress() {
		return address;
	}

	public void setAddress(Number address) {
		this.address = address;
	}

	public List<Integer> getValue() {
		return value;
	}

	public void setValue(List<Integer> value) {
		this.value = value;
	}
	
	 /**
     * {@inheritDoc}
     */
    public String toString( ) {
        StringBuffer buf = new StringBuffer();
		buf.append("Object#id=");
		buf.append(address);
		buf.append("#hex_address=");
		// MemoryUtils handles only Integer and Long addresses here.
		buf.append(MemoryUtils.toHexString(address));
		buf.append("#value=");
		buf.append(value);
		return buf.toString();
    }
	
	 public boolean equals(Object obj){
		 
		 if ( obj instanceof MemValue )
	        {
	        	MemValue memval=(MemValue)obj;
				// Only addresses are compared, using Number.equals, so the value, offset and size
				// are ignored.
				return memval.getAddress().equals(getAddress());
	        }
	        
		 return false;
		 
	 }

	 public int hashCode() {
	        // The hash is derived from the address's long value, matching the address-only
	        // equality.
	        return new HashCodeBuilder( ).append( address.longValue() ).toHashCode( );
	    }

	public Number getId() {
		return id;
	}

	public void setId(Number id) {
		this.id = id;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

}
