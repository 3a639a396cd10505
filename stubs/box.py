#!/usr/bin/env python3
"""Stand-in for the home-climate controller box (a device, not part of the app).

It answers as Modbus RTU slave 1 on a pseudo-terminal, over a register bank built from
box.json, and answers the UDP LAN search ("PORTn" -> "ID<sn>" sent to the sender's port n).
Python 3 standard library only.

Run:  python3 box.py --link /tmp/boxtty [--data box.json] [--udp-port 8080]
then use /tmp/boxtty as the app's serial path. Stop it with Ctrl-C or SIGTERM; the link is
removed on exit.
"""
import argparse
import json
import os
import pty
import select
import signal
import socket
import struct
import sys
import tty

SLAVE_ID = 1
AIR_QUALITY_KEYS = ["temperature", "humidity", "co2", "tvocLevel", "tvocCon", "pm25"]


def crc16(data):
    """CRC-16/MODBUS. Over a whole frame with its CRC (low byte first) the result is 0."""
    crc = 0xFFFF
    for b in data:
        crc ^= b
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return crc


def with_crc(body):
    crc = crc16(body)
    return body + bytes([crc & 0xFF, crc >> 8])


def exception_reply(function, code):
    return with_crc(bytes([SLAVE_ID, function | 0x80, code]))


def put_string(bank, first, size, length_reg, text):
    """One UTF-8 byte per register from `first`, the byte length in `length_reg`."""
    data = text.encode("utf-8")
    if len(data) > size:
        raise ValueError("%r is %d UTF-8 bytes, only %d fit" % (text, len(data), size))
    for i, b in enumerate(data):
        bank[first + i] = b
    bank[length_reg] = len(data)


def build_bank(cfg):
    """Returns (bank, writable): register -> value, and the set of writable registers."""
    system, weather = cfg["system"], cfg["system"]["weather"]
    bank = {1: system["switch"], 2: system["mode"], 3: system["fanSpeed"], 4: system["scene"],
            7: system.get("regroup", 0), 11: weather["temp"], 12: weather["humidity"],
            13: weather["pm25"], 15: weather["cityId"]}
    put_string(bank, 16, 6, 34, weather["aqiLevel"])
    put_string(bank, 22, 12, 35, weather["condition"])
    air = cfg.get("airQuality")
    bank[5] = 6 if air else 0
    if air:
        for i, key in enumerate(AIR_QUALITY_KEYS):
            bank[0x65 + i] = air[key]
    panels = cfg.get("panels", [])
    bank[6] = len(panels)
    writable = {1, 2, 3, 4, 7}
    for i, panel in enumerate(panels):
        base = 4001 + 100 * i
        if len(panel["area"].split("/")) < 4:
            raise ValueError("area %r needs the form a/b/area/room" % panel["area"])
        bank.update({base: panel["switch"], base + 1: panel["mode"], base + 2: panel["setTemp"],
                     base + 3: panel["fanSpeed"], base + 4: panel["temperature"],
                     base + 5: panel["humidity"], base + 83: panel.get("fanCoil", 0),
                     base + 84: panel.get("tempStep", 5), base + 87: panel["icon"]})
        put_string(bank, base + 6, 24, base + 85, panel["name"])
        put_string(bank, base + 30, 55, base + 86, panel["area"])
        writable.update(range(base, base + 4))
    # Registers hold 16 bits; a negative value (cold outdoor temp) is kept as two's complement.
    return {reg: value & 0xFFFF for reg, value in bank.items()}, writable


def answer(frame, bank, writable):
    """Reply to one complete 8-byte request with a good CRC (function 0x03 or 0x06)."""
    function = frame[1]
    address, value = struct.unpack(">HH", frame[2:6])
    if function == 0x03:
        if not 1 <= value <= 125:
            return exception_reply(function, 0x03)
        data = b"".join(struct.pack(">H", bank.get(address + i, 0)) for i in range(value))
        return with_crc(bytes([SLAVE_ID, function, len(data)]) + data)
    if address not in writable:
        return exception_reply(function, 0x02)
    bank[address] = value
    print("write register %d = %d" % (address, value), flush=True)
    return frame


def take_frames(buf, bank, writable):
    """Answers every complete 0x03/0x06 request at the front of buf and removes it."""
    replies = b""
    while len(buf) >= 8 and buf[1] in (0x03, 0x06):
        if crc16(buf[:8]) != 0:
            del buf[:1]  # bad frame: drop a byte and look for a frame start again
            continue
        frame = bytes(buf[:8])
        del buf[:8]
        if frame[0] == SLAVE_ID:
            replies += answer(frame, bank, writable)
    return replies


def main():
    parser = argparse.ArgumentParser(description="home-climate controller box stand-in")
    parser.add_argument("--link", required=True, help="symlink to create for the serial port")
    here = os.path.dirname(os.path.abspath(__file__))
    parser.add_argument("--data", default=os.path.join(here, "box.json"))
    parser.add_argument("--udp-port", type=int, default=8080)
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        cfg = json.load(f)
    bank, writable = build_bank(cfg)

    master, slave = pty.openpty()
    tty.setraw(slave)  # the slave fd stays open so these settings persist between app opens
    if os.path.islink(args.link):
        os.unlink(args.link)  # left over from an earlier run
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    signal.signal(signal.SIGINT, lambda *_: sys.exit(0))
    try:
        os.symlink(os.ttyname(slave), args.link)
        udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        udp.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        udp.bind(("0.0.0.0", args.udp_port))
        print("box stand-in ready on %s" % args.link, flush=True)
        buf = bytearray()
        while True:
            ready, _, _ = select.select([master, udp], [], [], 0.05)
            if master in ready:
                buf += os.read(master, 4096)
                replies = take_frames(buf, bank, writable)
                if replies:
                    os.write(master, replies)
            elif buf and not ready:
                # Line quiet with bytes left over: an unsupported function or noise.
                frame = bytes(buf)
                buf.clear()
                if len(frame) >= 4 and frame[0] == SLAVE_ID and crc16(frame) == 0:
                    os.write(master, exception_reply(frame[1], 0x01))
            if udp in ready:
                data, (ip, _) = udp.recvfrom(512)
                text = data.decode("ascii", "replace").strip()
                port = int(text[4:]) if text.startswith("PORT") and text[4:].isdigit() else 0
                if 0 < port < 65536:
                    try:
                        udp.sendto(("ID" + cfg["sn"]).encode("utf-8"), (ip, port))
                    except OSError as e:
                        print("search answer to %s failed: %s" % (ip, e), flush=True)
    finally:
        if os.path.islink(args.link):
            os.unlink(args.link)


if __name__ == "__main__":
    main()
