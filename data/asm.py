"""A small assembler for the game's scripts (format: the comment at the top of
src/main/java/MethodCode.java).

Operands.  A script never holds a literal value: it names an ADDRESS in the script memory
/res_data/9999.  Here a plain Python int is a constant: it is interned once in the memory and its
address is used.  var('name') gives a named 32-bit variable (the same address for the same name
in every module; bind registers to them with bind()), and text(3100) a string operand (the text
entry 3100; the pool is built per script file).

Code is a nested list of statements; each helper below returns one.  Label('x') marks an offset
(header sections: Method(..., start='x')).  Expressions are written in postfix:
    expr(DAYS, DAYS, 1, '-', '=')          DAYS = DAYS - 1
    if_([DAYS, 0, '<='], then, else_)      a condition is a postfix list
Commands: cmd(c, operands...) checks the operand length against ScriptInterpreter's table;
free(t, ...) is command 0x10 (Gamestate.processFreeCommand t).

Use, in a module data/scripts_<name>.py:
    from asm import *
    def make():
        script(9010, [Method(19, [Label('start'), block(cmd(0x61, -1, 0, text(3100)))], start='start')])
and make_data.py calls every module's make(), then asm.write_memory() LAST (the memory holds the
constants of all scripts).
"""
import re
import os
import struct

import lib

WIDE_LIMIT = 2048  # addresses below hold 16-bit values, from here 32-bit ones


class Addr(object):
    """An address operand (a variable)."""
    def __init__(self, address):
        self.address = address


class Label(object):
    """Marks the offset of the next byte of a method's code."""
    def __init__(self, name):
        self.name = name


class text(object):
    """A string operand: the u16 offset in the file's pool of the decimal text id."""
    def __init__(self, text_id):
        self.value = '' if text_id is None else str(text_id)


class Memory(object):
    def __init__(self):
        self.short = bytearray()
        self.wide = bytearray()
        self.consts = {}
        self.names = {}

    def _put(self, value, wide):
        if not wide:
            self.short += struct.pack('>h', value)
            assert len(self.short) <= WIDE_LIMIT, '16-bit memory full'
            return len(self.short) - 2
        self.wide += struct.pack('>i', value)
        return WIDE_LIMIT + len(self.wide) - 4

    def const(self, value):
        if value not in self.consts:
            self.consts[value] = self._put(value, not -32768 <= value <= 32767)
        return self.consts[value]

    def var(self, name):
        if name not in self.names:
            self.names[name] = self._put(0, True)
        return Addr(self.names[name])

    def data(self):
        return struct.pack('>H', WIDE_LIMIT) + bytes(self.short) + bytes(WIDE_LIMIT - len(self.short)) + bytes(self.wide)


MEM = Memory()


def var(name):
    return MEM.var(name)


def address(value):
    """The u16 address of an operand: an int constant or an Addr."""
    a = value.address if isinstance(value, Addr) else MEM.const(value)
    return struct.pack('>H', a)


def _operand(value):
    if isinstance(value, (text, bytes)):
        return value
    return address(value)


def u8(*values):
    return bytes(v & 0xFF for v in values)


def u16(*values):
    return b''.join(struct.pack('>H', v & 0xFFFF) for v in values)


# ---- opcode sizes, read from ScriptInterpreter, to check commands ----
_SRC = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'java', 'ScriptInterpreter.java')
SIZES = dict((int(k), int(v)) for k, v in re.findall(r'sizes\[(\d+)\] = (-?\d+);', open(_SRC).read()))


def size(parts):
    """Byte length of assembled parts."""
    if isinstance(parts, bytes):
        return len(parts)
    if isinstance(parts, text):
        return 2
    if isinstance(parts, Label):
        return 0
    return sum(size(p) for p in parts)


def cmd(c, *operands):
    """Command c with its operands (ints/vars as addresses, text(), or raw bytes such as u8/u16)."""
    parts = [u8(c)] + [_operand(o) for o in operands]
    n = size(parts) - 1
    assert SIZES.get(c, 0) < 0 or SIZES.get(c, 0) == n, 'opcode %d takes %d operand bytes, not %d' % (c, SIZES.get(c, 0), n)
    return parts


