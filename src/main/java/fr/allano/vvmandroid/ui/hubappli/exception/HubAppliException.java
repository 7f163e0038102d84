package fr.allano.vvmandroid.ui.hubappli.exception;

/**
 * Error of the applications hub; its message is the (HTML) text shown to the user.
 */
public class HubAppliException extends Exception
{
	private static final long serialVersionUID = 1L;

	public HubAppliException(String message)
	{
		super(message);
	}
}
