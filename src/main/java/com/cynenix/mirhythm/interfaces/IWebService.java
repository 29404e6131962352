package com.cynenix.mirhythm.interfaces;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Calls one web-service method with its parameters and returns the reply text.
 */
public interface IWebService {

	String execute(String methodName, Map<String, String> params)
			throws InterruptedException, ExecutionException, TimeoutException;
}
