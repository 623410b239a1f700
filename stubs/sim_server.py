#!/usr/bin/env python3
"""Stand-in for the vRoot simulation server (the real one cannot be had here).

Not a real root model: it lets vRoot's clients (sellabex.SellaBexHTTPClient over HTTP,
sellabex.SellaBexClient over TCP) run, and every answer is computed from what it was told.
It builds a rectangular grid tissue per tissue name, keeps species values per cell and wall,
and steps auxin with a simple production / degradation / exchange rule.

    python3 stubs/sim_server.py --port 8765 [--tcp-port 8766 --secret S]

Listens on 127.0.0.1 only. Standard library only.
"""
import argparse
import ast
import hashlib
import random
import re
import socketserver
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

TISSUES = [
    "R12data_wsn_6pix_OA_fl_wceinit_wAUX1PINLAX_wc_wxauto_wdata_scaled_newvasc_adj.zip",
    "R1data_wsn_6pix_OA_fl_wceinit_wAUX1PINLAX_wc_wxauto_wdata_scaled_newvasc_adj.zip",
    "R3data_wsn_6pix_OA_fl_wceinit_wAUX1PINLAX_wc_wxauto_wdata_scaled_newvasc_adj.zip",
    "R3aux1data_wsn_6pix_OA_fl_wceinit_wAUX1PINLAX_wc_wxauto_wdata_scaled_newvasc_adj.zip",
    "R4aux1data_wsn_6pix_OA_fl_wceinit_wAUX1PINLAX_wc_wxauto_wdata_scaled_newvasc_adj.zip",
    "R12aux1data_wsn_6pix_OA_fl_wceinit_wAUX1PINLAX_wc_wxauto_wdata_scaled_newvasc_adj.zip",
    "R1_J951data_wsn_6pix_OA_fl_wceinit_wAUX1PINLAX_wc_wxauto_wdata_scaled_newvasc_adj.zip",
    "R2_J951data_wsn_6pix_OA_fl_wceinit_wAUX1PINLAX_wc_wxauto_wdata_scaled_newvasc_adj.zip",
    "R4_J951data_wsn_6pix_OA_fl_wceinit_wAUX1PINLAX_wc_wxauto_wdata_scaled_newvasc_adj.zip",
]

CELL, CELL_WALL = "cell", "(cell,wall)"
TYPE_NAMES = {"CELL": CELL, "CELL_WALL": CELL_WALL, "WALL": "wall"}

MODELS = {
    "at_cwd": {
        "species": {"auxin": CELL, "AUX1": CELL_WALL, "LAX": CELL_WALL, "PIN": CELL_WALL},
        "parameters": {"PIAAH": 0.56, "PAUX": 0.56, "PLAX": 0.56, "PPIN": 0.56, "PNPE": 0.056,
                       "pHapo": 5.3, "pHcyt": 7.2, "Voltage": -0.12, "alpha_back": 0.005,
                       "alpha_QCinit": 0.05, "beta": 0.005, "lamb": 0.5},
    },
    "DIIq": {"species": {"DII": CELL}, "parameters": {"kDII": 1.0}},
}
REAL_NAMES = {"auxin": "Auxin", "DII": "DII-VENUS", "AUX1": "AUX1", "LAX": "LAX", "PIN": "PIN"}
CARRIERS = ("AUX1", "LAX", "PIN")

GROUPS = ["S1", "S2", "S3", "QC", "init", "LRC1", "LRC2", "LRC3", "LRC4", "LRC5",
          "meriepi", "elongepi", "mericor", "elongcor", "stele"]
CELL_W, CELL_H = 20, 30
# wall k of a cell faces its neighbour at (row + dr, col + dc)
SIDES = [(-1, 0), (0, 1), (1, 0), (0, -1)]  # bottom, right, top, left


def fmt_dict(d):
    return "{" + ", ".join('"%s": %s' % (k, v) for k, v in d.items()) + "}"


def fmt_list(items):
    return "[" + ", ".join("'%s'" % i for i in items) + "]"


