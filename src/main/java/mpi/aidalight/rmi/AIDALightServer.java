/*
 * Remote RMI interface that sends text, optional mentions and a setting name to a server and
 * returns a mention-to-entity map.
 */
package mpi.aidalight.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import mpi.aida.data.Entity;
import mpi.aida.data.Mention;

public interface AIDALightServer extends Remote {
	public Map<Mention, Entity> disambiguate(String nerdDocument, List<Mention> mentions, String generalSetting)
            throws RemoteException;
}
