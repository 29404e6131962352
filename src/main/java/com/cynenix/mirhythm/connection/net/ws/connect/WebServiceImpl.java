/*
 * Runs a configured SOAP call on a worker thread and waits at most 18 seconds for its result.
 */
package com.cynenix.mirhythm.connection.net.ws.connect;

import android.content.Context;

import com.cynenix.mirhythm.interfaces.IWebService;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class WebServiceImpl implements IWebService{
	
	/** 配置信息类 */
	private WSConfig mWsConfig = null;
	
	public WebServiceImpl(Context context){
		mWsConfig = WebServiceUtils.getInstance(context).getWsConfiguration();
	}

	@Override
	public String execute(String methodName, Map<String, String> params)
			throws InterruptedException, ExecutionException, TimeoutException {

		// Writes method and parameters into this instance's WSConfig, which the callable then
		// reads, so concurrent execute calls on one instance share that state.
		mWsConfig.setMethodName(methodName);
		mWsConfig.setRequestParam(params);
		
		// 使用线程池，最多创建5个线程
		ExecutorService pool = Executors.newFixedThreadPool(5);
		
		Future<String> future = pool.submit(new Ksoap2Callable(mWsConfig));
		// shutdown lets the submitted task finish but accepts no more; a new pool is created on
		// every call.
		pool.shutdown();

		
		// Throws TimeoutException after 18000 ms; the task is not cancelled and keeps running.
		return future.get(18000L, TimeUnit.MILLISECONDS);
	}

    
}
