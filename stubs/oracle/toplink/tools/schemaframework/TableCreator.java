// Stand-in for the object-relational mapper's schema creator. The stand-in session keeps its
// objects in memory, so a class's table is its store in the session: createTables makes an empty
// store for each class given.
package oracle.toplink.tools.schemaframework;

import oracle.toplink.threetier.ServerSession;

public class TableCreator {

	private Class[] classes;

	public TableCreator(Class[] classes) {
		this.classes = classes;
	}

	public void createTables(ServerSession session) {
		for (int i = 0; i < classes.length; i++) {
			session.createStore(classes[i]);
		}
	}
}
