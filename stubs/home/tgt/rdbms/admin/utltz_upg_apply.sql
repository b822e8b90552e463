REM Stand-in for the time-zone upgrade apply script of a database home: moves the time-zone file of
REM the current container to the newest version that the running home holds (stub_home_tz()).
update v$timezone_file set version = stub_home_tz(), filename = 'timezlrg_' || stub_home_tz() || '.dat'
  where version < stub_home_tz() and con_id in (0, cast(sys_context('USERENV', 'CON_ID') as integer));
