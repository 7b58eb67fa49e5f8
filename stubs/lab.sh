#!/usr/bin/env bash
# The lab: a network namespace in which the service and the device stand-in run, so that the
# service's multicast and TCP traffic never leaves this machine. Inside it a veth pair, lab0
# (10.77.0.1/24) and lab1 (10.77.0.2/24, with the stand-in's device addresses 10.77.0.11 and
# 10.77.0.12), and loopback, all up. Needs root.
#   stubs/lab.sh up          make the lab (nothing happens if it exists)
#   stubs/lab.sh down        remove it (nothing happens if it is gone)
#   stubs/lab.sh CMD ARGS    make the lab if needed and run CMD in it
set -e
NS=${SFIND_LAB:-sfindlab}

up() {
    ip netns list | grep -qw "^$NS" && return 0
    ip netns add "$NS"
    ip -n "$NS" link add lab0 type veth peer name lab1
    ip -n "$NS" addr add 10.77.0.1/24 dev lab0
    ip -n "$NS" addr add 10.77.0.2/24 dev lab1
    ip -n "$NS" addr add 10.77.0.11/24 dev lab1
    ip -n "$NS" addr add 10.77.0.12/24 dev lab1
    for l in lo lab0 lab1; do ip -n "$NS" link set "$l" up; done
}

case "${1:-}" in
    up) up ;;
    down) ip netns list | grep -qw "^$NS" && ip netns del "$NS" || true ;;
    "") echo "usage: $0 up | down | CMD [ARGS...]" >&2; exit 2 ;;
    *) up; exec ip netns exec "$NS" "$@" ;;
esac
