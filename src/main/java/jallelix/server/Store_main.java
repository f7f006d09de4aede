/*
 * Starts the disambiguation server. It exports a StoreServerImpl on an anonymous port and creates
 * an RMI registry on port 52306 in this JVM. The stub is bound as "StoreServer_" plus the host
 * name, which comes from the first argument or defaults to localhost.
 */
package jallelix.server;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

public class Store_main {

	public static void main ( String args[] ) throws Exception{ 
		 
		System.out.println( "Test" );
		StoreServer server = new StoreServerImpl();  
		StoreServer stub = (StoreServer)  
			UnicastRemoteObject.exportObject( server, 0 );  
		String   
		host = "localhost"; 
		if ( args.length > 0 ) { 
			host = args[0]; 
		}
		System.out.println( host + " " + stub );
		// Throws if another registry already holds this port, so only one server can run per
		// machine on it.
		LocateRegistry.createRegistry( 52306);  
		System.out.println( "test" );
		Registry registry = LocateRegistry.getRegistry( 52306 );  
		registry.bind( "StoreServer_" + host, stub );  
		System.out.println( "test" );
		System.out.println( "StoreServer started at " + host + "!" );


	}
}
