package oracle.upgrade.commons.helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.upgrade.commons.collect.AppCon;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class AppUtils {

    private AppUtils() {
    }

    /**
     * This method generates the list of Application Container models associated to the list of registered PDBs in the UpgradeConfig
     *
     * @param upgcfg configuration information
     * @return the list of Application Container models associated to the PDB list
     */
    public static List<AppCon> buildAppConModels(UpgradeConfig upgcfg) {
        // First pass: each application root whose root con ID is "N/A" becomes its own AppCon. All
        // roots must exist before the second pass, because a PDB may come before its root in the
        // list.
        List<Container> containersList = upgcfg.getPdbList();
        List<AppCon> containers = new ArrayList<>();
        containersList.stream().filter(
                c -> c.isApplicationRoot()
                        && c.getApplicationRootConID().equals("N/A")
        ).forEach(
                container -> containers.add(new AppCon(container))
        );
        // Second pass: each remaining application PDB joins the AppCon whose root ConId equals its
        // application root con ID. A PDB with no such root is left out.
        for (Container pdb : containersList) {

            if (pdb.isNotAnApplicationPDB() || pdb.isApplicationRootNotClone()) {
                continue;
            }
            // If two roots share a ConId, only the first one receives the PDB.
            containers.stream().filter(
                    appCon -> appCon.getAppRoot().getConId().equals(pdb.getApplicationRootConID())).findFirst().ifPresent(
                    appCon -> appCon.add(pdb)
            );
        }
        return containers;
    }

    /**
     * This method generates the Application Container model associated to the received Container
     *
     * @param container the PDB from which the requested AppCon is calculated
     * @param upgcfg configuration information
     * @return the Application Container model whose root is the received Container, if any
     */
    public static Optional<AppCon> buildAppConModel(Container container, UpgradeConfig upgcfg) {
        // The whole model is rebuilt on every call. Roots are compared by reference, so the
        // container must be the same instance held in the PDB list.
        List<AppCon> containers =  AppUtils.buildAppConModels(upgcfg);
        return containers.stream().filter(
                appcon -> appcon.getAppRoot() == container).findAny();
    }

    /**
     * Indicates if the received pdb name corresponds to an Application Root PDB.
     *
     * @param conName the container name (PDB name or "CDB$ROOT")
     * @param uc the global configuration
     * @return true if the PDB is an Application Root or false if it is not.
     */
    public static boolean pdbIsApplicationRoot(String conName, UpgradeConfig uc, Stage stage) {
        // Names come from the stage-specific name function and are compared with equals, so the
        // match is case-sensitive.
        return uc.getPdbList().stream().filter(Container::isApplicationRootNotClone).map(uc.getPdbNameFunction(stage)).anyMatch(c -> c.equals(conName));
    }

    /**
     * This method parse the PDB list in order to identify if a at least one of them is an Application Container.
     *
     * @param uc the global configuration
     * @return boolean indicating if the current run has to manage at least one Application Container
     */
    public static boolean hasAppContainers(UpgradeConfig uc) {
        // True as soon as any container has any application role: PDB, root, seed or root clone.
        return uc.getPdbList().stream().
                            anyMatch(
                                    c -> c.isApplicationPDB() ||
                                         c.isApplicationRoot() ||
                                         c.isApplicationSeed() ||
                                         c.isApplicationRootClone()
                            );
    }

    /**
     * Indicates if the received pdb name corresponds to an Application Root CLONE PDB.
     *
     * @param conName the container name (PDB name or "CDB$ROOT")
     * @param uc the global configuration
     * @return true if the PDB is an Application Root CLONE or false if it is not.
     */
    public static boolean pdbIsAppPDBClone(String conName, UpgradeConfig uc, Stage stage) {
        return uc.getPdbList().stream().filter(Container::isApplicationRootClone).map(uc.getPdbNameFunction(stage)).anyMatch(c -> c.equals(conName));
    }

    /**
     * Returns names in PDB list order, with each name chosen by the stage-specific name function.
     */
    public static List<String> getNonApplicationPDBsList(UpgradeConfig uc, Stage stage) {
        return uc.getPdbList()
                .stream()
                .filter(Container::isNotAnApplicationPDB)
                .map(uc.getPdbNameFunction(stage))
                .collect(Collectors.toList());
    }

}
