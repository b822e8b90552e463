#!/usr/bin/env python3
"""Stand-in for a database and the tools of its home: sqlplus, dgmgrl, srvctl, asmcmd, oerr, orabase,
and the upgrade driver dbupgrade.

No database server can be had here. Every tool in stubs/home/<home>/bin is a thin script that runs this file; the
script's name picks the tool and its folder the home (its one-line 'version' file gives the
version). All tools act on one sqlite file per ORACLE_SID, $STUB_ORADATA/<SID>.db (default
stubs/oradata/), made on first use from seed.sql. Every answer comes from that data.

PL/SQL: anonymous blocks of these forms run; any other block is only acknowledged. DECLARE of
scalar variables (name type [:= expr]); name := expr and :bind := expr (a VARIABLE); SELECT ...
INTO; IF/ELSE; FOR r IN (query) LOOP; EXECUTE IMMEDIATE expr; NULL;
EXCEPTION WHEN OTHERS with SQLCODE and RAISE; and the package routines in
SqlPlus.packages, whole expressions or statements. Expressions are evaluated by sqlite.
"""
import datetime
import os
import re
import socket
import sqlite3
import sys
import xml.etree.ElementTree as ET

STUBS = os.path.dirname(os.path.realpath(__file__))
ORADATA = os.environ.get('STUB_ORADATA') or os.path.join(STUBS, 'oradata')
# Tables kept apart from the database proper: a flashback leaves them as they are.
OUTSIDE = ('v$restore_point', 'v$parameter', 'v$archive_dest', 'crs$database', 'crs$service', 'asm$files')
_MSGS = {}


class OraError(Exception):
    """Error lines such as 'ORA-00942: table or view does not exist'."""

    def __init__(self, *lines):
        super().__init__('\n'.join(lines))
        self.lines = lines


class Exit(Exception):
    """EXIT or WHENEVER SQLERROR EXIT with its exit code."""

    def __init__(self, code):
        super().__init__(code)
        self.code = code


def messages():
    """Entries of messages.msg: (facility, number) -> [number text, message, cause/action lines]."""
    if not _MSGS:
        cur = None
        with open(os.path.join(STUBS, 'messages.msg')) as f:
            for line in f:
                m = re.match(r'(\w+) (\d+), \d+, "(.*)"$', line.rstrip('\n'))
                if m:
                    cur = _MSGS[(m[1], int(m[2]))] = [m[2], m[3], []]
                elif line.startswith('//') and cur:
                    cur[2].append(line.rstrip('\n'))
    return _MSGS


def err(fac, num, *args):
    """One error line, e.g. err('ora', 942) -> 'ORA-00942: table or view does not exist'."""
    code, text, _ = messages()[(fac, num)]
    return '%s-%s: %s' % (fac.upper(), code, text % args if args else text)


def fmt(v):
    """Column value as SQL*Plus prints it: NULL as nothing, whole numbers without a fraction."""
    if v is None:
        return ''
    if isinstance(v, float) and v.is_integer():
        return str(int(v))
    return str(v)


def unquote(value):
    """Parameter value without its quotes; a quoted list 'a','b' becomes a, b."""
    return ', '.join(re.findall(r"'([^']*)'", value)) if "'" in value else value.strip()


def name_of(ident):
    """Identifier as the dictionary stores it: quoted names as written, others upper case."""
    ident = ident.strip()
    return ident[1:-1] if ident.startswith('"') else ident.upper()


def home_tz(home):
    """Newest time-zone file version that a home holds (its oracore/zoneinfo/timezlrg_<n>.dat), or None."""
    folder = os.path.join(home, 'oracore', 'zoneinfo')
    names = os.listdir(folder) if os.path.isdir(folder) else []
    return max((int(m[1]) for n in names for m in [re.fullmatch(r'timezlrg_(\d+)\.dat', n)] if m), default=None)


class Unsupported(Exception):
    """A PL/SQL form that the stand-in does not run."""


def plsql_pieces(text):
    """A block's statements and headers, without comments: split at ';' and after THEN, ELSE, LOOP, BEGIN,
    DECLARE and EXCEPTION, outside literals, parentheses and CASE ... END."""
    text = re.sub(r"('(?:[^']|'')*')|--[^\n]*|/\*.*?\*/", lambda m: m[1] or ' ', text, flags=re.S)
    pieces, cur, depth, case = [], '', 0, 0
    for tok in re.findall(r"'(?:[^']|'')*'|\w+|[^\w']", text):
        low = tok.lower()
        depth += (tok == '(') - (tok == ')')
        case += (low == 'case') - (low == 'end' and case > 0)
        if depth or case or (tok != ';' and low not in ('then', 'else', 'loop', 'begin', 'declare', 'exception')):
            cur += tok
            continue
        pieces.append((cur + tok.rstrip(';')).strip())
        cur = ''
    return [p for p in pieces + [cur.strip()] if p]


def split_args(text):
    """Arguments of a call, split at the commas outside literals and parentheses."""
    out, cur, depth = [], '', 0
    for tok in re.findall(r"'(?:[^']|'')*'|[^',()]+|.", text, re.S):
        depth += (tok == '(') - (tok == ')')
        if tok == ',' and not depth:
            out, cur = out + [cur], ''
        else:
            cur += tok
    return out + [cur] if cur.strip() else out


def translate(sql):
    """SQL spellings of the database that sqlite lacks, changed outside string literals only. DML goes to the
    main tables, past the temporary views that show one container."""
    parts = re.split(r"('(?:[^']|'')*')", sql)
    for i in range(0, len(parts), 2):
        p = re.sub(r'(?i)\bsys\.', '', parts[i])
        p = re.sub(r'(?i)\bminus\b', 'except', p)
        p = re.sub(r':(\w+)', lambda m: ':' + m[1].lower(), p)
        if i == len(parts) - 1:
            p = re.sub(r'(?is)\bwhere\s+rownum\s*<=\s*(\d+)(.*)$', r'\2 limit \1', p)
        if i == 0:
            p = re.sub(r'(?i)^(\s*(?:update|insert\s+into|delete\s+from)\s+)(?!main\.)', r'\1main.', p)
        parts[i] = p
    return ''.join(parts)


