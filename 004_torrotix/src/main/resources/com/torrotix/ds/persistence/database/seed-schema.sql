-- Tables that no entity maps, created once in a new database by SeedData, and the tables of two
-- entities whose Hibernate DDL Derby refuses (a unique constraint on the primary key column).
-- One statement per line.
create table rp_app_req_plugin (app_request_id varchar(36) not null, plugin_name varchar(255) not null, primary key (app_request_id, plugin_name))
create table ds_database_version (id varchar(36) not null, stamp varchar(255), primary key (id))
create table vc_prop_update (id varchar(255) not null, updated char(1) not null, primary key (id))
create table vc_update_tracking (update_name varchar(255) not null, completed char(1) not null, primary key (update_name))
create table ds_plugin_task_request (dialogue_id varchar(255) not null, version bigint, acked char(1) not null, activity_name varchar(255) not null, activity_trace_id varchar(255) not null, agent_id varchar(255), failure_continuation varchar(255) not null, last_resend_time bigint, property_context_id varchar(255) not null, request_time bigint, resend_message blob, success_continuation varchar(255) not null, workflow_id varchar(255) not null, primary key (dialogue_id))
create table ds_ptr_store_lock (id integer not null, primary key (id))
