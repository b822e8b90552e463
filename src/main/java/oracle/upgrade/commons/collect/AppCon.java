package oracle.upgrade.commons.collect;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.commons.pojos.Container;

/**
 * An application container: its application root and the application PDBs that belong to it.
 */
public class AppCon {

    private final Container appRoot;
    private final List<Container> appPdbs = new ArrayList<>();

    public AppCon(Container appRoot) {
        this.appRoot = appRoot;
    }

    public Container getAppRoot() {
        return appRoot;
    }

    public boolean add(Container appPdb) {
        return appPdbs.add(appPdb);
    }
}
