REM Stand-in for the script that turns the dictionary of a plugged-in non-CDB into that of a PDB,
REM run in that PDB: resolves the pending NON-CDB TO PDB violations of the current container.
update pdb_plug_in_violations set status = 'RESOLVED'
  where status = 'PENDING' and upper(name) = upper(sys_context('USERENV', 'CON_NAME'))
  and cause = 'NON-CDB TO PDB';
