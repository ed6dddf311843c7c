/*
 * Stand-in for the HTML help book of the package manager of another product (outside code that no
 * registry serves): only the members TM calls, in the shape EMF generates.
 */
package com.wavecom.spm.core.pkg;

/**
 * A help book of a package: its absolute path is a folder holding <code>helpbook.xml</code> and the
 * pages it names.
 * 
 * @model
 */
public interface HtmlHelpBook extends PackedResource {
}