class Db:
    """The data of one ORACLE_SID and the instance state kept in it."""

    def __init__(self, home, version):
        self.sid = os.environ.get('ORACLE_SID')
        if not self.sid:
            raise OraError(err('ora', 12162))
        self.home = home
        self.file = os.path.join(ORADATA, self.sid + '.db')
        os.makedirs(ORADATA, exist_ok=True)
        self.c = sqlite3.connect(self.file, timeout=60, isolation_level=None, cached_statements=0)
        self.c.execute('begin exclusive')
        if not self.one("select count(*) from sqlite_master where name = 'v$instance'"):
            self.seed(version)
        self.c.execute('commit')
        self.c.execute('pragma case_sensitive_like = on')

    def seed(self, version):
        """Runs seed.sql with the values that depend on the SID and on the creating home."""
        values = dict(sid=self.sid, db=self.sid.upper(), home=self.home, version=version,
                      compatible='.'.join(version.split('.')[:3]), host=socket.gethostname(),
                      tz=home_tz(self.home))
        buf = ''
        with open(os.path.join(STUBS, 'seed.sql')) as f:
            for line in f:
                buf += line
                if sqlite3.complete_statement(buf):
                    self.c.execute(buf, values)
                    buf = ''
        if self.param('remote_login_passwordfile').upper() != 'NONE':
            self.password_file()

    def password_file(self):
        """The database's password file, <home>/dbs/orapw<SID>, made with the database in its home."""
        os.makedirs(os.path.join(self.home, 'dbs'), exist_ok=True)
        with open(os.path.join(self.home, 'dbs', 'orapw' + self.sid), 'w') as f:
            f.write('password file of %s\n' % self.dbname())

    def q(self, sql, *args):
        return self.c.execute(sql, args).fetchall()

    def one(self, sql, *args):
        rows = self.q(sql, *args)
        return rows[0][0] if rows else None

    def status(self):
        return self.one('select status from main.v$instance')

    def dbname(self):
        return self.one('select name from main.v$database')

    def param(self, name):
        return self.one('select value from main.v$parameter where name = ?', name) or ''

    def set_param(self, name, value, lenient=False):
        """ALTER SYSTEM SET (instance wide); unknown names fail unless hidden or from a pfile."""
        name, value = name.lower(), unquote(value)
        if not self.c.execute("update main.v$parameter set value = ?, isdefault = 'FALSE' where name = ?",
                              (value, name)).rowcount:
            if not (lenient or name.startswith('_')):
                raise OraError(err('ora', 2065))
            self.c.execute("insert into main.v$parameter(name, value, isdefault) values (?, ?, 'FALSE')",
                           (name, value))

    def set_state(self, status, logins='ALLOWED', mode=None):
        """Instance status (DOWN, MOUNTED, OPEN, OPEN MIGRATE) and the open modes that go
        with it: PDBs close with the root; PDB$SEED opens with it."""
        was_open = self.status().startswith('OPEN')
        mode = mode or {'OPEN': 'READ WRITE', 'OPEN MIGRATE': 'MIGRATE'}.get(status, 'MOUNTED')
        self.c.execute('update main.v$instance set status = ?, logins = ?', (status, logins))
        self.c.execute('update main.v$database set open_mode = ?', (mode,))
        if not status.startswith('OPEN'):
            self.c.execute("update main.v$pdbs set open_mode = 'MOUNTED', restricted = 'NO'")
        elif not was_open:
            self.c.execute("update main.v$pdbs set open_mode = ? where name = 'PDB$SEED'",
                           ('MIGRATE' if status == 'OPEN MIGRATE' else 'READ ONLY',))

    def startup(self, opts, pfile, out):
        """STARTUP [MOUNT] [UPGRADE] [RESTRICT] [READ ONLY] [PFILE=x]."""
        if self.status() != 'DOWN':
            raise OraError(err('ora', 1081))
        # Without PFILE= the instance reads the spfile of its home's dbs folder, when there is one.
        spfile = None if pfile else os.path.join(self.home, 'dbs', 'spfile%s.ora' % self.sid)
        pfile = pfile or (spfile if os.path.exists(spfile) else None)
        if pfile:
            try:
                with open(pfile) as f:
                    lines = f.read().splitlines()
            except OSError:
                raise OraError(err('ora', 1078), err('lrm', 109, pfile))
            for line in lines:
                m = re.match(r'\s*(?:[\w*]+\.)?([\w$#]+)\s*=\s*(.*)', line)
                if m and not line.lstrip().startswith('#'):
                    self.set_param(m[1], m[2], True)
            if pfile == spfile:
                self.set_param('spfile', spfile)
        out('ORACLE instance started.')
        self.set_state('MOUNTED')
        out('Database mounted.')
        if 'MOUNT' in opts:
            return
        if 'UPGRADE' in opts and self.param('cluster_database').upper() == 'TRUE':
            raise OraError(err('ora', 39701))
        self.set_state('OPEN MIGRATE' if 'UPGRADE' in opts else 'OPEN',
                       'RESTRICTED' if 'RESTRICT' in opts else 'ALLOWED', 'READ ONLY' if 'ONLY' in opts else None)
        out('Database opened.')

    def shutdown(self, out):
        """SHUTDOWN IMMEDIATE."""
        st = self.status()
        if st == 'DOWN':
            raise OraError(err('ora', 1034))
        out('Database closed.' if st.startswith('OPEN') else err('ora', 1109))
        out('Database dismounted.')
        self.set_state('DOWN')
        out('ORACLE instance shut down.')


