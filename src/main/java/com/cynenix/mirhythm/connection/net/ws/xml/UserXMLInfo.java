/*
 * Builds the XML body for a user request from a User: eleven Leaf elements in a fixed order inside
 * root/row, with the XML declaration stripped. The constructor sets every value to empty, so unset
 * fields serialize as empty elements. setInfo or setInfo2 must be called before getUserXML to fill
 * the fields. setInfo picks the flag from whether the user already exists on the server and
 * whether the edit is finishing, while setInfo2 always sets the edit flag.
 */
package com.cynenix.mirhythm.connection.net.ws.xml;

import android.util.Xml;

import com.cynenix.mirhythm.greendao.User;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.DateTools;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class UserXMLInfo {
	private Leaf mAccountUsername = new Leaf("userid");
	private Leaf mUserName = new Leaf("patientName");
	private Leaf mUserSex = new Leaf("sex");
	private Leaf mUserAge = new Leaf("age");
	private Leaf mUserAgeUnit = new Leaf("ageUnit");
	private Leaf mUserHeight = new Leaf("height");
	private Leaf mUserHeightUnit = new Leaf("heightUnit");
	private Leaf mUserWeight = new Leaf("weight");
	private Leaf mUserWeightUnit=new Leaf("WeightUnit");
	private Leaf mUserPhone=new Leaf("phone");
	private Leaf mUserOperatorFlag=new Leaf("flag");
	
	public UserXMLInfo() {
		mAccountUsername .setValue("");
		mUserName.setValue("");
		mUserSex.setValue("");
		mUserAge.setValue("");
		mUserAgeUnit.setValue("");
		mUserHeight.setValue("");
		mUserHeightUnit.setValue("");
		mUserWeight.setValue("");
		mUserWeightUnit.setValue("");
		mUserPhone.setValue("");
		mUserOperatorFlag.setValue("");
	}
	public void setInfo(User user,boolean isFinish)throws Exception{
		mAccountUsername .setValue(user.getMAccountName());
		mUserName.setValue(user.getMPatientName());
		// Sex 1 maps to F; any other value maps to M.
		if(1==user.getMPatientSex()){
			mUserSex.setValue("F");
		}else{
			mUserSex.setValue("M");
		}
		// throws if the birthday is not in the expected format
		DateTools.parse(user.getMPatientBirthday(),
			DateTools.mDateFormat1);  
		// The age element carries the birthday string itself, with unit Y, after the parse above
		// has confirmed its format.
		mUserAge.setValue(user.getMPatientBirthday());
		mUserAgeUnit.setValue("Y");
		// A null or non-positive height keeps the previous value; on a fresh object that is "", so
		// a height of 0 gives an empty height element.
		if(user.getMPatientHeight()!=null&&user.getMPatientHeight()>0){
			mUserHeight.setValue(String.valueOf(user.getMPatientHeight()));
		}
		mUserHeightUnit.setValue("cm");
		// The same rule as height applies: a null or non-positive weight keeps the previous,
		// initially empty, value.
		if(user.getMPatientWeight()!=null&&user.getMPatientWeight()>0){
			mUserWeight.setValue(String.valueOf(user.getMPatientWeight()));
		}
		mUserWeightUnit.setValue("kg");
		mUserPhone.setValue(user.getMPatientPhone());
		// Flag choice: already on the server and finishing gives DELETE, on the server and not
		// finishing gives EDIT, new and not finishing gives ADD, and new and finishing leaves the
		// flag unchanged, which is empty on a fresh object.
		if(user.getIsExistInWeb()){
			if(isFinish){
				mUserOperatorFlag.setValue(ConstValue.USER_MANAGER_DELETE);
			}else{
				mUserOperatorFlag.setValue(ConstValue.USER_MANAGER_EDIT);
			}
		}else{
			if(!isFinish){
				mUserOperatorFlag.setValue(ConstValue.USER_MANAGER_ADD);
			}
		}
	}
	/**
	 * Fills the same fields as setInfo, but the flag is always EDIT regardless of server state or
	 * isFinish.
	 */
	public void setInfo2(User user,boolean isFinish)throws Exception{
		mAccountUsername .setValue(user.getMAccountName());
		mUserName.setValue(user.getMPatientName());
		if(1==user.getMPatientSex()){
			mUserSex.setValue("F");
		}else{
			mUserSex.setValue("M");
		}
		// throws if the birthday is not in the expected format
		DateTools.parse(user.getMPatientBirthday(),
			DateTools.mDateFormat1);  
		mUserAge.setValue(user.getMPatientBirthday());
		mUserAgeUnit.setValue("Y");
		if(user.getMPatientHeight()!=null&&user.getMPatientHeight()>0){
			mUserHeight.setValue(String.valueOf(user.getMPatientHeight()));
		}
		mUserHeightUnit.setValue("cm");
		if(user.getMPatientWeight()!=null&&user.getMPatientWeight()>0){
			mUserWeight.setValue(String.valueOf(user.getMPatientWeight()));
		}
		mUserWeightUnit.setValue("kg");
		mUserPhone.setValue(user.getMPatientPhone());
		mUserOperatorFlag.setValue(ConstValue.USER_MANAGER_EDIT);
	}
	public String getUserXML() {
		StringBuilder buf = new StringBuilder();
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter ws = new StringWriter();
		try {
			serializer.setOutput(ws);
			serializer.startDocument("UTF-8", null);
			serializer.startTag(null, "root");
			serializer.startTag(null, "row");
			mAccountUsername.serializer(serializer);
			mUserName.serializer(serializer);
			mUserSex.serializer(serializer);
			mUserAge.serializer(serializer);
			mUserAgeUnit.serializer(serializer);
			mUserHeight.serializer(serializer);
			mUserHeightUnit.serializer(serializer);
			mUserWeight.serializer(serializer);
			mUserWeightUnit.serializer(serializer);
			mUserPhone.serializer(serializer);
			mUserOperatorFlag.serializer(serializer);
			serializer.endTag(null, "row");
			serializer.endTag(null, "root");
			serializer.endDocument();
		} catch (Exception e) {
			// A serializer failure returns null.
			return null;
		}
		buf.append(ws.toString().trim());
		// Strips the <?xml ...?> declaration by cutting through its first '>', so the string
		// starts at <root>.
		return buf.substring(buf.indexOf(">") + 1);
		
	}
}
