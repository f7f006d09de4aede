package jallelix.server;

import java.rmi.RemoteException;
import java.util.Map;

import jallelix.ContextExtraction;
import jallelix.Graph;
import jallelix.GraphUtils;

import tk.datastructure.Mention;
import tk.calnovan.wrapper.StanfordNERWapper;

public class StoreServerImpl implements StoreServer{

	@Override
	public synchronized Map<Mention, String> disambiguate(String text, String ner_model) throws RemoteException {

		/*Load, if a new model is used; one that cannot be loaded is a RemoteException and the current one stays*/
		if ( !ner_model.equalsIgnoreCase( StanfordNERWapper.model ) ){
			String current = StanfordNERWapper.model;
			StanfordNERWapper.model = ner_model;
			try {
				StanfordNERWapper.loadNERModel();
			} catch (RuntimeException e) {
				StanfordNERWapper.model = current;
				throw new RemoteException("Cannot load the NER model " + ner_model, e);
			}
		}
		
		ContextExtraction ce = new ContextExtraction( text );
		
		Graph graph = new Graph( GraphUtils.buildDependencyGraph(text), ce );
		return graph.gibbsSampling();
	}

}
