/*
 * RMI contract: disambiguate returns each mention found in the text with its result string.
 */
package jallelix.server;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

import tk.datastructure.Mention;

public interface StoreServer extends Remote{  
	
	public Map<Mention, String> disambiguate( String text, String ner_model ) throws RemoteException;
	
}
