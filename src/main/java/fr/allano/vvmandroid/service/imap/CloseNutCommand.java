/*
 * Sends the XCLOSE_NUT command with no arguments and returns true when the server answers OK,
 * passing every response to the handlers and letting handleResult react to a failing result.
 */
package fr.allano.vvmandroid.service.imap;

import com.sun.mail.iap.Argument;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.IMAPProtocol;

public class CloseNutCommand implements IMAPFolder.ProtocolCommand {
	public Object doCommand(IMAPProtocol imap_proto) throws ProtocolException	{
		Boolean cresult = false;
		Argument args = new Argument();
		Response[] resp_array = imap_proto.command("XCLOSE_NUT", args);
		Response response = resp_array[resp_array.length - 1];
		if (response.isOK()) {
			cresult = true;
		}
		imap_proto.notifyResponseHandlers(resp_array);
		imap_proto.handleResult(response);
		return cresult;
	}
}
