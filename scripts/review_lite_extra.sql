-- Review Lite extra: usage of the options and packs, spooled into the result folder <host>_<sid>
set heading off feedback off pagesize 0 linesize 1000 colsep ';' trimspool on
column host_name new_value host
column instance_name new_value sid
select host_name, instance_name from v$instance;
define folder=&host._&sid
host mkdir -p &folder
spool &folder/&folder.-options.csv
select name, version, detected_usages, currently_used, first_usage_date, last_usage_date from dba_feature_usage_statistics;
spool off
exit
