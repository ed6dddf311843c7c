DWL-TM 1
type=BOOTLOADER
name=Sample bootloader
version=BL_3_1
checksum=0B007031
date=231002 09:00
start=00000000
wcpu=SM100

sample bootloader image BL_3_1
