#!/usr/bin/env bash
# The stand-in units' network (root; Debian's iproute2): a bridge on the subnet written in
# stubs/subnet, one network namespace per unit, a stand-in unit (Unit.java) in each. The app
# binds UDP 23456 itself, so each unit needs an address of its own.
#   units.sh up | down        bring all up (clearing any leftovers first) or take all down
#   units.sh drop N | back N  take unit N (0, 1, 2) off the network or bring it back
#   units.sh netdown | netup  take the units' whole network down or up
#   units.sh run CMD...       up, run CMD, print the units' output, down again whatever CMD's
#                             outcome; exits with CMD's status
set -u
here=$(cd "$(dirname "$0")" && pwd)
read -r net < "$here/subnet"
base=${net%.*}; bits=${net#*/}
br=mtvbr0
logs=${UNIT_LOGS:-/tmp/mtv-units}
# name model firmware-name firmware-date CPU-ID power: two units powered on, one off
units=("Living Room|MTV-1000|Firmware A|400|CPU0000LIVING001|on"
	"Bedroom|MTV-2000|Firmware B|800|CPU0000BEDROOM02|on"
	"Garage|MTV-1000|Firmware A|400|CPU0000GARAGE003|off")

down() {
	for i in "${!units[@]}"; do
		ip netns pids mtvu$i 2>/dev/null | xargs -r kill 2>/dev/null
		ip link del mtvv$i 2>/dev/null
		ip netns del mtvu$i 2>/dev/null
	done
	ip link del $br 2>/dev/null
	ip route del unreachable $net 2>/dev/null
	true
}

up() {
	down
	mkdir -p "$logs"
	ip link add $br type bridge && ip addr add $base.1/$bits brd + dev $br && ip link set $br up || return 1
	# while the bridge is down no packet for the units may leave through the default route
	ip route add unreachable $net metric 4000 || return 1
	for i in "${!units[@]}"; do
		IFS='|' read -r name model fw date cpu power <<< "${units[$i]}"
		ip netns add mtvu$i && ip link add mtvv$i type veth peer name eth0 netns mtvu$i || return 1
		ip link set mtvv$i master $br up
		ip -n mtvu$i addr add $base.$((i + 2))/$bits brd + dev eth0
		ip -n mtvu$i link set eth0 up
		ip netns exec mtvu$i java "$here/Unit.java" "$model" "$name" "$fw" "$date" "$cpu" $power > "$logs/unit$i.log" 2>&1 &
	done
	for i in "${!units[@]}"; do
		for t in $(seq 100); do grep -q listening "$logs/unit$i.log" && break; sleep 0.2; done
		grep -q listening "$logs/unit$i.log" || { cat "$logs/unit$i.log"; return 1; }
	done
	echo "units up on $net, logs in $logs"
}

case "${1:-}" in
up) up || { down; exit 1; } ;;
down) down ;;
drop) ip link set mtvv$2 down ;;
back) ip link set mtvv$2 up ;;
netdown) ip link set $br down ;;
netup) ip link set $br up ;;
run)
	shift
	trap down EXIT
	trap 'exit 130' INT TERM
	up || exit 1
	"$@"
	rc=$?
	tail -n +1 "$logs"/unit*.log
	exit $rc
	;;
*) sed -n '2,11p' "$0"; exit 2 ;;
esac
