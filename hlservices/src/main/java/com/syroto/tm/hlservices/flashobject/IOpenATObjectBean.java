/*
 * Marker interface; it declares no methods.
 */
package com.syroto.tm.hlservices.flashobject;

public interface IOpenATObjectBean {
}
