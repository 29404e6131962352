/*
 * Lazily creates one shared instance that loads connection settings from the wsconfiguration.xml
 * asset into a static Properties. It then builds WSConfig objects and maps action keys to remote
 * method names from those settings.
 */
package com.cynenix.mirhythm.connection.net.ws.connect;

import android.content.Context;

import com.cynenix.mirhythm.util.PreferenceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

/**
 * WebService 信息工具类 
 */
public class WebServiceUtils{
	
	/** WS资源信息 */
	private static Properties prop = null;
	
	private static WebServiceUtils wsUtils;
	
	/**
	 * The constructor is public, so calling it directly also reloads the static properties that
	 * the singleton reads.
	 */
	public WebServiceUtils(Context context){
		prop = new Properties();
		
			try {
				InputStream is = context.getAssets().open("wsconfiguration.xml");
				// A load failure is only printed, leaving prop empty, so a later
				// prop.get(...).toString() throws NullPointerException.
				prop.loadFromXML(is);
			} catch (InvalidPropertiesFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
	}
	
	public static WebServiceUtils getInstance(Context context){
		if(wsUtils == null){
			wsUtils = new WebServiceUtils(context);
		}
		return wsUtils;
	}
	
	/**
	 * 获取需要连接WS的各属性
	 */
	public WSConfig getWsConfiguration(){
		WSConfig wsconfig = new WSConfig();

		wsconfig.setNameSpace(prop.get("nameSpace").toString());
		wsconfig.setServerUrl("http://" + PreferenceUtil.getInstance().getWebAddress() + prop.get("serverUrl").toString());

		return wsconfig;
	}
	
	public String getRemoteMethod(String action){
		if(prop.containsKey(action)){
			return prop.get(action).toString();
		}else{
			return null;
		}
	}
}
