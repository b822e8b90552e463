REM Stand-in for the recompile script of a database home: marks the invalid objects of the
REM current container valid. The first argument (the thread count) is not used.
update dba_objects set status = 'VALID' where status = 'INVALID'
  and con_id in (0, cast(sys_context('USERENV', 'CON_ID') as integer));
