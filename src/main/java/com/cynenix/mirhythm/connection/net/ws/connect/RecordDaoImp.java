/*
 * Binds the generic web-service DAO to MirhythmRecord and keeps the Context its calls need.
 */
package com.cynenix.mirhythm.connection.net.ws.connect;

import android.content.Context;

import com.cynenix.mirhythm.greendao.MirhythmRecord;

public class RecordDaoImp extends WSDaoImp<MirhythmRecord> {

	public RecordDaoImp(Context context) {
		super();
		this.mContext = context;
	}

}
