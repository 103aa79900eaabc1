/*
 * Runnable carrying a message string for subclasses; its own run does nothing.
 */
package jp.calrarel.SSO;

public class RunnableWithMessage implements Runnable {

	protected String message;
	
	public RunnableWithMessage (String message) {
		this.message = message;
	}
	
	@Override
	public void run() {}

}
