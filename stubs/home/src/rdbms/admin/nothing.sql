REM Stand-in for the script of a database home that does nothing (DBMS_REGISTRY.NOTHING_SCRIPT names it).