def free(t, *operands):
    """10 <t> ...: free command t (Gamestate.processFreeCommand), operands padded to 12 bytes;
    e.g. free(25) puts the choice menu's answer in lastResult, free(40) saves the checkpoint."""
    parts = [address(t)] + [_operand(o) for o in operands]
    return cmd(0x10, *(parts + [bytes(12 - size(parts))]))


# ---- statements ----
OPS = {'!': 2, '~': 19, '*': 3, '/': 4, '+': 5, '-': 6, '%': 7, '==': 8, '>': 9, '>=': 10, '<': 11,
       '<=': 12, '!=': 13, '&&': 14, '||': 15, '&': 16, '|': 17, '^': 18, '=': 20}


def expr(*items):
    """06 <len> items: operands are pushed, operator strings (OPS) apply."""
    body = []
    for item in items:
        if isinstance(item, str):
            body.append(u8(1, OPS[item]))
        else:
            body.append([u8(0), address(item)])
    return [u8(6), u16(size(body)), body]


def setv(target, *value):
    """target = value (value: postfix items)."""
    return expr(target, *(list(value) + ['=']))


def block(*stmts):
    return [u8(4), list(stmts), u8(5)]


def if_(c, then, else_=None):
    return [u8(0), expr(*c), then] + ([u8(1), else_] if else_ is not None else [])


def skippable(*stmts):
    """4E ... 4F: the left soft key skips to the end (bind register 12 first)."""
    return [u8(0x4E), list(stmts), u8(0x4F)]


def goto(script_id):
    return [u8(0x5A), u16(script_id, 0)]


def action(act, *args):
    """6D: action 6 add item, 7 party move; the others go to the screen (3 shop stock, 4 shop)."""
    args = list(args) + [0] * (5 - len(args))
    return [u8(0x6D), address(act)] + [address(a) for a in args]


def bind(register, target):
    return [u8(0x6E), address(register), address(target)]


def store(target):
    return [u8(0x52), address(target)]


# ---- methods and files ----
class Method(object):
    """One method: flags (19 story, 20 battle, 21 world map), code, and the labels of its
    sections (None: -1)."""
    def __init__(self, flags, code, init=None, start=None, end=None, fail=None):
        self.flags, self.code = flags, code
        self.sections = (init, start, end, fail)


def _flatten(parts, out, labels, fixes):
    if isinstance(parts, bytes):
        out += parts
    elif isinstance(parts, Label):
        labels[parts.name] = len(out)
    elif isinstance(parts, text):
        fixes.append((len(out), parts.value))
        out += b'\0\0'
    else:
        for p in parts:
            _flatten(p, out, labels, fixes)


def assemble(methods):
    """The bytes of a script file."""
    pool, offsets = bytearray(b'\0'), {'': 0}
    out = bytearray(u8(len(methods)))
    for m in methods:
        code, labels, fixes = bytearray(), {}, []
        _flatten(m.code, code, labels, fixes)
        code += b'\0'  # the spare byte (ScriptInterpreter.advance never reaches codeLength)
        for at, value in fixes:
            if value not in offsets:
                offsets[value] = len(pool)
                pool += value.encode() + b'\0'
            code[at:at + 2] = u16(offsets[value])
        sections = [-1 if s is None else labels[s] for s in m.sections]
        out += u8(m.flags) + struct.pack('>hhhh', *sections) + u8(0) + struct.pack('>h', 0)  # reset register, tag
        out += u16(len(code)) + code
    return bytes(out + u16(len(pool)) + pool)


def script(script_id, methods):
    """Assembles and writes /res_data/<script_id>."""
    lib.write(script_id, assemble(methods))


def write_memory():
    """Writes /res_data/9999; call it after every script module has made its scripts."""
    lib.write(9999, MEM.data())
