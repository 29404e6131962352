/*
 * Binds the generic web-service DAO to Account and supplies the Context its calls need.
 */
package com.cynenix.mirhythm.connection.net.ws.connect;

import android.content.Context;

import com.cynenix.mirhythm.greendao.Account;

public class AccountDaoImp extends WSDaoImp<Account>{
	
	public AccountDaoImp(Context context){
		this.mContext = context;
	}

}
