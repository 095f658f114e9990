-- tables of a client schema: Admin.create_tables exports their rows, runs this script again and reloads them
-- crypt() and gen_salt() hash the users' passwords
CREATE EXTENSION IF NOT EXISTS pgcrypto;
DROP TABLE IF EXISTS public.inventory_user;
CREATE TABLE public.inventory_user (
    id serial primary key,
    name character varying(100),
    role character varying(30),
    password character varying(100)
);
DROP TABLE IF EXISTS public.inventory_history;
CREATE TABLE public.inventory_history (
    id serial primary key,
    timestamp timestamp default now(),
    user_id integer,
    action character varying(100),
    comment text
);
DROP TABLE IF EXISTS public.inventory_servers;
CREATE TABLE public.inventory_servers (
    physical_srv_name character varying(100),
    os character varying(100),
    cores integer
);
DROP TABLE IF EXISTS public.inventory_databases;
CREATE TABLE public.inventory_databases (
    physical_srv_name character varying(100),
    db_name character varying(100),
    version character varying(30),
    edition character varying(100)
);
DROP TABLE IF EXISTS public.inventory_servers_licences;
CREATE TABLE public.inventory_servers_licences (
    physical_srv_name character varying(100),
    product character varying(200),
    metric character varying(100),
    csi character varying(30),
    nb integer
);
DROP TABLE IF EXISTS public.licence;
CREATE TABLE public.licence (
    csi character varying(30),
    product character varying(200),
    metric character varying(100),
    quantity integer,
    used integer
);
DROP TABLE IF EXISTS public.reviewlite_servers;
CREATE TABLE public.reviewlite_servers (
    physical_srv_name character varying(100),
    start_hour integer,
    sqlplus_port character varying(10),
    timestamp_try timestamp,
    timestamp_result timestamp,
    user_id integer,
    action character varying(100),
    status character varying(30)
);
DROP TABLE IF EXISTS public.reviewlite_databases;
CREATE TABLE public.reviewlite_databases (
    physical_srv_name character varying(100),
    db_name character varying(100),
    status character varying(30)
);
DROP TABLE IF EXISTS public.reviewlite_instance;
CREATE TABLE public.reviewlite_instance (
    physical_srv_name character varying(100),
    db_name character varying(100),
    host_name character varying(100),
    instance_name character varying(100),
    version character varying(30),
    edition character varying(100)
);
DROP TABLE IF EXISTS public.reviewlite_options;
CREATE TABLE public.reviewlite_options (
    physical_srv_name character varying(100),
    db_name character varying(100),
    name character varying(200),
    version character varying(30),
    detected_usages integer,
    currently_used character varying(10),
    first_usage_date character varying(30),
    last_usage_date character varying(30)
);
DROP TABLE IF EXISTS public.audit_history;
CREATE TABLE public.audit_history (
    id serial primary key,
    timestamp timestamp default now(),
    lastcheck timestamp default now(),
    user_id integer,
    comment text
);
DROP TABLE IF EXISTS public.audit_alert;
CREATE TABLE public.audit_alert (
    id serial primary key,
    audit_id integer,
    board character varying(100),
    keys text,
    target character varying(100),
    current_value text,
    expected_value text,
    comment text,
    ackuser integer,
    acktime timestamp
);
