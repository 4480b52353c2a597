-- Tables that no entity maps, created once in a new database by SeedData. One statement per line.
create table rp_app_req_plugin (app_request_id varchar(36) not null, plugin_name varchar(255) not null, primary key (app_request_id, plugin_name))
create table ds_database_version (id varchar(36) not null, stamp varchar(255), primary key (id))
create table vc_prop_update (id varchar(255) not null, updated char(1) not null, primary key (id))
create table vc_update_tracking (update_name varchar(255) not null, completed char(1) not null, primary key (update_name))
