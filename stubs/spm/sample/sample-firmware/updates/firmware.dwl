DWL-TM 1
type=FIRMWARE
name=Sample firmware
version=R1.2a
checksum=9E3779B9
date=240115 10:30
start=00200000
wcpu=SM100

sample firmware image R1.2a
