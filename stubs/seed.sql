-- Stand-in for the data dictionary of one small database (read and changed by stubs/stubdb.py).
-- Loaded into a new $STUB_ORADATA/<SID>.db with the values :sid, :db (the SID upper-cased), :home
-- and :version (the home whose tool made the file), :compatible, :host and :tz (the newest
-- time-zone file version that the making home holds in oracore/zoneinfo).
-- Instance state: v$instance.status MOUNTED, OPEN, OPEN MIGRATE, or DOWN when shut down.
-- In a CDB (v$database.cdb = 'YES'), rows with con_id 0 belong to every container and other rows
-- to their container only: a PDB session sees con_id 0 and its own rows, the root sees its own
-- rows of the dba_ tables and every row of the others. The crs$, asm$ and dg$ tables hold the
-- cluster registry, the disk groups and the broker, which live outside the database itself.

create table dual(dummy text);
insert into dual values ('X');

create table v$instance(instance_number integer, instance_name text, host_name text, version text,
  status text, logins text, edition text);
insert into v$instance values (1, :sid, :host, :version, 'OPEN', 'ALLOWED', 'EE');
create view gv$instance as select instance_number inst_id, * from v$instance;

create table v$database(name text, db_unique_name text, log_mode text, open_mode text, cdb text);
insert into v$database values (:db, :sid, 'ARCHIVELOG', 'READ WRITE', 'NO');

create table v$parameter(name text, value text, isdefault text default 'TRUE',
  con_id integer default 0);
insert into v$parameter(name, value, isdefault) values
  ('db_name', :db, 'FALSE'), ('db_unique_name', :sid, 'FALSE'), ('instance_name', :sid, 'TRUE'),
  ('compatible', :compatible, 'FALSE'), ('processes', '300', 'FALSE'),
  ('job_queue_processes', '4', 'FALSE'), ('open_cursors', '300', 'FALSE'),
  ('db_block_size', '8192', 'FALSE'), ('sga_target', '1610612736', 'FALSE'),
  ('pga_aggregate_target', '536870912', 'FALSE'), ('undo_tablespace', 'UNDOTBS1', 'FALSE'),
  ('cluster_database', 'FALSE', 'TRUE'), ('enable_pluggable_database', 'FALSE', 'TRUE'),
  ('remote_login_passwordfile', 'EXCLUSIVE', 'FALSE'),
  ('spfile', :home || '/dbs/spfile' || :sid || '.ora', 'FALSE'),
  ('db_recovery_file_dest', '/u01/app/fast_recovery_area', 'FALSE'),
  ('db_recovery_file_dest_size', '10737418240', 'FALSE'),
  ('dg_broker_start', 'FALSE', 'TRUE'),
  ('dg_broker_config_file1', :home || '/dbs/dr1' || :sid || '.dat', 'TRUE'),
  ('dg_broker_config_file2', :home || '/dbs/dr2' || :sid || '.dat', 'TRUE');
with recursive n(i) as (select 1 union all select i + 1 from n where i < 10)
insert into v$parameter(name, value, isdefault)
  select 'log_archive_dest_' || i, case i when 1 then 'LOCATION=USE_DB_RECOVERY_FILE_DEST' else '' end,
    case i when 1 then 'FALSE' else 'TRUE' end from n
  union all select 'log_archive_dest_state_' || i, 'enable', 'TRUE' from n;
create view v$parameter2 as select * from v$parameter;

create table v$pdbs(con_id integer primary key, name text unique, open_mode text default 'MOUNTED',
  restricted text default 'NO', application_root text default 'NO',
  application_pdb text default 'NO', application_seed text default 'NO',
  application_root_con_id integer, application_root_clone text default 'NO');
-- Making the database a CDB adds PDB$SEED.
create trigger v$cdb_seed after update of cdb on v$database when new.cdb = 'YES'
begin
  insert or ignore into v$pdbs(con_id, name, open_mode)
    select 2, 'PDB$SEED', case when status like 'OPEN%' then 'READ ONLY' else 'MOUNTED' end
    from v$instance;