class Tissue:
    """A grid of rectangular cells; its size derives from the tissue name."""

    def __init__(self, name):
        h = zlib.crc32(name.encode())
        stele, meri, elong = 2 + h % 3, 6 + (h >> 3) % 3, 5 + (h >> 6) % 4
        ncols, self.nrows = 6 + stele, 5 + meri + elong
        self.cells = {}   # id -> (row, col, group name)
        self.at = {}      # (row, col) -> id
        for row in range(self.nrows):
            for col in range(ncols):
                if col in (0, ncols - 1):  # lateral root cap, tiers LRC5 at the tip to LRC1
                    if row >= 10:
                        continue
                    group = "LRC%d" % (5 - row // 2)
                elif row < 5:
                    group = ["S3", "S2", "S1", "init", "QC"][row]
                else:
                    part = "epi" if col in (1, ncols - 2) else "cor" if col in (2, ncols - 3) else None
                    stage = "meri" if row < 5 + meri else "elong"
                    group = stage + part if part else "stele"
                cid = len(self.cells)
                self.cells[cid] = (row, col, group)
                self.at[(row, col)] = cid
        self.inner = {cid: (1 if col < ncols / 2 else 3) for cid, (row, col, g) in self.cells.items()}

    def neighbours(self, cid):
        row, col, _ = self.cells[cid]
        for k, (dr, dc) in enumerate(SIDES):
            n = self.at.get((row + dr, col + dc))
            if n is not None:
                yield k, n, (k + 2) % 4

    def xml(self):
        out = ['<cellsetdata><cells count="%d">' % len(self.cells)]
        for cid, (row, col, group) in self.cells.items():
            x0, x1 = col * CELL_W, (col + 1) * CELL_W
            y0, y1 = (self.nrows - 1 - row) * CELL_H, (self.nrows - row) * CELL_H
            corners = [(x0, y1), (x1, y1), (x1, y0), (x0, y0)]
            out.append('<cell id="%d" group="%d" truncated="false"><walls>' % (cid, GROUPS.index(group)))
            for k in range(4):
                (ax, ay), (bx, by) = corners[k], corners[(k + 1) % 4]
                out.append('<wall id="%d" group="0" edgewall="false"><points><point x="%d" y="%d"/>'
                           '<point x="%d" y="%d"/></points></wall>' % (cid * 4 + k, ax, ay, bx, by))
            out.append('</walls></cell>')
        out.append('</cells><groups><cellgroups>')
        out.extend('<group id="%d" name="%s"/>' % (i, g) for i, g in enumerate(GROUPS))
        out.append('</cellgroups><wallgroups><group id="0" name="wall"/></wallgroups></groups></cellsetdata>')
        return "".join(out)


def wall_key(cid, k):
    """Key of wall k of a cell in wall species data, e.g. "(12_49)"."""
    return "(%d_%d)" % (cid, cid * 4 + k)


def cell_types(part):
    """Cell groups named by the cell-type part of a carrier key, and whether only inner faces."""
    if part.startswith("peri"):
        return {g for g in GROUPS if part[4:] in g}, True
    groups = set()
    while part:
        g = next((g for g in sorted(GROUPS, key=len, reverse=True) if part.startswith(g)), None)
        if g is None:
            raise ValueError("unknown cell type in " + part)
        groups.add(g)
        part = part[len(g):]
    return groups, False


class Simulation:
    """One independent simulation session."""

    def __init__(self):
        self.lock = threading.Lock()
        self.params = {"timestep": 100.0, "iterations": 20.0}
        for model, m in MODELS.items():
            for p, v in m["parameters"].items():
                self.params[model + "." + p] = v
        self.loaded = []
        self.tissue_name = None
        self.tissue = None
        self.changed = False
        self.iteration = 0
        self.values = {}
        self.initial = {}
        self.carriers = {}

    def _par(self, name):
        return float(self.params[name])

    def _at_cwd(self, name):
        return self._par("at_cwd." + name)

    # ---- commands, named as the server's methods ----
    def list_available_models(self):
        return fmt_list(MODELS)

    def list_available_tissuefiles(self):
        return fmt_list(TISSUES)

    def get_model_default_parameters(self, model):
        return fmt_dict(MODELS[model]["parameters"])

    def get_model_species_names(self, model, type_filter=None):
        t = TYPE_NAMES.get(type_filter, type_filter)
        return fmt_dict({s: '"%s"' % ty for s, ty in MODELS[model]["species"].items() if t in (None, ty)})

    def get_species_annotation(self, species, key):
        return REAL_NAMES.get(species, species)

    def add_model_by_name(self, model):
        if model not in MODELS:
            return "False"
        if model not in self.loaded:
            self.loaded.append(model)
        return "True"

    def get_loaded_species_names(self):
        sp = {}
        for m in self.loaded:
            sp.update(MODELS[m]["species"])
        return fmt_dict({s: '"%s"' % t for s, t in sp.items()})

    def set_tissue_name(self, name):
        if name not in TISSUES:
            return "False"
        self.tissue_name = name
        return name

    def initialize_tissue(self):
        if self.tissue_name is None:
            return "False"
        self.tissue = Tissue(self.tissue_name)
        self.changed = True
        self.iteration = 0
        start = {"QC": 2.0, "init": 1.5, "S1": 1.0, "S2": 1.0, "S3": 1.0}
        self.values = {"auxin": {}, "DII": {}}
        for cid, (row, col, group) in self.tissue.cells.items():
            self.values["auxin"][str(cid)] = start.get(group, 0.8 if group.startswith("LRC") else 0.3 + 0.05 * (row % 4))
        self._apply_carriers()
        self._update_dii()
        self.initial = {s: dict(v) for s, v in self.values.items()}
        return "True"

    def get_geometry(self):
        if self.tissue is None:
            raise ValueError("no tissue initialised")
        self.changed = False
        return self.tissue.xml()

    def geometry_changed(self):
        return str(self.changed)

    def get_iteration(self):
        return str(self.iteration)

    def set_iteration(self, n):
        self.iteration = int(n)
        return "True"

    def get_species_data(self, species):
        return fmt_dict(self.values.get(species, {}))

    def set_species_data(self, species, data):
        target = self.values.setdefault(species, {})
        for k, v in data.items():
            target[str(k)] = float(v)
        if species == "auxin":
            self._update_dii()
        return "True"

    def set_parameter(self, name, value):
        self.params[name] = value
        return "True"

    def get_parameter(self, name):
        return str(self.params[name])

    def set_carrier_on_celltype(self, carriers):
        self.carriers = dict(carriers)
        self._apply_carriers()
        return "True"

    def init_simulation(self):
        return str(self.tissue is not None)

    def step(self):
        if self.tissue is not None:
            self._advance()
            self.iteration += 1
        return str(self.iteration)

    def reset_simulation(self):
        self.iteration = 0
        self.values = {s: dict(v) for s, v in self.initial.items()}
        return "True"

    # ---- the model ----
    def _apply_carriers(self):
        if self.tissue is None:
            return
        for c in CARRIERS:
            self.values[c] = {wall_key(cid, k): 0.0 for cid in self.tissue.cells for k in range(4)}
        for key, on in self.carriers.items():
            part, _, carrier = key.rpartition("_")
            if not on or carrier not in CARRIERS:
                continue
            groups, inner_only = cell_types(part)
            for cid, (row, col, group) in self.tissue.cells.items():
                if group in groups:
                    for k in ([self.tissue.inner[cid]] if inner_only else range(4)):
                        self.values[carrier][wall_key(cid, k)] = 1.0

    def _carrier(self, name, cid, k):
        return self.values[name].get(wall_key(cid, k), 0.0)

    def _advance(self):
        dt = self._par("timestep")
        p = self._at_cwd
        auxin = self.values["auxin"]
        old = {int(k): v for k, v in auxin.items()}
        decay = min(p("beta") * dt, 0.5)
        new = {}
        for cid, (row, col, group) in self.tissue.cells.items():
            a = old.get(cid, 0.0)
            prod = p("alpha_back") + (p("alpha_QCinit") if group in ("QC", "init") else 0.0)
            change = prod * dt - decay * a
            for k, n, back in self.tissue.neighbours(cid):
                change += self._rate(n, back, cid, k, dt) * old.get(n, 0.0) - self._rate(cid, k, n, back, dt) * a
            new[cid] = max(a + change, 0.0)
        self.values["auxin"] = {str(c): v for c, v in new.items()}
        self._update_dii()

    def _rate(self, x, kx, y, ky, dt):
        """Share of cell x's auxin passing into neighbour y per step: diffusion and non-polar
        efflux, PIN efflux on x's wall kx, AUX1 / LAX uptake on y's wall ky."""
        p = self._at_cwd
        perm = (p("PIAAH") + p("PNPE") + p("PPIN") * self._carrier("PIN", x, kx)
                + p("PAUX") * self._carrier("AUX1", y, ky) + p("PLAX") * self._carrier("LAX", y, ky))
        return min(0.001 * perm * dt, 0.1)

    def _update_dii(self):
        k = self._par("DIIq.kDII")
        self.values["DII"] = {c: 1.0 / (1.0 + k * a) for c, a in self.values.get("auxin", {}).items()}


COMMAND = re.compile(r"^s\.(\w+)\((.*)\)$", re.S)


def run_command(sim, text):
    """Runs one command line; raises ValueError (or another error) when it cannot be read."""
    m = COMMAND.match(text.strip())
    if not m or m.group(1).startswith("_") or not hasattr(Simulation, m.group(1)):
        raise ValueError("unknown command: " + text.strip())
    args = ast.literal_eval("(" + m.group(2) + ",)") if m.group(2).strip() else ()
    with sim.lock:
        return getattr(sim, m.group(1))(*args)


class HTTPHandler(BaseHTTPRequestHandler):
    sims = {}
    sims_lock = threading.Lock()

    def reply(self, code, body="", headers=()):
        data = (body + "\n").encode() if body else b""
        self.send_response(code)
        for k, v in headers:
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
        path = self.path.rstrip("/")
        if path == "/auxin/sims":
            with self.sims_lock:
                n = len(self.sims) + 1
                self.sims[n] = Simulation()
            return self.reply(201, headers=[("Location", "/auxin/sims/%d" % n)])
        m = re.match(r"^/auxin/sims/(\d+)$", path)
        sim = self.sims.get(int(m.group(1))) if m else None
        if sim is None:
            return self.reply(404, "unknown simulation")
        try:
            self.reply(200, run_command(sim, body))
        except Exception as e:
            self.reply(400, "error: %s" % e)

    def log_message(self, *args):
        pass


class TCPHandler(socketserver.StreamRequestHandler):
    secret = None

    def handle(self):
        key = random.randrange(1, 2 ** 62)
        self.send(str(key))
        answer = self.rfile.readline().decode().strip()
        expected = hashlib.sha256((str(key) + self.secret).encode()).hexdigest() if self.secret else None
        if answer != expected:
            self.send("False")
            return
        self.send("True")
        sim = Simulation()
        for line in self.rfile:
            try:
                self.send(run_command(sim, line.decode()))
            except Exception as e:
                self.send("error: %s" % e)

    def send(self, text):
        self.wfile.write((text + "\r\n").encode())


class TCPServer(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--tcp-port", type=int)
    ap.add_argument("--secret")
    a = ap.parse_args()
    if a.tcp_port:
        TCPHandler.secret = a.secret
        tcp = TCPServer(("127.0.0.1", a.tcp_port), TCPHandler)
        threading.Thread(target=tcp.serve_forever, daemon=True).start()
    http = ThreadingHTTPServer(("127.0.0.1", a.port), HTTPHandler)
    http.daemon_threads = True
    print("sim_server listening on 127.0.0.1:%d" % a.port, flush=True)
    http.serve_forever()


if __name__ == "__main__":
    main()
