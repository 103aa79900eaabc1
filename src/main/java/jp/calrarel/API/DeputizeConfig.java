/*
 * Holds the action URL, the name, id and class of a login form and of its button, and an ordered
 * list of Params. Every string field starts as an empty string, so a value that was never set
 * reads back as empty and not null.
 */
package jp.calrarel.API;

import java.util.ArrayList;

public class DeputizeConfig {
	private String ActionURL		= "";
	private String LoginFormName	= "";
	private String LoginFormID		= "";
	private String LoginFormClass	= "";
	private String LoginBtnName		= "";
	private String LoginBtnID		= "";
	private String LoginBtnClass	= "";
	
	/**
	 * getParamArr returns this list itself, so changes made through it alter the config. addParams
	 * appends without checking for null or duplicates.
	 */
	private ArrayList<Params>ParamsArr = new ArrayList<Params>();
	
	public String getActionURL() {
		return ActionURL;
	}
	
	public String getLoginFormName() {
		return LoginFormName;
	}
	
	public String getLoginFormID() {
		return LoginFormID;
	}
	
	public String getLoginFormClass() {
		return LoginFormClass;
	}

	public String getLoginBtnName() {
		return LoginBtnName;
	}

	public String getLoginBtnID() {
		return LoginBtnID;
	}
	
	public String getLoginBtnClass() {
		return LoginBtnClass;
	}

	public ArrayList<Params> getParamArr() {
		return ParamsArr;
	}

	public void setActionURL(String StrActionURL) {
		this.ActionURL = StrActionURL;
	}

	public void setLoginFormName(String StrLoginFormName) {
		this.LoginFormName = StrLoginFormName;
	}

	public void setLoginFormID(String StrLoginFormID) {
		this.LoginFormID = StrLoginFormID;
	}

	public void setLoginFormClass(String StrLoginFormClass) {
		this.LoginFormClass = StrLoginFormClass;
	}

	public void setLoginBtnName(String StrLoginBtnName) {
		this.LoginBtnName = StrLoginBtnName;
	}

	public void setLoginBtnID(String StrLoginBtnID) {
		this.LoginBtnID = StrLoginBtnID;
	}

	public void setLoginBtnClass(String StrLoginBtnClass) {
		this.LoginBtnClass = StrLoginBtnClass;
	}
	
	public void addParams(Params Param) {
		ParamsArr.add(Param);
	}
}