class SqlPlus:
    """One SQL*Plus session: SQL*Plus commands, instance statements, and SQL run on sqlite."""

    CMDS = {'SET': 3, 'SPOOL': 3, 'WHENEVER': 8, 'EXIT': 4, 'START': 3, 'STARTUP': 7,
            'SHUTDOWN': 8, 'CONNECT': 4, 'VARIABLE': 3, 'COLUMN': 3}

    def __init__(self, home, version, silent):
        self.home, self.version, self.silent = home, version, silent
        self.db, self.connected, self.con, self.spool = None, False, ('', 0), None
        self.fb, self.heading, self.pagesize = 6, True, 14
        self.binds, self.defines, self.newval = {}, {}, {}
        self.on_error, self.denied, self.state, self.serveroutput, self.output = None, None, None, False, []
        self.dirs, self.last, self.pending = [], None, 0
        self.statements = [
            (r'alter\s+session\s+set\s+container\s*=\s*("[^"]+"|[\w$#]+)',
             lambda m: self.switch(name_of(m[1])) or 'Session altered.'),
            (r'alter\s+session\b', lambda m: 'Session altered.'),
            (r'alter\s+system\s+set\s+"?([\w$#]+)"?\s*=\s*(.*?)(?:\s+(?:scope|sid|comment|container)\b.*)?$',
             lambda m: self.db.set_param(m[1], m[2]) or 'System altered.'),
            (r'alter\s+database\s+open\b(.*)', self.alter_database),
            (r'alter\s+pluggable\s+database\s*(.*?)\s*\b(open|close)\b(.*)', self.open_close_pdbs),
            (r'create\s+restore\s+point\s+"?(\w+)"?(.*)', self.create_restore_point),
            (r'drop\s+restore\s+point\s+"?(\w+)"?', self.drop_restore_point),
            (r'flashback\s+database\s+to\s+restore\s+point\s+"?(\w+)"?', self.flashback),
            (r"create\s+(spfile|pfile)\s*(?:=\s*'([^']*)')?\s*from\s+(pfile|spfile|memory)\s*(?:=\s*'([^']*)')?",
             self.create_parameter_file),
            (r"create\s+pluggable\s+database\s+(\"[^\"]+\"|[\w$#]+)\s+using\s+'((?:[^']|'')*)'", self.create_pdb),
            (r'alter\s+diskgroup\b', lambda m: 'Diskgroup altered.'),
            (r'purge\s+dba_recyclebin$', self.purge)]
        # Package routines that blocks may call: name -> (function, parameter names).
        self.packages = {
            'dbms_output.put_line': (lambda line: self.serveroutput and self.output.append(fmt(line)), ('line',)),
            'dbms_registry.nothing_script': (lambda: os.path.join(self.home, 'rdbms', 'admin', 'nothing.sql'), ()),
            'dbms_pdb.describe': (self.pdb_describe, ('pdb_descr_file', 'pdb_name')),
            'dbms_pdb.check_plug_compatibility': (self.pdb_check, ('pdb_descr_file', 'pdb_name'))}

    def out(self, text=''):
        print(text, flush=True)
        if self.spool:
            self.spool.write(text + '\n')
            self.spool.flush()

    # ---- session -------------------------------------------------------------------------------

    def connect(self):
        """CONNECT / AS SYSDBA: any logon is accepted; the session starts in the root container."""
        self.db = self.db or Db(self.home, self.version)
        self.db.c.create_function('nvl', 2, lambda a, b: b if a is None else a)
        self.db.c.create_function('decode', -1, self.decode)
        self.db.c.create_function('to_char', -1, lambda x, *f: None if x is None else fmt(x))
        self.db.c.create_function('sys_context', 2, self.sys_context)
        self.db.c.create_function('stub_home_tz', 0, lambda: home_tz(self.home))
        self.connected = True
        self.switch(None)

    @staticmethod
    def decode(x, *a):
        for i in range(0, len(a) - 1, 2):
            if x == a[i]:
                return a[i + 1]
        return a[-1] if len(a) % 2 else None

    def sys_context(self, namespace, key):
        if namespace.upper() != 'USERENV':
            return None
        return {'CON_NAME': self.con[0], 'CON_ID': str(self.con[1])}.get(key.upper())

    def switch(self, name):
        """Makes 'name' (None: the root) the current container. In a CDB, temporary views show the
        tables with a con_id column filtered to con_id 0 and the current container: in a PDB all of
        them, in the root only the dba_ ones."""
        db = self.db
        for (view,) in db.q("select name from temp.sqlite_master where type = 'view'"):
            db.c.execute('drop view temp."%s"' % view)
        if db.one('select cdb from main.v$database') != 'YES':
            if name:
                raise OraError(err('ora', 65090))
            self.con = (db.dbname(), 0)
            return
        if name in (None, 'CDB$ROOT'):
            self.con = ('CDB$ROOT', 1)
        else:
            cid = db.one('select con_id from main.v$pdbs where name = ?', name)
            if cid is None:
                raise OraError(err('ora', 65011, name))
            self.con = (name, cid)
        for (table,) in db.q("select name from main.sqlite_master where type in ('table', 'view')"):
            if (self.con[1] > 1 or table.startswith('dba_')) and \
                    any(col[1] == 'con_id' for col in db.q('pragma main.table_info("%s")' % table)):
                db.c.execute('create temp view "%s" as select * from main."%s" where con_id in '
                             "(0, cast(sys_context('USERENV', 'CON_ID') as integer))" % (table, table))

    # ---- input ---------------------------------------------------------------------------------

    def stdin_lines(self):
        """Standard input; without -s each line is prompted for, as an interactive session is."""
        while True:
            if not self.silent:
                sys.stdout.write('SQL> ' if not self.pending else '%3d  ' % (self.pending + 1))
                sys.stdout.flush()
            line = sys.stdin.readline()
            if not line:
                return
            yield line

    def run(self, lines):
        """Runs SQL*Plus input: commands take one line; SQL ends with ';' or a '/' line (a blank
        line drops it unrun); PL/SQL blocks end with a '/' line."""
        buf, plsql = [], False
        for raw in lines:
            line = re.sub(r'&&?(\w+)\.?', lambda m: self.defines.get(m[1].lower(), m[0]), raw.rstrip('\n'))
            s = line.strip()
            if not buf:
                if not s or re.match(r'(?i)(rem(ark)?(\s|$)|--)', s):
                    continue
                word = s.split()[0].upper()
                cmd = '@' if word.startswith('@') else next(
                    (c for c, n in self.CMDS.items() if len(word) >= n and c.startswith(word)), None)
                if cmd:
                    self.guard(self.command, cmd, s)
                    continue
                if s == '/':
                    if self.last:
                        self.guard(self.statement, *self.last)
                    continue
                plsql = bool(re.match(r'(?i)(declare|begin)\b', s))
            if s == '/' or (not s and not plsql):
                if buf:
                    self.last = ('\n'.join(buf), plsql)
                    if s == '/':
                        self.guard(self.statement, *self.last)
                buf = []
            else:
                buf.append(line)
                if not plsql and s.endswith(';'):
                    self.last = ('\n'.join(buf).rstrip()[:-1], False)
                    buf = []
                    self.guard(self.statement, *self.last)
            self.pending = len(buf)

    def guard(self, fn, *args):
        """Runs one command or statement; errors are printed (a fault of the stand-in itself as
        ORA-00600, a statement's after 'ERROR at line 1:') and WHENEVER SQLERROR is honoured."""
        try:
            fn(*args)
        except Exit:
            raise
        except Exception as e:
            lines = e.lines if isinstance(e, OraError) else (err('ora', 600, e),)
            if fn == self.statement and lines[0].startswith('ORA-'):
                # As SQL*Plus does, a failed statement's error starts on a line of its own.
                self.out('ERROR at line 1:')
            for line in lines:
                self.out(line)
            if self.on_error is not None:
                m = re.match(r'\w+-(\d+)', lines[0])
                codes = {'SUCCESS': 0, 'FAILURE': 1, 'WARNING': 2, 'SQL.SQLCODE': int(m[1]) % 256 if m else 1}
                raise Exit(codes.get(self.on_error.upper(), int(self.on_error) if self.on_error.isdigit() else 1))

    def command(self, cmd, s):
        """One SQL*Plus command line."""
        arg = re.sub(r'^\S+\s*', '', s).rstrip(';').strip()
        up = arg.upper()
        if cmd == '@':
            return self.start(s[2:] if s.startswith('@@') else s[1:], s.startswith('@@'))
        if cmd == 'START':
            return self.start(arg, False)
        if cmd == 'SET':
            for key, raw in re.findall(r"(\w+)\s+('[^']*'|\S+)", arg):
                key, value = key.upper(), raw.upper()
                if key.startswith('HEA'):
                    self.heading = value == 'ON'
                elif key.startswith('FEED'):
                    self.fb = int(value) if value.isdigit() else int(value == 'ON')
                elif key.startswith('PAGES') and value.isdigit():
                    self.pagesize = int(value)
                elif key.startswith('SERVEROUT'):
                    self.serveroutput = value == 'ON'
        elif cmd == 'SPOOL':
            if self.spool:
                self.spool.close()
                self.spool = None
            if up not in ('OFF', ''):
                name = arg.split()[0]
                self.spool = open(name + ('' if os.path.splitext(name)[1] else '.lst'), 'w')
        elif cmd == 'WHENEVER':
            words = up.split() + ['SUCCESS']
            if words[0] == 'SQLERROR':
                self.on_error = words[2] if words[1] == 'EXIT' else None
        elif cmd == 'EXIT':
            code = (up.split() or ['0'])[0]
            raise Exit(int(code) if code.isdigit() else {'FAILURE': 1, 'WARNING': 2}.get(code, 0))
        elif cmd == 'CONNECT':
            self.connect()
            if self.fb:
                self.out('Connected.')
        elif cmd == 'VARIABLE' and arg:
            self.binds[arg.split()[0].lower()] = None
        elif cmd == 'COLUMN' and arg:
            m = re.search(r'\bNEW_V(?:ALUE)?\s+(\w+)', up)
            self.newval[arg.split()[0].upper()] = (m[1].lower() if m else None, bool(re.search(r'\bNOPRI', up)))
        elif not self.connected:
            raise OraError(err('sp2', 640))
        elif cmd == 'STARTUP':
            pfile = re.search(r"PFILE\s*=\s*'?([^'\s]+)", arg, re.I)
            self.db.startup(up.split(), pfile and pfile[1], self.out)
        elif cmd == 'SHUTDOWN':
            self.db.shutdown(self.out)
            self.switch(None)

    def start(self, arg, nested):
        """@, @@ and START: runs a script; @@ names it relative to the calling script's folder."""
        if not arg.strip():
            raise OraError(err('sp2', 1506))
        path = arg.split()[0]
        if nested and self.dirs and not os.path.isabs(path):
            path = os.path.join(self.dirs[-1], path)
        path += '' if os.path.splitext(path)[1] else '.sql'
        try:
            with open(path) as f:
                lines = f.readlines()
        except OSError:
            raise OraError(err('sp2', 310, path))
        self.dirs.append(os.path.dirname(os.path.abspath(path)))
        try:
            self.run(lines)
        finally:
            self.dirs.pop()

    # ---- statements ----------------------------------------------------------------------------

    def statement(self, text, plsql):
        """A SQL statement or PL/SQL block."""
        if not self.connected:
            raise OraError(err('sp2', 640))
        if self.db.status() == 'DOWN':
            raise OraError(err('ora', 1034))
        done = self.plsql(text) if plsql else self.execute(text, True)
        if done and self.fb:
            self.out(done)

    def execute(self, text, show):
        """One statement: an instance statement or SQL on sqlite (its rows printed when 'show')."""
        text = text.strip()
        handler = next(((fn, m) for pat, fn in self.statements for m in [re.match(pat, text, re.I | re.S)] if m), None)
        if handler:
            return handler[0](handler[1])
        return self.query(text) if show else self.sql(text) and None

    def sql(self, text, params=None):
        """Runs SQL on sqlite as far as the instance state allows, with the binds (and 'params'); gives the cursor."""
        db = self.db
        st = db.status()
        pdb_mode = db.one('select open_mode from main.v$pdbs where con_id = ?', self.con[1]) if self.con[1] > 1 else ''
        self.state, self.denied = (st, pdb_mode != 'MOUNTED'), None
        db.c.set_authorizer(self.authorize)
        try:
            return db.c.execute(translate(text), dict(self.binds, **params or {}))
        except sqlite3.Error as e:
            raise OraError(self.denied or self.ora_error(str(e)))
        finally:
            db.c.set_authorizer(None)

    def query(self, text):
        """Runs SQL on sqlite; rows print one a line, columns joined by a space."""
        cur = self.sql(text)
        if cur.description is None:
            return self.dml_feedback(text, cur.rowcount)
        names, rows = [d[0].upper() for d in cur.description], cur.fetchall()
        shown = [i for i, n in enumerate(names) if not self.newval.get(n, (None, False))[1]]
        for i, n in enumerate(names):
            if rows and self.newval.get(n, (None,))[0]:
                self.defines[self.newval[n][0]] = fmt(rows[-1][i])
        if self.heading and self.pagesize and rows and shown:
            self.out(' '.join(names[i] for i in shown))
            self.out(' '.join('-' * len(names[i]) for i in shown))
        for row in rows:
            if shown:
                self.out(' '.join(fmt(row[i]) for i in shown).rstrip())
        if not rows:
            return 'no rows selected'
        return '%d row%s selected.' % (len(rows), '' if len(rows) == 1 else 's') if len(rows) >= self.fb else None

    def authorize(self, action, arg1, arg2, dbname, source):
        """Refuses tables that the instance state does not let a session read or change."""
        if action in (sqlite3.SQLITE_READ, sqlite3.SQLITE_INSERT, sqlite3.SQLITE_UPDATE, sqlite3.SQLITE_DELETE):
            status, pdb_open = self.state
            for name in (arg1 and arg1.lower(), source and source.lower()):
                if not name or name.startswith('sqlite_'):
                    continue
                fixed = name.startswith('v$') or name == 'dual'
                if not fixed and status == 'MOUNTED':
                    self.denied = err('ora', 1219)
                elif not fixed and not pdb_open:
                    self.denied = err('ora', 1109)
                if self.denied:
                    return sqlite3.SQLITE_DENY
        return sqlite3.SQLITE_OK

    @staticmethod
    def ora_error(text):
        m = re.match(r'(?:no such column|no such function): (\S+)', text)
        if m:
            return err('ora', 904, '"%s"' % m[1].upper())
        m = re.search(r'binding parameter :(\w+)', text)
        if m:
            return err('sp2', 552, m[1].upper())
        if text.startswith('no such table'):
            return err('ora', 942)
        if 'UNIQUE constraint' in text:
            return err('ora', 1)
        if 'already exists' in text:
            return err('ora', 955)
        return err('ora', 900)

    @staticmethod
    def dml_feedback(text, count):
        words = text.lower().split()
        verb = {'insert': 'created', 'update': 'updated', 'delete': 'deleted'}.get(words[0])
        if verb:
            return '%d row%s %s.' % (count, '' if count == 1 else 's', verb)
        obj = next((w for w in words[1:4] if w in ('table', 'view', 'index', 'sequence', 'synonym')), 'statement')
        done = {'create': 'created', 'drop': 'dropped', 'alter': 'altered', 'truncate': 'truncated'}
        return '%s %s.' % (obj.capitalize(), done.get(words[0], 'processed'))

    # ---- PL/SQL --------------------------------------------------------------------------------

    def plsql(self, text):
        """Runs an anonymous block of the forms that the module docstring names; DBMS_OUTPUT lines
        print when it ends without error. Any other block is only acknowledged."""
        try:
            pieces = plsql_pieces(text)
            block, end = self.parse_block(pieces, 0)
            if end != len(pieces) - 1:
                raise Unsupported()
        except (Unsupported, IndexError):
            return 'PL/SQL procedure successfully completed.'
        self.output = []
        self.run_block(block, {'sqlcode': 0})
        for line in self.output:
            self.out(line)
        return 'PL/SQL procedure successfully completed.'

    def parse_block(self, pieces, i):
        """[DECLARE decls] BEGIN stmts [EXCEPTION WHEN OTHERS THEN stmts] END from pieces[i]; gives the
        block and the index of its END."""
        decls = []
        if pieces[i].lower() == 'declare':
            i += 1
            while pieces[i].lower() != 'begin':
                m = re.fullmatch(r'(?is)(\w+)\s+(.*?)(?::=\s*(.*))?', pieces[i])
                if not m or re.search(r'(?i)%|\b(cursor|exception|type|table|record)\b', m[2]):
                    raise Unsupported()
                decls.append((m[1].lower(), m[3]))
                i += 1
        if pieces[i].lower() != 'begin':
            raise Unsupported()
        body, i = self.parse_list(pieces, i + 1, r'exception|end')
        handler = None
        if pieces[i].lower() == 'exception':
            if not re.fullmatch(r'(?is)when\s+others\s+then', pieces[i + 1]):
                raise Unsupported()
            handler, i = self.parse_list(pieces, i + 2, r'end')
        return ('block', decls, body, handler), i

    def parse_list(self, pieces, i, stop):
        """Statements from pieces[i] up to the piece that matches 'stop'; gives them and its index."""
        body = []
        while not re.fullmatch('(?is)' + stop, pieces[i]):
            p = pieces[i]
            if re.match(r'(?is)if\b.*\bthen$', p):
                stmts, i = self.parse_list(pieces, i + 1, r'else|end\s+if')
                other = []
                if pieces[i].lower() == 'else':
                    other, i = self.parse_list(pieces, i + 1, r'end\s+if')
                body.append(('if', re.fullmatch(r'(?is)if\b(.*)\bthen', p)[1], stmts, other))
            elif re.match(r'(?is)for\b', p):
                m = re.fullmatch(r'(?is)for\s+(\w+)\s+in\s*\((.*)\)\s*loop', p)
                if not m:
                    raise Unsupported()
                stmts, i = self.parse_list(pieces, i + 1, r'end\s+loop')
                body.append(('for', m[1].lower(), m[2], stmts))
            else:
                body.append(self.parse_simple(p))
            i += 1
        return body, i

    def parse_simple(self, p):
        """NULL, RAISE, EXECUTE IMMEDIATE, assignment, SELECT ... INTO or a package routine call."""
        m = re.fullmatch(r'(?is)select\s+(.*?)\s+into\s+(.*?)\s+(from\b.*)', p)
        if m:
            return 'into', 'select %s %s' % (m[1], m[3]), [t.strip().lower() for t in m[2].split(',')]
        m = re.fullmatch(r'(?is)(:?\w+)\s*:=\s*(.*)', p)
        if m:
            return 'set', m[1].lower(), m[2]
        m = re.fullmatch(r'(?is)execute\s+immediate\s+(.*)', p)
        if m:
            return 'exec', m[1]
        if re.fullmatch(r'(?i)null|raise', p):
            return p.lower(),
        m = re.fullmatch(r'(?is)(\w+\.\w+)\s*(?:\((.*)\))?', p)
        if m and m[1].lower() in self.packages:
            return 'call', p
        raise Unsupported()

    def run_block(self, block, ctx):
        """Runs a parsed block; 'ctx' holds the variables (and loop record fields as 'rec.field')."""
        _, decls, body, handler = block
        for name, expr in decls:
            ctx[name] = self.value(expr, ctx) if expr else None
        try:
            self.run_list(body, ctx)
        except OraError as e:
            if handler is None:
                raise
            m = re.match(r'\w+-(\d+)', e.lines[0])
            ctx.update({'sqlcode': -int(m[1]) if m else 1, ' error': e})
            self.run_list(handler, ctx)

    def run_list(self, stmts, ctx):
        for st in stmts:
            kind = st[0]
            if kind == 'if':
                self.run_list(st[2] if self.value(st[1], ctx) else st[3], ctx)
            elif kind == 'for':
                cur = self.sql(*self.bind(st[2], ctx))
                names = [d[0].lower() for d in cur.description]
                for row in cur.fetchall():
                    ctx.update({'%s.%s' % (st[1], n): v for n, v in zip(names, row)})
                    self.run_list(st[3], ctx)
            elif kind == 'into':
                rows = self.sql(*self.bind(st[1], ctx)).fetchall()
                if len(rows) != 1:
                    raise OraError(err('ora', 1422 if rows else 1403))
                for name, v in zip(st[2], rows[0]):
                    self.assign(name, v, ctx)
            elif kind == 'set':
                self.assign(st[1], self.value(st[2], ctx), ctx)
            elif kind == 'exec':
                self.execute(fmt(self.value(st[1], ctx)), False)
            elif kind == 'call':
                self.value(st[1], ctx)
            elif kind == 'raise':
                raise ctx[' error']

    def assign(self, name, v, ctx):
        """name := v for a variable, :name := v for a bind variable."""
        if name.startswith(':'):
            if name[1:] not in self.binds:
                raise OraError(err('sp2', 552, name[1:].upper()))
            self.binds[name[1:]] = v
        elif name in ctx:
            ctx[name] = v
        else:
            raise OraError(err('pls', 201, name.upper()))

    def value(self, expr, ctx):
        """An expression's value: a package routine call, or else evaluated by sqlite."""
        m = re.fullmatch(r'(?is)\s*(\w+\.\w+)\s*(?:\((.*)\))?\s*', expr)
        if m and m[1].lower() in self.packages:
            fn, names = self.packages[m[1].lower()]
            args = {}
            for i, arg in enumerate(split_args(m[2] or '')):
                named = re.match(r'(?s)\s*(\w+)\s*=>(.*)', arg)
                args[named[1].lower() if named else names[i]] = self.value(named[2] if named else arg, ctx)
            return fn(*[args.get(n) for n in names])
        return self.sql(*self.bind('select ' + expr, ctx)).fetchone()[0]

    @staticmethod
    def bind(text, ctx):
        """SQL with the block's variables and record fields made parameters, and those parameters."""
        params = {}

        def param(m):
            if m[1].lower() not in ctx:
                return m[0]
            params['plsql_%d' % len(params)] = ctx[m[1].lower()]
            return ':plsql_%d' % (len(params) - 1)
        parts = re.split(r"('(?:[^']|'')*')", text)
        for i in range(0, len(parts), 2):
            parts[i] = re.sub(r'(?<![\w$#.:])([a-z_]\w*(?:\.\w+)?)(?![\w$#])', param, parts[i], flags=re.I)
        return ''.join(parts), params

    def pdb_describe(self, path, pdb_name=None):
        """DBMS_PDB.DESCRIBE: writes an XML file naming this container, its version, whether it is a
        CDB and the components of its registry."""
        pdb = ET.Element('pdb')
        for tag, sql in (('name', "select sys_context('USERENV', 'CON_NAME')"),
                         ('version', 'select version from v$instance'), ('cdb', 'select cdb from v$database')):
            ET.SubElement(pdb, tag).text = fmt(self.sql(sql).fetchone()[0])
        for comp_id, version, status in self.sql('select comp_id, version, status from dba_registry').fetchall():
            ET.SubElement(pdb, 'component', id=comp_id, version=version, status=status)
        try:
            ET.ElementTree(pdb).write(path, encoding='UTF-8', xml_declaration=True)
        except OSError:
            raise OraError(err('ora', 27040))

    def pdb_check(self, path, pdb_name):
        """DBMS_PDB.CHECK_PLUG_COMPATIBILITY: compares a description with this CDB, records what does
        not fit as PENDING rows of pdb_plug_in_violations (those of an earlier check replaced) and is
        true when none of them is an ERROR."""
        db = self.db
        if db.one('select cdb from main.v$database') != 'YES':
            raise OraError(err('ora', 65090))
        try:
            pdb = ET.parse(path).getroot()
        except (OSError, ET.ParseError):
            raise OraError(err('ora', 65026, path))
        name = (pdb_name or pdb.findtext('name') or '').upper()
        mine, theirs = db.one('select version from main.v$instance'), pdb.findtext('version', '')
        comps = [c for (c,) in db.q('select comp_id from main.dba_registry where con_id in (0, 1)')]
        found = []
        if theirs.split('.')[0] != mine.split('.')[0]:
            found.append(('VERSION MISMATCH', 'ERROR', "PDB's version %s differs from CDB's version %s." % (theirs, mine),
                          'Upgrade the PDB after it is plugged in.'))
        if pdb.findtext('cdb') != 'YES':
            found.append(('NON-CDB TO PDB', 'WARNING', 'The PDB to plug in is a non-CDB.',
                          'Convert it with noncdb_to_pdb.sql.'))
        found += [('OPTION MISSING', 'ERROR', 'Component %s of the PDB is not installed in the CDB.' % c.get('id'),
                   'Install the component in the CDB.') for c in pdb.iter('component') if c.get('id') not in comps]
        db.c.execute("delete from main.pdb_plug_in_violations where upper(name) = ? and status = 'PENDING' and cause in "
                     "('VERSION MISMATCH', 'NON-CDB TO PDB', 'OPTION MISSING')", (name,))
        db.c.executemany("insert into main.pdb_plug_in_violations(name, cause, type, message, status, action, con_id) "
                         "values (?, ?, ?, ?, 'PENDING', ?, ?)", [(name,) + f + (self.con[1],) for f in found])
        return int(all(f[1] != 'ERROR' for f in found))

    def create_pdb(self, m):
        """CREATE PLUGGABLE DATABASE name USING 'xml' [clauses]: adds the described database to this CDB
        as a mounted PDB with the components of its description; a name already there is refused."""
        db, name = self.db, name_of(m[1])
        if db.one('select cdb from main.v$database') != 'YES':
            raise OraError(err('ora', 65090))
        if not db.status().startswith('OPEN'):
            raise OraError(err('ora', 1109))
        if db.one('select count(*) from main.v$pdbs where name = ?', name):
            raise OraError(err('ora', 65012, name))
        try:
            pdb = ET.parse(m[2].replace("''", "'")).getroot()
        except (OSError, ET.ParseError):
            raise OraError(err('ora', 65026, m[2]))
        cid = db.one('select max(max(con_id) + 1, 3) from main.v$pdbs')
        db.c.execute('insert into main.v$pdbs(con_id, name) values (?, ?)', (cid, name))
        db.c.executemany("insert into main.dba_registry values (?, ?, ?, ?, datetime('now'), 'SYS', ?)",
                         [(c.get('id'), c.get('id'), c.get('version'), c.get('status'), cid) for c in pdb.iter('component')])
        return 'Pluggable database created.'

    # ---- instance statements -------------------------------------------------------------------

    def alter_database(self, m):
        """ALTER DATABASE OPEN [RESETLOGS] of a mounted database."""
        if self.db.status() != 'MOUNTED':
            raise OraError(err('ora', 1531))
        self.db.set_state('OPEN')
        return 'Database altered.'

    def purge(self, m):
        """PURGE DBA_RECYCLEBIN empties the recycle bin of the current container."""
        self.query("delete from dba_recyclebin where con_id in (0, cast(sys_context('USERENV', 'CON_ID') as integer))")
        return 'DBA Recyclebin purged.'

    def open_close_pdbs(self, m):
        """ALTER PLUGGABLE DATABASE [names|ALL] OPEN [mode] [FORCE] | CLOSE. A PDB with
        pending ERROR plug-in violations opens restricted, with a warning."""
        names, opening, rest = m[1].strip(), m[2].upper() == 'OPEN', m[3].upper()
        done = 'Pluggable database altered.'
        if self.db.one('select cdb from main.v$database') != 'YES':
            raise OraError(err('ora', 65090))
        if not self.db.status().startswith('OPEN'):
            raise OraError(err('ora', 1109))
        pdbs = dict(self.db.q('select name, open_mode from main.v$pdbs'))
        every = names.upper() == 'ALL'
        if every:
            targets = [n for n in pdbs if n != 'PDB$SEED']
        elif names:
            targets = [name_of(n) for n in names.split(',')]
        elif self.con[1] > 1:
            targets = [self.con[0]]
        else:
            raise OraError(err('ora', 65000))
        for name in targets:
            if name not in pdbs:
                raise OraError(err('ora', 65011, name))
            if opening == (pdbs[name] != 'MOUNTED') and not (opening and 'FORCE' in rest):
                if every:
                    continue
                raise OraError(err('ora', 65019 if opening else 65020, name))
            mode = ('MIGRATE' if 'UPGRADE' in rest else 'READ ONLY' if 'READ ONLY' in rest else 'READ WRITE') \
                if opening else 'MOUNTED'
            faulty = opening and 'UPGRADE' not in rest and self.db.one(
                "select count(*) from main.pdb_plug_in_violations where upper(name) = upper(?) and type = 'ERROR' "
                "and status = 'PENDING'", name)
            done = 'Warning: PDB altered with errors.' if faulty else done
            restricted = 'YES' if opening and ('RESTRICTED' in rest or 'UPGRADE' in rest or faulty) else 'NO'
            self.db.c.execute('update main.v$pdbs set open_mode = ?, restricted = ? where name = ?',
                              (mode, restricted, name))
        return done

    def create_restore_point(self, m):
        """Records the point and keeps a copy of the data beside the database file."""
        db, name = self.db, m[1].upper()
        if db.one('select count(*) from main.v$restore_point where name = ?', name):
            raise OraError(err('ora', 38778, name))
        db.c.execute('insert into main.v$restore_point(scn, time, name, guarantee_flashback_database) values '
                     '((select coalesce(max(scn), 1000) + 1 from main.v$restore_point), ?, ?, ?)',
                     (datetime.datetime.now().isoformat(' '), name, 'YES' if 'GUARANTEE' in m[2].upper() else 'NO'))
        copy = sqlite3.connect('%s.%s' % (db.file, name))
        db.c.backup(copy)
        copy.close()
        return 'Restore point created.'

    def drop_restore_point(self, m):
        db, name = self.db, m[1].upper()
        if not db.c.execute('delete from main.v$restore_point where name = ?', (name,)).rowcount:
            raise OraError(err('ora', 38780, name))
        if os.path.exists('%s.%s' % (db.file, name)):
            os.remove('%s.%s' % (db.file, name))
        return 'Restore point dropped.'

    def flashback(self, m):
        """Puts the data back to the restore point's copy; the OUTSIDE tables stay as they are."""
        db, name = self.db, m[1].upper()
        if db.status() != 'MOUNTED':
            raise OraError(err('ora', 38757))
        if not db.one('select count(*) from main.v$restore_point where name = ?', name):
            raise OraError(err('ora', 38780, name))
        if os.path.exists('%s.%s' % (db.file, name)):
            kept = {t: db.q('select * from main."%s"' % t) for t in OUTSIDE}
            copy = sqlite3.connect('%s.%s' % (db.file, name))
            copy.backup(db.c)
            copy.close()
            for table, rows in kept.items():
                db.c.execute('delete from main."%s"' % table)
                if rows:
                    db.c.executemany('insert into main."%s" values (%s)' % (table, ', '.join('?' * len(rows[0]))), rows)
            db.set_state('MOUNTED')
        return 'Flashback complete.'

    def create_parameter_file(self, m):
        """CREATE SPFILE|PFILE [='x'] FROM PFILE|SPFILE|MEMORY [='y']; the stand-in spfile is text.
        A file on a disk group ('+DG...') is only acknowledged."""
        db, kind, source = self.db, m[1].upper(), m[3].upper()
        dest = m[2] or os.path.join(self.home, 'dbs', ('spfile%s.ora' if kind == 'SPFILE' else 'init%s.ora') % db.sid)
        if source == 'PFILE':
            src = m[4] or os.path.join(self.home, 'dbs', 'init%s.ora' % db.sid)
            try:
                with open(src) as f:
                    text = f.read()
            except OSError:
                raise OraError(err('ora', 1078), err('lrm', 109, src))
        else:
            text = ''.join('*.%s=%s\n' % (n, v if re.fullmatch(r'\d+|TRUE|FALSE', v, re.I) else "'%s'" % v)
                           for n, v in db.q("select name, value from main.v$parameter where isdefault = 'FALSE'"))
        if not dest.startswith('+'):
            try:
                os.makedirs(os.path.dirname(os.path.abspath(dest)), exist_ok=True)
                with open(dest, 'w') as f:
                    f.write(text)
            except OSError:
                raise OraError(err('ora', 27040))
        return 'File created.'


