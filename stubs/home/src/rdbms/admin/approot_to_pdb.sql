REM Stand-in for the script that turns an application root into an ordinary PDB: clears the
REM application flags of the current container and resolves its pending application root
REM violations (cause text holding APP and ROOT).
update v$pdbs set application_root = 'NO', application_pdb = 'NO', application_root_con_id = null
  where con_id = cast(sys_context('USERENV', 'CON_ID') as integer);
update pdb_plug_in_violations set status = 'RESOLVED'
  where status = 'PENDING' and upper(name) = upper(sys_context('USERENV', 'CON_NAME'))
  and upper(cause) like '%APP%ROOT%';
