REM Stand-in for the dependency check script of a database home: lists the objects of the current
REM container that are still invalid.
select owner || '.' || object_name || ' (' || object_type || ')' from dba_objects
  where status = 'INVALID';