# ---- tools -------------------------------------------------------------------------------------

def sqlplus(home, version, argv):
    """sqlplus [-s] [-L] [-V] [/ as sysdba]: standard input."""
    flags = [a.lower() for a in argv if a.startswith('-')]
    if '-v' in flags:
        print('SQL*Plus: Release %s - Production' % version)
        return 0
    words = [a for a in argv if not a.startswith('-')]
    s = SqlPlus(home, version, '-s' in flags)
    if not s.silent:
        s.out('SQL*Plus: Release %s - Production\n' % version)
    code = 0
    try:
        if words:
            try:
                s.connect()
            except OraError as e:
                s.out('ERROR:\n' + '\n'.join(e.lines))
                return 1
            if not s.silent:
                s.out('Connected to an idle instance.\n' if s.db.status() == 'DOWN'
                      else 'Connected to:\nDatabase Release %s - Production\n' % version)
        s.run(s.stdin_lines())
    except Exit as e:
        code = e.code
    if not s.silent:
        s.out('\nDisconnected')
    if s.spool:
        s.spool.close()
    return code


def dgmgrl(home, version, argv):
    """dgmgrl [-silent] /: broker commands from standard input; the broker state is the dg$broker table."""
    if '-silent' not in argv:
        print('DGMGRL: Release %s - Production\n' % version)
    db = Db(home, version)
    if db.status() == 'DOWN':
        print(err('ora', 1034))
        return 1
    print('Connected to "%s"\nConnected as SYSDBA.' % db.one('select db_unique_name from main.v$database'))
    for line in sys.stdin:
        cmd = ' '.join(line.strip().rstrip(';').upper().split())
        if cmd in ('EXIT', 'QUIT'):
            break
        if not cmd:
            continue
        if db.param('dg_broker_start').upper() != 'TRUE':
            print(err('ora', 16525))
            continue
        if not db.one('select count(*) from main.v$dataguard_config'):
            print(err('ora', 16532))
            continue
        m = re.match(r'(ENABLE|DISABLE) (CONFIGURATION|FAST_START FAILOVER)$', cmd)
        e = re.match(r"""EDIT DATABASE ['"]?([^'" ]+)['"]? SET STATE ?= ?'?([\w-]+)'?$""", cmd)
        if m:
            db.c.execute('insert or replace into main.dg$broker values (?, ?)', (m[2], m[1] + 'D'))
            print(m[1].capitalize() + 'd.')
        elif e and not db.one('select count(*) from main.v$dataguard_config where upper(db_unique_name) = ?', e[1]):
            print('Object "%s" was not found' % e[1].lower())
        elif e:
            db.c.execute('insert or replace into main.dg$broker values (?, ?)', (e[1], e[2]))
            print('Succeeded.')
        else:
            print('Syntax error before or at "%s"' % line.split()[0])
    return 0


