-- Review Lite: instance of the database, spooled into the result folder <host>_<sid>
set heading off feedback off pagesize 0 linesize 1000 colsep ';' trimspool on
column host_name new_value host
column instance_name new_value sid
select host_name, instance_name from v$instance;
define folder=&host._&sid
host mkdir -p &folder
spool &folder/&folder.-instance.csv
select host_name, instance_name, version, edition from v$instance;
spool off
exit
