-- Tables that no entity maps, created once in a new database by SeedData, and the tables of two
-- entities whose Hibernate DDL Derby refuses (a unique constraint on the primary key column).
-- Then Hibernate's foreign keys to sec_user that a user's delete must pass, made again under their names:
-- what belongs to the user goes with it (group memberships, auth tokens, properties, process locks); the rows
-- that only record the user (request log, an agent's API key, creator of an application, component, version or
-- snapshot, requester of a process) stay, their user set to null.
-- One statement per line.
create table rp_app_req_plugin (app_request_id varchar(36) not null, plugin_name varchar(255) not null, primary key (app_request_id, plugin_name))
create table ds_database_version (id varchar(36) not null, stamp varchar(255), primary key (id))
create table vc_prop_update (id varchar(255) not null, updated char(1) not null, primary key (id))
create table vc_update_tracking (update_name varchar(255) not null, completed char(1) not null, primary key (update_name))
create table ds_plugin_task_request (dialogue_id varchar(255) not null, version bigint, acked char(1) not null, activity_name varchar(255) not null, activity_trace_id varchar(255) not null, agent_id varchar(255), failure_continuation varchar(255) not null, last_resend_time bigint, property_context_id varchar(255) not null, request_time bigint, resend_message blob, success_continuation varchar(255) not null, workflow_id varchar(255) not null, primary key (dialogue_id))
create table ds_ptr_store_lock (id integer not null, primary key (id))
alter table sec_user_to_group drop constraint FK78DFE64178A07F08
alter table sec_user_to_group add constraint FK78DFE64178A07F08 foreign key (sec_user_id) references sec_user on delete cascade
alter table ds_request_audit_entry drop constraint FKF1425AE51E3FCF6
alter table ds_request_audit_entry add constraint FKF1425AE51E3FCF6 foreign key (user_id) references sec_user on delete set null
alter table sec_auth_token drop constraint FK5642895078A07F08
alter table sec_auth_token add constraint FK5642895078A07F08 foreign key (sec_user_id) references sec_user on delete cascade
alter table sec_user_property drop constraint FK93D4645B78A07F08
alter table sec_user_property add constraint FK93D4645B78A07F08 foreign key (sec_user_id) references sec_user on delete cascade
alter table ds_apikey drop constraint FKE23437B578A07F08
alter table ds_apikey add constraint FKE23437B578A07F08 foreign key (sec_user_id) references sec_user on delete set null
alter table ds_process_lock drop constraint FK89C38AAB51E3FCF6
alter table ds_process_lock add constraint FK89C38AAB51E3FCF6 foreign key (user_id) references sec_user on delete cascade
alter table ds_application drop constraint FK970F11A0173C8343
alter table ds_application add constraint FK970F11A0173C8343 foreign key (created_by_user) references sec_user on delete set null
alter table ds_component drop constraint FK37F0FD4D173C8343
alter table ds_component add constraint FK37F0FD4D173C8343 foreign key (created_by_user) references sec_user on delete set null
alter table ds_version drop constraint FKA8F2D128173C8343
alter table ds_version add constraint FKA8F2D128173C8343 foreign key (created_by_user) references sec_user on delete set null
alter table ds_snapshot drop constraint FKFCB3AB74173C8343
alter table ds_snapshot add constraint FKFCB3AB74173C8343 foreign key (created_by_user) references sec_user on delete set null
alter table rt_process_request drop constraint FKF82A78C251E3FCF6
alter table rt_process_request add constraint FKF82A78C251E3FCF6 foreign key (user_id) references sec_user on delete set null