def srvctl(home, version, argv):
    """srvctl start|stop|enable|disable|upgrade|downgrade|remove database -db x [...] and
    stop|status service -db x: the cluster registration is crs$database/crs$service; a repeated
    action fails with the 'already' phrases."""
    opts, i = {}, 2
    while i < len(argv):
        value = argv[i + 1] if i + 1 < len(argv) and not argv[i + 1].startswith('-') else ''
        opts[argv[i].lstrip('-').lower()] = value
        i += 2 if value else 1
    verb, noun = (argv + ['', ''])[0].lower(), (argv + ['', ''])[1].lower()
    name = opts.get('db') or opts.get('d') or ''
    db = Db(home, version)
    row = db.q('select name, oracle_home, enabled from main.crs$database where upper(name) = ?', name.upper())
    res = 'ora.%s.db' % name.lower()
    fail = []
    if noun not in ('database', 'service') or verb not in (('status', 'stop') if noun == 'service' else (
            'start', 'stop', 'enable', 'disable', 'upgrade', 'downgrade', 'remove')):
        fail = [err('prko', 2002, ' '.join(argv[:2]))]
    elif not row:
        fail = [err('prcd', 1120, name), err('prcr', 1001, res)]
    elif noun == 'service':
        for svc, running in db.q('select name, running from main.crs$service'):
            if verb == 'status':
                print('Service %s is %srunning%s' % (svc, '' if running == 'YES' else 'not ',
                                                     ' on instance(s) ' + db.sid if running == 'YES' else '.'))
            elif verb == 'stop' and running != 'YES':
                fail.append(err('prcr', 1005, 'ora.%s.%s.svc' % (name.lower(), svc.lower())))
            elif verb == 'stop':
                db.c.execute("update main.crs$service set running = 'NO' where name = ?", (svc,))
    elif verb in ('enable', 'disable'):
        flag = 'YES' if verb == 'enable' else 'NO'
        if row[0][2] == flag:
            fail = [err('prcc', 1010 if flag == 'YES' else 1009, name), err('prcr', 1002 if flag == 'YES' else 1003, res)]
        db.c.execute('update main.crs$database set enabled = ? where name = ?', (flag, row[0][0]))
    elif verb == 'start':
        if db.status() != 'DOWN':
            fail = [err('prcc', 1014, name), err('prcr', 1004, res)]
        else:
            db.startup([], None, lambda text: None)
    elif verb == 'stop':
        if db.status() == 'DOWN':
            fail = [err('prcc', 1016, name), err('prcr', 1005, res)]
        else:
            db.shutdown(lambda text: None)
    elif verb in ('upgrade', 'downgrade'):
        new_home = opts.get('oraclehome') or opts.get('o') or ''
        if verb == 'upgrade' and os.path.realpath(new_home) == os.path.realpath(row[0][1]):
            fail = [err('prcd', 1231, name, new_home), err('prcd', 1229, name, new_home)]
        else:
            db.c.execute('update main.crs$database set oracle_home = ? where name = ?', (new_home, row[0][0]))
    else:
        db.c.execute('delete from main.crs$database where name = ?', (row[0][0],))
    for line in fail:
        print(line)
    return 1 if fail else 0


