/*
 * Builds the XML body for an account request: four Leaf elements (userid, pwd, newpwd, flag)
 * inside root/row, with the XML declaration removed.
 */
package com.cynenix.mirhythm.connection.net.ws.xml;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class AccountXMLInfo {
	
	private Leaf mAccountUsername = new Leaf("userid");
	private Leaf mAccountPSW = new Leaf("pwd");
	private Leaf mAccountNPSW = new Leaf("newpwd");
	private Leaf mAccountFlag = new Leaf("flag");
	
	public AccountXMLInfo(String un,String psw,String nPsw,String flag){
		mAccountUsername .setValue(un);
		mAccountPSW.setValue(psw);
		mAccountNPSW.setValue(nPsw);
		mAccountFlag.setValue(flag);
	}
	
	public String getRegisterXML() {
		StringBuilder buf = new StringBuilder();
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter ws = new StringWriter();
		try {
			serializer.setOutput(ws);
			serializer.startDocument("UTF-8", null);
			serializer.startTag(null, "root");
			serializer.startTag(null, "row");
			mAccountUsername.serializer(serializer);
			mAccountPSW.serializer(serializer);
			mAccountNPSW.serializer(serializer);
			mAccountFlag.serializer(serializer);
			serializer.endTag(null, "row");
			serializer.endTag(null, "root");
			serializer.endDocument();
		} catch (Exception e) {
			// Any serializer error returns null instead of a partial string.
			return null;
		}
		buf.append(ws.toString().trim());
		// Cuts through the first '>', the end of the <?xml ...?> declaration, leaving for example
		// <root><row><userid>a</userid>...</row></root>.
		return buf.substring(buf.indexOf(">") + 1);
	}

}
