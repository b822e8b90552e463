REM Stand-in for the time-zone upgrade check script of a database home: shows the time-zone file
REM version of the current container beside the newest one that the running home holds
REM (stub_home_tz(): its newest oracore/zoneinfo/timezlrg_<n>.dat).
select version current_version, stub_home_tz() newest_version from v$timezone_file
  where con_id in (0, cast(sys_context('USERENV', 'CON_ID') as integer));
