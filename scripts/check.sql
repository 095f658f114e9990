-- audit/check: the client schemas of this database and their tables
select s.schema_name as client, count(t.table_name) as tables
from information_schema.schemata s
left join information_schema.tables t on t.table_schema = s.schema_name
where s.schema_owner = current_user
group by s.schema_name order by s.schema_name;
select table_schema as client, table_name
from information_schema.tables
where table_schema in (select schema_name from information_schema.schemata where schema_owner = current_user)
order by table_schema, table_name;
