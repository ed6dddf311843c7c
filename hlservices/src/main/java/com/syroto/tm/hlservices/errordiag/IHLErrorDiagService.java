package com.syroto.tm.hlservices.errordiag;

/**
 * High-level error diagnosis service
 * 
 */
public interface IHLErrorDiagService {
}