end;
create view v$containers as
  select 0 con_id, name, open_mode, 'NO' restricted, 'NO' application_root, 'NO' application_pdb,
    'NO' application_seed, null application_root_con_id, 'NO' application_root_clone
    from v$database where cdb = 'NO'
  union all select 1, 'CDB$ROOT', open_mode, 'NO', 'NO', 'NO', 'NO', null, 'NO'
    from v$database where cdb = 'YES'
  union all select con_id, name, open_mode, restricted, application_root, application_pdb,
    application_seed, application_root_con_id, application_root_clone from v$pdbs;

create table dba_registry(comp_id text, comp_name text, version text, status text, modified text,
  schema text, con_id integer default 0);
insert into dba_registry values
  ('CATALOG', 'Catalog Views', :version, 'VALID', datetime('now'), 'SYS', 0),
  ('CATPROC', 'Catalog Procedures', :version, 'VALID', datetime('now'), 'SYS', 0),
  ('XDB', 'XML Database', :version, 'VALID', datetime('now'), 'XDB', 0),
  ('OWM', 'Workspace Manager', :version, 'VALID', datetime('now'), 'WMSYS', 0);

create table dba_objects(owner text, object_name text, object_type text, status text,
  con_id integer default 0);
insert into dba_objects(owner, object_name, object_type, status) values
  ('SYS', 'DUAL', 'TABLE', 'VALID'), ('SYS', 'DBMS_OUTPUT', 'PACKAGE', 'VALID'),
  ('SYS', 'DBMS_REGISTRY', 'PACKAGE', 'VALID'), ('SYS', 'DBMS_PDB', 'PACKAGE', 'VALID'),
  ('XDB', 'XDB$CONFIG', 'TABLE', 'VALID');
create view dba_tables as
  select 'SYS' owner, upper(name) table_name from sqlite_master where type = 'table';

create table dba_recyclebin(owner text, object_name text, original_name text, type text,
  con_id integer default 0);

create table v$restore_point(scn integer, time text, name text, guarantee_flashback_database text);
create view v$recovery_file_dest as
  select nullif(value, '') name from v$parameter where name = 'db_recovery_file_dest';

create table v$dataguard_config(db_unique_name text, con_id integer default 0);
create table v$archive_dest(dest_id integer, dest_name text, status text, target text,
  destination text, con_id integer default 0);
with recursive n(i) as (select 1 union all select i + 1 from n where i < 10)
insert into v$archive_dest(dest_id, dest_name, status, target, destination)
  select i, 'LOG_ARCHIVE_DEST_' || i, case i when 1 then 'VALID' else 'INACTIVE' end, 'PRIMARY',
    case i when 1 then 'USE_DB_RECOVERY_FILE_DEST' end from n;
-- log_archive_dest_state_<n> set to defer defers destination n; any other value enables it again.
create trigger v$archive_dest_state after update of value on v$parameter
  when new.name like 'log_archive_dest_state_%'
begin
  update v$archive_dest set status = case when lower(new.value) = 'defer' then 'DEFERRED'
      when coalesce(destination, '') = '' then 'INACTIVE' else 'VALID' end
    where dest_id = cast(substr(new.name, 24) as integer);
end;

create table pdb_plug_in_violations(time text default (datetime('now')), name text default '',
  cause text default '', type text default '', error_number integer default 0,
  line integer default 0, message text default '', status text default '', action text default '',
  con_id integer default 0);

create table v$encryption_wallet(status text, con_id integer default 0);
insert into v$encryption_wallet(status) values ('NOT_AVAILABLE');

create table v$process(pid integer, con_id integer default 0);
with recursive n(i) as (select 1 union all select i + 1 from n where i < 40)
insert into v$process(pid) select i from n;

create table v$timezone_file(filename text, version integer, con_id integer default 0);
insert into v$timezone_file(filename, version) values ('timezlrg_' || :tz || '.dat', :tz);

create table crs$database(name text, oracle_home text, enabled text);
insert into crs$database values (:db, :home, 'YES');
create table crs$service(name text, running text);

create table asm$files(path text, type text, name text, target text);
insert into asm$files values
  ('+DATA/' || :db || '/PARAMETERFILE', 'PARAMETERFILE', 'spfile.281.1001304475', null),
  ('+DATA/' || :db, 'PARAMETERFILE', 'spfile' || :sid || '.ora',
   '+DATA/' || :db || '/PARAMETERFILE/spfile.281.1001304475');

create table dg$broker(object text primary key, state text);
insert into dg$broker values ('CONFIGURATION', 'ENABLED'), ('FAST_START FAILOVER', 'DISABLED');
