package com.cynenix.mirhythm.interfaces;

/**
 * Declares no methods, so implementing it adds no obligations.
 */
public interface IWebService {
}