def asmcmd(home, version, argv):
    """asmcmd [-p] ls -l <path>: lists the asm$files rows of that folder and its sub-folders."""
    args = [a for a in argv if a != '-p']
    paths = [a for a in args[1:] if not a.startswith('-')]
    if args[:1] != ['ls'] or not paths:
        print(err('asmcmd', 8022, ' '.join(args)))
        return 1
    path = paths[0].rstrip('/').upper()
    db = Db(home, version)
    rows = db.q('select type, name, target from main.asm$files where upper(path) = ? order by name', path)
    subs = sorted({p[len(path) + 1:].split('/')[0] for (p,) in db.q('select upper(path) from main.asm$files')
                   if p.startswith(path + '/')})
    if not rows and not subs:
        print(err('asmcmd', 8002, path.rpartition('/')[2], path.rpartition('/')[0]))
        return 1
    print('Type           Redund  Striped  Time             Sys  Name')
    for kind, name, target in rows:
        print('%-14s UNPROT  COARSE   JAN 01 00:00:00  %s    %s' % (kind, 'N' if target else 'Y',
                                                              name + (' => ' + target if target else '')))
    for sub in subs:
        print('%49sY    %s/' % ('', sub))
    return 0


def oerr(home, version, argv):
    """oerr <facility> <number>: the message, cause and action from messages.msg."""
    if len(argv) != 2 or not argv[1].isdigit():
        print('Usage: oerr facility error')
        return 1
    entry = messages().get((argv[0].lower(), int(argv[1])))
    if entry:
        print('\n'.join(['%s, 00000, "%s"' % (entry[0], entry[1])] + entry[2]))
    return 0


