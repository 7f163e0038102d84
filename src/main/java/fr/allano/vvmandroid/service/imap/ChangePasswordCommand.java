/*
 * Sends the XCHANGE_TUI_PWD command with the new and old passwords as string arguments and returns
 * "OK" on success. Otherwise it returns the words of any CNS1 untagged responses, each followed by
 * a space, as the error text.
 */
package fr.allano.vvmandroid.service.imap;

import com.sun.mail.iap.Argument;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.sun.mail.imap.protocol.IMAPResponse;

public class ChangePasswordCommand implements IMAPFolder.ProtocolCommand {
	final String newpwd;
	final String oldpwd;
	
	public ChangePasswordCommand(String _oldpwd, String _newpwd) {
		oldpwd = _oldpwd;
		newpwd = _newpwd;
	}
	
	public Object doCommand(IMAPProtocol imap_proto) throws ProtocolException
	{
		String cresult;
		Argument args = new Argument();
		
		args.writeString("PWD=" + newpwd);
		args.writeString("OLD_PWD=" + oldpwd);
		
		Response[] resp_array = imap_proto.command("XCHANGE_TUI_PWD", args);
		// The last response is the tagged completion of the command.
		Response response = resp_array[resp_array.length - 1];
		if (response.isOK())
			cresult = "OK";
		else {
			StringBuffer error_msg = new StringBuffer();
			for (int i = 0; i < resp_array.length; i++) {
				if (resp_array[i] instanceof IMAPResponse) {
					IMAPResponse ir = (IMAPResponse)resp_array[i];
					if (ir.keyEquals("CNS1")) {
						String error_word;
						while((error_word = ir.readAtomString()) != null)
							error_msg.append(error_word).append(' ');
						
						// Consumed CNS1 responses are nulled so that the response handlers below
						// don't process them again.
						resp_array[i] = null;
					}
				}
			}
			cresult = error_msg.toString();
		}
		imap_proto.notifyResponseHandlers(resp_array);
		// A NO answer is the server refusing the change: its error text is returned, not thrown.
		if (!response.isNO())
			imap_proto.handleResult(response);
		
		return cresult;
	}
}
