/*
 * Base DAO that resolves its entity class from the subclass's type argument. It runs a remote call
 * through WebServiceImpl, looking up the remote method name under "EntityName_code" in the
 * configuration properties.
 */
package com.cynenix.mirhythm.connection.net.ws.connect;

import android.content.Context;

import com.cynenix.mirhythm.exception.NetSocketException;
import com.cynenix.mirhythm.interfaces.IWSDao;
import com.cynenix.mirhythm.util.BeanTools;

import java.util.Map;

public class WSDaoImp<T> implements IWSDao<T> {

	protected Context mContext;

	protected Class<?> clazz;

	/** resolves the entity class from the generic type argument */
	public WSDaoImp() {
		clazz = BeanTools.getGenericClass(getClass());
	}

	@Override
	public Object exceute(Map<String, String> properties, String encrycode)
			throws Exception {
		WebServiceImpl wsImpl = new WebServiceImpl(mContext);
		// For example, User with code "1" looks up key "User_1"; an unknown key passes a null
		// method name on to the call.
		String tag = clazz.getSimpleName() + "_" + encrycode;
		String result = wsImpl.execute(
				WebServiceUtils.getInstance(mContext).getRemoteMethod(tag),
				properties);

		if ("msg".equals(result)) {
			throw new NetSocketException();
		}

		return result;
	}
}
