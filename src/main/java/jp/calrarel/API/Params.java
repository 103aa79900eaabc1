/*
 * Mutable holder for four independent string fields with matching getters and setters. Nothing is
 * validated, and every field starts as null.
 */
package jp.calrarel.API;

public class Params {

	private String InputName;
	private String InputID;
	private String InputClass;
	private String InputValue;

	public String getInputName() {
		return InputName;
	}

	public String getInputID() {
		return InputID;
	}

	public String getInputClass() {
		return InputClass;
	}

	public String getInputValue() {
		return InputValue;
	}

	public void setInputName(String inputName) {
		InputName = inputName;
	}

	public void setInputID(String inputID) {
		InputID = inputID;
	}

	public void setInputClass(String inputClass) {
		InputClass = inputClass;
	}

	public void setInputValue(String inputValue) {
		InputValue = inputValue;
	}

}
