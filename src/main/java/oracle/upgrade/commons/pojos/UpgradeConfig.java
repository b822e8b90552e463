package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.utils.pojos.NetworkFileOption;
import oracle.upgrade.autoupgrade.utils.pojos.RACInfo;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * One database entry of the user config: the values the user wrote (raw, "N/A" when not set),
 * what the loader validated and what the database and its homes told about it.
 */
public class UpgradeConfig implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final String ROOT = "CDB$ROOT";

    private final Map<String, String> params;
    private final Map<String, String> pathMaps = new HashMap<>();
    private String dbName;
    private String instanceName;
    private boolean cdb;
    private DbEdition dbEdition;
    private String sourceVersion;
    private List<Container> pdbList = new ArrayList<>();
    private RACInfo racInfo;
    private WorkOption workOption;
    private UserAction beforeAction = UserAction.newValidEmptyUserAction();
    private UserAction afterAction = UserAction.newValidEmptyUserAction();
    private NetworkFileOption networkFileOption = NetworkFileOption.FULL;
    private String sourceOracleBaseConfig;
    private String targetOracleBaseConfig;
    private String sourceOrabaseHome;
    private String targetOrabaseHome;
    private final Map<CatctlValidArgs, String> catctlOptions = new EnumMap<>(CatctlValidArgs.class);

    /**
     * @param params the entry's values by key (global values under "global.key")
     */
    public UpgradeConfig(Map<String, String> params) {
        this.params = params;
    }

    /** The raw value of a key, "N/A" when not set. */
    public String get(String key) {
        return params.getOrDefault(key, "N/A");
    }

    public String get(ConfigParameters key) {
        return get(key.getName());
    }

    public void set(ConfigParameters key, String value) {
        params.put(key.getName(), value);
    }

    private boolean isYes(ConfigParameters key, boolean byDefault) {
        String value = get(key);
        return value.equals("N/A") ? byDefault : value.equalsIgnoreCase("yes");
    }

    public String getSID() {
        return get(ConfigParameters.sid);
    }

    public String getSourceHome() {
        return get(ConfigParameters.sourceHome);
    }

    public String getTargetHome() {
        return get(ConfigParameters.targetHome);
    }

    public String getTargetVersion() {
        return get(ConfigParameters.targetVersion);
    }

    /** An unset start time is NOW. */
    public String getStartTime() {
        String value = get(ConfigParameters.startTime);
        return value.equals("N/A") ? "NOW" : value;
    }

    public String getLogDir() {
        return get(ConfigParameters.logDir);
    }

    public String getTargetCdb() {
        return get(ConfigParameters.targetCdb);
    }

    public String getCheckListFile() {
        return get(ConfigParameters.checklist);
    }

    public boolean isRunTimeZoneUpg() {
        return isYes(ConfigParameters.timezoneUpg, true);
    }

    /** The invalid objects are recompiled after the upgrade. */
    public boolean isRunUtlrp() {
        return isYes(ConfigParameters.runUtlrp, true);
    }

    /** The validated catctl_options, which the upgrade driver gets (a flag without value maps to null). */
    public Map<CatctlValidArgs, String> getCatctlOptions() {
        return catctlOptions;
    }

    /** A guaranteed restore point is made before the upgrade, so the job can be restored. */
    public boolean isRestoration() {
        return isYes(ConfigParameters.restoration, true);
    }

    public boolean isDropWinSrcSvc() {
        return isYes(ConfigParameters.dropWinSrcSvc, false);
    }

    public Optional<String> getTargetService() {
        String value = get(ConfigParameters.targetWinService);
        return value.equals("N/A") ? Optional.empty() : Optional.of(value);
    }

    public boolean isGlobalUpgradeXML() {
        return get("global." + ConfigParameters.upgradeXml.getName()).equalsIgnoreCase("yes");
    }

    /** The folder of a {@code Directories} name, from the path map. */
    public String path(String dirName) {
        return pathMaps.get(dirName);
    }

    public Map<String, String> getPathMaps() {
        return pathMaps;
    }

    public boolean isCdb() {
        return cdb;
    }

    public void setCdb(boolean cdb) {
        this.cdb = cdb;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public DbEdition getDbEdition() {
        return dbEdition;
    }

    public void setDbEdition(DbEdition dbEdition) {
        this.dbEdition = dbEdition;
    }

    public String getSourceVersion() {
        return sourceVersion;
    }

    public void setSourceVersion(String sourceVersion) {
        this.sourceVersion = sourceVersion;
    }

    public RACInfo getRACInfo() {
        return racInfo;
    }

    public void setRACInfo(RACInfo racInfo) {
        this.racInfo = racInfo;
    }

    public WorkOption getWorkOption() {
        return workOption;
    }

    public void setWorkOption(WorkOption workOption) {
        this.workOption = workOption;
    }

    public UserAction getBeforeAction() {
        return beforeAction;
    }

    public void setBeforeAction(UserAction beforeAction) {
        this.beforeAction = beforeAction;
    }

    public UserAction getAfterAction() {
        return afterAction;
    }

    public void setAfterAction(UserAction afterAction) {
        this.afterAction = afterAction;
    }

    public NetworkFileOption getNetworkFileOption() {
        return networkFileOption;
    }

    public void setNetworkFileOption(NetworkFileOption networkFileOption) {
        this.networkFileOption = networkFileOption;
    }

    public String getSourceOracleBaseConfig() {
        return sourceOracleBaseConfig;
    }

    public String getTargetOracleBaseConfig() {
        return targetOracleBaseConfig;
    }

    public String getSourceOrabaseHome() {
        return sourceOrabaseHome;
    }

    public String getTargetOrabaseHome() {
        return targetOrabaseHome;
    }

    /** The base-config and base-home folders of the source and target homes. */
    public void setBases(String sourceBaseConfig, String targetBaseConfig, String sourceBaseHome,
            String targetBaseHome) {
        this.sourceOracleBaseConfig = sourceBaseConfig;
        this.targetOracleBaseConfig = targetBaseConfig;
        this.sourceOrabaseHome = sourceBaseHome;
        this.targetOrabaseHome = targetBaseHome;
    }

    /** The PDBs in scope in config order; for a non-CDB to plug in, the database itself. */
    public List<Container> getPdbList() {
        return pdbList;
    }

    public void setPdbList(List<Container> pdbList) {
        this.pdbList = pdbList;
    }

    public boolean isIncludeCDBRoot() {
        return cdb;
    }

    public boolean isIncludePDBSeed() {
        return cdb;
    }

    public boolean isContainerRoot(String conName) {
        return ROOT.equalsIgnoreCase(conName);
    }

    /**
     * A container's name at a stage: its source name until the work option's plug-in stage is
     * over, then the name it took in the target CDB.
     */
    public Function<Container, String> getPdbNameFunction(Stage stage) {
        Optional<Stage> plugIn = workOption == null ? Optional.empty() : workOption.getTransitionStage();
        boolean plugged = plugIn.isPresent() && stage.getVal() > plugIn.get().getVal();
        return plugged ? c -> getPdbOptions(c).getTargetName() : Container::getName;
    }

    public List<String> getPdbNamesList(Stage stage) {
        return pdbList.stream().map(getPdbNameFunction(stage)).collect(Collectors.toList());
    }

    /**
     * A non-CDB's container at a stage: its SID, or in the post stages of a plug-in before the
     * upgrade the PDB that it became (the name FixupParser gives its post fixups).
     */
    public String getNonCdbContainer(Stage stage) {
        boolean plugged = stage.isPost() && workOption != null && workOption.pluginBeforeUpgrade();
        return plugged ? getPdbOptions(getSID(), Stage.PRECHECKS).getTargetName() : getSID();
    }

    /** The containers that a stage works in: CDB$ROOT and the stage's PDBs of a CDB, the SID of a non-CDB. */
    public List<String> getContainerNames(Stage stage) {
        List<String> containers = new ArrayList<>(isCdb() ? List.of(ROOT) : List.of(getSID()));
        if (isCdb()) {
            containers.addAll(getPdbNamesList(stage));
        }
        return containers;
    }

    public Optional<Container> getContainer(String conName, Stage stage) {
        Function<Container, String> name = getPdbNameFunction(stage);
        return pdbList.stream().filter(c -> name.apply(c).equalsIgnoreCase(conName)).findFirst();
    }

    public boolean isContainerPDB(String conName, Stage stage) {
        return getContainer(conName, stage).isPresent();
    }

    /**
     * The options of a PDB: target_pdb_name.&lt;pdb&gt; (or target_pdb_name alone), else its own name,
     * and target_pdb_copy_option.&lt;pdb&gt; (or target_pdb_copy_option alone for a non-CDB).
     */
    public PDBOptions getPdbOptions(Container container) {
        String key = ConfigParameters.targetPdbName.getName();
        String name = get(key + "." + container.getName().toLowerCase());
        if (name.equals("N/A")) {
            name = cdb ? container.getName() : get(key);
        }
        String copyKey = ConfigParameters.targetPdbCopyOption.getName();
        String copy = get(copyKey + "." + container.getName().toLowerCase());
        copy = copy.equals("N/A") && !cdb ? get(copyKey) : copy;
        return new PDBOptions(name.equals("N/A") ? container.getName() : name, copy.equals("N/A") ? null : copy);
    }

    public PDBOptions getPdbOptions(String conName, Stage stage) {
        return getContainer(conName, stage).map(this::getPdbOptions).orElse(new PDBOptions(conName));
    }
}