def orabase(home, version, argv):
    """orabase: the home's ORACLE_BASE, from its oracle_base file (relative to the home)."""
    with open(os.path.join(home, 'oracle_base')) as f:
        print(os.path.normpath(os.path.join(home, f.read().strip())))
    return 0


def dbupgrade(home, version, argv):
    """dbupgrade -l <log folder> [-c name] [-n degree] [other catctl options]: the upgrade driver.
    Upgrades the container named by -c, or all one after the other; see upgrade_container. Stops at
    the first container that fails."""
    opts, i = {}, 0
    while i < len(argv):
        key = argv[i].lstrip('-')
        takes = key in ('l', 'c', 'n', 'N') and i + 1 < len(argv)
        opts[key] = argv[i + 1] if takes else ''
        i += 2 if takes else 1
    db = Db(home, version)
    cdb = db.one('select cdb from main.v$database') == 'YES'
    if cdb and db.one('select count(*) from main.dba_registry where con_id = 0'):
        # The rows shared by every container become rows of each container, which moves on its own.
        for (cid,) in db.q('select con_id from main.v$containers'):
            db.c.execute('insert into main.dba_registry(comp_id, comp_name, version, status, modified, schema, con_id) '
                         'select comp_id, comp_name, version, status, modified, schema, ? from main.dba_registry '
                         'where con_id = 0', (cid,))
        db.c.execute('delete from main.dba_registry where con_id = 0')
    for name, cid, mode in db.q('select name, con_id, open_mode from main.v$containers'):
        if opts.get('c') in (None, name):
            if upgrade_container(db, version, opts.get('l') or '.', cdb, name, cid, mode, opts.get('n') or '1'):
                return 1
    return 0


