/*
 * Performs one SOAP 1.2 call with kSOAP2 on whatever thread runs it. The request is built from a
 * WSConfig's namespace, method name, parameters and server URL, and the primitive response comes
 * back as text. Any failure is printed and replaced by the marker string "msg", so callers test
 * the returned value instead of catching an exception.
 */
package com.cynenix.mirhythm.connection.net.ws.connect;

import java.util.Map;
import java.util.concurrent.Callable;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Ksoap2Callable implements Callable<String>{

	/**
	 * 配置信息类
	 */
	private WSConfig mWsConfig = null;

	public Ksoap2Callable(WSConfig wsConfig) {
		mWsConfig = wsConfig;
	}

	@Override
	public String call() throws Exception {
		String result = null;

		try{
		// 指定WebService的命名空间和调用的方法名
		SoapObject rpc = new SoapObject(mWsConfig.getNameSpace(),
				mWsConfig.getMethodName());
		// 设置需调用WebService接口需要传入的参数
		if (mWsConfig.getRequestParam() != null) {
			for (Map.Entry<String, String> entry : mWsConfig.getRequestParam()
					.entrySet()) {
				rpc.addProperty(entry.getKey(), entry.getValue());
			}
		}
		// 生成调用WebService方法的SOAP请求信息,并指定SOAP的版本
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER12);

		envelope.dotNet = true;
		envelope.bodyOut = rpc;
		// 生成调用WebService方法的HTTP请求信息
		HttpTransportSE ht = new HttpTransportSE(mWsConfig.getServerUrl(), 18000);

		ht.debug = true;
		// 调用WebService
		ht.call(mWsConfig.getNameSpace() + mWsConfig.getMethodName(), envelope);

		// The cast assumes the reply is a single primitive; a complex reply throws
		// ClassCastException, which also ends in the marker.
		SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
		result = response.toString();

		}catch(Exception e){
			e.printStackTrace();
			// WSDaoImp.exceute turns this marker into a NetSocketException.
			result = "msg";
		}
		return result;
	}
}
