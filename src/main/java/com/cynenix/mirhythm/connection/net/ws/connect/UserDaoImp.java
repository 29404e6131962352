/*
 * Binds the generic web-service DAO to User and sets its Context.
 */
package com.cynenix.mirhythm.connection.net.ws.connect;

import android.content.Context;

import com.cynenix.mirhythm.greendao.User;

public class UserDaoImp extends WSDaoImp<User> {

	public UserDaoImp(Context context) {
		this.mContext = context;
	}
}
