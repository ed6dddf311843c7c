DWL-TM 1
type=APPLICATION
name=Sample application
version=1.0.0
company=Syroto
checksum=0A5A0100
date=240301 14:45
start=00260000
wcpu=SM100

sample application image 1.0.0
