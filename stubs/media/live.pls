[playlist]
NumberOfEntries=1
File1=http://localhost:8000/live
Title1=Live stream
Length1=-1
Version=2