def upgrade_container(db, version, folder, cdb, name, cid, mode, degree):
    """Writes <folder>/catupgrd<container>0.log (named on a 'Log file:' line) and prints the same lines.
    A container not open in upgrade mode is refused (ORA-01034, ORA-39700). Then one phase per
    dba_registry row of the container: the row moves to this home's version, unless its status is
    INVALID, which fails with ORA-04045 there. A last phase moves the v$instance version with the root
    or non-CDB (a PDB's version mismatch with its CDB is resolved) and lists the container's invalid objects, which stay invalid. 0 when done."""
    path = os.path.abspath(os.path.join(folder, 'catupgrd%s0.log' % (name.lower().replace('$', '') if cdb else '')))
    print('Log file: ' + path, flush=True)
    with open(path, 'w') as log:
        def out(text):
            print(text, flush=True)
            log.write(text + '\n')
        out('Upgrade of %s to %s, parallel degree %s' % (name, version, degree))
        if db.status() == 'DOWN' or mode != 'MIGRATE':
            out(err('ora', 1034) if db.status() == 'DOWN' else err('ora', 39700))
            return 1
        comps = db.q('select rowid, comp_id, schema, status from main.dba_registry where con_id in (0, ?) order by rowid', cid)
        out('Phases [0-%d]' % len(comps))
        for k, (rowid, comp, schema, status) in enumerate(comps):
            out('Serial   Phase #:%d [%s] %s' % (k, name, comp))
            if status == 'INVALID':
                out(err('ora', 4045, schema, comp))
                return 1
            db.c.execute("update main.dba_registry set version = ?, modified = datetime('now') where rowid = ?",
                         (version, rowid))
        if cid <= 1:
            db.c.execute('update main.v$instance set version = ?', (version,))
        else:  # the PDB now has the version of its CDB
            db.c.execute("update main.pdb_plug_in_violations set status = 'RESOLVED' where upper(name) = upper(?) "
                         "and cause = 'VERSION MISMATCH' and status = 'PENDING'", (name,))
        invalid = db.q("select owner || '.' || object_name || ' (' || object_type || ')' from main.dba_objects "
                       "where status = 'INVALID' and con_id in (0, ?)", cid)
        out('Serial   Phase #:%d [%s] %d invalid objects' % (len(comps), name, len(invalid)))
        for (obj,) in invalid:
            out('Invalid object: ' + obj)
        out('Upgrade of %s completed' % name)
    return 0


def main():
    home = os.path.dirname(os.path.dirname(os.path.abspath(sys.argv[0])))
    with open(os.path.join(home, 'version')) as f:
        version = f.read().strip()
    tool = {'sqlplus': sqlplus, 'dgmgrl': dgmgrl, 'srvctl': srvctl, 'asmcmd': asmcmd,
            'oerr': oerr, 'orabase': orabase, 'dbupgrade': dbupgrade}[os.path.basename(sys.argv[0])]
    try:
        code = tool(home, version, sys.argv[1:])
    except OraError as e:
        print('\n'.join(e.lines))
        code = 1
    sys.exit(code)


if __name__ == '__main__':
    main()
