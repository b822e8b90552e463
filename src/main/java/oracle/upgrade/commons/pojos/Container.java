/*
 * Each instance is immutable once built: a name, a con id and four separate application-role
 * flags, plus the con id of the application root. The query methods combine those flags, so
 * callers can ask about a role without testing several flags themselves. Instances print as their
 * name alone.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;

/**
 * One pluggable database in scope, with its application-container role as v$containers shows it.
 */
public class Container implements Serializable {

    /**
     * The fixed value lets saved copies still deserialize after compatible field changes; changing
     * it makes earlier serialized containers unreadable.
     */
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String conId;
    private final boolean applicationRoot;
    private final boolean applicationPdb;
    private final boolean applicationSeed;
    private final boolean applicationRootClone;
    private final String applicationRootConId;

    /**
     * @param applicationRootConId con id of the application root of an application PDB, "N/A" for
     *                             none
     */
    public Container(String name, String conId, boolean applicationRoot, boolean applicationPdb,
            boolean applicationSeed, boolean applicationRootClone, String applicationRootConId) {
        this.name = name;
        this.conId = conId;
        this.applicationRoot = applicationRoot;
        this.applicationPdb = applicationPdb;
        this.applicationSeed = applicationSeed;
        this.applicationRootClone = applicationRootClone;
        this.applicationRootConId = applicationRootConId;
    }

    public String getName() {
        return name;
    }

    public String getConId() {
        return conId;
    }

    public String getApplicationRootConID() {
        return applicationRootConId;
    }

    public boolean isApplicationRoot() {
        return applicationRoot;
    }

    public boolean isApplicationRootClone() {
        return applicationRootClone;
    }

    /**
     * This is true only when the root flag is set and the clone flag is clear; root=true with
     * clone=true gives false.
     */
    public boolean isApplicationRootNotClone() {
        return applicationRoot && !applicationRootClone;
    }

    public boolean isApplicationPDB() {
        return applicationPdb;
    }

    public boolean isApplicationSeed() {
        return applicationSeed;
    }

    /** A plain PDB: no application role at all. */
    public boolean isNotAnApplicationPDB() {
        return !applicationRoot && !applicationPdb && !applicationSeed && !applicationRootClone;
    }

    @Override
    public String toString() {
        // Only the name appears, so two containers with the same name print alike. Equality is
        // still by identity, because equals is not overridden.
        return name;
    }
}
